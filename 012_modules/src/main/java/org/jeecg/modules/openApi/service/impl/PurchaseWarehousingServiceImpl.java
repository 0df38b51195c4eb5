/*
 * Turns incoming maps into receipt, transfer and material-issue documents and posts them as JSON
 * through InterfaceConnUtils.doPost. Mapper lookups against purchase orders, outsourcing orders,
 * vendors, persons and inventory fill in each document before it is sent. The
 * savaOne/savaTwo/savaThree and saveMaterialIssueDoc* entry points only pick a data source and
 * then call save or saveMaterialIssueDoc. Those methods change the caller's maps in place, and the
 * JSON builders later read the keys they wrote, so enrichment must finish before any JSON is
 * built. Any RuntimeException thrown during a call rolls back the mapper writes made in that call,
 * because the class is @Transactional.
 */
package org.jeecg.modules.openApi.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeecg.modules.system.util.InterfaceConnUtils;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;
import org.jeecg.modules.openApi.mapper.PurchaseWarehousingMapper;
import org.jeecg.modules.openApi.mapper.SubcontractingOrderMapper;
import org.jeecg.modules.openApi.service.IPurchaseWarehousingService;
import org.jeecg.modules.system.service.ISysDictService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 采购入库单
 */
@Transactional
@Service
public class PurchaseWarehousingServiceImpl extends ServiceImpl<PurchaseWarehousingMapper, PurchaseWarehousing> implements IPurchaseWarehousingService {
    /**
     * Used only to log each outgoing JSON payload before it is posted.
     */
    private static final Logger log = LogManager.getLogger(PurchaseWarehousingServiceImpl.class);
    @Autowired
    private ISysUserService iSysUserService;
    /**
     * This field has the same mapper type as the inherited baseMapper, but only getMaxId goes
     * through it. Every other query in this class uses baseMapper.
     */
    @Autowired
    private PurchaseWarehousingMapper purchaseWarehousingMapper;
    /**
     * Used only by callGetUAMaxPK2.
     */
    @Autowired
    private SubcontractingOrderMapper subcontractingOrderMapper;
    @Autowired
    private ISysDictService sysDictService;

    @DS("multi-one")
    @Override
    public void savaOne(List<Map<String, Object>> mapList, String caccId) {
        save(mapList, caccId);
    }

    /**
     * Same as savaOne, but routed to the "multi-two" data source.
     */
    @DS("multi-two")
    @Override
    public void savaTwo(List<Map<String, Object>> mapList, String caccId) {
        save(mapList, caccId);
    }

    /**
     * Same as savaOne, but routed to the "multi-three" data source.
     */
    @DS("multi-three")
    @Override
    public void savaThree(List<Map<String, Object>> mapList, String caccId) {
        save(mapList, caccId);
    }

    //获取主键id
    public Map<String, Integer> callGetUAMaxPK2(String StuNo, String accId) {
        // The mapper must return a non-null map. A key missing from that map is also left out of
        // the result.
        Map<String, Integer> maxIds = subcontractingOrderMapper.callGetUAMaxPK(StuNo, accId);
        Map<String, Integer> shiftedIds = new HashMap<>();
        if (maxIds.get("iFatherId") != null) {
            // An id below 1,000,000,000 is raised by that amount, and a larger id is kept as it
            // is. For example, 42 becomes 1000000042 and 1000000005 stays 1000000005. The largest
            // possible sum, 1,999,999,999, still fits in an int.
            if(maxIds.get("iFatherId") >= 1000000000){
                shiftedIds.put("iFatherId",maxIds.get("iFatherId"));
            }else{
                shiftedIds.put("iFatherId", maxIds.get("iFatherId") + 1000000000);
            }
        }
        if (maxIds.get("iChildId") != null) {
            if(maxIds.get("iChildId")>= 1000000000){
                shiftedIds.put("iChildId",maxIds.get("iChildId"));
            }else{
                shiftedIds.put("iChildId", maxIds.get("iChildId") + 1000000000);
            }
        }
        return shiftedIds;
    }

