/*
 * Builds the header and detail data for a fabric loss report keyed by a sales order code.
 * getFabricLossData merges the rows of the loss query into one FabricLoss, joining distinct
 * contract numbers, cDefine22 values and salesperson names with commas, then fills makers,
 * planners, today's date, quantity and outbound amount from further mapper queries.
 * getFabricLossDatas builds the detail side by asking the purchase-order and production-order
 * services for their lists and putting them in a map. The two methods share no state and can be
 * called in any order.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.FabricLoss;
import org.jeecg.modules.report.entity.FabricOMOrder;
import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.mapper.FabricLossMapper;
import org.jeecg.modules.report.service.IFabricLossService;
import org.jeecg.modules.report.service.IFabricOmOrderService;
import org.jeecg.modules.report.service.IFabricPoOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 面料损耗表 服务实现类
 * </p>
 *
 * @Description: 面料损耗表
 */
@Service
public class FabricLossServiceImpl extends ServiceImpl<FabricLossMapper, FabricLoss> implements IFabricLossService {
    private static final Logger log = LoggerFactory.getLogger(FabricLossServiceImpl.class);
    @Autowired
    private FabricLossMapper fabricLossMapper;
    @Autowired
    private IFabricPoOrderService fabricPoOrderService;
    @Autowired
    private IFabricOmOrderService fabricOmOrderService;

    @Override
    public FabricLoss getFabricLossData(String code) {
        // A code that oConvertUtils treats as empty yields null, not an empty FabricLoss, so
        // callers must check for null.
        if (oConvertUtils.isNotEmpty(code)) {
            FabricLoss ret = new FabricLoss();
            ret.setCsoCode(code);
            // Each list keeps first-seen order, and the contains() checks below add each distinct
            // value only once. For example, rows with contract numbers A, B, A give "A,B".
            List<String> lstContractNo = new ArrayList<>();
            List<String> lstCdefine22 = new ArrayList<>();
            List<String> lstCpersonName = new ArrayList<>();
            //销售订单csocode
            List<FabricLoss> fabricLossList = fabricLossMapper.getFabricLossData(code);

            for (FabricLoss fabricLoss : fabricLossList) {
                //合同号
                if (oConvertUtils.isNotEmpty(fabricLoss.getContractNo()) && !lstContractNo.contains(fabricLoss.getContractNo())) {
                    lstContractNo.add(fabricLoss.getContractNo());
                }
                //订单号
                if (oConvertUtils.isNotEmpty(fabricLoss.getCDefine22()) && !lstCdefine22.contains(fabricLoss.getCDefine22())) {
                    lstCdefine22.add(fabricLoss.getCDefine22());
                }
                //业务员
                if (oConvertUtils.isNotEmpty(fabricLoss.getCPersonName()) && !lstCpersonName.contains(fabricLoss.getCPersonName())) {
                    lstCpersonName.add(fabricLoss.getCPersonName());
                }
            }
            //合同号
            if (lstContractNo.size() > 0) {
                ret.setContractNo(String.join(",", lstContractNo));
            }
            //订单号
            if (lstCdefine22.size() > 0) {
                ret.setCDefine22(String.join(",", lstCdefine22));
            }
            //业务员
            if (lstCpersonName.size() > 0) {
                ret.setCPersonName(String.join(",",lstCpersonName));
            }
            //制单人
            List<String> makingPeople = fabricLossMapper.getMakingPeople(code);
            if (oConvertUtils.listIsNotEmpty(makingPeople)) {
                ret.setMakingPeople(String.join(",", makingPeople));
            }
            //计划员
            List<String> planner = fabricLossMapper.getPlanner(code);
            if (oConvertUtils.listIsNotEmpty(planner)) {
                ret.setPlanner(String.join(",", planner));
            }
            //当前时间
            ret.setDateTime(DateUtils.getDate());
            //色纱数量
            String number = fabricLossMapper.getNumber(code);
            ret.setNumber(number);
            //色纱出库金额
            String saleOutSum = fabricLossMapper.getSaleOutSum(code);
            // The colour-yarn outbound amount is stored in the outboundNumber field.
            ret.setOutboundNumber(saleOutSum);
            return ret;
        }
        return null;
    }

    @Override
    public Map<String, Object> getFabricLossDatas(String code) {
        // The map is created before the check, so an empty code gives an empty map rather than
        // null.
        Map<String, Object> map = new HashMap<>();
        if (oConvertUtils.isNotEmpty(code)) {
            //查询采购订单
            List<FabricPoOrder> poOrderData = fabricPoOrderService.getPoOrderData(code);
            //生产加工单
            List<FabricOMOrder> fabricOMOrderData = fabricOmOrderService.getFabricOMOrderData(code);
            // Callers read the two lists by the keys "poOrder" and "omOrder".
            map.put("poOrder", poOrderData);
            map.put("omOrder", fabricOMOrderData);
        }
        return map;
    }


}
