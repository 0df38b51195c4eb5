/*
 * MyBatis-Plus mapper for SysValidIp records, adding one query that fetches a record by its ip.
 */
package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.system.entity.SysValidIp;

/**
 * @Description: sys_valid_ip
 */
public interface SysValidIpMapper extends BaseMapper<SysValidIp> {
    SysValidIp getValidIpByIp(@Param("ip") String ip);
}
