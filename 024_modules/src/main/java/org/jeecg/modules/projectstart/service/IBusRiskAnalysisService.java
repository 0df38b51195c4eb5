/*
 * Adds a lookup to the BusRiskAnalysis CRUD service that returns one record, not a list, for a
 * project id.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;

/**
 * @Description: 风险分析表
 */
public interface IBusRiskAnalysisService extends IService<BusRiskAnalysis> {
    BusRiskAnalysis getByProjectId(String projectId);
}
