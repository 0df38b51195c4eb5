package org.jeecg.common.bpm.api;

import java.util.List;

import org.jeecg.common.api.dto.ApprovalCommentDTO;
import org.jeecg.common.api.vo.Result;

/**
 * What the process module offers the low-code apps: handling all processes of an app at once,
 * starting a form record's process and reading a process's approval comments.
 */
public interface IBpmBaseExtApi {

    Result<String> startMutilProcess(String flowCode, String id, String formUrl, String formUrlMobile, String username, String jsonData) throws Exception;

    Boolean batchDeleteProcessByAppId(String appId) throws Exception;

    Boolean batchCloseProcessByAppId(String appId) throws Exception;

    Boolean batchActivateProcessByAppId(String appId) throws Exception;

    Result<List<ApprovalCommentDTO>> getProcessApprovalComments(String taskId, String procInstId);
}
