/*
 * Adds one lookup keyed by project id to the generic BusQualityPlanning CRUD service.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusQualityPlanning;

/**
 * @Description: 质量保证计划
 */
public interface IBusQualityPlanningService extends IService<BusQualityPlanning> {
    BusQualityPlanning getByProjectId(String projectId);
}
