package org.jeecg.modules.jmreport.export.word.api;

import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

public interface Exporter {

    /**
     * 将字节数据写入响应流
     *
     * @param response http响应
     * @param reportId 报表id
     * @throws IOException 抛出异常
     */
    void writeToResponse(HttpServletResponse response, String reportId) throws IOException;

    /**
     * 将字节数据写入文件
     *
     * @param path     将要写入的文件路径
     * @param reportId 报表id
     * @throws IOException 抛出异常
     */
    void writeToFile(String path, String reportId) throws IOException;
}
