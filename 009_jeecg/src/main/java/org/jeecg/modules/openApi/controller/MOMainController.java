/*
 * Pulls approved subcontracting orders from up to three account databases, posts each one to a
 * remote endpoint and saves a SyFailDocument for each reply with code E. QueryMoMain reads two
 * config rows through the data-plan service. One gives the token URL; the other gives the target
 * URL, a comma-separated list of set:account pairs and the last sync time. Each pair naming set
 * one, two or three runs the same query on its own data source, and the rows are pooled, then
 * posted one by one. The stored last time moves forward only if rows were found and no exception
 * escaped. The static services come from setApplicationContext, which must run first.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * MOMainController
 * 委外订单同步
 */
@RestController
@RequestMapping("/openApi/moMain")
@Component
public class MOMainController implements ApplicationContextAware {

    private final static Logger log = LogManager.getLogger(MOMainController.class);

    // 静态服务由 setApplicationContext 赋值
    private static IDxpDataPlanService dxpDataPlanService;
    /**
     * Read only by the "one" branch of QueryMoMain; each of the three data sources serves one set
     * name from the pkOrg config.
     */
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;
    private static ISenYuDataSourceThree iSenYuDataSourceThree;
    /**
     * Unlike the static fields, this one is injected per instance; it is used only to save failure
     * records for rejected replies.
     */
    @Autowired
    private ISyFailDocumentService iSyFailDocumentService;

