/*
 * Exposes one POST endpoint that collects approved subcontract order headers from up to three
 * external databases, posts each order to a remote interface, and records the result for each
 * order. Two plan records, read through the plan service, supply the settings. One gives the token
 * endpoint. The other gives the target endpoint, the list of sources with their account values,
 * and the last time used as the change cutoff. The service handles are static fields filled from
 * the Spring context in setApplicationContext, which must run before the endpoint is called. A
 * successful post marks the order in its source database, and a failed one is saved as a fail
 * document.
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
 * Mapped under /openApi/moMain. Implementing ApplicationContextAware lets Spring hand over the
 * context that setApplicationContext reads the service beans from.
 */
@RestController
@RequestMapping("/openApi/moMain")
@Component
public class MOMainController implements ApplicationContextAware {

    private static final Logger log = LogManager.getLogger(MOMainController.class);

    /**
     * Static handles shared by every instance. They stay null until setApplicationContext has run,
     * and a call before that fails at the first lookup, where the outer catch only logs it.
     */
    private static IDxpDataPlanService dxpDataPlanService;
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;
    private static ISenYuDataSourceThree iSenYuDataSourceThree;
    private static ISyFailDocumentService iSyFailDocumentService;


    /**
     * Pulls approved subcontract orders from each configured source changed after the stored last
     * time, posts them one by one, then records the outcome per order. The time argument must use
     * the yyyy-MM-dd HH:mm:ss pattern (when it is missing or malformed, the moment the query began is
     * used); it becomes the new last time only when at least one order
     * was found and every post finished without an exception.
     */
    @PostMapping("/QueryMoMain")
    public JSONObject QueryMoMain(String time) {
        // The same object is reused as the request body for every order, so after the loop it
        // holds only the last order's request. It is returned as is, and it is empty when no rows
        // were found or when any step before the loop throws.
        JSONObject result = new JSONObject();
        List<Map<String, Object>> sumlist = new ArrayList<>();
        String beginTime = time;
        // Captured before any query runs, so orders approved while this call is working still fall
        // after the fallback cutoff on the next call.
        Date queryTime = new Date();
        try{
            /**************************token入参查询 开始*************************/
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            queryWrappertoken.eq("code","senYu_token");
            Page<DxpDataPlan> pagetoken = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // Only the first record of the first page of up to 100 matches is used. With no
            // record, get(0) throws and the call ends in the outer catch with an empty result. The
            // token endpoint is the record's IP part followed directly by its URL part.
            String tokenUrl = tokenList.get(0).getItemIp()+tokenList.get(0).getItemUrl();
            /**************************token入参查询 结束*************************/
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code","senYu_moMain");
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            String pkorg = resultList.get(0).getPkOrg();
            // pkOrg holds comma-separated name:account entries. For example, "one:A1,three:C3"
            // selects sources one and three with account values A1 and C3.
            String[] pkorgSplit = pkorg.split(",");
            Date lastTiem = resultList.get(0).getLastTime();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A null last time makes format throw, ending the whole call in the outer catch.
            // Otherwise the formatted text is compared inside the SQL against the verify and
            // change-verify columns.
            String lasttimeSf = sf.format(lastTiem);
            // Each entry adds its source's rows to sumlist in entry order. An entry without a
            // colon throws on index 1, and names other than one, two and three add nothing.
            for(String str : pkorgSplit){
                String pkorgStr = str;
                String[] pkorgValue =pkorgStr.split(":");
                // The account value is written into the SQL as a literal accId column, and that
                // column is how each row later finds its source again.
                String ac = pkorgValue[1];
                if(pkorgValue[0].equals("one")){
                    // Because AND binds tighter than OR, the filter keeps approved orders
                    // (iVerifyStateNew = 2) whose verify time is after the cutoff, or whose
                    // change-verify time is after it while cDefine16 is null or 1. The cutoff and
                    // account value are spliced in as text, and poType is always the literal
                    // SUBCONTRACTOR_PO.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',"+
                            "ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',hr1.cPsn_Name as 'headerAttributeString10'," +
                            "mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'headerAttributeDatetime1',0 as 'tenantId',"+
                            "mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,ex.chdefine2 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',mo.cVerifier as headerAttributeString12,0 as 'totalAmount',mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3',de.cDepName as headerAttributeString14,'' as 'headerAttributeString4'" +
                            "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name "+
                            " left join OM_MOmain_extradefine ex on mo.MOID = ex.MOID "+
                            " left join Department de on hr.cDept_num = de.cDepCode " +
                            " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 =1)) " +
                            " order by mo.dCreateTime desc";
                    // queryForList returns one map per row, keyed by the column aliases, and rows
                    // from all sources are merged into sumlist.
                    List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }else if(pkorgValue[0].equals("two")){
                    // Same query for source two, except it has no join on OM_MOmain_extradefine
                    // and sends headerAttributeString1 as an empty string.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',"+
                            "ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',hr1.cPsn_Name as 'headerAttributeString10'," +
                            "mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'headerAttributeDatetime1',0 as 'tenantId',"+
                            "mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,'' as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',mo.cVerifier as headerAttributeString12,0 as 'totalAmount'," +
                            "mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3',de.cDepName as headerAttributeString14,'' as 'headerAttributeString4'" +
                            "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name "+
                            " left join Department de on hr.cDept_num = de.cDepCode " +
                            " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 =1))  " +
                            " order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }else if(pkorgValue[0].equals("three")){
                    // Same columns and joins as source one, run against the third data source.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',"+
                            "ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',ven.cVenPerson as 'supplierContacts',ven.cVenHand as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',hr1.cPsn_Name as 'headerAttributeString10'," +
                            "mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'headerAttributeDatetime1',0 as 'tenantId',"+
                            "mo.cDefine11 as headerAttributeString13,mo.cDefine5 as headerAttributeBigint2,ex.chdefine2 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',mo.cVerifier as headerAttributeString12,0 as 'totalAmount',mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3',de.cDepName as headerAttributeString14,'' as 'headerAttributeString4'" +
                            "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name "+
                            " left join OM_MOmain_extradefine ex on mo.MOID = ex.MOID "+
                            " left join Department de on hr.cDept_num = de.cDepCode " +
                            " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"' and cDefine16 =1)) " +
                            " order by mo.dCreateTime desc";

                    List<Map<String, Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }
            }
            // With no rows, nothing is posted and the last time stays unchanged, so the next call
            // uses the same cutoff.
            if(sumlist.size() == 0){
                log.info("未查询到的数据！");
            }else {
                // 循环查询出来的值筛选后传给接口
                for (Map<String, Object> map : sumlist) {
                    // The payload is the result of JsonChangeUtils.toMoMainJson for this row,
                    // serialized by Gson to a JSON string. pathVariableMap is a nested object with
                    // the fixed organizationId 32.
                    Gson userGson = new GsonBuilder().create();
                    JSONObject jf = new JSONObject();
                    jf.put("organizationId","32");
                    result.put("pathVariableMap",jf);
                    result.put("payload",userGson.toJson(JsonChangeUtils.toMoMainJson(map)));
                    log.info("查询到的数据："+result);
                    // Each order is posted separately to the plan record's IP plus URL, with the
                    // token endpoint passed along with the body.
                    String url = resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    JSONObject informationJson = interfaceConnUtils.doPostToBearer(result,url,tokenUrl,"委外订单接口-");
                    // 取出接口返回结果及三个账套的编号
                    JSONObject jsonArray = informationJson.getJSONObject("payload");
                    String yi = "";
                    String er = "";
                    String san = "";
                    // Rebuilt for every order from the same pkOrg entries. yi, er and san take the
                    // account values of one, two and three; a later entry with the same name wins,
                    // and an absent name leaves its value empty.
                    for(String str : pkorgSplit){
                        String pkorgStr = str;
                        String[] pkorgValue =pkorgStr.split(":");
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
                    JSONObject jo = jsonArray;
                    // The response's payload object carries code and message. If it is missing,
                    // getString throws here, which stops the loop and skips the last-time update.
                    String code = jo.getString("code");
                    String message = jo.getString("message");
                    // Each of these keys must be present with a non-null value, or toString throws
                    // and the remaining orders are not handled.
                    String moId = map.get("moId").toString();
                    String accId = map.get("accId").toString();
                    String type = map.get("poType").toString();
                    String poNum = map.get("poNum").toString();
                    String date = map.get("customerDemandDate").toString();
                    // The row's accId is compared with the values for one, two and three in that
                    // order, and the first match picks the data source whose OM_MOMain row is
                    // updated.
                    if(accId.equals(yi)){
                        // poType is the literal selected by every query above, so this check
                        // passes for each row built there.
                        if(type.equals("SUBCONTRACTOR_PO")){
                            // Any code other than S is stored as a fail document with status 0,
                            // the order number, the demand date, the account and the returned
                            // message. A null code throws here instead.
                            if(!code.equals("S")){
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("委外订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            }else {
                                // A code of S sets cDefine16 to 1 for the order in source one. The
                                // query's change-verify branch accepts this flag as well as null.
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                senYuDataSourceOne.updateMOMain(sql1,1f,moId);
                            }
                        }
                    }else if(accId.equals(er)){
                        if(type.equals("SUBCONTRACTOR_PO")){
                            if(!code.equals("S")){
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("委外订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            }else {
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                senYuDataSourceTwo.updateMOMain(sql1,1f,moId);
                            }
                        }
                    }else if(accId.equals(san)){
                        if(type.equals("SUBCONTRACTOR_PO")){
                            if(!code.equals("S")){
                                SyFailDocument syFailDocument = new SyFailDocument();
                                syFailDocument.setId(oConvertUtils.id());
                                syFailDocument.setDocumentType("委外订单");
                                syFailDocument.setDocumentNo(poNum);
                                syFailDocument.setDocumentDate(date);
                                syFailDocument.setDocumentStatus("0");
                                syFailDocument.setAccid(accId);
                                syFailDocument.setReason(message);
                                iSyFailDocumentService.save(syFailDocument);
                            }else {
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                iSenYuDataSourceThree.updateMOMain(sql1,1f,moId);
                            }
                        }
                    }
                }
                // The new last time is the request's time, not the current time; when it is missing
                // or malformed, the moment the query began.
                Date datetome;
                try {
                    // A null time also makes parse throw, so it falls back too. SimpleDateFormat
                    // is lenient by default, so out-of-range fields roll over instead of failing.
                    datetome = sf.parse(beginTime);
                } catch (Exception pe) {
                    datetome = queryTime;
                }
                // Reached only after every order was handled without an exception. Any earlier
                // throw leaves the cutoff as it was, so the same orders are selected again on the
                // next call.
                dxpDataPlanService.updateLastTime(datetome,"senYu_moMain");
            }
        } catch (Exception e){
            // Only the message is logged, not the stack trace, and the method still returns
            // whatever result held at that point.
            log.error(e.getMessage());
        }
        return result;
    }
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this after the bean is created. It fills the static handles, so the context
        // given to the last created instance supplies them for all instances.
        dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
        iSyFailDocumentService = applicationContext.getBean(ISyFailDocumentService.class);
    }
}
