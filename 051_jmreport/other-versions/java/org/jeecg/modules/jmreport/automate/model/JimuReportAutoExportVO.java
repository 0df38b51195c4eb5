/*
 * Carries one automatic export request: the reports to run, as bare ids or as ids with string
 * parameters, the notification email, the batch number, and the base address and token the export
 * uses.
 */
package org.jeecg.modules.jmreport.automate.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class JimuReportAutoExportVO implements Serializable {
    private static final long serialVersionUID = -8862850351955821972L;

    /**
     * 导出类型
     */
    String exportType;


    /**
     * id list
     */
    List<String> reportIds;

    /**
     * 报表 + 参数
     */
    List<ExportReportDetail> reportParams;

    /**
     * 接收通知的邮箱地址
     */
    String receiverEmail;

    /**
     * 当前任务的批次号
     */
    String batchNo;

    /**
     * 根域名
     */
    String domain = "http://localhost:8085/";

    /**
     * token
     */
    String token;

    /**
     * 报表id + 参数
     */
    @Data
    public static class ExportReportDetail {
        /**
         * Pairs one report id with its parameters as name-value strings.
         */
        String id;
        Map<String, String> params;
    }
}
