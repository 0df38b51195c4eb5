package org.jeecg.modules.report.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.entity.FabricYarn;
import org.jeecg.modules.report.entity.PoOrderSum;

/**
 * @Description: 采购订单
 */
public interface IFabricPoOrderService extends IService<FabricPoOrder> {
    /**
     * 获取采购订单数据
     * @param code
     * @return
     */
    List<FabricPoOrder> getFabricPoOrderData(String code);

    /**
     * 合计数量
     * @param code
     * @return
     */
    List<PoOrderSum> getFabricPoOrderSum(String code, String iorderdid, String cinvcode, String cBatch, String ioritaxcost, String cfree1, String cfree2, String cfree3);

    /**
     * 成本合计和产地、加工费
     * @return
     */
    List<FabricYarn> getFabricPoOrderYS(String csocode, String csoordercode, String cinvcode, String cBatch, String comcode,  String cfree1,
                                        String cfree2, String cfree3);

    /**
     * 查询采购订单
     * @return
     */
    List<FabricPoOrder> getFabricGetPoOrderYs(String csocode, String cBatch);

    /**
     * 查询采购订单总合计
     * @return
     */
    List<FabricPoOrder> getFabricGetPoOrderQT(String csocode, String cBatch);

    /**
     * 查询采购订单原料,存货编码
     * @return
     */
    List<FabricYarn> getFabricGetPoOrderQTData(String csocode, String cBatch, String comcode);

    /**
     * 获取采购订单原料
     * @return
     */
    List<FabricYarn> getFabricGetPoOrderYsData(String csocode, String cBatch, String cBatchs, String price);

    /**
     * 获取采购订单数据
     * @param csocode
     * @return
     */
    List<FabricPoOrder> getPoOrderData(String csocode);
}