    /**
     * 委外订单同步WMS
     */
    @PostMapping(value = "/QueryMoMain")
    public JSONObject QueryMoMain(String time) {
        // Returned to the caller. Each posted row overwrites its payload key, so it ends up
        // holding the last row sent, or stays empty when nothing was found or a failure hit before
        // the first post.
        JSONObject result = new JSONObject();
        /** 查询结果集 */
        List<Map<String, Object>> sumlist = new ArrayList<>();
        // The request's time becomes the new stored last time once all rows are processed, instead
        // of the moment the query ran. It must match yyyy-MM-dd HH:mm:ss. If it is null or
        // malformed, the moment the query began is stored instead.
        String beginTime = time;
        // Taken before any query runs, so when it is stored as the fallback, orders approved while
        // this run is busy fall after it and are queried again by the next run.
        Date queryTime = new Date();
        try {
            //获取WMS接口token相关信息
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<DxpDataPlan>();
            // Only the first record of a page of up to 100 is used. If no row has this code,
            // get(0) throws and the outer catch ends the run with an empty result.
            queryWrappertoken.eq("code", "senYu_token");
            Page<DxpDataPlan> pagetoken = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // The token endpoint address is the record's IP part joined directly to its URL part,
            // with no separator added.
            String tokenUrl = tokenList.get(0).getItemIp() + tokenList.get(0).getItemUrl();
            //获取委外订单接口配置
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<DxpDataPlan>();
            // The same first-record rule holds here; this record supplies the target URL, the
            // pkOrg pair list and lastTime.
            queryWrapper.eq("code", "senYu_moMain");
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            //获取账套信息
            String pkorg = resultList.get(0).getPkOrg();
            //切割账套信息
            String[] pkorgSplit = pkorg.split(",");
            //获取上一次查询时间
            Date lastTime = resultList.get(0).getLastTime();
            //修改时间格式
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The stored time is turned into yyyy-MM-dd HH:mm:ss text and spliced into each query
            // as a string literal that is compared with the verify columns.
            String lasttimeSf = sf.format(lastTime);
            // Each entry has the form set:account. For example, "one:001,three:003" queries data
            // source one and tags its rows with accId 001, then queries data source three with
            // accId 003; sets other than one, two and three are skipped.
            for (String pkorgStr : pkorgSplit) {
                //切割账套和账号
                String[] pkorgValue = pkorgStr.split(":");
                // This is read before the set name is checked, so an entry without a colon throws
                // ArrayIndexOutOfBoundsException and aborts the whole run, even for an unknown
                // set.
                String ac = pkorgValue[1];
                if(pkorgValue[0].equals("one")){
                    // Selects orders with iVerifyStateNew 2 whose verify or change-verify time is
                    // later than the last sync, newest created first. The account and set name are
                    // added as literal columns accId and pkorg, so every pooled row keeps its
                    // origin. Left joins keep orders that lack a vendor, person or currency match,
                    // leaving those columns null.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType'," +
                            "mo.cVenCode as 'supplierNumber',ven.cVenName as 'supplierName'," +
                            "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone'," +
                            "mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9'," +
                            "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts'," +
                            "'采购业务实体名称' as poBusinessUnitCode," +
                            "'' as 'customerContactsPhone'," +
                            "'0.00' as 'totalAmount'," +
                            "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark'," +
                            "mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts'," +
                            "mo.dCreateTime  as 'publishDate'," +
                            "0 as 'tenantId'," +
                            "mo.cDefine5 as headerAttributeBigint2," +
                            "mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3," +
                            "mo.cDefine13 as headerAttributeString4," +
                            "mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7," +
                            "mo.cVenAccount as headerAttributeString8," +
                            "0 as 'totalAmount',"+
                            "'' as 'headerAttributeString1', mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3','' as 'headerAttributeString4' "+

                            " from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name " +
                            " where " +
                            " mo.iVerifyStateNew = 2 and (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"') " +
                            " order by mo.dCreateTime desc";
                    // Rows are appended, not replaced, so results from earlier sets stay in
                    // sumlist.
                    List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }else  if(pkorgValue[0].equals("two")){
                    // The text is identical to the "one" query and only the data source below
                    // differs, so any column change must be made in all three copies.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType'," +
                            "mo.cVenCode as 'supplierNumber',ven.cVenName as 'supplierName'," +
                            "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone'," +
                            "mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9'," +
                            "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts'," +
                            "'采购业务实体名称' as poBusinessUnitCode," +
                            "'' as 'customerContactsPhone'," +
                            "'0.00' as 'totalAmount'," +
                            "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark'," +
                            "mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts'," +
                            "mo.dCreateTime  as 'publishDate'," +
                            "0 as 'tenantId'," +
                            "mo.cDefine5 as headerAttributeBigint2," +
                            "mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3," +
                            "mo.cDefine13 as headerAttributeString4," +
                            "mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7," +
                            "mo.cVenAccount as headerAttributeString8," +
                            "0 as 'totalAmount',"+
                            "'' as 'headerAttributeString1', mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3','' as 'headerAttributeString4' "+

                            " from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name " +
                            " where " +
                            " mo.iVerifyStateNew = 2 and (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"') " +
                            " order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }else  if(pkorgValue[0].equals("three")){
                    // Same query again, run on the third data source.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType'," +
                            "mo.cVenCode as 'supplierNumber',ven.cVenName as 'supplierName'," +
                            "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone'," +
                            "mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9'," +
                            "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts'," +
                            "'采购业务实体名称' as poBusinessUnitCode," +
                            "'' as 'customerContactsPhone'," +
                            "'0.00' as 'totalAmount'," +
                            "'0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',mo.iTaxRate as 'headerTaxRate'," +
                            "mo.dDate as 'customerDemandDate', mo.cMemo as 'remark'," +
                            "mo.dVerifyDate as dVerifyDate,'' as 'sourceDocNum',mo.cMaker as 'customerContacts'," +
                            "mo.dCreateTime  as 'publishDate'," +
                            "0 as 'tenantId'," +
                            "mo.cDefine5 as headerAttributeBigint2," +
                            "mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3," +
                            "mo.cDefine13 as headerAttributeString4," +
                            "mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7," +
                            "mo.cVenAccount as headerAttributeString8," +
                            "0 as 'totalAmount',"+
                            "'' as 'headerAttributeString1', mo.cCode as 'headerAttributeString2','' as 'headerAttributeString3','' as 'headerAttributeString4' "+

                            " from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr " +
                            " on mo.cMaker = hr.cPsn_Name " +
                            " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 " +
                            " on mo.cPersonCode = hr1.cPsn_Num " +
                            " left join foreigncurrency curr " +
                            " on mo.cexch_name = curr.cexch_name " +
                            " where " +
                            " mo.iVerifyStateNew = 2 and (mo.dVerifyTime>'"+lasttimeSf+"' or mo.dChangeVerifyTime >'"+lasttimeSf+"') " +
                            " order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for (Map<String, Object> map : list) {
                        sumlist.add(map);
                    }
                }
            }
            // With no rows, the stored last time is left unchanged, so the next run searches the
            // same window.
            if(sumlist.size() == 0){
                log.info("未查询到的数据！");
            }else{
                for (Map<String, Object> map : sumlist) {
                    // A fresh Gson is built per row; the converted map becomes a JSON string
                    // stored under payload.
                    Gson userGson = new GsonBuilder().create();
                    result.put("payload", userGson.toJson(JsonChangeUtils.toMoMainJson(map)));
                    log.info("查询到的数据："+result);
                    String url = resultList.get(0).getItemIp() + resultList.get(0).getItemUrl();
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    // Posts the result object to the order endpoint, passing the token URL along
                    // with it; the fourth argument is a fixed label for this interface.
                    JSONObject informationJson = interfaceConnUtils.doPostToBearer(result, url, tokenUrl, "委外订单接口-");
                    // If the reply or its payload is missing, reading code below throws. The
                    // remaining rows are then skipped and the last time is not updated.
                    JSONObject jsonArray = informationJson.getJSONObject("payload");
                    String yi = "";
                    String er = "";
                    String san = "";
                    // Rebuilds the set-to-account lookup for every row from the same pkOrg pairs.
                    // A set missing from the list leaves its account as an empty string, and a
                    // later pair with a repeated set name overrides an earlier one.
                    for (String pkorgStr : pkorgSplit) {
                        //切割账套和账号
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
                    JSONObject jo = jsonArray;
                    String code = jo.getString("code");
                    String message = jo.getString("message");
                    String moId = jo.getString("moId");
                    String accId = jo.getString("accId");
                    String type = jo.getString("type");
                    String poNum = jo.getString("poNum");
                    // An empty order number is replaced with a fixed placeholder, so the failure
                    // record still has a document number.
                    if(oConvertUtils.isEmpty(poNum)){
                        poNum = "测试001";
                    }
                    String date = jo.getString("date");
                    // The reply's accId is checked against the accounts of one, two and three in
                    // that order, and the first match is used; all three branches save the same
                    // kind of record. A reply whose accId matches none saves nothing, and a null
                    // accId throws.
                    if (accId.equals(yi)){
                        // Only a reply of type SUBCONTRACTOR_PO with code E produces a failure
                        // record; other replies are not stored.
                        if (type.equals("SUBCONTRACTOR_PO")&&code.equals("E")){
                            //WMS返回参数为错误时插入中间件表
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("委外订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            // New failure records start with status "0" and carry the reply's
                            // message as their reason.
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);
                        }
                    }else if (accId.equals(er)){
                        if (type.equals("SUBCONTRACTOR_PO")&&code.equals("E")){
                            //WMS返回参数为错误时插入中间件表
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("委外订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);
                        }
                    }else if (accId.equals(san)){
                        if (type.equals("SUBCONTRACTOR_PO")&&code.equals("E")){
                            //WMS返回参数为错误时插入中间件表
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("委外订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);
                        }
                    }
                }
                 // Reached only after every row was posted and handled without an exception. A
                 // failure in the middle of the loop therefore leaves the stored time as it was,
                 // and the whole window is queried again next run.
                 Date datetome;
                 try {
                     datetome = sf.parse(beginTime);
                 } catch (Exception pe) {
                     datetome = queryTime;
                 }
                //修改上一次查询时间
                dxpDataPlanService.updateLastTime(datetome, "senYu_moMain");
            }
        } catch (Exception e) {
            // Only the message is logged; no failure record is written, and whatever payload was
            // set last is still returned.
            log.error(e.getMessage());
        }
        return result;
    }
    /**
     * Spring calls this once the bean is created; it fills the static services that QueryMoMain
     * uses, and those fields stay null until it has run.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
    }
}
