/*
 * Handles outsourced-processing orders and their warehouse receipt records across three data
 * sources, with @DS choosing the source per method. saveWarehousing is the main path. For each
 * incoming header map it fills fixed document fields and looks up the order and the vendor's
 * warehouse. It then gets a new key from callGetUAMaxPK and a document number from callGetMaxCode,
 * inserts the header, and numbers and inserts every child row with its own key and barcode.
 * selectRdRecord01ByCode reads a header back with its children, and toExamine updates one barcode
 * line before approving the document once the count reaches zero.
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

    @Override
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    @DS("multi-three")
    public String callGetMaxCode(String StuNo) {
        // A zero from the mapper yields an empty string, which saveWarehousing treats as a
        // failure.
        int num=subcontractingOrderMapper.callGetMaxCode(StuNo);
        if(num==0){
            return "";
        }
        // Values below 1000000000 are padded to ten digits by adding 1000000000 and then turning
        // the first 1 into 0; for example, 19 becomes 1000000019 and then "0000000019". Larger
        // values are returned unchanged.
        if(num<1000000000){
            num=num+1000000000;
            String code=String.valueOf(num);
            code= RegExUtils.replaceFirst(code, "1", "0");
            return code;
        }
        return String.valueOf(num);
    }

    @Override
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    @DS("multi-three")
    public Map<String, Integer> callGetUAMaxPK(String StuNo) {
        // A null map from the mapper throws NullPointerException at the first get, and a key
        // missing from the mapper's map is also missing from the result.
        Map<String, Integer> map = subcontractingOrderMapper.callGetUAMaxPK(StuNo,"903");
        Map<String, Integer> adjustedIds=new HashMap<>();
        if(map.get("iFatherId")!=null){
            // Each id is raised to at least ten digits by adding 1000000000 when it is smaller, so
            // 42 becomes 1000000042 while 1000000042 stays as it is.
            if(map.get("iFatherId")>=1000000000){
                adjustedIds.put("iFatherId",map.get("iFatherId"));
            }else {
                adjustedIds.put("iFatherId",map.get("iFatherId")+1000000000);
            }
        }
        if(map.get("iChildId")!=null){
            if(map.get("iChildId")>=1000000000){
                adjustedIds.put("iChildId",map.get("iChildId"));
            }else {
                adjustedIds.put("iChildId",map.get("iChildId")+1000000000);
            }
        }
        return adjustedIds;
    }

    @Override
    @DS("multi-one")
    public List<SubcontractingOrder> selectOrderByCodeOne(String code,String MoDetailsID) {
        // The three selectOrderByCode variants run the same mapper query; only the @DS data source
        // differs.
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-two")
    public List<SubcontractingOrder> selectOrderByCodeTwo(String code,String MoDetailsID) {
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-three")
    public List<SubcontractingOrder> selectOrderByCodeThree(String code,String MoDetailsID) {
        return subcontractingOrderMapper.selectOrderByCode(code,MoDetailsID);
    }

    @Override
    @DS("multi-three")
    @Transactional(rollbackFor = Exception.class)
    public String saveWarehousing(List<Map<String,Object>> mapList) {
        // Because rollbackFor covers Exception, any exception thrown for any header or item undoes
        // every row inserted so far in this call, including headers already saved for earlier
        // maps.
        for (Map<String,Object> map:mapList){
            // These fixed values overwrite whatever the caller sent under the same keys, for every
            // header.
            map.put("cVouchType", "01");
            map.put("cRdCode", "12");
            map.put("cPTCode", "02");
            map.put("cBusType", "委外加工");
            map.put("dDate", new Date());
            if(map.get("cOrderCode")==null){
                throw new RuntimeException("委外订单号为空");
            }
            // The order lookup supplies the vendor, department, person and order id, and the
            // vendor must then have a warehouse, which is read from cVenDefine2.
            Map<String, String> orderInfo = subcontractingOrderMapper.selectInfoByCode(map.get("cOrderCode").toString());
            if(orderInfo==null){
                throw new RuntimeException("未查询到该委外订单号:"+map.get("cOrderCode").toString());
            }
            map.put("cVenCode", orderInfo.get("cVenCode"));
            map.put("cDepCode", orderInfo.get("cDepCode"));
            map.put("cPersonCode", orderInfo.get("cPersonCode"));
            map.put("ipurorderid", orderInfo.get("id"));
            Map<String, String> vendorInfo = subcontractingOrderMapper.selectVendorByCode(orderInfo.get("cVenCode"));
            if(vendorInfo==null){
                throw new RuntimeException("委外订单号的供应商未维护成品仓库:"+orderInfo.get("cVenCode"));
            }
            map.put("cWhCode", vendorInfo.get("cVenDefine2"));
            // A fresh key pair is fetched for each header; only iFatherId is used here, as the
            // header ID that every child row references.
            Map<String, Integer> pkMap = callGetUAMaxPK("rd");
            map.put("ID",pkMap.get("iFatherId"));
            String cCode = callGetMaxCode("24");
            // This check also catches the empty string that callGetMaxCode returns when the mapper
            // gives zero.
            if(cCode!=null && !cCode.isEmpty()){
                map.put("cCode", cCode);
            }else {
                throw new RuntimeException("获取入库单号失败");
            }
            // The header barcode is the fixed prefix "||st01|" followed by the document number,
            // for example "||st01|0000000019".
            StringBuffer barcode=new StringBuffer();
            barcode.append("||st01|");
            barcode.append(cCode);
            map.put("cSysBarCode", barcode.toString());
            // The header is inserted before any item is validated, so a bad item depends on the
            // transaction rollback to remove it.
            baseMapper.saveRdRecord01One(map);
//            存在子表
            if(map.get("item")!=null&&!map.get("item").equals("")){
                // item must hold a List of Maps, otherwise a ClassCastException is thrown; an
                // empty list passes and saves a header with no children.
                List<Map<String,Object>> itemList= (List<Map<String, Object>>) map.get("item");
                // rowId counts from 1 within each header and is used as irowno, as the barcode
                // suffix, and as the value written into polishedBlank, gramWeight and cDefine30.
                Integer rowId=0;
                for (Map<String,Object>item:itemList){
                    rowId++;
                    // Each child makes its own key call and uses iChildId as its AutoID.
                    Map<String, Integer> pkMapChild = callGetUAMaxPK("rd");
                    item.put("AutoID",pkMapChild.get("iChildId"));
                    item.put("ID",map.get("ID"));
                    item.put("irowno",rowId);
                    //todo cinvcode待定,商品编码 表头
                    if(item.get("cInvCode")==null){
                        throw new RuntimeException("cInvCode为空");
                    }
                    if(item.get("iQuantity")==null){
                        throw new RuntimeException("iQuantity为空");
                    }
                    Map<String, String> invInfo = subcontractingOrderMapper.selectUnitByCode(item.get("cInvCode").toString());
                    if(invInfo==null){
                        throw new RuntimeException("未查询到该存货编码："+item.get("cInvCode"));
                    }
                    item.put("unit",invInfo.get("cComUnitCode"));
                    if(item.get("cBatch")==null){
                        throw new RuntimeException("cBatch为空");
                    }
                    //                todo 颜色
                    if(item.get("color")==null){
                        throw new RuntimeException("color为空");
                    }
                    //                todo 抛光坯
                    item.put("polishedBlank",rowId);
                    //                todo 克重
                    item.put("gramWeight",rowId);
                    //                todo 拉力
                    item.put("cDefine30",rowId);
                    item.put("iordercode", map.get("cOrderCode"));
                    //                todo 数量明细子表
                    if(item.get("num")==null){
                        throw new RuntimeException("num为空");
                    }

                    // Child barcodes extend the header barcode with the row number, for example
                    // "||st01|0000000019|2" for the second item.
                    StringBuffer childBarcode=new StringBuffer();
                    childBarcode.append("||st01|");
                    childBarcode.append(cCode);
                    childBarcode.append("|");
                    childBarcode.append(rowId);
                    item.put("cbSysBarCode",childBarcode.toString());
                    subcontractingOrderMapper.saveRdrecords01One(item);
                }
            }
//            不存在子表
            else {
                throw new RuntimeException("item为空");
            }
        }
        return "true";
    }

    @Override
    @DS("multi-one")
    public Map<String, Object> selectRdRecord01ByCode(String code) {
        Map<String, Object> map = subcontractingOrderMapper.selectRdRecord01ByCode(code);
        // A code with no matching header returns null, and the item list is attached only when the
        // header has an ID.
        if(map!=null&&map.get("ID")!=null){
            List<Map<String, Object>> item = subcontractingOrderMapper.selectRdChildById(map.get("ID").toString());
//            todo item获取后进行转换
            map.put("item",item);
        }
        return map;
    }

    @Override
    @DS("multi-three")
    public Map<String, Object> selectRdAllByBar(String cbSysBarCode) {
        return subcontractingOrderMapper.selectRdAllByBar(cbSysBarCode);
    }

    @Override
    @DS("multi-three")
    public int toExamine(String id,String cbSysBarCode,String cHandler) {
        // The barcode line is updated before counting, so a document whose last line is this one
        // gets approved in the same call.
        subcontractingOrderMapper.updateDef(cbSysBarCode);
//        当前单据的明细全部执行完毕时，执行审核U8
        int num = subcontractingOrderMapper.selectNum(id);
        if(num==0){
//            审核U8
            return subcontractingOrderMapper.toExamine(id,cHandler);
        }
        // 0 is returned both when the count is not zero and when the approval statement changed no
        // rows.
        return 0;
    }

    public static void main(String[] args) {
        // Builds one child barcode with the same steps as saveWarehousing and prints
        // "||st01|00000019|1".
        String cCode="00000019";
        int rowId=1;
        StringBuffer childBarcode=new StringBuffer();
        childBarcode.append("||st01|");
        childBarcode.append(cCode);
        childBarcode.append("|");
        childBarcode.append(rowId);
        System.out.println(childBarcode.toString());
    }

}
