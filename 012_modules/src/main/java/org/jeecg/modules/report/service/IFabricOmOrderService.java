package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.report.entity.FabricMoOrderCK;
import org.jeecg.modules.report.entity.FabricMoOrderRK;
import org.jeecg.modules.report.entity.FabricOMOrder;

/**
 * @Description: 生产加工单
 */
public interface IFabricOmOrderService extends IService<FabricOMOrder> {

    /**
     * 加工单数据
     * @return
     */
    List<FabricOMOrder> getFabricOMOrderData(String csocode);

    /**
     * 存货合计
     * @return
     */
    List<FabricMoOrderCK> getFabricOMOrderDataCK(String iOMoDID, String cInvCode, String cInvName, String cbatch, String cVenAbbName);

    /**
     * 存货合计 从调拨单
     * @return
     */
    List<FabricMoOrderRK> getFabricOMOrderDataRK(String iOMoDID, String cordercode);

    /**
     * 存货合计 从形态转换/组装单
     * @return
     */
    List<FabricMoOrderRK> getFabricOMOrderDataRK2(String iOMoDID, String comcode);
}
