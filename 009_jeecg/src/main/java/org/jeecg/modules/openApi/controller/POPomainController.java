/*
 * Pulls audited purchase orders from up to three ERP databases and pushes each one to a remote
 * interface. The run is driven by two DxpDataPlan records: "senYu_token" supplies the token URL,
 * and "senYu_poMain" supplies the target URL, the account list in pkOrg and the last sync time.
 * Rows audited or change-audited after that time are posted one by one with a bearer token. Each
 * response flagged as an error is stored as a SyFailDocument, and the stored time is then
 * advanced. The data services live in static fields that setApplicationContext fills, so
 * QueryPoMain relies on Spring having called it first.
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
 * @description: 采购订单接口
 */
@RestController
@Component
@RequestMapping("/openApi/poMain")
public class POPomainController implements ApplicationContextAware {
    private static final Logger log = LogManager.getLogger(POPomainController.class);
    private static IDxpDataPlanService dxpDataPlanService;
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;
    private static ISenYuDataSourceThree iSenYuDataSourceThree;



    /**
     * This field is injected per instance, unlike the static services above.
     */
    @Autowired
    private ISyFailDocumentService iSyFailDocumentService;


    /**
     * The time parameter only becomes the new stored last time at the end; the query itself uses
     * the stored value.
     */
    @PostMapping("/QueryPoMain")
    public JSONObject  QueryPoMain(String time) {
        // The same object is reused for every row, so each post overwrites "payload" and the
        // returned object holds the last row sent, or is empty.
        JSONObject result = new JSONObject();
        List<Map<String, Object>> sumlist = new ArrayList<>();
        String beginTime = time;
        // Captured before any query runs, so it can serve as the fallback new last time if the
        // time argument cannot be parsed.
        Date queryTime = new Date();
        try {
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            queryWrappertoken.eq("code", "senYu_token");
            Page<DxpDataPlan> pagetoken = new Page<>(1, 100);
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);// 分页查询
            List<DxpDataPlan> tokenList = tokenpage.getRecords();//查询获取的data数据
            // Only the first record with this code is used, and the token URL is its IP part
            // followed by its URL part.
            String tokenUrl = tokenList.get(0).getItemIp()+tokenList.get(0).getItemUrl();

            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", "senYu_poMain");
            Page<DxpDataPlan> page = new Page<>(1, 100);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);// 分页查询
            List<DxpDataPlan> resultList = pageList.getRecords();
            // pkOrg holds comma-separated "name:account" pairs, for example "one:A1,two:B2" gives
            // the pairs (one, A1) and (two, B2).
            String pkorg = resultList.get(0).getPkOrg();//获取分割符存账套信息
            String[] pkorgSplit = pkorg.split(",");
            // The stored time is formatted as yyyy-MM-dd HH:mm:ss and compared as text in the SQL
            // below.
            Date lastTime = resultList.get(0).getLastTime();
            SimpleDateFormat sf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String lasttimeSf = sf.format(lastTime);
            for (String pkorgStr:pkorgSplit){//循环获取要传的账套号以及对应的数据库
                String [] pkorgValue = pkorgStr.split(":");
                // An entry without a colon makes this index throw, which the outer catch absorbs
                // before anything is posted or the last time is moved.
                String ac = pkorgValue[1];
                // The name picks the datasource, and names other than one, two or three are
                // skipped; the three SQL texts are identical apart from the database they run on.
                if (pkorgValue[0].equals("one")){
                    // Selects orders with iverifystateex = 2 whose audit or change-audit time is
                    // after the last time. It joins the vendor, the maker's person by name, the
                    // person code by number and the currency, and emits the account id, the pkorg
                    // name and several fixed values as columns.
                    String sql = "select mo.POID as 'moId','"+ ac +"' as accId,'"+ pkorgValue[0] +"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',mo.cVenCode as 'supplierNumber'," +
                            "'采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode," +
                            "hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone',"+
                            "'0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode'," +
                            "mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum'," +
                            "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8," +
                            "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10," +
                            "mo.cAuditDate as cAuditDate, mo.cmaketime  as 'publishDate'  from PO_Pomain mo " +
                            "left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num " +
                            "left join foreigncurrency curr on mo.cexch_name = curr.cexch_name where (cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"') and mo.iverifystateex = 2 order by mo.cAuditTime desc";
                    // Each row comes back as a map keyed by the column aliases above and is added
                    // to the combined list.
                    List<Map<String,Object>> list = senYuDataSourceOne.queryForList(sql);
                    for (Map<String, Object> map:list){
                        sumlist.add(map);
                    }
                }else if (pkorgValue[0].equals("two")){
                    String sql = "select mo.POID as 'moId','"+ ac +"' as accId,'"+ pkorgValue[0] +"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',mo.cVenCode as 'supplierNumber'," +
                            "'采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode," +
                            "hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone',"+
                            "'0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode'," +
                            "mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum'," +
                            "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8," +
                            "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10," +
                            "mo.cAuditDate as cAuditDate, mo.cmaketime  as 'publishDate'  from PO_Pomain mo " +
                            "left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num " +
                            "left join foreigncurrency curr on mo.cexch_name = curr.cexch_name where (cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"') and mo.iverifystateex = 2 order by mo.cAuditTime desc";
                    List<Map<String,Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for (Map<String, Object> map:list){
                        sumlist.add(map);
                    }
                }else if (pkorgValue[0].equals("three")){
                    String sql = "select mo.POID as 'moId','"+ ac +"' as accId,'"+ pkorgValue[0] +"' as pkorg," +
                            "mo.cState as 'poStatus',mo.cPOID as 'poNum','STANDARD_PO' as 'poType',mo.cVenCode as 'supplierNumber'," +
                            "'采购业务实体名称' as 'poBusinessUnitCode',ven.cVenName as 'supplierName',mo.cPersonCode as salerCode," +
                            "hr.cPsn_Num as 'headerAttributeString9',ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPOID as headerAttributeString2,'' as 'customerContactsPhone',"+
                            "'0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode'," +
                            "mo.iTaxRate as 'headerTaxRate',mo.dPODate as 'customerDemandDate', mo.cMemo as 'remark','' as 'sourceDocNum'," +
                            "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1," +
                            "mo.cDefine12 as headerAttributeString3,mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5," +
                            "mo.cVenBank as headerAttributeString7,mo.cVenAccount as headerAttributeString8," +
                            "mo.cMaker as 'customerContacts',hr1.cPsn_Name as headerAttributeString10," +
                            "mo.cAuditDate as cAuditDate, mo.cmaketime  as 'publishDate'  from PO_Pomain mo " +
                            "left join Vendor ven on mo.cVenCode = ven.cVenCode " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr on mo.cMaker = hr.cPsn_Name " +
                            "left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 on mo.cPersonCode = hr1.cPsn_Num " +
                            "left join foreigncurrency curr on mo.cexch_name = curr.cexch_name where (cAuditTime>'"+lasttimeSf+"' or cChangAuditTime >'"+lasttimeSf+"') and mo.iverifystateex = 2 order by mo.cAuditTime desc";
                    List<Map<String,Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for (Map<String, Object> map:list){
                        sumlist.add(map);
                    }
                }

            }

