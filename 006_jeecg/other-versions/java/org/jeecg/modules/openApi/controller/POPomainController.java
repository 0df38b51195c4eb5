/*
 * Pulls newly audited purchase order headers from up to three separate order databases and pushes
 * each one to a remote interface, then records the outcome. Two rows of the data plan service
 * supply the settings: one gives the token URL, the other gives the push URL, the list of
 * organisations and the last run time. Each organisation's key picks which data source is queried,
 * and all rows are gathered into one list before any push. For each pushed row, a failed reply is
 * saved as a fail document and a success is written back to the source order. The plan's last time
 * is moved to the caller's time only after every row is handled.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.failDocument.entity.SyFailDocument;
import org.jeecg.modules.documents.failDocument.service.ISyFailDocumentService;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.jeecg.modules.system.util.InterfaceConnUtils;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Services are held in static fields and filled by setApplicationContext, so every instance and
 * every request share the same service objects.
 */
@RestController
@Component
@RequestMapping("/openApi/poMain")
public class POPomainController implements ApplicationContextAware {
    private static final Logger log = LogManager.getLogger(POPomainController.class);

    /**
     * Set once from the Spring context in setApplicationContext; null until then, so the endpoint
     * must not run before the bean is initialised.
     */
    private static IDxpDataPlanService dxpDataPlanService;

    private static ISenYuDataSourceOne senYuDataSourceOne;

    private static ISenYuDataSourceTwo senYuDataSourceTwo;

    private static ISenYuDataSourceThree iSenYuDataSourceThree;

   private static ISyFailDocumentService iSyFailDocumentService;

