package org.jeecg.common.bpm.api;

/**
 * What the process module offers the low-code apps: handling all processes of an app at once.
 */
public interface IBpmBaseExtApi {

    Boolean batchDeleteProcessByAppId(String appId) throws Exception;

    Boolean batchCloseProcessByAppId(String appId) throws Exception;

    Boolean batchActivateProcessByAppId(String appId) throws Exception;
}
