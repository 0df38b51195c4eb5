// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.view;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.jeecgframework.poi.excel.ExcelExportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes the model's rows as a workbook download, one column per {@code @Excel} field of the
 * model's entity class, under the model's file name.
 */
public class JeecgEntityExcelView extends AbstractView {

    private static final String XLS = "application/vnd.ms-excel";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public JeecgEntityExcelView() {
        setContentType(XLS);
    }

    @Override
    protected boolean generatesDownloadContent() {
        return true;
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        ExportParams params = (ExportParams) model.get(NormalExcelConstants.PARAMS);
        Collection<?> data = (Collection<?>) model.get(NormalExcelConstants.DATA_LIST);
        try (Workbook workbook = ExcelExportUtil.exportExcel(params == null ? new ExportParams() : params,
                (Class<?>) model.get(NormalExcelConstants.CLASS), data == null ? Collections.emptyList() : data)) {
            boolean xls = workbook instanceof HSSFWorkbook;
            Object name = model.get(NormalExcelConstants.FILE_NAME);
            String fileName = (name == null ? "export" : name) + (xls ? ".xls" : ".xlsx");
            response.setContentType(xls ? XLS : XLSX);
            response.setHeader("Content-Disposition", "attachment;filename="
                    + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
            workbook.write(response.getOutputStream());
            response.getOutputStream().flush();
        }
    }
}