    /**
     * Runs one sync pass. Any exception is caught inside, so the caller always gets a JSONObject:
     * empty if nothing was pushed, otherwise the request built for the last pushed row.
     */
    @PostMapping(value = "/QueryPoMain")
    public JSONObject QueryPoMain(String time) {
        JSONObject result = new JSONObject();
        List<Map<String, Object>> sumlist = new ArrayList<>();
        // Kept aside for the final last-time update; it must match the pattern yyyy-MM-dd HH:mm:ss
        // used by sf, or parsing throws at the end.
        String beginTime = time;
        try {
            //获取token
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            // This plan row is read only for its itemIp and itemUrl, which joined form the token
            // URL passed to every push call.
            queryWrappertoken.eq("code", "senYu_token");
            //分页
            Page<DxpDataPlan> pagetoken = new Page<DxpDataPlan>(1, 100);
            //结果集
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);
            // Only the first record is used; an empty result makes get(0) throw, which is caught
            // below and ends the pass with an empty result.
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            //查询token的url
            String tokenUrl = tokenList.get(0).getItemIp() + tokenList.get(0).getItemUrl();

            //DXPDATA_PLAN 解析计划表
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            // The order plan row supplies three things: the push URL, the pkOrg organisation list
            // and the last time that bounds the query.
            queryWrapper.eq("code", "senYu_poMain");
            //分页
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            //结果集
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();

            //所有的组织信息
            String pkorg = resultList.get(0).getPkOrg();
            // pkOrg is a comma separated list of key:accId pairs; for example "one:A1,two:B2"
            // gives two entries, the first querying data source one with accId A1.
            String[] pkorgSplit = pkorg.split(",");
            //最后时间
            Date lastTiem = resultList.get(0).getLastTime();
            SimpleDateFormat sf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // The last time is turned back into a string because it is spliced straight into the
            // SQL as a text comparison against cAuditTime.
            String lasttimeSf = sf.format(lastTiem);

            //逐个组织查询
            for (String str : pkorgSplit) {
                String pkorgStr = str;
                // Index 1 is read unconditionally, so an entry without a colon throws and aborts
                // the whole pass.
                String[] pkorgValue = pkorgStr.split(":");
                //accId
                String ac = pkorgValue[1];
                // Only the keys one, two and three are handled; any other key is silently skipped.
                // The three SQL texts select the same columns and filters.
                if (pkorgValue[0].equals("one")) {
                    //采购订单
                    String sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',"
                            + "ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',"
                            + "mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount',"
                            + "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',"
                            + "mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,"
                            + "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate,"
                            + " mo.cmaketime  as 'publishDate'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + "left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + "on mo.cMaker = hr.cPsn_Name "
                            + "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + "on mo.cPersonCode = hr1.cPsn_Num "
                            + "left join foreigncurrency curr "
                            + "on mo.cexch_name = curr.cexch_name "
                            + "where ((cAuditTime>'" + lasttimeSf + "' and cDefine16 is null) or(cAuditTime>'" + lasttimeSf + "' and cDefine16 = 1)) "
                            + "and mo.iverifystateex = 2 and mo.cChangAuditTime is null order by mo.cAuditTime desc";

                    // The query returns orders audited after the last time whose cDefine16 is null
                    // or 1, with iverifystateex equal to 2 and no change audit time, newest first.
                    // Each row also carries the organisation's accId and key as constant columns.
                    List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                } else if (pkorgValue[0].equals("two")) {
                    //采购订单
                    String sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',"
                            + "ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',"
                            + "mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount',"
                            + "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',"
                            + "mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,"
                            + "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate,"
                            + " mo.cmaketime  as 'publishDate'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + "left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + "on mo.cMaker = hr.cPsn_Name "
                            + "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + "on mo.cPersonCode = hr1.cPsn_Num "
                            + "left join foreigncurrency curr "
                            + "on mo.cexch_name = curr.cexch_name "
                            + "where ((cAuditTime>'" + lasttimeSf + "' and cDefine16 is null) or(cAuditTime>'" + lasttimeSf + "' and cDefine16 = 1)) "
                            + "and mo.iverifystateex = 2  and mo.cChangAuditTime is null order by mo.cAuditTime desc";
                    // Same query as above, run against the second data source.
                    List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                } else if (pkorgValue[0].equals("three")) {
                    //采购订单
                    String sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',"
                            + "ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',"
                            + "mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount',"
                            + "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',"
                            + "mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,"
                            + "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate,"
                            + " mo.cmaketime  as 'publishDate'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + "left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + "on mo.cMaker = hr.cPsn_Name "
                            + "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + "on mo.cPersonCode = hr1.cPsn_Num "
                            + "left join foreigncurrency curr "
                            + "on mo.cexch_name = curr.cexch_name "
                            + "where ((cAuditTime>'" + lasttimeSf + "' and cDefine16 is null) or(cAuditTime>'" + lasttimeSf + "' and cDefine16 = 1)) "
                            + "and mo.iverifystateex = 2  and mo.cChangAuditTime is null order by mo.cAuditTime desc";
                    // Same query as above, run against the third data source.
                    List<Map<String, Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }
            }

            // With no rows nothing is pushed and the plan's last time is left as it was, so the
            // next call searches from the same point.
            if (sumlist.size() == 0) {
                log.info("未查询到的数据！");
            } else {
                log.info("条数：" + sumlist.size());
                for (Map<String, Object> map : sumlist) {
                    // The same result object is reused for each row, so its pathVariableMap and
                    // payload are overwritten and only the last row's request is returned.
                    Gson userGson = new GsonBuilder().create();
                    JSONObject jf = new JSONObject();
                    // The organisation id sent with every push is the fixed value "36", whatever
                    // accId the row came from.
                    jf.put("organizationId", "36");
                    result.put("pathVariableMap", jf);
                    result.put("payload", userGson.toJson(JsonChangeUtils.toPoMainJson(map)));
                    log.info("查询到的数据：" + result);

                    // The push URL comes from the order plan row, not the token row; the token URL
                    // is passed separately for the bearer call.
                    String url = resultList.get(0).getItemIp() + resultList.get(0).getItemUrl();
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    //推送
                    JSONObject informationJson = interfaceConnUtils.doPostToBearer(result, url, tokenUrl, "采购订单接口-");
                    // Only the payload object of the reply is read; if it is missing, later reads
                    // fail and the loop stops at this row.
                    JSONObject jsonArray=informationJson.getJSONObject("payload");

                    //赋值yi er san
                    String yi="";
                    String er="";
                    String san="";
                    // Rebuilds the accId of each key so a row's accId can be mapped back to its
                    // data source; if a key appears twice, its last entry wins.
                    for (String str : pkorgSplit) {
                        String pkorgStr = str;
                        String[] pkorgValue = pkorgStr.split(":");
                        if (pkorgValue[0].equals("one")) {
                            yi=pkorgValue[1];
                        }
                        if (pkorgValue[0].equals("two")) {
                            er=pkorgValue[1];
                        }
                        if (pkorgValue[0].equals("three")) {
                            san=pkorgValue[1];
                        }
                    }

                    //处理返回结果
                    JSONObject jo = (JSONObject) jsonArray;
                    // A code of "S" counts as success; any other value, including a different
                    // case, is treated as a failure. A null code throws and stops the pass before
                    // the last time is updated.
                    String code=jo.getString("code");
                    String message=jo.getString("message");
                    // These keys are the column aliases set in the SQL, so renaming an alias there
                    // breaks these lookups.
                    String moId = map.get("moId").toString();
                    String accId = map.get("accId").toString();
                    String type = map.get("poType").toString();
                    String poNum = map.get("poNum").toString();
                    String date = map.get("customerDemandDate").toString();
                    //一厂
                    if(accId.equals(yi)){
                        // The accId is compared with the first, second and third organisation in
                        // that order, so if two organisations share an accId the first match
                        // handles the row.
                        if (!code.equals("S")){
                            //保存数据
                            SyFailDocument syFailDocument = new SyFailDocument();
                            // Each failed push gets a new generated id, so repeated failures of
                            // the same order produce separate fail documents.
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("采购订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            // Status "0" is written for every new fail document created here.
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setAccid(accId);
                            syFailDocument.setReason(message);
                            // On failure the source order is not touched, so cDefine16 keeps its
                            // previous value.
                            iSyFailDocumentService.save(syFailDocument);
                        }else {
                            //处理成功之后回传
                            String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                            // Writes 1 into cDefine16 of the pushed order in the first data
                            // source, matched by its POID.
                            senYuDataSourceOne.updatePOMain(sql, 1, moId );
                        }

                    }else if (accId.equals(er)){
                        //二厂
                        if(type.equals("STANDARD_PO")){
                            // The SQL sets poType to the constant STANDARD_PO, so this type check
                            // holds for every row it returns.
                            if (!code.equals("S")){
                                //保存数据
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("采购订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            }else {
                                //处理成功之后回传
                                String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                                // Marks the order as pushed in the second data source, the same
                                // one it was read from.
                                senYuDataSourceTwo.updatePOMain(sql, 1, moId );
                            }
                        }
                    }else if (accId.equals(san)){
                        //三厂
                        if(type.equals("STANDARD_PO")){
                            if (!code.equals("S")){
                                //保存数据
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("采购订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            }else {
                                //处理成功之后回传
                                String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                                // Marks the order as pushed in the third data source, the same one
                                // it was read from.
                                iSenYuDataSourceThree.updatePOMain(sql, 1, moId );
                            }
                        }
                    }
                }
                //更改时间
                Date datetome = sf.parse(beginTime);
                // The new last time is the caller's time parsed with the same pattern, not the
                // time of any order. A null or badly formatted time throws here after all pushes
                // are done, leaving the old last time in place.
                dxpDataPlanService.updateLastTime(datetome, "senYu_poMain");

            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace. Work done before the exception,
            // such as pushes and updates already made, is not undone.
            log.error(e.getMessage());
        }
        // Returns the request of the last pushed row, or an empty object when no rows were found
        // or the pass failed before the first push.
        return result;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this once while creating the bean; each lookup throws BeansException if no
        // single bean of that type exists, and that stops the bean from starting.
        dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
        iSyFailDocumentService= applicationContext.getBean(ISyFailDocumentService.class);
    }
}
