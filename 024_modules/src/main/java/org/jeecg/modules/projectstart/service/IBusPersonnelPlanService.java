package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusPersonnelPlan;

/**
 * 配备项目人员计划Service接口
 */
public interface IBusPersonnelPlanService extends IService<BusPersonnelPlan> {
    /**
     * 查询分页数据
     * @param page
     * @param busPersonnelPlan
     * @return
     */
    Page<BusPersonnelPlan> pageByParams(Page<BusPersonnelPlan> page, BusPersonnelPlan busPersonnelPlan);
    /**
     * 根据projectId查询人员计划
     * @param projectId
     * @return
     */
    List<BusPersonnelPlan> getByProjectId(String projectId);
}
