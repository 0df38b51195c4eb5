/*
 * Serves POST /openApi/poMain/QueryPoMain, which sends audited purchase order headers from up to
 * three account-set databases to an external interface. Two DxpDataPlan rows control it: code
 * senYu_token gives the token URL, and senYu_poMain gives the target URL, the comma-separated org
 * list and the last run time. Each listed database is queried for rows audited after that time.
 * Every row is converted by JsonChangeUtils.toPoMainJson and posted on its own; a success marks
 * the source row with cDefine16 = 1, and a failure saves a SyFailDocument. The services live in
 * static fields that setApplicationContext fills, so that method must run before the endpoint is
 * called.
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
 * Spring registers this class as a REST controller and, through ApplicationContextAware, also as
 * the holder of the static service references that QueryPoMain reads.
 */
@RestController
@Component
@RequestMapping("/openApi/poMain")
public class POPomainController implements ApplicationContextAware {
    private static final Logger log = LogManager.getLogger(POPomainController.class);
    /**
     * These fields are static so that setApplicationContext can fill them once for every instance;
     * each stays null until the context calls that method.
     */
    private static IDxpDataPlanService dxpDataPlanService;
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;
    private static ISenYuDataSourceThree iSenYuDataSourceThree;
    private static ISyFailDocumentService iSyFailDocumentService;
    /**
     * 查询采购订单主表
     */
    @PostMapping(value = "/QueryPoMain")
    public JSONObject QueryPoMain(String time) {
        // Returns the request body built for the last row posted, which holds pathVariableMap and
        // payload. The object is empty when nothing was found or when an exception stopped the run
        // before the first post. The time argument is used only at the end, as the new last run
        // time.
        JSONObject result = new JSONObject();
        // Gathers the rows from every account set before any posting starts, so all the queries
        // finish first.
        List<Map<String, Object>> sumlist = new ArrayList<>();
        String beginTime = time;
        try {
            //查询鉴权
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            // Only the first record of the first page, of up to 100 matches, is used. With no
            // matching row, get(0) throws and the outer catch ends the call with an empty result.
            queryWrappertoken.eq("code","senYu_token");
            Page<DxpDataPlan> pagetoken = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // The token URL is the item IP followed directly by the item URL, with nothing
            // inserted between them; for example, IP "A" and URL "/b" give "A/b".
            String tokenUrl = tokenList.get(0).getItemIp() + tokenList.get(0).getItemUrl();

            //查询接口IP和URL
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code","senYu_poMain");
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            //获取数据库中组织id、名称、时间
            String pkorg = resultList.get(0).getPkOrg();
            // pkOrg holds entries such as one:X,two:Y, where each entry names a database key and
            // the account id reported for that database's rows. An entry without a colon makes
            // pkorgValue[1] throw, which aborts the whole call through the catch.
            String[] pkorgSplit = pkorg.split(",");
            Date lastTiem = resultList.get(0).getLastTime();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The stored last time is formatted as yyyy-MM-dd HH:mm:ss and placed in quotes inside
            // each query as its lower bound.
            String lasttimeSf = sf.format(lastTiem);
            for(String pkorgItem : pkorgSplit){
                String pkorgStr = pkorgItem;
                String[] pkorgValue = pkorgStr.split(":");
                String ac = pkorgValue[1];
                //开始查询数据
                String sql;
                // Keys other than one, two and three match no branch and are skipped. A key that
                // appears twice runs its query twice, which adds duplicate rows to sumlist.
                if (pkorgValue[0].equals("one")){
                    //一账套
                    sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,ex.chdefine2 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,mo.cVerifier as headerAttributeString12,de.cDepName as headerAttributeString14,mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate, mo.cmaketime  as 'headerAttributeDatetime1'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num left join foreigncurrency curr on mo.cexch_name = curr.cexch_name left join PO_POmain_extradefine ex on mo.POID = ex.POID  left join Department de on hr.cDept_num = de.cDepCode  where ((cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"' and cDefine16 is null) or(cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"'" +
                            " and cDefine16 = 1)) and mo.iverifystateex = 2 " +
                            "order by mo.cAuditTime desc";
                    // Returns rows with iverifystateex = 2 whose cAuditTime is after the last
                    // time, or whose cChangAuditTime is after it while cDefine16 is null or 1,
                    // newest audit first. The accId, pkorg and poType values are constants written
                    // into every row.
                    List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
                    for (Map<String, Object> map : list)
                    {
                        sumlist.add(map);//一账套
                    }
                } else if (pkorgValue[0].equals("two")){
                    //二账套
                    sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,ex.chdefine2 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,mo.cVerifier as headerAttributeString12,de.cDepName as headerAttributeString14,mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate, mo.cmaketime  as 'headerAttributeDatetime1'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num left join foreigncurrency curr on mo.cexch_name = curr.cexch_name left join PO_POmain_extradefine ex on mo.POID = ex.POID  left join Department de on hr.cDept_num = de.cDepCode where ((cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"'  and cDefine16 is null) or(cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"' and cDefine16 = 1)) and mo.iverifystateex = 2 " +
                            " order by mo.cAuditTime desc";
                    // Runs the same query text against the second account-set database, tagging
                    // the rows with the two key and its account id.
                    List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for (Map<String, Object> map : list)
                    {
                        sumlist.add(map);//二账套
                    }
                } else if(pkorgValue[0].equals("three")){
                    //三账套
                    sql = "select mo.POID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber','采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode,hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',hr.cDept_num as 'headerAttributeString11',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum',mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,ex.chdefine2 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,mo.cVerifier as headerAttributeString12,de.cDepName as headerAttributeString14,mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10,mo.cAuditDate as cAuditDate, mo.cmaketime  as 'headerAttributeDatetime1'  from PO_Pomain mo left join Vendor ven on mo.cVenCode = ven.cVenCode left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num left join foreigncurrency curr on mo.cexch_name = curr.cexch_name left join PO_POmain_extradefine ex on mo.POID = ex.POID  left join Department de on hr.cDept_num = de.cDepCode where ((cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"' and cDefine16 is null) or(cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"' and cDefine16 = 1)) and mo.iverifystateex = 2 " +
                            " order by mo.cAuditTime desc";
                    // Runs the same query text against the third account-set database, tagging the
                    // rows with the three key and its account id.
                    List<Map<String, Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for (Map<String, Object> map : list)
                    {
                        sumlist.add(map);//三账套
                    }
                }
            }
            //获取查询的数据，组装json
            if(sumlist.size() == 0){
                // When no rows are found, neither posting nor the last-time update happens, so the
                // next call searches from the same stored time.
                log.info("未查询到的数据！");
            } else {
                log.info("条数："+sumlist.size());
                for (Map<String, Object> map : sumlist)
                {
                    Gson userGson = new GsonBuilder().create();
                    //顶层树结构
                    JSONObject jf = new JSONObject();
                    // Every request carries the same fixed organizationId path variable. Because
                    // one result object is overwritten for each row, after the loop it reflects
                    // only the last row.
                    jf.put("organizationId","32");
                    result.put("pathVariableMap", jf);
                    // The payload is the row converted by JsonChangeUtils.toPoMainJson and
                    // serialized by Gson, so this field holds a JSON string rather than a nested
                    // object.
                    result.put("payload", userGson.toJson(JsonChangeUtils.toPoMainJson(map)));
                    log.info("查询到的数据："+result);
                    //接口调用
                    String url = resultList.get(0).getItemIp() + resultList.get(0).getItemUrl();
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    // Posts the body to the target URL, passing the token URL and a fixed text
                    // prefix along. The reply is read below as an object whose payload field
                    // carries code and message.
                    JSONObject informationJson = InterfaceConnUtils.doPostToBearer(result,url,tokenUrl,"采购订单接口-");
                    //解析返回结果
                    JSONObject jsonArray = informationJson.getJSONObject("payload");
                    //把各账套的组织id写成变量
                    String yi = "",er = "",san = "";
                    // Rebuilds the account id for each key from pkOrg for every row; when a key
                    // repeats, the later entry's value wins. When two keys share one value, the
                    // first matching branch below handles the row, checked in the order one, two,
                    // three.
                    for(String pkorgItem : pkorgSplit){
                        String pkorgStr = pkorgItem;
                        String[] pkorgValue = pkorgStr.split(":");
                        if(pkorgValue[0].equals("one")){
                            yi = pkorgValue[1];
                        }
                        if(pkorgValue[0].equals("two")){
                            er = pkorgValue[1];
                        }
                        if(pkorgValue[0].equals("three")){
                            san = pkorgValue[1];
                        }
                    }
                    //取出里面的值code 和 message
                    JSONObject jo = jsonArray;
                    // A code of "S" counts as success; any other value counts as failure, and its
                    // message is kept as the reason. If the reply has no payload object, jo is
                    // null and these calls throw. The catch then stops the run, leaving later rows
                    // unsent and the last time unchanged.
                    String code = jo.getString("code");
                    String message = jo.getString("message");
                    // These keys are aliases set in the query, so they are present in every row. A
                    // null column value, for example a missing dPODate behind customerDemandDate,
                    // would make toString throw.
                    String moId = map.get("moId").toString();
                    String accId = map.get("accId").toString();
                    String type = map.get("poType").toString();
                    String poNum = map.get("poNum").toString();
                    String date = map.get("customerDemandDate").toString();
                    //回写接口查询状态
                    if(accId.equals(yi)){
                        // Rows from the first account set are handled whatever their poType; the
                        // other two branches check poType first.
                        if(!code.equals("S")){
                            //失败
                            //创建保存对象
                            SyFailDocument syFailDocument = new SyFailDocument();
                            // Each failure record gets a fresh id, status "0" and the reply
                            // message as its reason. Every failed post therefore adds a new record
                            // instead of updating an earlier one.
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("采购订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setAccid(accId);
                            syFailDocument.setReason(message);
                            // Failure records from all three account sets go to one table, told
                            // apart only by accid and document number.
                            iSyFailDocumentService.save(syFailDocument);
                        } else {
                            //成功
                            String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                            // Writes cDefine16 = 1 through the same database the row came from,
                            // keyed by its POID.
                            senYuDataSourceOne.updatePOMain(sql,1.0F,moId);
                        }
                    }else if(accId.equals(er)){
                        //仅处理标准采购订单
                        if(type.equals("STANDARD_PO")){
                            // poType is the constant STANDARD_PO selected in the query, so this
                            // check passes for every row the query returns.
                            if(!code.equals("S")){
                                //失败
                                //创建保存对象
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("采购订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            } else {
                                //成功
                                String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                                // On success the second database's row is marked through
                                // senYuDataSourceTwo, the same source it was read from.
                                senYuDataSourceTwo.updatePOMain(sql,1.0F,moId);
                            }
                        }
                    } else if (accId.equals(san)){
                        //仅处理标准采购订单
                        if(type.equals("STANDARD_PO")){
                            // Same STANDARD_PO gate as the second account set; every queried row
                            // passes it, because the query sets poType to that constant.
                            if(!code.equals("S")){
                                //失败
                                //创建保存对象
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("采购订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            } else {
                                //成功
                                String sql = "update PO_Pomain set cDefine16 = ? where POID = ?";
                                // On success the third database's row is marked through
                                // iSenYuDataSourceThree, keeping each write-back on the row's own
                                // database.
                                iSenYuDataSourceThree.updatePOMain(sql,1.0F,moId);
                            }
                        }
                    }
                }
                // The new last time is the caller's time, parsed with the same pattern. A time
                // that does not match yyyy-MM-dd HH:mm:ss makes parse throw, so rows already
                // posted and written back keep their changes while the stored time does not move.
                Date datetome = sf.parse(beginTime);
                // Stores the time on the senYu_poMain row, where it sets the lower bound for the
                // next call's queries.
                dxpDataPlanService.updateLastTime(datetome,"senYu_poMain");
            }
        }catch (Exception e) {
            // Every failure in the steps above is only logged by its message, and the method still
            // returns whatever result holds at that point.
            log.error(e.getMessage());
        }
        return result;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Looks up each service by type from the context and stores it in the static fields that
        // QueryPoMain reads.
        dxpDataPlanService = (IDxpDataPlanService) applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = (ISenYuDataSourceOne) applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = (ISenYuDataSourceTwo) applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = (ISenYuDataSourceThree) applicationContext.getBean(ISenYuDataSourceThree.class);
        iSyFailDocumentService = (ISyFailDocumentService) applicationContext.getBean(ISyFailDocumentService.class);
    }
}
