/*
 * Declares exporting a report by id, either to an HTTP response or to a file path.
 */
package org.jeecg.modules.jmreport.export.writer;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 报表类型导出接口
 */
public interface ExportHandler {
    void export(HttpServletResponse httpServletResponse, String id) throws IOException;

    void export(String filePath, String id) throws IOException;
}
