/*
 * Wraps the purchase-order mapper queries, all bound to the multi-three data source, and most
 * methods pass through unchanged. getPoOrderData builds the purchase list for the fabric loss
 * detail. It loads the purchase rows for a sales order, then uses the batch of the first row that
 * has one to append reserved-source rows and other-warehouse rows. When either query returns
 * nothing, a zero-quantity placeholder row is appended in its place.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.entity.FabricYarn;
import org.jeecg.modules.report.entity.PoOrderSum;
import org.jeecg.modules.report.mapper.FabricPoOrderMapper;
import org.jeecg.modules.report.service.IFabricPoOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 采购订单
 */
@Service
public class FabricPoOrderServiceImpl extends ServiceImpl<FabricPoOrderMapper, FabricPoOrder> implements IFabricPoOrderService {
    private static final Logger log = LoggerFactory.getLogger(FabricPoOrderServiceImpl.class);

    @Autowired
    private FabricPoOrderMapper fabricPoOrderMapper;

    /**
     * This method and the six that follow it delegate to the mapper as they are.
     */
    @Override
    public List<FabricPoOrder> getFabricPoOrderData(String code) {
        return fabricPoOrderMapper.getFabricPoOrderData(code);
    }

    @Override
    public List<PoOrderSum> getFabricPoOrderSum(String code, String iorderdid, String cinvcode, String cBatch,
                                                String ioritaxcost, String cfree1, String cfree2, String cfree3) {
        return fabricPoOrderMapper.getFabricPoOrderSum(code, iorderdid, cinvcode, cBatch, ioritaxcost, cfree1, cfree2, cfree3);
    }

    @Override
    public List<FabricYarn> getFabricPoOrderYS(String csocode, String csoordercode, String cinvcode, String cBatch, String comcode, String cfree1,
                                               String cfree2, String cfree3) {
        return fabricPoOrderMapper.getFabricPoOrderYS(csocode, csoordercode, cinvcode, cBatch, comcode, cfree1, cfree2, cfree3);
    }

    @Override
    public List<FabricPoOrder> getFabricGetPoOrderYs(String csocode, String cBatch) {
        return fabricPoOrderMapper.getFabricGetPoOrderYs(csocode, cBatch);
    }

    @Override
    public List<FabricPoOrder> getFabricGetPoOrderQT(String csocode, String cBatch) {
        return fabricPoOrderMapper.getFabricGetPoOrderQT(csocode, cBatch);
    }

    @Override
    public List<FabricYarn> getFabricGetPoOrderQTData(String csocode, String cBatch, String comcode) {
        return fabricPoOrderMapper.getFabricGetPoOrderQTData(csocode, cBatch, comcode);
    }

    @Override
    public List<FabricYarn> getFabricGetPoOrderYsData(String csocode, String cBatch, String cBatchs, String price) {
        return fabricPoOrderMapper.getFabricGetPoOrderYsData(csocode, cBatch, cBatchs, price);
    }

    @Override
    public List<FabricPoOrder> getPoOrderData(String csocode) {
        // An empty code returns null. A valid code whose query finds nothing returns the query
        // result as it is.
        if (oConvertUtils.isNotEmpty(csocode)) {
            //查询采购订单
            List<FabricPoOrder> fabricPoOrderData = getFabricPoOrderData(csocode);
            if (oConvertUtils.isNotEmpty(fabricPoOrderData)) {
                // 只按第一个带批号的订单行追加,追加后立即退出循环
                for (FabricPoOrder poOrder : fabricPoOrderData) {
                    if (oConvertUtils.isNotEmpty(poOrder.getCBatch())) {
                        //预约来源
                        List<FabricPoOrder> fabricGetPoOrderYs = getFabricGetPoOrderYs(csocode, poOrder.getCBatch());
                        if (oConvertUtils.isNotEmpty(fabricGetPoOrderYs) && fabricGetPoOrderYs.size() > 0) {
                            fabricPoOrderData.addAll(fabricGetPoOrderYs);
                        } else {
                            // With a placeholder named row and quantity "0", the report always
                            // shows both sections even when a query finds nothing.
                            fabricPoOrderData.add(new FabricPoOrder().setCInvName("来源余纱").setPoiQuantity("0"));
                        }
                        //其他库纱线
                        List<FabricPoOrder> fabricGetPoOrderQT = getFabricGetPoOrderQT(csocode, poOrder.getCBatch());
                        if (oConvertUtils.isNotEmpty(fabricGetPoOrderQT) && fabricGetPoOrderQT.size() > 0) {
                            fabricPoOrderData.addAll(fabricGetPoOrderQT);
                        } else {
                            fabricPoOrderData.add(new FabricPoOrder().setCInvName("其他入库纱").setPoiQuantity("0"));
                        }
                        break;
                    }
                }
            }
            return fabricPoOrderData;
        }
        return null;
    }
}
