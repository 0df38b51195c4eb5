/*
 * Builds and saves sys_log rows. The three-argument addLog takes the client IP, URL, HTTP method
 * and user name from the current request, when there is one, and passes the dto to the
 * one-argument addLog. That method assigns a missing id and time and calls BaseCommonMapper,
 * catching any exception from the insert and logging it as a warning.
 */
package org.jeecg.modules.base.service.impl;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.IpUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.mapper.BaseCommonMapper;
import org.jeecg.modules.base.service.BaseCommonService;
import org.springframework.stereotype.Service;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import java.util.Date;

/**
 * Writes the operation log; a failure to write is logged and does not break the action.
 */
@Slf4j
@Service
public class BaseCommonServiceImpl implements BaseCommonService {

    @Resource
    private BaseCommonMapper baseCommonMapper;

    @Override
    public void addLog(LogDTO logDTO) {
        // A caller-supplied id is kept; only an empty one is replaced by a generated id.
        if (oConvertUtils.isEmpty(logDTO.getId())) {
            logDTO.setId(oConvertUtils.id());
        }
        if (logDTO.getCreateTime() == null) {
            logDTO.setCreateTime(new Date());
        }
        try {
            baseCommonMapper.saveLog(logDTO);
        } catch (Exception e) {
            log.warn("operation log not written: {}", e.getMessage());
        }
    }

    @Override
    public void addLog(String logContent, Integer logType, Integer operateType) {
        LogDTO dto = new LogDTO();
        dto.setLogContent(logContent);
        dto.setLogType(logType);
        dto.setOperateType(operateType);
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        // With no current request, as on a background thread, the row is saved without IP, URL,
        // method or user name.
        if (request != null) {
            dto.setIp(IpUtils.getIpAddr(request));
            dto.setRequestUrl(request.getRequestURI());
            dto.setRequestType(request.getMethod());
            dto.setUsername(JwtUtil.getUserNameByToken(request));
        }
        addLog(dto);
    }
}
