/*
 * Service contract for fabric-loss data, adding a lookup by code to the generic IService
 * operations.
 */
package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.report.entity.FabricLoss;

/**
 * @Description: 面料损耗统计表
 */
public interface IFabricLossService extends IService<FabricLoss> {
    FabricLoss getFabricLossData(String code);
}
