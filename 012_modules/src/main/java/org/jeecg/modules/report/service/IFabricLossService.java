package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.report.entity.FabricLoss;

/**
 * <p>
 * 面料损耗表 服务类
 * </p>
 *
 * @Description: 面料损耗表
 */
public interface IFabricLossService extends IService<FabricLoss> {
    /**
     * 获取面料损耗数据
     * @param code
     * @return
     */
    FabricLoss getFabricLossData(String code);

    /**
     * 获取面料损耗数据子表
     * @param code
     * @return
     */
    Map<String, Object> getFabricLossDatas(String code);
}
