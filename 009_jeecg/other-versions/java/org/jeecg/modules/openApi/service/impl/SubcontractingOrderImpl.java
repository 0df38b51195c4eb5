/*
 * Reads and writes subcontracting (委外) orders and their receipt documents across the multi-one,
 * multi-two and multi-three data sources, all through SubcontractingOrderMapper. Two
 * stored-procedure wrappers supply the next document code and the next header and detail primary
 * keys. saveWarehousing ties these together: for each incoming receipt it fills fixed codes, looks
 * up order, vendor and inventory data, draws new keys and a code, and then inserts the header
 * followed by its detail rows.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RegExUtils;
import org.jeecg.modules.openApi.entity.SubcontractingOrder;
import org.jeecg.modules.openApi.mapper.SubcontractingOrderMapper;
import org.jeecg.modules.openApi.service.SubcontractingOrderService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SubcontractingOrderImpl extends ServiceImpl<SubcontractingOrderMapper, SubcontractingOrder> implements SubcontractingOrderService {

    @Autowired
    private SubcontractingOrderMapper subcontractingOrderMapper;

    //通过存储过程获取最大单号
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @DS("multi-three")
    public String callGetMaxCode(String StuNo) {
        int num = subcontractingOrderMapper.callGetMaxCode(StuNo);

        // The procedure returns a raw counter. Positive values below 1000000000 are zero-padded to
        // ten digits, so 42 becomes 1000000042 and then 0000000042. A result of 0 comes back as an
        // empty string, which saveWarehousing treats as failure.
        if (num == 0) {
            return "";
        }else if(num < 1000000000){
            // This addition cannot overflow an int because num is below 1000000000. For a positive
            // num the result has ten digits and starts with 1, so replacing the first "1" changes
            // only that leading digit.
            num += 1000000000;
            String code = String.valueOf(num);
            //将最高位是1的换为0
            code = RegExUtils.replaceFirst(code, "1", "0");
            return code;
        }else{
            return String.valueOf(num);
        }
    }

    //通过存储过程获取UA
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @DS("multi-three")
    public Map<String, Integer> callGetUAMaxPK(String StuNo) {

        // The second procedure argument is fixed at 103. Each key present is raised by 1000000000
        // when it is smaller than that, so an iFatherId of 57 becomes 1000000057. Keys that are
        // absent or null are left out of the returned map.
        Map<String,Integer> map = subcontractingOrderMapper.callGetUAMaxPK(StuNo,"103");
        Map<String, Integer> map1 = new HashMap<>();
        if (map.get("iFatherId") != null) {
            if(map.get("iFatherId") >= 1000000000){
                map1.put("iFatherId", map.get("iFatherId"));
            }else{
                map1.put("iFatherId", map.get("iFatherId") + 1000000000);
            }
        }
        if (map.get("iChildId") != null) {
            if(map.get("iChildId") >= 1000000000){
                map1.put("iChildId", map.get("iChildId"));
            }else{
                map1.put("iChildId", map.get("iChildId") + 1000000000);
            }
        }
        return map1;
    }

    //查询委外加工
    @Override
    @DS("multi-one")
    public List<SubcontractingOrder> selectOrderByCodeOne(String code,String MoDetailsID) {
        // All three selectOrderByCode variants run the same mapper query and differ only in their
        // @DS target.
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-two")
    public List<SubcontractingOrder> selectOrderByCodeTwo(String code,String MoDetailsID) {
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-three")
    public List<SubcontractingOrder> selectOrderByCodeThree(String code, String MoDetailsID) {
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-three")
    @Transactional(rollbackFor = Exception.class)
    public String saveWarehousing(List<Map<String, Object>> mapList) {
        // Each map is one receipt header and is filled in place, so callers see the added keys
        // afterwards. An exception on any entry rolls back everything this call inserted, because
        // rollbackFor covers every Exception.
        for (Map<String, Object> map : mapList) {
            // Fixed voucher type, cRdCode, cPTCode and business-type values are written into every
            // header, and dDate is set to the save time.
            map.put("cVouchType", "01");
            map.put("cRdCode", "12");
            map.put("cPTCode", "02");
            map.put("cBusType", "委外加工");
            map.put("dDate", new Date());

            //如果cOrderCode为空,则报错
            if (map.get("cOrderCode") == null) {
                throw new RuntimeException("委外订单号为空");
            }

            //查询订单号
            Map<String, String> orderInfo = subcontractingOrderMapper.selectInfoByCode(map.get("cOrderCode").toString());
            if (orderInfo == null) {
                throw new RuntimeException("未查询到该委外订单号:"+map.get("cOrderCode").toString());
            }
            // Vendor, department and person are copied from the order found by cOrderCode. That
            // vendor's cVenDefine2 then supplies the warehouse code.
            map.put("cVenCode", orderInfo.get("cVenCode"));
            map.put("cDepCode", orderInfo.get("cDepCode"));
            map.put("cPersonCode", orderInfo.get("cPersonCode"));

            //查询供应商
            Map<String, String> vendorInfo = subcontractingOrderMapper.selectVendorByCode(orderInfo.get("cVenCode"));
            if (vendorInfo == null) {
                throw new RuntimeException("委外订单号的供应商未维护成品仓库:"+orderInfo.get("cVenCode"));
            }
            map.put("cWhCode", vendorInfo.get("cVenDefine2"));

            //通过存储过程获取UA
            Map<String, Integer> pkMap = callGetUAMaxPK("rd");
            map.put("ID", pkMap.get("iFatherId"));

            //获取入库单号 24
            String cCode = callGetMaxCode("24");

            //保存入库单
            if (cCode != null && !cCode.isEmpty()) {
                map.put("cCode", cCode);

                //保存入库单主表
                ((SubcontractingOrderMapper) baseMapper).saveRdRecord01One(map);

                //保存入库单子表
                if(map.get("item") == null || map.get("item").equals("")){
                    throw new RuntimeException("item为空");
                }
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) map.get("item");
                // rowId numbers the detail lines from 1 in list order. The same number is also
                // written to irowno, polishedBlank, gramWeight and cDefine30.
                Integer rowId = 0;
                for (Map<String, Object> itemMap : itemList) {
                    rowId++;
                    //通过存储过程获取子表UA
                    Map<String, Integer> pkMapChild = callGetUAMaxPK("rd");
                    itemMap.put("AutoID", pkMapChild.get("iChildId"));
                    itemMap.put("ID", map.get("ID"));
                    itemMap.put("irowno", rowId);


                    if (itemMap.get("cInvCode") == null) {
                        throw new RuntimeException("cInvCode为空");
                    }
                    if (itemMap.get("iQuantity") == null) {
                        throw new RuntimeException("iQuantity为空");
                    }

                    //查询存货编码
                    Map<String, String> invInfo  = subcontractingOrderMapper.selectUnitByCode(itemMap.get("cInvCode").toString());
                    if (invInfo == null) {
                        throw new RuntimeException("未查询到该存货编码："+itemMap.get("cInvCode"));
                    }
                    itemMap.put("unit", invInfo.get("cComUnitCode"));
                    if (itemMap.get("cBatch") == null) {
                        throw new RuntimeException("cBatch为空");
                    }
                    if (itemMap.get("color") == null) {
                        throw new RuntimeException("color为空");
                    }

                    itemMap.put("polishedBlank", rowId);
                    itemMap.put("gramWeight", rowId);
                    itemMap.put("cDefine30", rowId);
                    itemMap.put("iordercode", map.get("cOrderCode"));
                    if (itemMap.get("num") == null) {
                        throw new RuntimeException("num为空");
                    }
                    //保存入库单子表
                    subcontractingOrderMapper.saveRdrecords01One(itemMap);
                }
            } else {
                throw new RuntimeException("获取入库单号失败");
            }
        }
        return "true";


    }

    @Override
    @DS("multi-one")
    public Map<String, Object> selectRdRecord01ByCode(String code) {
        // Returns null when no header matches. Otherwise the detail rows for the header's ID are
        // attached under item, the same key saveWarehousing reads.
        Map<String, Object> map = subcontractingOrderMapper.selectRdRecord01ByCode(code);
        if (map != null) {
            if (map.get("ID") != null) {
                List<Map<String, Object>> item = subcontractingOrderMapper.selectRdChildById(map.get("ID").toString());
                map.put("item", item);
            }
        }
        return map;
    }

    @Override
    @DS("multi-one")
    public int toExamine(String code, String cHandler) {
        return subcontractingOrderMapper.toExamine(code, cHandler);
    }
}
