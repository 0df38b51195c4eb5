/*
 * Turns incoming goods-receipt payloads, given as lists of maps, into receipt headers and rows in
 * the RdRecord01 and rdrecords01 tables through PurchaseWarehousingMapper. Each entry point picks
 * one of three named data sources. For each header, save derives new IDs and codes from the
 * current table maxima passed through oConvertUtils.addOne, and resolves the department, warehouse
 * and exchange rate from lookups. It then walks the item rows, updating order received quantities,
 * stock and batch records, and inserts each row and finally the header. Row problems are gathered
 * into one message and thrown at the end. The remaining helpers build settlement vouchers and
 * transfer vouchers, with their out and in records, in the same max-derived way.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;
import org.jeecg.modules.openApi.mapper.PurchaseWarehousingMapper;
import org.jeecg.modules.openApi.service.IPurchaseWarehousingService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction. The RuntimeExceptions thrown below for missing
 * lookups or row errors therefore roll back every insert and update made earlier in the same call.
 */
@Transactional
@Service
public class PurchaseWarehousingServiceImpl extends ServiceImpl<PurchaseWarehousingMapper, PurchaseWarehousing> implements IPurchaseWarehousingService {

    
    @Autowired
    private ISysUserService iSysUserService;

    /**
     * Same mapper type as the inherited baseMapper. Both are used below, with baseMapper used only
     * for the header code lookup.
     */
    @Autowired
    private PurchaseWarehousingMapper purchaseWarehousingMapper;

    /**
     * Routes save to the data source named multi-one. The other two entry points differ only in
     * the data source name.
     */
    @Override
    @DS("multi-one")
    public void savaOne(List<Map<String, Object>> mapList) {
       save(mapList);
    }

    @Override
    @DS("multi-two")
    public void savaTwo(List<Map<String, Object>> mapList) {
       save(mapList);
    }

