/*
 * Exports a report as PDF. export builds a PdfTableRender from the report's JSON, the dpi, the
 * base64 image data and the query parameters, and then has it write the PDF into the HTTP
 * response. The class is registered as the Spring bean openPdfExportStrategy.
 */
package org.jeecg.modules.jmreport.desreport.pdf.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.pdf.cell.PdfTableRender;
import org.jeecg.modules.jmreport.desreport.pdf.export.strategy.ExportStrategy;
import org.springframework.stereotype.Component;

/**
 * OpenPdf 导出策略
 */
@Component("openPdfExportStrategy")
public class OpenPdfExportStrategy implements ExportStrategy {

    @Override
    public void export(JimuReport jimuReport, JSONArray base64Data, float dpi, HttpServletResponse response, JSONObject queryParam) {
        PdfTableRender tableRender = new PdfTableRender(jimuReport.getJsonStrJson(), dpi, base64Data, queryParam);
        try {
            tableRender.writePdfResponse(response);
        } catch (IOException e) {
            // Only an IOException from writing is caught here; it sets status 500 and prints the
            // trace, while any other exception propagates to the caller.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
    }
}
