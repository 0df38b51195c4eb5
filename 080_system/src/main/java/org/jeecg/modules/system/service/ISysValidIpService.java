/*
 * Service contract for the valid-IP list: add or update by ip, delete by id, check an ip, fetch
 * its record.
 */
package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.system.entity.SysValidIp;

/**
 * @Description: sys_valid_ip
 */
public interface ISysValidIpService extends IService<SysValidIp> {
    boolean addValidIp(SysValidIp sysValidIp);

    boolean deleteValidIp(String id);

    boolean isIpValid(String ip);

    SysValidIp getValidIpByIp(String ip);
}
