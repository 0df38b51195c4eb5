/*
 * Pulls approved outsourcing order headers from up to three data sources and posts each one, with
 * a bearer token, to a remote order interface. Two DxpDataPlan rows configure it. The
 * "senYu_token" row gives the token address. The "senYu_moMain" row gives the target address, a
 * comma-separated list of source keys with account ids, and the last query time that bounds verify
 * time from below. Each remote reply decides whether the order is saved as a failed document or
 * flagged with cDefine16 = 1 in its source. The services live in static fields filled by
 * setApplicationContext, which must run before any request.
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

@RestController
@RequestMapping("/openApi/moMain")
@Component
public class MOMainController implements ApplicationContextAware {

    private static final Logger log = LogManager.getLogger(MOMainController.class);
    /**
     * These fields are static, so every instance shares them. They stay null until
     * setApplicationContext runs, and any use before then ends in the catch block of QueryMoMain.
     */
    private static IDxpDataPlanService dxpDataPlanService;
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;
    private static ISenYuDataSourceThree iSenYuDataSourceThree;
    private static ISyFailDocumentService iSyFailDocumentService;


    /**
     * time uses the "yyyy-MM-dd HH:mm:ss" pattern; when it is missing or malformed, the moment the
     * query began is used instead. It becomes
     * the new last query time only when at least one order was found and every order was handled
     * without an exception. Errors are only logged. The JSON returned is the request built for the
     * last order sent, or an empty object if none was sent.
     */
    @PostMapping("/QueryMoMain")
    public JSONObject QueryMoMain(String time){
        JSONObject result = new JSONObject();
        // Rows from every configured source are gathered here first. Posting starts only after all
        // sources have been queried, so a query failure in any source means nothing is sent.
        List<Map<String, Object>> sumlist = new ArrayList<>();

        //传入的时间，成功后作为上次查询时间
        String beginTime = time;
        // This time is captured before any query runs. When it serves as the fallback last time,
        // orders verified while this call was still working are not skipped next time.
        Date queryTime = new Date();
        try{
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            queryWrappertoken.eq("code", "senYu_token");
            // Only the first record of the first page is read. If no row has this code, get(0)
            // throws, and the call ends in the catch block with nothing sent.
            Page<DxpDataPlan> pagetoken = new Page<>(1, 100L);
            IPage<DxpDataPlan> tokenpage = dxpDataPlanService.page(pagetoken, queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // The token address is the ip and the path joined with no separator added.
            String tokenUrl = tokenList.get(0).getItemIp()+tokenList.get(0).getItemUrl();

            //查询配置表的
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", "senYu_moMain");
            Page<DxpDataPlan> page = new Page<>(1, 100L);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            //获取到配置表中配置的账套
            String pkorg = resultList.get(0).getPkOrg();
            String[] pkorgSplit = pkorg.split(",");
            // lastTime must be set in the config row, since it is formatted here. It uses the same
            // pattern the SQL compares against dVerifyTime.
            Date lastTiem = resultList.get(0).getLastTime();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String lasttimeSf = sf.format(lastTiem);
            for (String str : pkorgSplit){
                //查询每个账套的数据
                String pkorgStr = str;
                String[] pkorgValue = pkorgStr.split(":");
                //string类型的账套
                String ac = pkorgValue[1];
                // Each known key routes to its own data source. Keys other than one, two and three
                // are skipped without any log.
                if(pkorgValue[0].equals("one")){
                    // The account id and the source key are written into the SQL as literals, so
                    // each returned row carries them back as accId and pkorg. Rows qualify when
                    // iVerifyStateNew is 2, dVerifyTime is after the last query time, cDefine16 is
                    // null or 1, and dChangeVerifyTime is null. Because a value of 1 still
                    // qualifies, a row flagged after a successful send is picked again until the
                    // last time moves past its verify time.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',"
                            + "mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',"
                            + "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,"
                            + "'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',"
                            + "mo.iTaxRate as 'headerTaxRate',mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,"
                            + "'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'publishDate',0 as 'tenantId',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',"
                            + "0 as 'totalAmount', mo.cCode as 'headerAttributeString2' "
                            + "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + " on mo.cMaker = hr.cPsn_Name "
                            + " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + " on mo.cPersonCode = hr1.cPsn_Num "
                            + " left join foreigncurrency curr "
                            + " on mo.cexch_name = curr.cexch_name "
                            + " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"'  and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"' and cDefine16 =1)) and mo.dChangeVerifyTime is null  order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = senYuDataSourceOne.queryForList(sql);
                    for(Map<String,Object> map :list){
                        sumlist.add(map);
                    }
                }else if(pkorgValue[0].equals("two")){
                    // This is the same query as for key one, run against the second source.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',"
                            + "mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',"
                            + "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,"
                            + "'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',"
                            + "mo.iTaxRate as 'headerTaxRate',mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,"
                            + "'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'publishDate',0 as 'tenantId',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',"
                            + "0 as 'totalAmount', mo.cCode as 'headerAttributeString2' "
                            + "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + " on mo.cMaker = hr.cPsn_Name "
                            + " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + " on mo.cPersonCode = hr1.cPsn_Num "
                            + " left join foreigncurrency curr "
                            + " on mo.cexch_name = curr.cexch_name "
                            + " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"'  and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"'  and cDefine16 =1))  and mo.dChangeVerifyTime is null order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
                    for(Map<String,Object> map :list){
                        sumlist.add(map);
                    }
                }else if(pkorgValue[0].equals("three")){
                    // This is the same query again, run against the third source.
                    String sql = "select mo.MOID as 'moId',mo.MOID as 'moId','"+ac+"' as accId,'"+pkorgValue[0]+"' as pkorg,mo.cState as 'poStatus',"
                            + "mo.cCode as 'poNum','SUBCONTRACTOR_PO' as 'poType',ven.cVenDefine3 as 'supplierNumber',ven.cVenName as 'supplierName',"
                            + "ven.cVenPerson as 'supplierContacts',ven.cVenBranchPhone as 'supplierContactsPhone',mo.cPersonCode as 'salerCode',hr.cPsn_Num as 'headerAttributeString9',"
                            + "hr1.cPsn_Name as 'headerAttributeString10',mo.cMaker as 'customerContacts','采购业务实体名称' as poBusinessUnitCode,"
                            + "'' as 'customerContactsPhone','0.00' as 'totalAmount','0.00' as 'exTaxAmount', curr.cexch_code as 'currencyCode',"
                            + "mo.iTaxRate as 'headerTaxRate',mo.dDate as 'customerDemandDate', mo.cMemo as 'remark',mo.dVerifyDate as dVerifyDate,"
                            + "'' as 'sourceDocNum',mo.cMaker as 'customerContacts',mo.dCreateTime  as 'publishDate',0 as 'tenantId',"
                            + "mo.cDefine5 as headerAttributeBigint2,mo.cDefine11 as headerAttributeString1,mo.cDefine12 as headerAttributeString3,"
                            + "mo.cDefine13 as headerAttributeString4,mo.cDefine14 as headerAttributeString5,mo.cVenBank as headerAttributeString7,"
                            + "mo.cVenAccount as headerAttributeString8,hr.cDept_num as 'headerAttributeString11',"
                            + "0 as 'totalAmount', mo.cCode as 'headerAttributeString2' "
                            + "  from OM_MOMain mo left join Vendor ven on mo.cVenCode = ven.cVenCode "
                            + " left join (select cPsn_Num, cPsn_Name,cDept_num from hr_hi_person) hr "
                            + " on mo.cMaker = hr.cPsn_Name "
                            + " left join (select cPsn_Num, cPsn_Name from hr_hi_person) hr1 "
                            + " on mo.cPersonCode = hr1.cPsn_Num "
                            + " left join foreigncurrency curr "
                            + " on mo.cexch_name = curr.cexch_name "
                            + " where  mo.iVerifyStateNew = 2 and ((mo.dVerifyTime>'"+lasttimeSf+"'  and cDefine16 is null) or (mo.dVerifyTime>'"+lasttimeSf+"'  and cDefine16 =1))  and mo.dChangeVerifyTime is null order by mo.dCreateTime desc";
                    List<Map<String, Object>> list = iSenYuDataSourceThree.queryForList(sql);
                    for(Map<String,Object> map :list){
                        sumlist.add(map);
                    }
                }
            }
            // With no rows, the last query time stays unchanged and the result object stays empty.
            if(sumlist.size()==0){
                log.info("未查询到的数据！");
            }else{
                for (Map<String,Object> map:sumlist){
                    Gson userGson = new GsonBuilder().create();
                    JSONObject jf = new JSONObject();
                    // The organization id sent in pathVariableMap is fixed at "36" for every
                    // order.
                    jf.put("organizationId","36");
                    result.put("pathVariableMap",jf);
                    // The payload is the row after JsonChangeUtils.toMoMainJson, serialised by
                    // Gson into a JSON string rather than placed as a nested object.
                    result.put("payload", userGson.toJson(JsonChangeUtils.toMoMainJson(map)));
                    log.info("查询到的数据："+result);
                    String url = resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();
                    InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
                    // The reply must contain a "payload" object with a "code" field, because code
                    // is compared with equals below. A missing value throws, which stops the
                    // remaining orders and skips the last-time update.
                    JSONObject informationJson = interfaceConnUtils.doPostToBearer(result, url, tokenUrl, "委外订单接口-");
                    JSONObject jsonArray = informationJson.getJSONObject("payload");

                    String yi = "";
                    String er = "";
                    String san = "";
                    // The mapping from key to account id is rebuilt from pkOrg for every order.
                    // Only the accounts of keys present in pkOrg are filled.
                    for (String str : pkorgSplit){
                        String pkorgStr = str;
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
                    // Each of these row values must be non-null, since toString is called on them.
                    // For example, an order with no demand date throws here and ends the loop.
                    String moId = map.get("moId").toString();
                    String accId = map.get("accId").toString();
                    String type = map.get("poType").toString();
                    String poNum = map.get("poNum").toString();
                    String date = map.get("customerDemandDate").toString();
                    // accId is checked against the accounts in key order one, two, three. If two
                    // keys share an account id, the first match decides which source is updated.
                    if(accId.equals(yi)){
                        if(type.equals("SUBCONTRACTOR_PO")){
                            // Any reply code other than "S" stores a failed-document record with
                            // status "0". It holds the order number, demand date, account and the
                            // remote message as the reason. Nothing is written back to the source
                            // in this branch.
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
                            }else{
                                // Marks the order as sent. The two arguments bind to the
                                // placeholders in order, setting cDefine16 to 1 where MOID equals
                                // moId.
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                senYuDataSourceOne.updateMOMain(sql1,1.0F,moId);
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
                            }else{
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                senYuDataSourceTwo.updateMOMain(sql1,1.0F,moId);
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
                            }else{
                                String sql1 = "update OM_MOMain set cDefine16 = ? where MOID = ?";
                                iSenYuDataSourceThree.updateMOMain(sql1,1.0F,moId);
                            }
                        }
                    }
                }
                //成功后修改上次查询时间。
                Date datetome;
                try {
                    datetome = sf.parse(beginTime);
                } catch (Exception pe) {
                    datetome = queryTime;
                }
                // The key is the same code as the config row read above, so the next call filters
                // verify times from this value.
                dxpDataPlanService.updateLastTime(datetome,"senYu_moMain");
            }
        }catch (Exception e){
            // Only the message is logged, without the stack trace. Whatever was posted or flagged
            // before the failure is not undone here, and the last query time is not moved.
            log.error(e.getMessage());
        }
        return result;
    }



    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this when it sets up the bean, filling the static service fields that
        // QueryMoMain reads. Each getBean call throws if no unique bean of that type exists.
        dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
        iSenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
        iSyFailDocumentService = applicationContext.getBean(ISyFailDocumentService.class);
    }

}
