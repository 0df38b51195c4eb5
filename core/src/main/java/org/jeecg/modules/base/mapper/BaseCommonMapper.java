/*
 * Inserts one sys_log row for each LogDTO through MyBatis, binding each column by name from the
 * dto parameter.
 */
package org.jeecg.modules.base.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.jeecg.common.api.dto.LogDTO;

/**
 * Writes the operation log.
 */
public interface BaseCommonMapper {

    /**
     * create_by takes the dto's username; id and create_time are inserted as given, and
     * BaseCommonServiceImpl.addLog fills them in when they are missing.
     */
    @Insert("INSERT INTO sys_log (id, log_type, log_content, operate_type, userid, username, ip, method, request_url,"
            + " request_param, request_type, cost_time, create_by, create_time) VALUES (#{dto.id}, #{dto.logType},"
            + " #{dto.logContent}, #{dto.operateType}, #{dto.userid}, #{dto.username}, #{dto.ip}, #{dto.method},"
            + " #{dto.requestUrl}, #{dto.requestParam}, #{dto.requestType}, #{dto.costTime}, #{dto.username},"
            + " #{dto.createTime})")
    void saveLog(@Param("dto") LogDTO dto);
}
