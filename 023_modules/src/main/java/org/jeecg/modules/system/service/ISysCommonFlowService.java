package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.system.entity.SysCommonFlow;

/**
 * 操作日志流水
 */
public interface ISysCommonFlowService extends IService<SysCommonFlow> {

    /** Records an operation; its time is now unless the caller gives one. Gives the saved record. */
    SysCommonFlow insertFlow(SysCommonFlow flow);
}
