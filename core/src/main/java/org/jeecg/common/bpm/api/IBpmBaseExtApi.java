package org.jeecg.common.bpm.api;

import org.jeecg.common.api.vo.Result;

/**
 * What the process module offers the low-code apps: handling all processes of an app at once.
 */
public interface IBpmBaseExtApi {

    Boolean batchDeleteProcessByAppId(String appId) throws Exception;

    Boolean batchCloseProcessByAppId(String appId) throws Exception;

    Boolean batchActivateProcessByAppId(String appId) throws Exception;

    /** The approval comments of a process instance (the Word print of a form in a process lists them). */
    Result<?> getProcessApprovalComments(String taskId, String procInstId);
}