    /**
     * Processes each header map in turn: it assigns a receipt code, normalises the date and type
     * fields, resolves the order, department, vendor and warehouse, and enriches and validates
     * every item row. It then posts the receipt and, when the receiver calls for it, posts a
     * transfer voucher as well. The first failing header throws and stops the loop. Headers posted
     * before that point have already been sent.
     */
    public void save(List<Map<String, Object>> mapList, String accID) {
        // A null or empty list does nothing.
        if (mapList != null && mapList.size() > 0) {
            for (Map<String, Object> map : mapList) {
                //DNMAKETIME 生成入库单号生成的规则
                String cCode = oConvertUtils.addOne(baseMapper.getMaxCode("cCode", "RdRecord01", "dnmaketime"));
                if (cCode != null) {
                    map.put("cCode", cCode);
                } else {
                    throw new RuntimeException("获取入库单号失败");
                }
                // dDate must hold epoch milliseconds. Anything non-numeric, including a missing
                // value (which becomes "null"), throws NumberFormatException. The date is
                // formatted as yyyy-MM-dd in the JVM default time zone.
                Long longtime = Long.valueOf(String.valueOf(map.get("dDate")));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String formatTime = sdf.format(new Date(longtime));
                map.put("dDate", formatTime);
                // An incoming "1" marks a red (reversal) receipt and is stored as 0, and every
                // other value is stored as 1. From here on cVouchType holds this Integer, so the
                // later toString().equals("1") checks test the remapped value. A missing
                // cVouchType throws NullPointerException.
                if (map.get("cVouchType").toString().equals("1")) {
                    //红字入库单
                    map.put("cVouchType", 0);
                } else {
                    //蓝字入库单
                    map.put("cVouchType", 1);
                }
                // Only the exact text 采购入库 selects the purchase branch with cRdCode "11". Any
                // other value is treated as an outsourced receipt with "12". The per-row branch
                // later re-tests cRdCode against "11".
                if (map.get("cRdCode").toString().equals("采购入库")) {
                    //采购入库
                    map.put("cRdCode", "11");
                    //业务类型
                    map.put("cPTCode", "01");
                    map.put("cSource", "采购订单");
                    //根据上游单据编码查询采购单表头
                    Map<String, Object> PO_PomainMap = baseMapper.getPO_PomainBycPOID(String.valueOf(map.get("cOrderCode")));
                    if (PO_PomainMap == null) {
                        throw new RuntimeException("采购订单没有匹配的订单号");
                    }
                    // The order's nflat becomes the exchange rate. A null value becomes 0.0
                    // through getDecimalNew.
                    map.put("iExchRate", getDecimalNew(String.valueOf(PO_PomainMap.get("nflat"))).doubleValue());
                    map.put("cExch_Name", PO_PomainMap.get("cexch_name"));
                } else {
                    //委外入库
                    map.put("cRdCode", "12");
                    //业务类型
                    map.put("cPTCode", "01");
                    map.put("cSource", "委外订单");
                    //根据上游单据编码 查询委外订单表头
                    Map<String, Object> OM_MOmainMap = baseMapper.getOM_MOmainBycCode(String.valueOf(map.get("cOrderCode")));
                    if (OM_MOmainMap == null) {
                        throw new RuntimeException("委外订单没有匹配的订单号");
                    }
                    map.put("iExchRate", getDecimalNew(String.valueOf(OM_MOmainMap.get("nflat"))).doubleValue());
                    map.put("cExch_Name", OM_MOmainMap.get("cexch_name"));
                }
                // A person code is required, and the receipt's department is taken from that
                // person's record.
                if (map.get("cPersonCode") != null) {
                    //根据业务员编码查询部门
                    String cPersonCode = String.valueOf(map.get("cPersonCode"));
                    Map<String, Object> personMap = baseMapper.getPerson(cPersonCode);
                    if (personMap == null) {
                        throw new RuntimeException("通过业务员编码未找到部门");
                    }
                    //部门
                    map.put("cDepCode", personMap.get("cDepCode"));
                } else {
                    throw new RuntimeException("业务员编码不能为空");
                }
                //供应商
                String cVenCode = String.valueOf(map.get("cVenCode"));
                if (map.get("cVenCode") != null) {
                    //查供应商信息
                    Map<String, Object> whCodeMap = baseMapper.getWhCodeByVenCode(cVenCode);
                    if (whCodeMap != null) {
                        map.put("cVenAbbName", whCodeMap.get("cVenAbbName"));
                        map.put("cVenCode", whCodeMap.get("cVenCode"));//供应商编码
                        // The vendor's cVenDefine2 gives the warehouse the goods are received
                        // into. Without it the receipt cannot be placed, so the call throws.
                        if (whCodeMap.get("cVenDefine2") != null) {
                            //成品仓 供应商自定义项2
                            String cWhCode = String.valueOf(whCodeMap.get("cVenDefine2"));
                            //仓库编码
                            map.put("cWhCode", cWhCode);
                            // Set only for receivers outside the three listed abbreviations. It
                            // decides whether saveTransVouch runs after a successful post.
                            boolean iscVenCodeReceiver = false;
                            // A receiver counts only when it is non-null and non-empty. It must
                            // exist as a vendor.
                            if (map.get("cVenCodeReceiver") != null && !(String.valueOf(map.get("cVenCodeReceiver"))).equals("")) {
                                //根据接收方编码 去查询接收方
                                Map<String, Object> mapVenCode = baseMapper.getWhCodeByVenCode(String.valueOf(map.get("cVenCodeReceiver")));
                                if (mapVenCode == null) {
                                    throw new RuntimeException("未能找到接收方信息");
                                }
                                String cVenAbbName = String.valueOf(mapVenCode.get("cVenAbbName"));
                                // For these three receiver abbreviations, the caller's cMaker is
                                // required and kept. Any other receiver gets cMaker and cHandler
                                // overwritten and is marked for a follow-up transfer.
                                if (cVenAbbName.equals("宁波森语") || cVenAbbName.equals("马菲羊") || cVenAbbName.equals("森语集团")) {
                                    if (map.get("cMaker") == null || map.get("cMaker").equals("")) {
                                        throw new RuntimeException("缺少制单人字段");
                                    }
                                    map.put("cHandler", "云工厂管理员");
                                } else {
                                    //是否 接收方 并且满足条件 需要生成调拨单
                                    iscVenCodeReceiver = true;
                                    map.put("cMaker", "云工厂管理员");
                                    map.put("cHandler", "云工厂管理员");
                                }
                            } else {
                                // With no receiver, cMaker is required and only the handler is
                                // fixed.
                                if (map.get("cMaker") == null || map.get("cMaker").equals("")) {
                                    throw new RuntimeException("缺少制单人字段");
                                }
                                map.put("cHandler", "云工厂管理员");
                            }
                            // When item is absent or empty, the list stays empty and the receipt
                            // is still posted with an empty DETAILList.
                            List<Map<String, Object>> itemList = new ArrayList<>();
                            if (map.get("item") != null && !map.get("item").equals("")) {
                                // Unchecked cast: item must be a List of Maps, or iteration fails
                                // with ClassCastException.
                                itemList = (List<Map<String, Object>>) map.get("item");
                                // rowId is 1-based. It numbers rows for error text and irowno.
                                // message collects problems from all rows so they can be reported
                                // together.
                                Integer rowId = 1;
                                String message = "";
                                for (Map<String, Object> itemMap : itemList) {
                                    // A missing batch is recorded, but the row is still processed
                                    // so its other problems are also collected.
                                    if (itemMap.get("cBatch") == null || String.valueOf(itemMap.get("cBatch")).equals("")) {
                                        message = message + "第" + rowId + "行缺少批号" + ";";
                                    }
                                    // Each row carries the header's ID and the order code as
                                    // cPOID.
                                    itemMap.put("ID", map.get("ID"));
                                    itemMap.put("irowno", rowId);
                                    itemMap.put("cPOID", String.valueOf(map.get("cOrderCode")));
                                    //如果是采购入库，则根据入库单上的moDetailId id查找采购单明细表单
                                    //如果是委外入库，则根据入库单上的moDetailId id查找委外订单明细表单
                                    String rowmId = "";
                                    Boolean ispc = false;
                                    //查询物料是否批次管理
                                    Map<String, Object> mapInvCode = baseMapper.getInventoryBycInvCode(String.valueOf(itemMap.get("cInvCode")));
                                    // Only the string form "true" of bInvBatch turns on batch
                                    // handling for this item. A missing inventory record counts as
                                    // not batch-managed.
                                    if (mapInvCode != null && String.valueOf(mapInvCode.get("bInvBatch")).equals("true")) {
                                        //批次管理
                                        ispc = true;
                                    }
                                    // cRdCode was rewritten to "11" or "12" above, so this repeats
                                    // the header's purchase-or-outsourced choice for each row.
                                    if (map.get("cRdCode").toString().equals("11")) {
                                        //入库类型为采购入库
                                        if (itemMap.get("moDetailId") != null && StringUtils.isNotBlank(String.valueOf(itemMap.get("moDetailId")))) {
                                            // For purchase rows, moDetailId becomes iPOsID and
                                            // POAUTOIDCOL names "ID". This tells the receiving
                                            // side which column AUTOID_PO refers to.
                                            itemMap.put("iPOsID", itemMap.get("moDetailId"));
                                            itemMap.put("iOMoDID", "");
                                            itemMap.put("POAUTOIDCOL", "ID");
                                            rowmId = String.valueOf(itemMap.get("moDetailId"));
                                            //查找采购单明细表单
                                            Map<String, Object> mapPOPodetails = baseMapper.getPOPodetails(rowmId);
                                            if (mapPOPodetails != null) {
                                                itemMap.put("INQUANTITY", mapPOPodetails.get("iQuantity"));
                                                // This header field is overwritten by each row, so
                                                // the last matched row's POID is kept.
                                                map.put("ipurorderid", mapPOPodetails.get("POID"));
                                                //带出单价、总价、合计等
                                                getCost(itemMap, mapPOPodetails);
                                                //获取自由维度字段
                                                getcFree(itemMap, mapPOPodetails);
                                                itemMap.put("cWhCode", map.get("cWhCode"));
                                                //计算采购单参照数量
                                                BigDecimal iReceivedQTY = new BigDecimal("0.0");
                                                if (map.get("cVouchType").toString().equals("1")) {
                                                    iReceivedQTY = getDecimalNew(String.valueOf(mapPOPodetails.get("iReceivedQTY"))).subtract(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                                } else {
                                                    iReceivedQTY = getDecimalNew(String.valueOf(mapPOPodetails.get("iReceivedQTY"))).add(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                                }
                                                Map<String, Object> mapFreceivedqty = new HashMap<>();
                                                mapFreceivedqty.put("iReceivedQTY", iReceivedQTY);
                                                mapFreceivedqty.put("ID", rowmId);
                                                //批次管理的物料生成批次属性
                                                if (ispc) {
                                                    message = message + saveAA_BatchProperty(map, itemMap, mapPOPodetails);
                                                }
                                            } else {
                                                message = message + "第" + rowId + "行未找到对应的采购订单行;";
                                            }
                                        } else {
                                            message = message + "第" + rowId + "行缺少采购订单行id;";
                                        }
                                    } else if (itemMap.get("moDetailId") != null && StringUtils.isNotBlank(String.valueOf(itemMap.get("moDetailId")))) {
                                        //入库类型为委外物流入库
                                        //获取委外订单明细主键ID --按对所选委外行做参照
                                        itemMap.put("iPOsID", "");
                                        // For outsourced rows, moDetailId goes to iOMoDID and
                                        // POAUTOIDCOL names "MODetailsID".
                                        itemMap.put("iOMoDID", itemMap.get("moDetailId"));
                                        itemMap.put("POAUTOIDCOL", "MODetailsID");
                                        String moDetailId = String.valueOf(itemMap.get("moDetailId"));
                                        //通过委外订单明细主键ID 获取销售订单号
                                        Map<String, Object> omMoDetails = baseMapper.getOMMoDetails(moDetailId);
                                        // Unlike most row problems, a missing outsourcing line
                                        // throws at once instead of being collected.
                                        if (null == omMoDetails || omMoDetails.isEmpty()){
                                            throw new RuntimeException("获取委外订单行信息失败");
                                        }
                                        itemMap.put("iordercode", omMoDetails.get("csoordercode"));
                                        rowmId = String.valueOf(itemMap.get("moDetailId"));
                                        //查找委外订单明细
                                        Map<String, Object> mapOMMODetails = baseMapper.getOMMoDetails(rowmId);
                                        if (mapOMMODetails != null) {
                                            itemMap.put("INQUANTITY", mapOMMODetails.get("iQuantity"));
                                            //带出单价、总价、合计等
                                            getCost(itemMap, mapOMMODetails);
                                            //获取自由维度字段
                                            getcFree(itemMap, mapOMMODetails);
                                            //委外加工费(单价*入库数量)
                                            BigDecimal iProcessFee = getDecimalNew(String.valueOf(itemMap.get("iOriCost"))).multiply(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                            itemMap.put("iOriCost", itemMap.get("iOriCost"));
                                            itemMap.put("iProcessFee", iProcessFee.doubleValue());
                                            itemMap.put("cWhCode", map.get("cWhCode"));
                                            //计算委外订单参照数量
                                            BigDecimal iReceivedQTY = new BigDecimal("0.0");
                                            if (map.get("cVouchType").toString().equals("1")) {
                                                iReceivedQTY = getDecimalNew(String.valueOf(mapOMMODetails.get("iReceivedQTY"))).subtract(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                            } else {
                                                iReceivedQTY = getDecimalNew(String.valueOf(mapOMMODetails.get("iReceivedQTY"))).add(getDecimalNew(String.valueOf(itemMap.get("iQuantity"))));
                                            }
                                            Map<String, Object> mapFreceivedqty = new HashMap<>();
                                            mapFreceivedqty.put("iReceivedQTY", iReceivedQTY);
                                            mapFreceivedqty.put("ID", rowmId);
                                            if (ispc) {
                                                message = message + saveAA_BatchProperty(map, itemMap, mapOMMODetails);
                                            }
                                        } else {
                                            message = message + "第" + rowId + "未找到对应的委外订单行;";
                                        }
                                    } else {
                                        message = message + "第" + rowId + "缺少委外订单行id;";
                                    }
                                    // Runs when the remapped cVouchType is 1. The settlement reads
                                    // iQuantity before it is negated, so the order of these two
                                    // steps matters.
                                    if (map.get("cVouchType").toString().equals("1")) {
                                        //生成采购结算单
                                        savePurSettleVouch(map, itemMap, rowmId);
                                        //数量改成负数
                                        itemMap.put("iQuantity", "-" + itemMap.get("iQuantity"));
                                    }
                                    rowId++;
                                    if (StringUtils.isEmpty(message)) {
                                        continue;
                                    }
                                }
                                //判断 错误信息
                                if (StringUtils.isNotBlank(message)) {
                                    throw new RuntimeException(message);
                                }
                            }
                            // Posts the receipt to the "purchasein_import" endpoint. Only the
                            // first response element is checked, and "T" in Result counts as
                            // success.
                            JSONArray resturn = InterfaceConnUtils.doPost(this.saveRdRecord01JSON(map, itemList, accID), "purchasein_import");
                            if (resturn.getJSONObject(0).get("Result").equals("T")) {
                                // A transfer voucher follows only a successful receipt post, and
                                // only for the receivers marked above.
                                if (iscVenCodeReceiver) {
                                    //如果满足条件 
                                    //生成调拨单
                                    this.saveTransVouch(map, itemList, accID);
                                }
                            } else {
                                // On failure, the response's Description becomes the exception
                                // message.
                                throw new RuntimeException(resturn.getJSONObject(0).get("Description") + "");
                            }
                        } else {
                            throw new RuntimeException("未找到供应商的成品仓库");
                        }
                    } else {
                        throw new RuntimeException("未找到供应商");
                    }
                } else {
                    throw new RuntimeException("供应商编码不能为空");
                }
            }

        }
    }

    /**
     * Wraps one receipt header and its rows into a single-element JSON array. A null map yields an
     * empty array. The header and row field names are read from the keys that save wrote.
     */
    public JSONArray saveRdRecord01JSON(Map<String, Object> map, List<Map<String, Object>> itemList, String accID) {
        JSONArray jsonArraySave = new JSONArray();
        if (map != null) {
            JSONObject saveJson = new JSONObject();
            saveJson.put("CACCID", accID);
            //入库单编码
            saveJson.put("CVOUCHCODE", map.get("cCode"));
            //入库日期
            saveJson.put("DDATE", map.get("dDate"));
            //仓库编码 供应商自定义项2
            saveJson.put("CWHCODE", map.get("cWhCode"));
            //入库类别编码 采购入库 委外入库
            saveJson.put("CRDCODE", map.get("cRdCode"));
            saveJson.put("IEXCHRATE", map.get("iExchRate"));
            saveJson.put("CMEMO", map.get("cMemo"));
            saveJson.put("CMAKER", map.get("cMaker"));
            //云工厂管理员
            saveJson.put("CHANDLER", map.get("cHandler"));
            // The upstream order code is sent in both CDEFINE13 and CDEFINE10.
            saveJson.put("CDEFINE13", map.get("cOrderCode"));
            //来源单据类型：1.采购订单 2.委外订单
            saveJson.put("CGLTYPE", map.get("cSource"));
            //上游单据编码
            saveJson.put("CDEFINE10", map.get("cOrderCode"));

            // With a null item list, DETAILList is left out of the payload entirely. An empty list
            // is sent as an empty array.
            if (itemList != null) {
                JSONArray itemJsonArray = new JSONArray();
                for (Map<String, Object> m : itemList) {
                    JSONObject saveItemJson = new JSONObject();
                    saveItemJson.put("CINVCODE", m.get("cInvCode"));
                    //入库数量
                    saveItemJson.put("IQUANTITY", m.get("iQuantity"));
                    //备注
                    saveItemJson.put("CBMEMO", m.get("cbMemo"));
                    //批次号
                    saveItemJson.put("CBATCH", m.get("cBatch"));
                    //上游单据id
                    saveItemJson.put("AUTOID_PO", m.get("moDetailId"));
                    //明细行来源表 委外：MODetailsID 采购：ID
                    saveItemJson.put("POAUTOIDCOL", m.get("POAUTOIDCOL"));
                    //委外加工单价
                    saveItemJson.put("IPROCESSCOST", m.get("iOriCost"));
                    //订单行数量
                    saveItemJson.put("INQUANTITY", m.get("INQUANTITY"));
                    // Adds the custom, free and batch-property fields that getcFree and
                    // saveAA_BatchProperty placed on the row.
                    getCDEFINEJson(saveItemJson, m);
                    itemJsonArray.add(saveItemJson);
                }
                saveJson.put("DETAILList", itemJsonArray);
            }
            jsonArraySave.add(saveJson);
        }
        log.info("入库json:" + jsonArraySave.toString());
        return jsonArraySave;
    }


    /**
     * Copies custom fields 22–37 and free fields 1–10 from the row map onto the JSON row under
     * upper-case keys, whether or not they are set. The receipt, transfer and material-issue
     * builders all call it.
     */
    public void getCDEFINEJson(JSONObject saveItemJson, Map<String, Object> m) {
        //表体自定义项
        saveItemJson.put("CDEFINE22", m.get("cDefine22"));
        saveItemJson.put("CDEFINE23", m.get("cDefine23"));
        saveItemJson.put("CDEFINE24", m.get("cDefine24"));
        saveItemJson.put("CDEFINE25", m.get("cDefine25"));
        saveItemJson.put("CDEFINE26", m.get("cDefine26"));
        saveItemJson.put("CDEFINE27", m.get("cDefine27"));
        saveItemJson.put("CDEFINE28", m.get("cDefine28"));
        saveItemJson.put("CDEFINE29", m.get("cDefine29"));
        //云工厂终端单号
        saveItemJson.put("CDEFINE30", m.get("cDefine30"));
        saveItemJson.put("CDEFINE31", m.get("cDefine31"));
        //委外订单号
        saveItemJson.put("CDEFINE32", m.get("cDefine32"));
        saveItemJson.put("CDEFINE33", m.get("cDefine33"));
        //下游单据时间
        saveItemJson.put("CDEFINE34", m.get("cDefine34"));
        //是否终端单
        saveItemJson.put("CDEFINE35", m.get("cDefine35"));
        //紧急程度
        saveItemJson.put("CDEFINE36", m.get("cDefine36"));
        //公共备注
        saveItemJson.put("CDEFINE37", m.get("cDefine37"));
        //自由项
        saveItemJson.put("CFREE1", m.get("cFree1"));
        saveItemJson.put("CFREE2", m.get("cFree2"));
        saveItemJson.put("CFREE3", m.get("cFree3"));
        saveItemJson.put("CFREE4", m.get("cFree4"));
        saveItemJson.put("CFREE5", m.get("cFree5"));
        saveItemJson.put("CFREE6", m.get("cFree6"));
        saveItemJson.put("CFREE7", m.get("cFree7"));
        saveItemJson.put("CFREE8", m.get("cFree8"));
        saveItemJson.put("CFREE9", m.get("cFree9"));
        saveItemJson.put("CFREE10", m.get("cFree10"));

        // Batch properties are added only when set. That happens in saveAA_BatchProperty for
        // batch-managed receipt rows, or through getcBatchProperty for transfer rows.
        if (m.get("cBatchProperty1") != null) {
            //含税单价 * 汇率
            saveItemJson.put("CBATCHPROPERTY1", m.get("cBatchProperty1"));
        }
        if (m.get("cBatchProperty2") != null) {
            saveItemJson.put("CBATCHPROPERTY2", m.get("cBatchProperty2"));
        }
        if (m.get("cBatchProperty9") != null) {
            //供应商:上游单号
            saveItemJson.put("CBATCHPROPERTY9", m.get("cBatchProperty9"));
        }
    }

    /**
     * type must be non-null. "1" adds stock, and "2" reduces it when the existing quantity is
     * positive. Any other value does nothing. The method returns an error text only when a
     * reduction is refused, and an empty string otherwise.
     */
    public String saveCurrentStock(Map<String, Object> itemMap, String type) {
        //type:1库存增加 2冲销
        String message = "";
        if (type.equals("1")) {
            // Reuses the matching SCM_ITEM id when one exists. Otherwise it derives the next id
            // from the table maximum and saves a new item row.
            Map<String, Object> SCM_ITEMMap = baseMapper.getSCM_ITEM(itemMap);
            String itemId = "";
            if (SCM_ITEMMap != null) {
                itemId = String.valueOf(SCM_ITEMMap.get("Id"));
            } else {
                //获取最大的id 需要加1
                itemId = oConvertUtils.addOne(getMaxId("Id", "SCM_ITEM"));
                baseMapper.saveSCM_ITEM(itemMap);
            }
            //查找库存 如果有 库存累加  没有 新增库存
            Map<String, Object> currentStockMap = baseMapper.getCurrentStockCount(itemMap);
            // An existing current-stock record is updated. When there is none, a new record is
            // inserted with the item id and the next AutoID.
            if (currentStockMap != null) {
                //现存量表里面有记录 更新现存量
                baseMapper.updateCurrentStock(itemMap);
            } else {
                //表明现存量中不存在该物料 走新增逻辑
                //库存id 材料id
                itemMap.put("ItemId", itemId);
                itemMap.put("currentStockAutoID", oConvertUtils.addOne(getMaxId("AutoID", "CurrentStock")));
                //加库存量
                baseMapper.insertCurrentStock(itemMap);
            }
        } else if (type.equals("2")) {
            //库存扣减，现存量表不存在记录 则无法做扣减
            Map<String, Object> currentStockMap = baseMapper.getCurrentStockCount(itemMap);
            // Without an existing stock record, nothing is reduced and no message is returned.
            if (currentStockMap != null) {
                BigDecimal currentiQuantity = getDecimalNew(String.valueOf(currentStockMap.get("iQuantity")));
                // A stock quantity of 0 or less, for example 0.0 or -2, blocks the reduction and
                // produces the message instead.
                if (currentiQuantity.doubleValue() <= 0) {
                    message = "现存量小于等于0不能被冲销";
                } else {
                    //冲销则冲销现存量
                    baseMapper.updateCurrentStockSubtract(itemMap);
                }
            }
        }
        return message;
    }

    /**
     * Sets the row's batch properties from the order line and the header. Property 1 is
     * tax-inclusive price times exchange rate, for example 11.3 × 7.0 = 79.1. Property 2 comes
     * from free field 4 or custom field 23, and property 9 is vendor abbreviation plus order code.
     * It returns an empty string.
     */
    public String saveAA_BatchProperty(Map<String, Object> map, Map<String, Object> itemMap, Map<String, Object> mapOMMODetails) {
        String message = "";
        //获取订单明细iTaxPrice
        BigDecimal iTaxPrice = getDecimalNew(String.valueOf(mapOMMODetails.get("iTaxPrice")));
        //入库单上的汇率
        BigDecimal iExchRate = getDecimalNew(String.valueOf(map.get("iExchRate")));
        //带出的含税单价 =  iTaxPrice * 汇率
        BigDecimal unitPriceIncludingTax = iTaxPrice.multiply(iExchRate);
        itemMap.put("cBatchProperty1", unitPriceIncludingTax.doubleValue());//订单的含税单价
        // A cFree4 of exactly "/" means custom field 23 is used instead. getcFree has already
        // turned any null into "".
        if (itemMap.get("cFree4") != null && String.valueOf(itemMap.get("cFree4")).equals("/")) {
            //取订单明细的 自定义项23
            itemMap.put("cBatchProperty2", itemMap.get("cDefine23"));
        } else {
            //自由项4
            itemMap.put("cBatchProperty2", itemMap.get("cFree4"));
        }
        // Built as "abbreviation:orderCode". A missing value appears as the text null.
        itemMap.put("cBatchProperty9", map.get("cVenAbbName") + ":" + map.get("cOrderCode"));
        baseMapper.getAA_BatchPropertyCount(itemMap);
        return message;
    }

    /**
     * Copies custom fields 22–37 and free fields 1–10 from a source row onto the target. Nulls
     * become "" through setNull, so later checks and JSON see empty strings rather than nulls.
     */
    public void getcFree(Map<String, Object> itemMap, Map<String, Object> mapPOPodetails) {
        itemMap.put("cDefine22", setNull(mapPOPodetails.get("cDefine22")));
        itemMap.put("cDefine23", setNull(mapPOPodetails.get("cDefine23")));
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
     * Maps order-line amount fields onto receipt-line keys, and the key names do not match one to
     * one. iUnitPrice feeds both iOriCost and iUnitCost. The row's iTaxPrice receives the order's
     * iNatTax, and iOriTaxPrice receives iTax. iMoney is always set to "0".
     */
    public void getCost(Map<String, Object> itemMap, Map<String, Object> mapPOPodetails) {
        itemMap.put("iOriTaxCost", mapPOPodetails.get("iTaxPrice"));
        itemMap.put("iOriCost", mapPOPodetails.get("iUnitPrice"));
        itemMap.put("iOriMoney", mapPOPodetails.get("iMoney"));
        itemMap.put("iTax", mapPOPodetails.get("iTax"));
        itemMap.put("ioriSum", mapPOPodetails.get("iSum"));
        itemMap.put("iUnitCost", mapPOPodetails.get("iUnitPrice"));
        itemMap.put("iPrice", mapPOPodetails.get("iMoney"));
        itemMap.put("iAPrice", mapPOPodetails.get("iNatMoney"));
        itemMap.put("iOriTaxPrice", mapPOPodetails.get("iTax"));
        itemMap.put("iTaxRate", mapPOPodetails.get("iPerTaxRate"));
        itemMap.put("iTaxPrice", mapPOPodetails.get("iNatTax"));
        itemMap.put("iSum", mapPOPodetails.get("iNatSum"));
        itemMap.put("bTaxCost", mapPOPodetails.get("bTaxCost"));
        itemMap.put("iMoney", "0");
    }

    /**
     * Copies batch properties 1, 2 and 9 from a receipt row onto a transfer or stock row.
     */
    public void getcBatchProperty(Map<String, Object> itemMap, Map<String, Object> map) {
        itemMap.put("cBatchProperty1", map.get("cBatchProperty1"));
        itemMap.put("cBatchProperty2", map.get("cBatchProperty2"));
        itemMap.put("cBatchProperty9", map.get("cBatchProperty9"));
    }

    /**
     * Turns null into an empty string and returns every other value unchanged.
     */
    public Object setNull(Object o) {
        if (o == null) {
            return "";
        }
        return o;
    }

    /**
     * Writes a settlement header and one body row for a receipt row, linked to the order line
     * rowmId. It requires at least one existing receipt row for that order line.
     */
    public void savePurSettleVouch(Map<String, Object> map, Map<String, Object> itemMap, String rowmId) {
        //PurSettleVouch采购结算单
        //PurSettleVouchs采购结算单详细表体
        BigDecimal rdiQuantity = getDecimalNew(String.valueOf(itemMap.get("iQuantity")));
        //根据 订单明细行 行id查找 入库单明细里面可能有多笔
        List<Map<String, Object>> Rdrecords01WriteQuantityMapList = baseMapper.getRdrecords01Entity(rowmId);
        if (Rdrecords01WriteQuantityMapList != null && Rdrecords01WriteQuantityMapList.size() > 0) {
            //查询入库单表体已经被结算的数量
            BigDecimal decimal = baseMapper.getRdrecords01WriteQuantity(rowmId);
            // A settlement is written only when the already-settled quantity is positive and
            // larger than this row's quantity. With settled 10 and current 4 it writes; with
            // settled 3 and current 4 it writes nothing.
            if (decimal != null && decimal.doubleValue() > 0) {
                //当结算的数量大于当前数量 则可以结算采购结算单
                if (decimal.doubleValue() > rdiQuantity.doubleValue()) {
                    Map<String, Object> mapPurSettleVouch = new HashMap<>();
                    Map<String, Object> mapPurSettleVouchs = new HashMap<>();
                    //主键ID
                    mapPurSettleVouch.put("PSVID", oConvertUtils.addOne(getMaxId("PSVID", "PurSettleVouch")));
                    //生成采购结算单号
                    mapPurSettleVouch.put("cSVCode", oConvertUtils.addOne(getMaxId("cSVCode", "PurSettleVouch")));
                    mapPurSettleVouch.put("cVenCode", map.get("cVenCode"));//供应商
                    mapPurSettleVouch.put("cDepCode", map.get("cDepCode"));//部门
                    mapPurSettleVouch.put("cPersonCode", map.get("cPersonCode"));//业务员
                    mapPurSettleVouch.put("cPTCode", map.get("cPTCode"));//业务类型编码

                    mapPurSettleVouchs.put("cPIVCode", map.get("cCode"));//采购入库单单号
                    mapPurSettleVouchs.put("cInvCode", itemMap.get("cInvCode"));//物料编码
                    mapPurSettleVouchs.put("iSVQuantity", itemMap.get("iQuantity"));//入库数量
                    //iSVCost 单价  iSVPrice 金额 = 入库数量 * 采购订单本币单价
                    BigDecimal money = new BigDecimal("0.0");
                    BigDecimal iNatUnitPrice = new BigDecimal("0.0");//单价
                    BigDecimal iPerTaxRate = new BigDecimal("0.0");// 税率
                    // Only purchase receipts ("11") look up the order line's home-currency unit
                    // price and tax rate. Outsourced receipts keep a price, amount and rate of 0.
                    if (map.get("cRdCode").toString().equals("11")) {
                        //整理成采购结算单
                        mapPurSettleVouch.put("cBusType", "普通采购");
                        Map<String, Object> mappoPoDetails = baseMapper.getPOPodetailsINatUnitPrice(rowmId);
                        if (mappoPoDetails != null) {
                            // 单价
                            if (mappoPoDetails.get("iNatUnitPrice") != null) {
                                iNatUnitPrice = (getDecimalNew(String.valueOf(mappoPoDetails.get("iNatUnitPrice"))));
                                // The amount is quantity times unit price, for example 4 × 2.5 =
                                // 10.0. It stays 0 when the order line has no unit price.
                                money = rdiQuantity.multiply(iNatUnitPrice);
                            }
                            // 税率
                            if (mappoPoDetails.get("iPerTaxRate") != null) {
                                iPerTaxRate = getDecimalNew(String.valueOf(mappoPoDetails.get("iPerTaxRate")));
                            }
                        }
                    } else {
                        mapPurSettleVouch.put("cBusType", "委外加工");
                    }
                    mapPurSettleVouch.put("iTaxRate", iPerTaxRate.doubleValue());
                    mapPurSettleVouchs.put("iSVCost", iNatUnitPrice.doubleValue());
                    mapPurSettleVouchs.put("iSVPrice", money.doubleValue());

                    //本位币
                    mapPurSettleVouchs.put("iSVACost", iNatUnitPrice.doubleValue());
                    mapPurSettleVouchs.put("iSVAPrice", money.doubleValue());

                    // The body row id is the next value after the PurSettleVouchs maximum, and the
                    // row points to the header through PSVID.
                    mapPurSettleVouchs.put("ID", oConvertUtils.addOne(getMaxId("ID", "PurSettleVouchs")));
                    mapPurSettleVouchs.put("PSVID", mapPurSettleVouch.get("PSVID"));
                    //iRdsID 对应入库单明细主键ID
                    mapPurSettleVouchs.put("iRdsID", Rdrecords01WriteQuantityMapList.get(0).get("AutoID"));
                    mapPurSettleVouchs.put("crdcvencode", map.get("cVenCode"));
                    //入结算单表头
                    baseMapper.savePurSettleVouch(mapPurSettleVouch);
                    //入结算单表体
                    baseMapper.savePurSettleVouchs(mapPurSettleVouchs);
                }
            }
        } else {
            throw new RuntimeException("结算业务：未找到对应蓝字入库单");
        }
    }

    /**
     * Callers pass String.valueOf of a possibly null object, which gives the text "null". That
     * text and an empty string are both read as 0.0. Any other non-numeric text throws
     * NumberFormatException.
     */
    public BigDecimal getDecimalNew(String d) {
        if (StringUtils.isEmpty(d) || d.equals("null")) {
            d = "0.0";
        }
        return new BigDecimal(d);
    }

    /**
     * Builds a transfer from the receipt's warehouse into the receiver's raw-material warehouse
     * (cVenDefine1), and posts it. The department and person come from the downstream outsourcing
     * order named by the first row's downstreamOrderNumber. Each row must match exactly one
     * outsourcing material line, or the call throws.
     */
    public void saveTransVouch(Map<String, Object> rdRecord01Map, List<Map<String, Object>> rdRecords01List, String accID) {
        //调拨单
        Map<String, Object> transVouchMao = new HashMap<>();
        //单据编号
        transVouchMao.put("cTVCode", oConvertUtils.addOne(baseMapper.getMaxCode("cTVCode", "TransVouch", "dnmaketime")));
        //单据日期
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The transfer is dated with today's date in the JVM time zone, not the receipt date.
        transVouchMao.put("dTVDate", formatter.format(date));
        //出库部门
        transVouchMao.put("cODepCode", "");
        //出库仓库是采购入库单上的仓库编码
        transVouchMao.put("cOWhCode", rdRecord01Map.get("cWhCode"));
        //接收方编码
        String cVenCodeReceiver = String.valueOf(rdRecord01Map.get("cVenCodeReceiver"));
        //查接收方信息
        if (rdRecord01Map.get("cVenCodeReceiver") != null) {
            Map<String, Object> whCodeMap = baseMapper.getWhCodeByVenCode(cVenCodeReceiver);
            if (whCodeMap != null) {
                if (whCodeMap.get("cVenDefine1") != null) {
                    //原材料仓 供应商自定义项1
                    String cWhCode = String.valueOf(whCodeMap.get("cVenDefine1"));
                    //仓库编码
                    transVouchMao.put("cIWhCode", cWhCode);
                    //根据下游委外订单号 查询委外订单 接收部门是委外订单的部门
                    Map<String, Object> OM_MOmainMap = baseMapper.getOM_MOmainBycCode(String.valueOf(rdRecords01List.get(0).get("downstreamOrderNumber")));
                    if (OM_MOmainMap == null) {
                        throw new RuntimeException("未找到下游订单");
                    }
                    //部门
                    transVouchMao.put("cIDepCode", OM_MOmainMap.get("cDepCode"));
                    transVouchMao.put("cMPoCode", rdRecords01List.get(0).get("downstreamOrderNumber"));
                    transVouchMao.put("cDefine13", rdRecords01List.get(0).get("downstreamOrderNumber"));
                    transVouchMao.put("cPersonCode", OM_MOmainMap.get("cPersonCode"));
                    //调拨子件信息
                    String messge = "";
                    List<Map<String, Object>> transVouchsList = new ArrayList<>();
                    if (rdRecords01List != null && rdRecords01List.size() > 0) {
                        // vI is a 1-based row counter used in error messages. It advances only
                        // after a row is accepted.
                        Integer vI = 1;
                        for (Map<String, Object> recordsMap : rdRecords01List) {
                            //调拨单子表 iomids:委外订单子件表ID
                            Map<String, Object> vouchsMap = new HashMap<>();
                            //获取下游委外订单明细
                            Map<String, Object> mapOMMODetails = baseMapper.getOMMoDetails(String.valueOf(recordsMap.get("downstreamRowId")));
                            if (mapOMMODetails == null) {
                                throw new RuntimeException("第" + vI + "行未找到对应下游委外订单表体行");
                            }
                            //获取采购子件信息
                            Map<String, Object> mapPoDetails = baseMapper.getPODetails(String.valueOf(recordsMap.get("moDetailId")));
                            vouchsMap.put("MoDetailsID", mapOMMODetails.get("MODetailsID"));
                            //子件id
                            vouchsMap.put("invcode", mapOMMODetails.get("cInvCode"));
                            //父件
                            vouchsMap.put("comcode", rdRecords01List.get(0).get("downstreamOrderNumber"));
                            //批号
                            vouchsMap.put("cTVBatch", recordsMap.get("cBatch"));
                            //物料编码
                            vouchsMap.put("cInvCode", recordsMap.get("cInvCode"));
                            //数量
                            vouchsMap.put("iTVQuantity", recordsMap.get("iQuantity"));
                            //委外订单明细表主键ID
                            vouchsMap.put("moDetailId", recordsMap.get("downstreamRowId"));
                            //自由维度保存采购子件自由维度
                            //自由项
                            vouchsMap.put("cFree1", setNull(mapPoDetails.get("cFree1")));
                            vouchsMap.put("cFree2", setNull(mapPoDetails.get("cFree2")));
                            vouchsMap.put("cFree3", setNull(mapPoDetails.get("cFree3")));
                            vouchsMap.put("cFree4", setNull(mapPoDetails.get("cFree4")));
                            vouchsMap.put("cFree5", setNull(mapPoDetails.get("cFree5")));
                            vouchsMap.put("cFree6", setNull(mapPoDetails.get("cFree6")));
                            vouchsMap.put("cFree7", setNull(mapPoDetails.get("cFree7")));
                            vouchsMap.put("cFree8", setNull(mapPoDetails.get("cFree8")));
                            vouchsMap.put("cFree9", setNull(mapPoDetails.get("cFree9")));
                            vouchsMap.put("cFree10", setNull(mapPoDetails.get("cFree10")));


                            // Carries over the batch properties that saveAA_BatchProperty set on
                            // the receipt row.
                            getcBatchProperty(vouchsMap, recordsMap);
                            //备注
                            vouchsMap.put("cbMemo", recordsMap.get("cbMemo"));
                            vouchsMap.put("cTVCode", transVouchMao.get("cTVCode"));
                            vouchsMap.put("ID", transVouchMao.get("ID"));
                            //查找委外订单中子件
                            List<Map<String, Object>> OM_MOMaterialsList = baseMapper.getOM_MOMaterials(vouchsMap);
                            if (OM_MOMaterialsList != null && OM_MOMaterialsList.size() > 0) {
                                if (OM_MOMaterialsList.size() == 1) {
                                    //子件id 来源表id
                                    vouchsMap.put("iomids", OM_MOMaterialsList.get(0).get("MOMaterialsID"));
                                    vouchsMap.put("irowno", recordsMap.get("irowno"));
                                    transVouchsList.add(vouchsMap);
                                    vI++;
                                } else {
                                    throw new RuntimeException("第" + vI + "行找到多个对应下游委外订单子件行");
                                }
                            } else {
                                throw new RuntimeException("第" + vI + "行未找到对应下游委外订单子件行");
                            }
                        }
                    }
                    if (StringUtils.isNotBlank(messge)) {
                    }
                    // Posts the transfer to "transvouch_import". Anything other than "T" in the
                    // first result throws with the Description.
                    JSONArray resturn = InterfaceConnUtils.doPost(this.saveTransVouchJSON(transVouchMao, transVouchsList, accID), "transvouch_import");
                    if (resturn.getJSONObject(0).get("Result").equals("T")) {

                    } else {
                        throw new RuntimeException(resturn.getJSONObject(0).get("Description") + "");
                    }
                } else {
                    throw new RuntimeException("未找到接收方的原材料仓库");
                }
            } else {
                throw new RuntimeException("未找到接收方");
            }
        } else {
            throw new RuntimeException("接收方编码不能为空");
        }
    }

    /**
     * Wraps one transfer header and its rows into a single-element JSON array. The out and in
     * classes, maker, handler and source type are fixed values.
     */
    public JSONArray saveTransVouchJSON(Map<String, Object> transVouchMao, List<Map<String, Object>> transVouchsList, String accID) {
        JSONArray jsonArraySave = new JSONArray();
        if (transVouchMao != null) {
            JSONObject saveJson = new JSONObject();
            saveJson.put("CACCID", accID);
            //调拨单号
            saveJson.put("CVOUCHCODE", transVouchMao.get("cTVCode"));
            //调拨日期
            saveJson.put("DDATE", transVouchMao.get("dTVDate"));
            //出库类别
            saveJson.put("CORDCODE", 23);
            //入库类别
            saveJson.put("CIRDCODE", 13);
            //调出仓库
            saveJson.put("COWHCODE", transVouchMao.get("cOWhCode"));
            //调入仓库
            saveJson.put("CIWHCODE", transVouchMao.get("cIWhCode"));
            //制单人
            saveJson.put("CMAKER", "云工厂管理员");
            //经手人
            saveJson.put("CHANDLER", "云工厂管理员");
            //出库部门
            saveJson.put("CODEPCODE", "");
            //入库部门
            saveJson.put("CIDEPCODE", transVouchMao.get("cIDepCode"));
            //下游委外订单的业务员
            saveJson.put("CPERSONCODE", transVouchMao.get("cPersonCode"));
            //下游委外订单号
            saveJson.put("CDEFINE13", transVouchMao.get("cDefine13"));
            //来源单据类型
            saveJson.put("CGLTYPE", "委外订单");
            if (transVouchsList != null) {
                JSONArray itemJsonArray = new JSONArray();
                for (Map<String, Object> m : transVouchsList) {
                    JSONObject saveItemJson = new JSONObject();
                    //存货编码
                    saveItemJson.put("CINVCODE", m.get("cInvCode"));
                    saveItemJson.put("IQUANTITY", m.get("iTVQuantity"));
                    saveItemJson.put("CBATCH", m.get("cTVBatch"));
                    //保存入库单备注
                    saveItemJson.put("CBMEMO", m.get("cbMemo"));
                    //委外订单子件ID
                    saveItemJson.put("AUTOID_PO", m.get("iomids"));
                    // Tells the receiving side that AUTOID_PO holds an outsourcing material-line
                    // id.
                    saveItemJson.put("POAUTOIDCOL", "MOMaterialsID");
                    // Adds the free fields and batch properties that saveTransVouch set on the
                    // row.
                    getCDEFINEJson(saveItemJson, m);
                    itemJsonArray.add(saveItemJson);
                }
                saveJson.put("DETAILList", itemJsonArray);
            }
            jsonArraySave.add(saveJson);
        }
        log.info("调拨单json:" + jsonArraySave.toString());
        return jsonArraySave;
    }

    /**
     * Writes an outbound stock record for the transfer's source warehouse, with one body row per
     * transfer row. Header and row ids come from table maxima through addOne.
     */
    public void saveRdRecord09(Map<String, Object> transVouchMao, List<Map<String, Object>> transVouchsList) {
        Map<String, Object> RdRecord09Map = new HashMap<>();
        //出库单号
        RdRecord09Map.put("cCode", oConvertUtils.addOne(getMaxId("cCode", "RdRecord09")));
        // Updates voucher history "0302" with the number derived from the new code through
        // oConvertUtils.maxNumber.
        baseMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(RdRecord09Map.get("cCode"))), "0302");
        //仓  调出仓
        RdRecord09Map.put("cWhCode", transVouchMao.get("cOWhCode"));
        //单据号 调拨单号
        RdRecord09Map.put("cBusCode", transVouchMao.get("cTVCode"));
        //业务员
        RdRecord09Map.put("cPersonCode", transVouchMao.get("cPersonCode"));
        //部门 调出部门
        RdRecord09Map.put("cDepCode", transVouchMao.get("cODepCode"));
        // The header ID is fixed here, before the header is saved, so each row can refer to it.
        RdRecord09Map.put("ID", oConvertUtils.addOne(getMaxId("ID", "RdRecord09")));
        //是否红字
        RdRecord09Map.put("bredvouch", 0);
        baseMapper.saveRdRecord09(RdRecord09Map);

        if (transVouchsList != null) {
            for (Map<String, Object> transVouchsMap : transVouchsList) {
                //调拨子表的构造
                Map<String, Object> RdRecords09Map = new HashMap<>();
                //物料编码
                RdRecords09Map.put("cInvCode", transVouchsMap.get("cInvCode"));
                //批次号和 调拨子件里面的批次号对应
                RdRecords09Map.put("cBatch", transVouchsMap.get("cTVBatch"));
                //数量
                RdRecords09Map.put("iQuantity", transVouchsMap.get("iTVQuantity"));
                //备注
                RdRecords09Map.put("cbMemo", transVouchsMap.get("cbMemo"));
                //保存行id
                RdRecords09Map.put("AutoID", oConvertUtils.addOne(getMaxId("AutoID", "RdRecords09")));
                RdRecords09Map.put("ID", RdRecord09Map.get("ID"));
                //调拨子件行id
                RdRecords09Map.put("iTrIds", transVouchsMap.get("autoID"));
                //rowGuid
                RdRecords09Map.put("cDefine22", transVouchsMap.get("cDefine22"));
                RdRecords09Map.put("iNQuantity", transVouchsMap.get("iQuantity"));
                RdRecords09Map.put("irowno", transVouchsMap.get("irowno"));
                // Copies the free and custom fields, turning nulls into "", and then the batch
                // properties.
                getcFree(RdRecords09Map, transVouchsMap);
                getcBatchProperty(RdRecords09Map, transVouchsMap);
                //保存出库单子表
                baseMapper.saveRdRecords09(RdRecords09Map);
            }
        }
    }

    /**
     * Inbound counterpart of saveRdRecord09. It records the transfer into the destination
     * warehouse, updates voucher history "0301", and adds current stock for each row before saving
     * it.
     */
    public void saveRdRecord08(Map<String, Object> transVouchMao, List<Map<String, Object>> transVouchsList) {
        Map<String, Object> RdRecord08Map = new HashMap<>();
        //入库单号
        RdRecord08Map.put("cCode", oConvertUtils.addOne(getMaxId("cCode", "RdRecord08")));
        baseMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(String.valueOf(RdRecord08Map.get("cCode"))), "0301");
        //仓  调入仓
        RdRecord08Map.put("cWhCode", transVouchMao.get("cIWhCode"));
        //单据号 调拨单号
        RdRecord08Map.put("cBusCode", transVouchMao.get("cTVCode"));
        //业务员
        RdRecord08Map.put("cPersonCode", transVouchMao.get("cPersonCode"));
        //部门 调入部门
        RdRecord08Map.put("cDepCode", transVouchMao.get("cIDepCode"));
        // The header ID is fixed here, before the header is saved, so each row can refer to it.
        RdRecord08Map.put("ID", oConvertUtils.addOne(getMaxId("ID", "RdRecord08")));
        //是否红字
        RdRecord08Map.put("bredvouch", 0);
        baseMapper.saveRdRecord08(RdRecord08Map);

        if (transVouchsList != null) {
            for (Map<String, Object> transVouchsMap : transVouchsList) {
                //调拨子表的构造
                Map<String, Object> RdRecords08Map = new HashMap<>();
                //物料编码
                RdRecords08Map.put("cInvCode", transVouchsMap.get("cInvCode"));
                //批次号和 调拨子件里面的批次号对应
                RdRecords08Map.put("cBatch", transVouchsMap.get("cTVBatch"));
                //数量
                RdRecords08Map.put("iQuantity", transVouchsMap.get("iTVQuantity"));
                //备注
                RdRecords08Map.put("cbMemo", transVouchsMap.get("cbMemo"));
                //保存行id
                RdRecords08Map.put("AutoID", oConvertUtils.addOne(getMaxId("AutoID", "rdrecords08")));
                RdRecords08Map.put("ID", RdRecord08Map.get("ID"));
                //调拨子件行id
                RdRecords08Map.put("iTrIds", transVouchsMap.get("autoID"));
                //rowGuid
                RdRecords08Map.put("cDefine22", transVouchsMap.get("cDefine22"));
                RdRecords08Map.put("iNQuantity", transVouchsMap.get("iQuantity"));
                RdRecords08Map.put("irowno", transVouchsMap.get("irowno"));
                getcFree(RdRecords08Map, transVouchsMap);
                getcBatchProperty(RdRecords08Map, transVouchsMap);
                // The header warehouse is copied onto each row before saveCurrentStock, so the
                // stock lookup, update or insert receive it with the row.
                RdRecords08Map.put("cWhCode", RdRecord08Map.get("cWhCode"));
                //增加库存
                saveCurrentStock(RdRecords08Map, "1");
                //保存入库单子表
                baseMapper.saveRdRecords08(RdRecords08Map);
            }
        }
    }

    @Override
    public String getMaxId(String id, String tableName) {
        // A null maximum (an empty table) becomes "0", so callers' addOne starts from "0".
        String maxId = purchaseWarehousingMapper.getMaxId(id, tableName);
        if (maxId == null) {
            maxId = "0";
        }
        return maxId;
    }

    /**
     * Routes material-issue processing to the "multi-one" data source. The Two and Three variants
     * differ only in the data source they name.
     */
    @DS("multi-one")
    @Override
    public String saveMaterialIssueDocOne(List<Map<String, Object>> mapList, String caccId, String isMaterialIssueDoc) {
        return saveMaterialIssueDoc(mapList, caccId, isMaterialIssueDoc);
    }

    /**
     * Same as saveMaterialIssueDocOne, but routed to the "multi-two" data source.
     */
    @DS("multi-two")
    @Override
    public String saveMaterialIssueDocTwo(List<Map<String, Object>> mapList, String caccId, String isMaterialIssueDoc) {
        return saveMaterialIssueDoc(mapList, caccId, isMaterialIssueDoc);
    }

    /**
     * Same as saveMaterialIssueDocOne, but routed to the "multi-three" data source.
     */
    @DS("multi-three")
    @Override
    public String saveMaterialIssueDocThree(List<Map<String, Object>> mapList, String caccId ,String isMaterialIssueDoc) {
        return saveMaterialIssueDoc(mapList, caccId, isMaterialIssueDoc);
    }

    /**
     * Enriches every issue header from its outsourcing order and the vendor's raw-material
     * warehouse, and matches each detail row to exactly one outsourcing material line. It then
     * posts the whole list in one request. Any lookup failure throws. A failed post throws unless
     * isMaterialIssueDoc is "1", in which case the error text is returned. A null or empty list
     * returns "".
     */
    public String saveMaterialIssueDoc(List<Map<String, Object>> mapList, String accId ,String isMaterialIssueDoc) {
        String message = "";
        if (mapList != null && mapList.size() > 0) {
            for (Map<String, Object> map : mapList) {
                // Header keys are written in upper case, the form saveMaterialIssueDocJSON reads.
                // DDATE is copied as received, without the date conversion that save applies.
                map.put("CACCID", accId);
                map.put("DDATE", map.get("dDate"));
                //取委外订单
                Map<String, Object> OM_MOmainMap = baseMapper.getOM_MOmainBycCode(String.valueOf(map.get("cOrderCode")));
                if (OM_MOmainMap != null) {
                    //通过委外订单里面的供应商编码
                    String supplierCode = baseMapper.querySupplierCode(OM_MOmainMap.get("cVenCode").toString());
                    //委外订单的供应商
                    map.put("CWHCODE", supplierCode);
                    // The receipt class is fixed at "22" for every issue.
                    map.put("CRDCODE", "22");
                    map.put("CPERSONCODE", OM_MOmainMap.get("cPersonCode"));
                    //汇率
                    map.put("IEXCHRATE", getDecimalNew(String.valueOf(OM_MOmainMap.get("nflat"))).doubleValue());
                    map.put("CEXCH_NAME", OM_MOmainMap.get("cexch_name"));
                    //部门
                    map.put("CDEPCODE", OM_MOmainMap.get("cDepCode"));
                    //通过委外订单里面的供应商编码 获取仓库
                    String cVenCode = String.valueOf(OM_MOmainMap.get("cVenCode"));
                    if (StringUtils.isNotBlank(cVenCode)) {
                        //查供应商信息
                        Map<String, Object> whCodeMap = baseMapper.getVenCode(cVenCode);
                        if (whCodeMap != null) {
                            //取原材料仓 供应商自定义项1
                            if (whCodeMap.get("cVenDefine1") != null) {
                                String cWhCode = String.valueOf(whCodeMap.get("cVenDefine1"));
                                //仓库
                                map.put("CWHCODE", cWhCode);
                                map.put("CMEMO", OM_MOmainMap.get("cMemo"));
                                map.put("CMAKER", "云工厂管理员");
                                //通过委外订单号 获取子件详情
                                List<Map<String, Object>> itemMapList = (List<Map<String, Object>>) map.get("detailList");
                                if (itemMapList != null && itemMapList.size() > 0) {
                                    Integer rowId = 1;
                                    for (Map<String, Object> itemMap : itemMapList) {
                                        // Zero matches and multiple matches both throw with the
                                        // row number, so only a single material line feeds the
                                        // row.
                                        List<Map<String, Object>> OM_MOMaterialsList = baseMapper.getOM_MOMaterials(itemMap);
                                        if (OM_MOMaterialsList != null && OM_MOMaterialsList.size() > 0) {
                                            //查询到多行提示错误 一行取数据保存
                                            if (OM_MOMaterialsList.size() == 1) {
                                                //自由维度DEFINE取自委外订单子件
                                                getcFree(itemMap, OM_MOMaterialsList.get(0));
                                                // The matched material line's id and its column name
                                                // tell the receiving side what AUTOID_ALL refers to.
                                                itemMap.put("AUTOID_ALL", OM_MOMaterialsList.get(0).get("MOMaterialsID"));
                                                itemMap.put("ALLCAUTOIDCOL", "MOMaterialsID");
                                                //存货编码 强制使用
                                                itemMap.put("CINVCODE", OM_MOMaterialsList.get(0).get("cInvCode"));
                                                rowId++;
                                            } else {
                                                throw new RuntimeException("第" + rowId + "行找到多个对应委外订单子件行");
                                            }
                                        } else {
                                            throw new RuntimeException("第" + rowId + "行未找到对应委外订单子件行");
                                        }
                                    }
                                }
                            } else {
                                throw new RuntimeException("未找到供应商的原材料仓库");
                            }
                        } else {
                            throw new RuntimeException("未找到供应商");
                        }
                    } else {
                        throw new RuntimeException("未找到订单的供应商");
                    }
                } else {
                    throw new RuntimeException("委外订单没有匹配的订单号");
                }
            }
            // Posts all headers in a single request to "materialout_import", so one failure covers
            // the whole batch.
            JSONArray resturn = InterfaceConnUtils.doPost(this.saveMaterialIssueDocJSON(mapList, accId), "materialout_import");
            if (resturn.getJSONObject(0).get("Result").equals("T")) {
            } else {
                // When isMaterialIssueDoc is "1", the failure Description is returned for the
                // caller to report instead of throwing. Any other value throws.
                if (StringUtils.isNotBlank(isMaterialIssueDoc) && isMaterialIssueDoc.equals("1")) {
                    //组装拆卸单不报错 返回错误信息 让组装拆卸单报错
                    message = message + resturn.getJSONObject(0).get("Description");
                } else {
                    throw new RuntimeException(resturn.getJSONObject(0).get("Description") + "");
                }
            }
        }
        return message;
    }
    /**
     * Builds one JSON header per issue map. Each header gets a fresh code from the rdrecord11
     * maximum (ordered by dnmaketime) through addOne.
     */
    public JSONArray saveMaterialIssueDocJSON(List<Map<String, Object>> mapList, String accID) {
        JSONArray jsonArraySave = new JSONArray();
        if (mapList != null && mapList.size() > 0) {
            for (Map<String, Object> map : mapList) {
                JSONObject saveJson = new JSONObject();
                //DNMAKETIME 生成材料出库单号
                String cCode = oConvertUtils.addOne(baseMapper.getMaxCode("cCode", "rdrecord11", "dnmaketime"));
                // Voucher history "0412" is updated with the number derived from the new code,
                // even before the post succeeds.
                baseMapper.updateVoucherHistoryCNumber(oConvertUtils.maxNumber(cCode), "0412");
                saveJson.put("CACCID", accID);
                saveJson.put("CVOUCHCODE", cCode);
                //来源单据类型
                saveJson.put("CGLTYPE", "委外订单");
                saveJson.put("CBUSTYPE", map.get("CBUSTYPE"));
                saveJson.put("DDATE", map.get("DDATE"));
                saveJson.put("CPERSONCODE", map.get("CPERSONCODE"));
                saveJson.put("CEXCH_NAME", map.get("CEXCH_NAME"));
                saveJson.put("CDEPCODE", map.get("CDEPCODE"));
                saveJson.put("CWHCODE", map.get("CWHCODE"));
                saveJson.put("CRDCODE", map.get("CRDCODE"));
                saveJson.put("IEXCHRATE", map.get("IEXCHRATE"));
                saveJson.put("CMEMO", map.get("CMEMO"));
                saveJson.put("CMAKER", map.get("CMAKER"));
                // The handler is always sent empty.
                saveJson.put("CHANDLER", "");
                //表体
                List<Map<String, Object>> itemMapList = (List<Map<String, Object>>) map.get("detailList");
                if (itemMapList != null && itemMapList.size() > 0) {
                    JSONArray itemJsonArray = new JSONArray();
                    for (Map<String, Object> m : itemMapList) {
                        JSONObject saveItemJson = new JSONObject();
                        //保存存货编码
                        saveItemJson.put("CINVCODE", m.get("CINVCODE"));
                        //领料数量
                        saveItemJson.put("IQUANTITY", m.get("iQuntity"));
                        //批次号
                        saveItemJson.put("CBATCH", m.get("cBatch"));
                        // Sends the material-line id and column name that saveMaterialIssueDoc
                        // matched for this row.
                        saveItemJson.put("AUTOID_ALL", m.get("AUTOID_ALL"));
                        saveItemJson.put("ALLCAUTOIDCOL", m.get("ALLCAUTOIDCOL"));
                        getCDEFINEJson(saveItemJson, m);
                        itemJsonArray.add(saveItemJson);
                    }
                    saveJson.put("DETAILList", itemJsonArray);
                }
                jsonArraySave.add(saveJson);
            }
        }
        log.info("材料出库单json:" + jsonArraySave.toString());
        return jsonArraySave;
    }


}
