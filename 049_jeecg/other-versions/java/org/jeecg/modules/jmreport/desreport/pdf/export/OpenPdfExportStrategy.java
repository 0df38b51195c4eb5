/*
 * Turns a report into a PDF written straight to the HTTP response by passing the report's JSON
 * definition, width limit, Excel-style configuration and request parameters to an
 * OpenPdfTableRender.
 */
package org.jeecg.modules.jmreport.desreport.pdf.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.pdf.export.strategy.ExportStrategy;
import org.jeecg.modules.jmreport.desreport.pdf.table.OpenPdfTableRender;
import org.springframework.stereotype.Component;

@Component("openPdfExportStrategy")
public class OpenPdfExportStrategy implements ExportStrategy {
    @Override
    public void export(JimuReport jimuReport, JSONArray excelConfig, float maxLength, HttpServletResponse response, JSONObject params) {
        OpenPdfTableRender pdfRender = new OpenPdfTableRender(jimuReport.getJsonStrJson(), maxLength, excelConfig, params);
        try {
            pdfRender.writePdfToResponse(response);
        } catch (IOException e) {
            // The IOException is not passed on, so callers never see it; the client only gets
            // status 500, which the servlet container ignores once the response is committed.
            response.setStatus(500);
            e.printStackTrace();
        }
    }
}