            // With no rows the last time is left unchanged, so the next call queries the same
            // window again.
            if(sumlist.size() == 0){
                log.info("未查询到的数据！");
            }
            else {
                log.info("条数：" + sumlist.size());
                for(Map<String, Object> map :sumlist){
                    // The row is converted by JsonChangeUtils and serialized to a string, so
                    // "payload" holds JSON text rather than a nested object.
                    Gson userGson = new GsonBuilder().create();

                    result.put("payload",  userGson.toJson(JsonChangeUtils.toPoMainJson(map)));
                    log.info("查询到的数据：" + result);
                    // The target URL comes from the same "senYu_poMain" record and is the same for
                    // every row.
                    String url = resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();//获取接口
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    // The call is given the token URL alongside the target, and its response is
                    // read below.
                    JSONObject informationJson = interfaceConnUtils.doPostToBearer(result,url,tokenUrl,"采购订单接口-");
                    // The response is expected to carry a "payload" object with code, message,
                    // moId, accId, type, poNum and date.
                    JSONObject jsonArray= informationJson.getJSONObject("payload");

                    // Rebuilt for every row: it maps each configured name to its account id, and a
                    // name that is not configured leaves its variable as an empty string.
                    String yi = "";
                    String er = "";
                    String san = "";
                    for (String pkorgStr:pkorgSplit) {//循环获取要传的账套号以及对应的数据库
                        String[] pkorgValue = pkorgStr.split(":");//分割账套信息
                        if (pkorgValue[0].equals("one")) {
                            yi = pkorgValue[1];

                        }
                        if (pkorgValue[0].equals("two")) {
                            er = pkorgValue[1];
                        }
                        if (pkorgValue[0].equals("three")) {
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

                    // An empty order number is replaced by a fixed placeholder so the failure
                    // record still has a document number.
                    if ( oConvertUtils.isEmpty(poNum)){
                        poNum ="测试001";
                    }
                    String date = jo.getString("date");
                    // The three branches have the same body: a failure is saved only when accId
                    // matches a configured account, the type is STANDARD_PO and the code is "E". A
                    // null accId, type or code makes equals throw, which ends the loop through the
                    // outer catch.
                    if (accId.equals(yi)) {
                        if (type.equals("STANDARD_PO") && code.equals("E")) {
                            // Each failure gets a fresh id, status "0" and the remote message as
                            // its reason.
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("采购订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);

                        }
                    } else if (accId.equals(er)) {
                        if (type.equals("STANDARD_PO") && code.equals("E")) {
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("采购订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);

                        }
                    } else if (accId.equals(san)) {
                        if (type.equals("STANDARD_PO") && code.equals("E")) {
                            SyFailDocument syFailDocument = new SyFailDocument();
                            syFailDocument.setId(oConvertUtils.id());
                            syFailDocument.setDocumentType("采购订单");
                            syFailDocument.setDocumentNo(poNum);
                            syFailDocument.setDocumentDate(date);
                            syFailDocument.setDocumentStatus("0");
                            syFailDocument.setReason(message);
                            iSyFailDocumentService.save(syFailDocument);
                        }
                    }
                }
                // Reached only after every row has been posted without an exception; any earlier
                // throw skips the time update, so the next run sends all rows again.
                Date datetome;
                try {
                    datetome = sf.parse(beginTime);
                } catch (Exception pe) {
                    // A null or non-matching time argument falls back to the moment this request
                    // started.
                    datetome = queryTime;
                }
                dxpDataPlanService.updateLastTime(datetome,"senYu_poMain");//修改最近时间
            }
        }catch(Exception e){
            // Only the message is logged, and the caller still receives whatever payload was set
            // before the failure.
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Spring calls this once when the bean is created, looking up each service by type into the
     * shared static fields.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);

    }

}
