package org.jeecg.common.easyoa.api;

/**
 * What the office (eoa) module offers other modules.
 */
public interface IEasyOaBaseApi {

    /** The stored address (path or URL) of an eoa file, by its id; null if there is none. */
    String getFileUrl(String fileId);
}
