/*
 * Saves operation-log flow records through the inherited MyBatis-Plus service, and stamps a
 * creation time only when the caller left it empty.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;

import org.jeecg.modules.system.entity.SysCommonFlow;
import org.jeecg.modules.system.mapper.SysCommonFlowMapper;
import org.jeecg.modules.system.service.ISysCommonFlowService;
import org.springframework.stereotype.Service;

/**
 * 操作日志流水
 */
@Service
public class SysCommonFlowServiceImpl extends ServiceImpl<SysCommonFlowMapper, SysCommonFlow> implements ISysCommonFlowService {

    @Override
    public SysCommonFlow insertFlow(SysCommonFlow flow) {
        // A time the caller supplies is kept. Only a null time is replaced with the current time.
        if (flow.getCreateTime() == null) {
            flow.setCreateTime(new Date());
        }
        save(flow);
        // The same instance the caller passed in is returned.
        return flow;
    }
}
