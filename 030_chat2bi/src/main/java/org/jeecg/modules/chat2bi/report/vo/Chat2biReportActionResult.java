/*
 * Data holder for the outcome of a report action: the report, its intent, the reply text, the
 * changed keys, a follow-up question and a next list; both lists start empty rather than null.
 */
package org.jeecg.modules.chat2bi.report.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;

@Data
public class Chat2biReportActionResult {
    private Chat2biReport report;
    /** 动作执行的语义意图 */
    private String intent;
    /** 引擎对这次动作的自然语言说明 */
    private String reply;
    /** 本次动作变更的 key 列表 */
    private List<String> keys = new ArrayList<>();
    /** 反问的问题 */
    private String question;
    private List<String> next = new ArrayList<>();
}
