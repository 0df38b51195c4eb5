package org.jeecg.modules.base.service;

import org.jeecg.common.api.dto.LogDTO;

/**
 * Writes the operation log (sys_log).
 */
public interface BaseCommonService {

    void addLog(LogDTO logDTO);

    /** A log row for the current user and request. */
    void addLog(String logContent, Integer logType, Integer operateType);
}
