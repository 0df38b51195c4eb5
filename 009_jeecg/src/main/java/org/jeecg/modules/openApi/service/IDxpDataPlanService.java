package org.jeecg.modules.openApi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Date;

import org.jeecg.modules.openApi.entity.DxpDataPlan;

/**
 * @Description: 数据服务-方案表
 */
public interface IDxpDataPlanService extends IService<DxpDataPlan> {
    /**
     * 更新方案最新执行时间
     * @param time
     * @param code
     */
    void updateLastTime(Date time, String code);
}
