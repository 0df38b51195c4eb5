/*
 * Implements the valid-IP service on MyBatis-Plus, sending every ip lookup through the mapper's
 * getValidIpByIp query.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.system.entity.SysValidIp;
import org.jeecg.modules.system.mapper.SysValidIpMapper;
import org.jeecg.modules.system.service.ISysValidIpService;
import org.springframework.stereotype.Service;

/**
 * @Description: sys_valid_ip
 */
@Service
public class SysValidIpServiceImpl extends ServiceImpl<SysValidIpMapper, SysValidIp> implements ISysValidIpService {

    @Override
    public boolean addValidIp(SysValidIp sysValidIp) {
        // 判断是否已经存在
        SysValidIp existIp = getValidIpByIp(sysValidIp.getIp());
        // If the ip already has a record, only its username is copied over and the existing row is
        // updated. No duplicate row is added, and the passed object's other fields are ignored.
        if (existIp != null) {
            // 更新用户名
            existIp.setUsername(sysValidIp.getUsername());
            return updateById(existIp);
        }
        return save(sysValidIp);
    }

    @Override
    public boolean deleteValidIp(String id) {
        return removeById(id);
    }

    @Override
    public boolean isIpValid(String ip) {
        // An ip counts as valid exactly when the mapper returns a record for it.
        return getValidIpByIp(ip) != null;
    }

    @Override
    public SysValidIp getValidIpByIp(String ip) {
        return baseMapper.getValidIpByIp(ip);
    }
}