    @Override
    @DS("multi-three")
    public void savaThree(List<Map<String, Object>> mapList) {
        save(mapList);
    }
   
   
    /**
     * Handles each header map in order and changes it in place. It adds ID, cCode, the formatted
     * date, the voucher type, the receipt codes, the exchange rate, the department and the
     * warehouse before reading the item list. A null or empty list does nothing. The header insert
     * at the end of each pass must happen before the next pass reads the RdRecord01 maximum;
     * otherwise two headers would derive the same ID.
     */
    public void  save(List<Map<String, Object>> mapList){
        if(mapList!=null&&mapList.size()>0){
            for (Map<String,Object> map : mapList){ 
                // The ID is derived from the current maximum of RdRecord01.ID, or "0" for an empty
                // table, passed through oConvertUtils.addOne.
                map.put("ID", oConvertUtils.addOne(this.getMaxId("ID", "RdRecord01")));  
                System.out.println(map.get("ID"));
                // The document code is derived the same way from the largest cCode, via the
                // inherited baseMapper. A null result aborts with the 获取入库单号失败 error below.
                String cCode=oConvertUtils.addOne(baseMapper.getMaxCode("cCode", "RdRecord01"));
                if(cCode!=null){
                    map.put("cCode", cCode);
                    //更改单据号
                    purchaseWarehousingMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(map.get("cCode"))), "24");
                    // dDate must arrive as epoch milliseconds. A non-numeric value makes
                    // Long.valueOf throw NumberFormatException, and a missing one arrives as the
                    // text "null" and fails the same way.
                    Long longtime=Long.valueOf(String.valueOf(map.get("dDate")));
                    // The date is re-rendered as yyyy-MM-dd HH:mm:ss in the JVM's default time
                    // zone, replacing the number in the map.
                    String formatTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(longtime));
                    map.put("dDate",formatTime);
                    // The incoming flag is inverted: "1" is stored as 0 and any other value as 1.
                    // The later red-voucher check against "1" is therefore true only when the
                    // incoming value was not "1". A missing cVouchType fails here with
                    // NullPointerException.
                    if(map.get("cVouchType").toString().equals("1")){
                        map.put("cVouchType",0);
                    }else{
                        map.put("cVouchType",1);
                    }
                    // Only the exact text 采购入库 selects the purchase-order path with cRdCode 11.
                    // Any other value is treated as an outsourcing receipt with cRdCode 12. Each
                    // path requires its order header to exist and takes the exchange rate from its
                    // nflat column.
                    if(map.get("cRdCode").toString().equals("采购入库")){
                        map.put("cRdCode","11");
                        map.put("cPTCode","01");
                        map.put("cSource","采购订单");
                        Map<String, Object>  PO_PomainMap=purchaseWarehousingMapper.getPO_PomainBycPOID(String.valueOf(map.get("cOrderCode")));
                        if(PO_PomainMap==null){
                            throw new RuntimeException("采购订单没有匹配的订单号");
                        }
                        // iExchRate is stored as a double. An empty-string nflat becomes 0.0
                        // through getDecimalNew, which would also zero the batch unit price
                        // computed later.
                        map.put("iExchRate",getDecimalNew(String.valueOf(PO_PomainMap.get("nflat"))).doubleValue());
                    }else{
                        map.put("cRdCode","12");
                        map.put("cPTCode","01");
                        map.put("cSource","委外订单");
                        Map<String, Object>  OM_MOmainMap=purchaseWarehousingMapper.getOM_MOmainBycCode(String.valueOf(map.get("cOrderCode")));
                        if(OM_MOmainMap==null){
                            throw new RuntimeException("委外订单没有匹配的订单号");
                        }
                        map.put("iExchRate",getDecimalNew(String.valueOf(OM_MOmainMap.get("nflat"))).doubleValue());
                    }
                    // A salesperson code is mandatory, and its department is copied to cDepCode.
                    // Either a missing code or an unknown person aborts the whole call.
                    if(map.get("cPersonCode")!=null){
                        String cPersonCode=String.valueOf(map.get("cPersonCode"));
                        //通过人员获取对应部门
                        Map<String, Object> personMap=purchaseWarehousingMapper.getPerson(cPersonCode);
                        if(personMap!=null){
                            map.put("cDepCode",personMap.get("cDepCode"));
                        }else{
                            throw new RuntimeException("通过业务员编码未找到部门");
                        }
                    }else{
                        throw new RuntimeException("业务员编码不能为空");
                    }
    
                    //通过供应商编码找到成品仓库
                    String cVenCode=String.valueOf(map.get("cVenCode"));
                    // The supplier's finished-goods warehouse is read from the supplier record's
                    // cVenDefine2 column and becomes the header's cWhCode. The rows later copy it
                    // for their stock updates.
                    if(map.get("cVenCode")!=null){
                        Map<String, Object> whCodeMap=purchaseWarehousingMapper.getWhCodeByVenCode(cVenCode);
                        if(whCodeMap!=null){
                            if(whCodeMap.get("cVenDefine2")==null){
                                throw new RuntimeException("未找到供应商的成品仓库");
                            }
                            String cWhCode=String.valueOf(whCodeMap.get("cVenDefine2"));
                            map.put("cWhCode",cWhCode);
                        }else{
                            throw new RuntimeException("未找到供应商");
                        }
                    }else{
                        throw new RuntimeException("供应商编码不能为空");
                    } 
    
                    List<Map<String, Object>> itemList=new ArrayList<Map<String, Object>>();
                    // Rows are optional: a missing or empty-string item skips straight to the
                    // header insert. Otherwise the value must be a list of maps, or the cast
                    // fails.
                    if(map.get("item")!=null&&!map.get("item").equals("")){
                        itemList= ((List<Map<String, Object>>) map.get("item"));
                        // rowId numbers rows from 1 for irowno and for the error texts. It is
                        // incremented for every row, whether or not that row has errors.
                        Integer rowId=1;
                        // message collects every row problem. Once it is non-empty no further rows
                        // are inserted, and the whole call throws it after the loop.
                        String message="";
                        for (Map<String, Object> itemMap : itemList) {
    
                            if(itemMap.get("cBatch")==null||String.valueOf(itemMap.get("cBatch")).equals("")){//批号
                                message=message+"第"+rowId+"缺少批号;";
                            }
                            //rdrecords01表处理
                            itemMap.put("AutoID",oConvertUtils.addOne(this.getMaxId("AutoID", "rdrecords01")));
                            // Rows share the header ID and carry the order code as cPOID.
                            itemMap.put("ID", map.get("ID"));
                            itemMap.put("irowno", rowId);
                            itemMap.put("cPOID",String.valueOf(map.get("cOrderCode")));
                            //订单iPOsID 行id
                            String rowmId="";
                            // cRdCode now holds the code assigned above, so 11 means the purchase
                            // path and anything else the outsourcing path.
                            if(map.get("cRdCode").toString().equals("11")){
                                if(itemMap.get("moDetailId")!=null&&StringUtils.isNotBlank(String.valueOf(itemMap.get("moDetailId")))){
    
                                    // Purchase rows link through iPOsID and leave iOMoDID empty;
                                    // the outsourcing branch does the reverse.
                                    itemMap.put("iPOsID", itemMap.get("moDetailId"));
                                    itemMap.put("iOMoDID", "");
                                    rowmId=String.valueOf(itemMap.get("moDetailId"));
                                    Map<String, Object>  mapPOPodetails=purchaseWarehousingMapper.getPOPodetails(rowmId);
                                    if(mapPOPodetails!=null){
                                        // ipurorderid is put on the header, so with several rows
                                        // the header keeps the POID of the last matched line.
                                        map.put("ipurorderid", mapPOPodetails.get("POID"));
                                        getcFree(itemMap,mapPOPodetails);
                                        if(mapPOPodetails.get("freceivedqty")!=null){
                                           // The new received quantity is the order line's
                                           // freceivedqty plus this row's iQuantity; for example,
                                           // 40 already received plus 10 here gives 50. It uses
                                           // the unsigned incoming quantity, because the
                                           // red-voucher negation happens later in the loop.
                                           BigDecimal freceivedqty=getDecimalNew(String.valueOf(mapPOPodetails.get("freceivedqty"))).add(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                           Map<String ,Object> mapFreceivedqty=new HashMap<String,Object>();
                                           mapFreceivedqty.put("freceivedqty", freceivedqty);
                                           mapFreceivedqty.put("ID", rowmId);
                                           purchaseWarehousingMapper.updatePodetailsfreceivedqty(mapFreceivedqty);
                                           // The stock count and update receive the whole row map,
                                           // so the header warehouse must be copied onto the row
                                           // first.
                                           itemMap.put("cWhCode", map.get("cWhCode"));
                                           Integer isCount=purchaseWarehousingMapper.getCurrentStockCount(itemMap);
                                           // Stock is only updated when a matching stock record
                                           // already exists. With a null or zero count, nothing is
                                           // written to stock.
                                           if(isCount!=null&&isCount>0){
                                            purchaseWarehousingMapper.updateCurrentStock(itemMap);
                                           } 
                                        }  
                                        // The batch record is written even when freceivedqty is
                                        // null. Any multiple-record message it returns joins the
                                        // running message.
                                        message=message+saveAA_BatchProperty(map,itemMap,mapPOPodetails);
                                    }else{
                                        message=message+"第"+rowId+"未找到对应的采购订单行;";
                                    }
                                    
                                }else{
                                    message=message+"第"+rowId+"缺少采购订单行id;";
                                }
    
                            }else{
                                if(itemMap.get("moDetailId")!=null&&StringUtils.isNotBlank(String.valueOf(itemMap.get("moDetailId")))){
                                    itemMap.put("iPOsID", "");
                                    itemMap.put("iOMoDID", itemMap.get("moDetailId"));
                                    String moDetailId=String.valueOf(itemMap.get("moDetailId"));
                                    Map<String, Object>  omMoDetails=purchaseWarehousingMapper.getOMMoDetails(moDetailId);
                                    // The outsourcing line is read twice: first through
                                    // getOMMoDetails for its csoordercode, then through
                                    // getOMMODetails for the data checked and used below.
                                    itemMap.put("iordercode", omMoDetails.get("csoordercode"));
                                    rowmId=String.valueOf(itemMap.get("moDetailId"));
                                    Map<String, Object>  mapOMMODetails=purchaseWarehousingMapper.getOMMODetails(rowmId);
                                    if(mapOMMODetails!=null){
                                        getcFree(itemMap,mapOMMODetails);
                                        if(mapOMMODetails.get("iReceivedQTY")!=null){
                                            // Same sum as the purchase path, using iReceivedQTY;
                                            // for example, 40 plus 10 gives 50.
                                            BigDecimal freceivedqty=getDecimalNew(String.valueOf(mapOMMODetails.get("iReceivedQTY"))).add(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                            Map<String ,Object> mapFreceivedqty=new HashMap<String,Object>();
                                            mapFreceivedqty.put("iReceivedQTY", freceivedqty);
                                            mapFreceivedqty.put("ID", rowmId);
                                            purchaseWarehousingMapper.updateOMMODetailsfreceivedqty(mapFreceivedqty);
                                           itemMap.put("cWhCode", map.get("cWhCode"));
                                           //更新现存量
                                           Integer isCount=purchaseWarehousingMapper.getCurrentStockCount(itemMap);
                                           if(isCount!=null&&isCount>0){
                                            purchaseWarehousingMapper.updateCurrentStock(itemMap);
                                           }
                                        }
                                        //生成批次档案
                                        message=message+saveAA_BatchProperty(map,itemMap,mapOMMODetails);
                                    }else{
                                        message=message+"第"+rowId+"未找到对应的委外订单行;";
                                    } 
                                }else{
                                    message=message+"第"+rowId+"缺少委外订单行id;";
                                }
                            }
                           
                            // Red vouchers get a minus sign put in front of the quantity text, so
                            // 10 becomes "-10". This runs after the order, stock and batch
                            // updates, so those used the unsigned value.
                            if(map.get("cVouchType").toString().equals("1")){//生成红字单据
                                itemMap.put("iQuantity","-"+itemMap.get("iQuantity"));
                            }
                            
                            rowId++;
                            //生成单据
                            if(StringUtils.isEmpty(message)){
                                purchaseWarehousingMapper.saveRdrecords01(itemMap);
                            }
                           
                        }
    
                        // Any collected problem text aborts the call before the header insert. The
                        // transaction then rolls back the order, stock, batch and row writes
                        // already made.
                        if(StringUtils.isNotBlank(message)){
                            throw new RuntimeException(message);
                        }
                    }
                    //生成单据
                    purchaseWarehousingMapper.saveRdRecord01One(map);
    
    
    
                }else{
                    throw new RuntimeException("获取入库单号失败");
                }
                
    
    
            }
    
    
        }
    }

   //批次档案
    public String saveAA_BatchProperty(Map<String, Object> map, Map<String, Object> itemMap,Map<String, Object>  mapOMMODetails){
        String message="";
        //含税单价*汇率
        BigDecimal iTaxPrice = getDecimalNew(String.valueOf(mapOMMODetails.get("iTaxPrice")));
        BigDecimal iExchRate=getDecimalNew(String.valueOf(map.get("iExchRate")));
        // Tax-inclusive unit price in local terms: for example, iTaxPrice 12.5 times iExchRate 1.0
        // gives 12.50, stored as the double 12.5 in cBatchProperty1.
        BigDecimal unitPriceIncludingTax=iTaxPrice.multiply(iExchRate);

        itemMap.put("cBatchProperty1", unitPriceIncludingTax.doubleValue());

        //供应商
        itemMap.put("cBatchProperty8", map.get("cVenCode"));
        //单据号
        itemMap.put("cBatchProperty9", map.get("cOrderCode"));

        // The lookup receives the whole row map with the properties just set, so they must be
        // filled first.
        List<Map<String, Object>>  listmap=purchaseWarehousingMapper.getAA_BatchPropertyCount(itemMap);
        // Exactly one existing record is updated by its GUID. No record means a new random UUID
        // and an insert. Two or more only produce the message, and nothing is written.
        if(listmap!=null&&listmap.size()>0){//批次档案存在所以跟新
             if(listmap.size()==1){
                itemMap.put("cBatchPropertyGUID",listmap.get(0).get("cBatchPropertyGUID"));
                purchaseWarehousingMapper.updateAA_BatchPropertyByID(itemMap);
             }else{
                message=message+"存货："+itemMap.get("cInvCode").toString()+"在AA_BatchProperty找到了多条记录";
             }

        }else{//批次档案不存在就插入
            itemMap.put("cBatchPropertyGUID",UUID.randomUUID().toString());
             purchaseWarehousingMapper.saveAA_BatchProperty(itemMap);
        }
        return message;
    }


    /**
     * Copies cDefine22 to cDefine37 and cFree1 to cFree10 from the order line onto the row,
     * turning each missing value into an empty string.
     */
    public void getcFree(Map<String, Object> itemMap,Map<String, Object>  mapPOPodetails){
        itemMap.put("cDefine22", setNull(mapPOPodetails.get("cDefine22")));
        itemMap.put("cDefine23",setNull(mapPOPodetails.get("cDefine23")));
        itemMap.put("cDefine24", setNull(mapPOPodetails.get("cDefine24")));
        itemMap.put("cDefine25", setNull(mapPOPodetails.get("cDefine25")));
        itemMap.put("cDefine26", setNull(mapPOPodetails.get("cDefine26")));
        itemMap.put("cDefine27", setNull(mapPOPodetails.get("cDefine27")));
        itemMap.put("cDefine28", setNull(mapPOPodetails.get("cDefine28")));
        itemMap.put("cDefine29", setNull(mapPOPodetails.get("cDefine29")));
        itemMap.put("cDefine30", setNull(mapPOPodetails.get("cDefine30")));
        itemMap.put("cDefine31", setNull(mapPOPodetails.get("cDefine31")));
        itemMap.put("cDefine32", setNull(mapPOPodetails.get("cDefine32")));
        itemMap.put("cDefine33", setNull(mapPOPodetails.get("cDefine33")));
        itemMap.put("cDefine34", setNull(mapPOPodetails.get("cDefine34")));
        itemMap.put("cDefine35", setNull(mapPOPodetails.get("cDefine35")));
        itemMap.put("cDefine36", setNull(mapPOPodetails.get("cDefine36")));
        itemMap.put("cDefine37", setNull(mapPOPodetails.get("cDefine37")));
        itemMap.put("cFree1", setNull(mapPOPodetails.get("cFree1")));
        itemMap.put("cFree2", setNull(mapPOPodetails.get("cFree2")));
        itemMap.put("cFree3", setNull(mapPOPodetails.get("cFree3")));
        itemMap.put("cFree4", setNull(mapPOPodetails.get("cFree4")));
        itemMap.put("cFree5", setNull(mapPOPodetails.get("cFree5")));
        itemMap.put("cFree6", setNull(mapPOPodetails.get("cFree6")));
        itemMap.put("cFree7", setNull(mapPOPodetails.get("cFree7")));
        itemMap.put("cFree8", setNull(mapPOPodetails.get("cFree8")));
        itemMap.put("cFree9", setNull(mapPOPodetails.get("cFree9")));
        itemMap.put("cFree10", setNull(mapPOPodetails.get("cFree10")));
    }
    /**
     * Maps null to "" and returns any other value unchanged, so the mapper receives empty text
     * rather than null.
     */
    public Object setNull(Object o){
         if(o==null){
           return "";
         }
         return o;
    }

    //生成暂估单
    public void savePurSettleVouch(Map<String, Object> map,Map<String, Object> itemMap, String rowmId){
      
        BigDecimal rdiQuantity=getDecimalNew(String.valueOf(itemMap.get("iQuantity")));
        BigDecimal  decimal=purchaseWarehousingMapper.getRdrecords01WriteQuantity(rowmId);
        if(decimal!=null&&decimal.doubleValue()>0&&decimal.doubleValue()>rdiQuantity.doubleValue()){//未完全入库
            Map<String, Object> mapPurSettleVouch=new HashMap<String, Object>();
            Map<String, Object> mapPurSettleVouchs=new HashMap<String, Object>();
            //暂估单主表
            mapPurSettleVouch.put("PSVID", oConvertUtils.addOne(this.getMaxId("PSVID", "PurSettleVouch")));
            // cSVCode is derived from the cSVCode maximum, independently of PSVID.
            mapPurSettleVouch.put("cSVCode", oConvertUtils.addOne(this.getMaxId("cSVCode","PurSettleVouch" )));
            mapPurSettleVouch.put("cVenCode", map.get("cVenCode"));
            mapPurSettleVouch.put("cDepCode", map.get("cDepCode"));
            mapPurSettleVouch.put("cPersonCode", map.get("cPersonCode"));
            mapPurSettleVouch.put("cPTCode", map.get("cPTCode"));
            //暂估单子表
            mapPurSettleVouchs.put("cPIVCode", map.get("cCode"));
            mapPurSettleVouchs.put("cInvCode", itemMap.get("cInvCode"));
            mapPurSettleVouchs.put("iSVQuantity", itemMap.get("iQuantity"));
            // Prices, amount and tax rate default to 0.0. They stay at 0.0 on the outsourcing path
            // and whenever the purchase line lacks values.
            BigDecimal money=new BigDecimal("0.0");
            BigDecimal iNatUnitPrice=new BigDecimal("0.0");
            BigDecimal iPerTaxRate=new BigDecimal("0.0");

            if(map.get("cRdCode").toString().equals("11")){//采购入库单生成
                mapPurSettleVouch.put("cBusType", "普通采购");
                //取订单未税单价

                Map<String, Object>  mappoPoDetails=purchaseWarehousingMapper.getPOPodetailsINatUnitPrice(rowmId);
                if(mappoPoDetails!=null){
                    if(mappoPoDetails.get("iNatUnitPrice")!=null){
                        iNatUnitPrice=getDecimalNew(String.valueOf(mappoPoDetails.get("iNatUnitPrice")));
                         // The amount is quantity times the untaxed unit price; for example, 30 ×
                         // 2.5 gives 75.0.
                         money=rdiQuantity.multiply(iNatUnitPrice); 
                    } 
                    if(mappoPoDetails.get("iPerTaxRate")!=null){
                         iPerTaxRate=getDecimalNew(String.valueOf(mappoPoDetails.get("iPerTaxRate")));
                    }
                }
                

            }else{//委外加工单
                mapPurSettleVouch.put("cBusType", "委外加工");

            }
            mapPurSettleVouch.put("iTaxRate", iPerTaxRate.doubleValue());
            // The cost and amount pairs take the same two values: the unit price for iSVCost and
            // iSVACost, and the total for iSVPrice and iSVAPrice.
            mapPurSettleVouchs.put("iSVCost",iNatUnitPrice.doubleValue());//成本单价
            mapPurSettleVouchs.put("iSVPrice", money.doubleValue());//成本

            mapPurSettleVouchs.put("iSVACost", iNatUnitPrice.doubleValue());//金额
            mapPurSettleVouchs.put("iSVAPrice", money.doubleValue());//金额

            //暂估单子表

            mapPurSettleVouchs.put("ID", oConvertUtils.addOne(this.getMaxId("ID", "PurSettleVouchs")));
            mapPurSettleVouchs.put("PSVID", mapPurSettleVouch.get("PSVID"));
            // iRdsID is filled with the settlement header's PSVID, the same value as PSVID.
            mapPurSettleVouchs.put("iRdsID", mapPurSettleVouch.get("PSVID"));
            mapPurSettleVouchs.put("crdcvencode", map.get("cVenCode"));
            // The header is inserted before the line that refers to its PSVID.
            purchaseWarehousingMapper.savePurSettleVouch(mapPurSettleVouch);
            purchaseWarehousingMapper.savePurSettleVouchs(mapPurSettleVouchs);

        }
    }

    //空值按0处理，避免BigDecimal构造失败
    public BigDecimal getDecimalNew(String d){
        if(StringUtils.isEmpty(d)){
            d="0.0";
        }
        BigDecimal decimal = new BigDecimal(d);
        return decimal;
    }

     //生成转单
     public void saveTransVouch(Map<String, Object> rdRecord01Map,List<Map<String, Object>> rdRecords01List){
        Map<String, Object> transVouchMao=new HashMap<String, Object>();
        transVouchMao.put("ID", oConvertUtils.addOne(this.getMaxId("ID","TransVouch")));
        transVouchMao.put("cTVCode", oConvertUtils.addOne(this.getMaxId("cTVCode","TransVouch")));

        //更改单据号
        purchaseWarehousingMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(transVouchMao.get("cTVCode"))), "0304");

        // The transfer date is the current time, not the receipt date.
        Date date = new Date();  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        transVouchMao.put("dTVDate", formatter.format(date));
        // The out-department is set to empty text, and both the out and in records below copy this
        // value as their cDepCode.
        transVouchMao.put("cODepCode", "");

        transVouchMao.put("cIDepCode", rdRecord01Map.get("cDepCode"));
        transVouchMao.put("cOWhCode", rdRecord01Map.get("cWhCode"));
      //通过供应商编码找到原材料仓库
        String cVenCodeReceiver=String.valueOf(rdRecord01Map.get("cVenCodeReceiver"));//接收方
        if(rdRecord01Map.get("cVenCodeReceiver")!=null){
            Map<String, Object> whCodeMap=purchaseWarehousingMapper.getWhCodeByVenCode(cVenCodeReceiver);
            if(whCodeMap!=null){
                if(whCodeMap.get("cVenDefine1")==null){
                    throw new RuntimeException("未找到接收方的原材料仓库");
                }
                String cWhCode=String.valueOf(whCodeMap.get("cVenDefine1"));
                transVouchMao.put("cIWhCode", cWhCode);
                transVouchMao.put("cMPoCode",rdRecord01Map.get("cOrderCode"));
                transVouchMao.put("cDefine13", rdRecord01Map.get("cOrderCode"));
                transVouchMao.put("cPersonCode", rdRecord01Map.get("cPersonCode"));
                // The voucher header is inserted before its lines, which reuse its ID and cTVCode.
                purchaseWarehousingMapper.saveTransVouch(transVouchMao);
                //sub_TransVouchs-----------start----------------------------------------------------------------
                List<Map<String, Object>> transVouchsList=new ArrayList<Map<String, Object>>();
                if(rdRecords01List!=null&&rdRecords01List.size()>0){
                    for (Map<String, Object> recordsMap : rdRecords01List) {
                        Map<String, Object> vouchsMap=new HashMap<String, Object>();
                        vouchsMap.put("comcode",  rdRecord01Map.get("cOrderCode"));
                        vouchsMap.put("cDefine22", recordsMap.get("cDefine22"));
                        vouchsMap.put("cTVBatch", recordsMap.get("cBatch"));
                        vouchsMap.put("cInvCode", recordsMap.get("cInvCode"));    
                        vouchsMap.put("iTVQuantity", recordsMap.get("iQuantity"));
                        vouchsMap.put("cFree1", recordsMap.get("cFree1"));
                        vouchsMap.put("cFree2", recordsMap.get("cFree2"));
                        vouchsMap.put("cFree4", recordsMap.get("cFree4"));
                        vouchsMap.put("cFree6", recordsMap.get("cFree6"));
                        vouchsMap.put("cFree5", recordsMap.get("cFree5"));  
                        vouchsMap.put("cDefine30", recordsMap.get("cDefine30"));  
                        vouchsMap.put("cbMemo", recordsMap.get("cbMemo"));
                        vouchsMap.put("cTVCode", transVouchMao.get("cTVCode"));
                        // Each line's autoID comes from the TransVouchs maximum after the previous
                        // line's insert, so inserts and lookups must alternate as they do here.
                        vouchsMap.put("autoID", oConvertUtils.addOne(this.getMaxId("autoID", "TransVouchs")));
                        vouchsMap.put("ID", transVouchMao.get("ID"));  
                        vouchsMap.put("invcode", recordsMap.get(""));
                        vouchsMap.put("iomids", recordsMap.get(""));
                        vouchsMap.put("irowno", recordsMap.get("irowno"));
                        purchaseWarehousingMapper.saveTransVouchs(vouchsMap);
                        // The collected line maps, including their new autoID, are passed on so
                        // the out and in rows can link back through iTrIds.
                        transVouchsList.add(vouchsMap);
                    }
                }
                //sub_TransVouchs-----------end----------------------------------------------------------------

                //RdRecord09-----------start-----------------------------------------------------------------------
                saveRdRecord09(transVouchMao,transVouchsList);
                //RdRecord09-----------end-----------------------------------------------------------------------
                //RdRecord08-----------start-----------------------------------------------------------------------
                saveRdRecord08(transVouchMao,transVouchsList);
                //RdRecord08-----------end-----------------------------------------------------------------------
            }else{
                throw new RuntimeException("未找到接收方");
            }
        }else{
            throw new RuntimeException("接收方编码不能为空");
        }
      
       


     }

    

    //RdRecord09表 转出单
    public void  saveRdRecord09(Map<String, Object> transVouchMao,List<Map<String, Object>> transVouchsList){
        // Writes the out record from the transfer's source warehouse (cOWhCode), with cBusCode set
        // to the transfer code and bredvouch 0, and then one row per transfer line. A null line
        // list still produces the header.
        Map<String, Object> RdRecord09Map=new HashMap<String, Object>();
        RdRecord09Map.put("cCode", oConvertUtils.addOne(this.getMaxId("cCode","RdRecord09")));
        //更改单据号
        purchaseWarehousingMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(RdRecord09Map.get("cCode"))), "0302");

        RdRecord09Map.put("cWhCode", transVouchMao.get("cOWhCode"));
        RdRecord09Map.put("cBusCode", transVouchMao.get("cTVCode"));
        RdRecord09Map.put("cPersonCode", transVouchMao.get("cPersonCode"));
        RdRecord09Map.put("cDepCode", transVouchMao.get("cODepCode"));//转出
        // cCode and ID come from separate maxima of RdRecord09. The voucher history for code
        // "0302" was updated from the new cCode.
        RdRecord09Map.put("ID", oConvertUtils.addOne(this.getMaxId("ID","RdRecord09")));
        RdRecord09Map.put("bredvouch", 0);
        purchaseWarehousingMapper.saveRdRecord09(RdRecord09Map);
        if(transVouchsList!=null){
            for (Map<String, Object> transVouchsMap : transVouchsList) {

                Map<String, Object> RdRecords09Map=new HashMap<String, Object>();
                RdRecords09Map.put("cInvCode", transVouchsMap.get("cInvCode") );
                RdRecords09Map.put("cBatch", transVouchsMap.get("cTVBatch"));
                RdRecords09Map.put("iQuantity", transVouchsMap.get("iTVQuantity"));
                RdRecords09Map.put("cbMemo", transVouchsMap.get("cbMemo"));
                // Like the other row keys, AutoID is read after the previous row's insert, so each
                // row gets a value past the last one written.
                RdRecords09Map.put("AutoID", oConvertUtils.addOne(this.getMaxId("AutoID", "RdRecords09")));
                RdRecords09Map.put("ID", RdRecord09Map.get("ID"));
                RdRecords09Map.put("iTrIds", transVouchsMap.get("autoID"));
                RdRecords09Map.put("cDefine22", transVouchsMap.get("cDefine22"));
                RdRecords09Map.put("iNQuantity", transVouchsMap.get("iQuantity"));
                RdRecords09Map.put("irowno", transVouchsMap.get("irowno"));
                purchaseWarehousingMapper.saveRdRecords09(RdRecords09Map);
            }

        }
    }

    //RdRecord08表 转入单
    public void  saveRdRecord08(Map<String, Object> transVouchMao,List<Map<String, Object>> transVouchsList){
        // Mirrors saveRdRecord09 for the in record, with the same field mapping and row loop. The
        // differences are that the warehouse is the receiver's cIWhCode, the tables are RdRecord08
        // and rdrecords08, and the voucher history code is "0301".
        Map<String, Object> RdRecord08Map = new HashMap<String, Object>();
        RdRecord08Map.put("cCode", oConvertUtils.addOne(this.getMaxId("cCode","RdRecord08")));
        //更改单据号
        purchaseWarehousingMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(RdRecord08Map.get("cCode"))), "0301");
        RdRecord08Map.put("cWhCode", transVouchMao.get("cIWhCode"));
        RdRecord08Map.put("cBusCode", transVouchMao.get("cTVCode"));
        RdRecord08Map.put("cPersonCode", transVouchMao.get("cPersonCode"));
        RdRecord08Map.put("cDepCode", transVouchMao.get("cODepCode"));//转出
        RdRecord08Map.put("ID", oConvertUtils.addOne(this.getMaxId("ID","RdRecord08")));
        RdRecord08Map.put("bredvouch", 0);
        purchaseWarehousingMapper.saveRdRecord08(RdRecord08Map);


        if(transVouchsList!=null){
            for (Map<String, Object> transVouchsMap : transVouchsList) {
                Map<String, Object> RdRecords08Map=new HashMap<String, Object>();
                RdRecords08Map.put("cInvCode", transVouchsMap.get("cInvCode") );
                RdRecords08Map.put("cBatch", transVouchsMap.get("cTVBatch"));
                RdRecords08Map.put("iQuantity", transVouchsMap.get("iTVQuantity"));
                RdRecords08Map.put("cbMemo", transVouchsMap.get("cbMemo"));
                // Row keys come from the rdrecords08 maximum, read once per row after the previous
                // insert.
                RdRecords08Map.put("AutoID", oConvertUtils.addOne(this.getMaxId("AutoID", "rdrecords08")));
                RdRecords08Map.put("ID", RdRecord08Map.get("ID"));
                RdRecords08Map.put("iTrIds", transVouchsMap.get("autoID"));
                RdRecords08Map.put("cDefine22", transVouchsMap.get("cDefine22"));
                RdRecords08Map.put("iNQuantity", transVouchsMap.get("iQuantity"));
                RdRecords08Map.put("irowno", transVouchsMap.get("irowno"));
                purchaseWarehousingMapper.saveRdRecords08(RdRecords08Map);
            }

        }
    }

   //取表中指定字段的最大值，无记录时返回"0"

    @Override
    public String getMaxId(String id,String tableName) {
        // Returns the mapper's maximum as text; callers pass it to oConvertUtils.addOne to derive
        // the next value.
        String maxId=purchaseWarehousingMapper.getMaxId(id, tableName);
        if (maxId == null) {
            maxId = "0";
        }
        return maxId;
    }

   

    

  

   
    
}
