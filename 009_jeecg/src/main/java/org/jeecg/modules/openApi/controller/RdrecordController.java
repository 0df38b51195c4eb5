/*
 * Reads interface settings stored as DxpDataPlan rows and queries a row from rdrecord11 through
 * ISenYuDataSourceOne. It posts that row as a JSON payload to a remote endpoint with a bearer
 * token, then stores the caller-supplied time as the plan's last time. The two service fields are
 * static and are filled by setApplicationContext, so QueryRdrecord relies on that callback having
 * run first. The plan codes senYu_token and senYu_rdrecord select the token address and the target
 * address. The target row's pkOrg value drives which organisation entries are queried. Any
 * exception is only logged, and the result built so far is returned.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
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
@RequestMapping(value = "/openApi/rdrecord")
@Component
public class RdrecordController implements ApplicationContextAware {

    private static final Logger log = LogManager.getLogger(RdrecordController.class);

    /**
     * Static so the context callback can set it for the class as a whole; it stays null until that
     * callback runs.
     */
    private static IDxpDataPlanService dxpDataPlanService ;

    private static ISenYuDataSourceOne senYuDataSourceOne ;

    @PostMapping(value = "/QueryRdrecord")
    public JSONObject QueryRdrecord(String time){
        JSONObject result = new JSONObject();
        List<Map<String,Object>> sumlist =new ArrayList<>();
        // time must have the form yyyy-MM-dd HH:mm:ss. It is parsed only at the end, after the
        // remote post, so a malformed value fails after the data was sent and leaves the stored
        // last time unchanged.
        String beginTime = time;
        try {

            //获取token接口地址
            QueryWrapper<DxpDataPlan> queryWrappertoken=new QueryWrapper<>();
            queryWrappertoken.eq("code","senYu_token");
            Page<DxpDataPlan> pagetoken=new Page<DxpDataPlan>(1 ,100);
            // Only the first record of the first page (up to 100 matches) is used. If no row has
            // this code, get(0) throws, and the catch below turns that into a log entry and an
            // empty result.
            IPage<DxpDataPlan> tokenpage=dxpDataPlanService.page(pagetoken,queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // itemIp and itemUrl are joined directly, so one of them has to carry the separating
            // slash.
            String tokenUrl = tokenList.get(0).getItemIp() + tokenList.get(0).getItemUrl();
            //获取出入库单接口配置
            QueryWrapper<DxpDataPlan> queryWrapper=new QueryWrapper<>();
            queryWrapper.eq("code","senYu_rdrecord");
            Page<DxpDataPlan> page=new Page<DxpDataPlan>(1 ,100);
            IPage<DxpDataPlan> pageList=dxpDataPlanService.page(page,queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            String pkorg = resultList.get(0).getPkOrg();
            // pkOrg is a comma-separated list of key:value pairs, so "one:A,two:B" gives one→A and
            // two→B. An entry without a colon makes pkorgValue[1] throw.
            String [] pkorgSplit = pkorg.split(",");

            Date lastTime = resultList.get(0).getLastTime();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String last = sf.format(lastTime);

            for(String pkorgStr : pkorgSplit){
                String [] pkorgValue = pkorgStr.split(":");
                String ac = pkorgValue[1];
                // Only the one key runs a query. The fixed SQL takes a single top row of
                // rdrecord11, aliases its columns and hard-codes '903' for cAccId and cCusCode.
                if (pkorgValue[0].equals("one")){
                    String sql = "select top 1 ID as ID,'903' as cAccId,ID as ID,cCode as cCode,cBusType as cBusType,iverifystate as " +
                            "cState,cVenCode as cVenCode,'903' as cCusCode,dDate as dDate,cWhCode as cWhCode,cMemo as cMemo" +
                            "  from rdrecord11";

                    List<Map<String,Object>> list = senYuDataSourceOne.queryForList(sql);
                    sumlist.addAll(list);
                }else if(pkorgValue[0].equals("two")){
                    //待确认
                }
                // The payload is rebuilt on every pass from the accumulated sumlist. After the
                // loop it therefore holds the rows from all one entries, serialized by Gson into a
                // JSON string rather than a nested object.
                Gson userGson =  new GsonBuilder().create();
                result.put("payload", userGson.toJson(JsonChangeUtils.toRdrecordJson(sumlist)));
                log.info("查询到的数据："+result);
            }


            String url = resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();
            InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
            // The result is posted with a token obtained from tokenUrl. The reply is expected to
            // carry a payload array.
            JSONObject informationJson  = interfaceConnUtils.doPostToBearer(result,url,tokenUrl,"采购订单接口-");
            JSONArray payload = informationJson.getJSONArray("payload");
            // The array is serialized and Java-unescaped before parsing again, which turns escaped
            // quotes inside the text back into plain JSON.
            String jsonString = StringEscapeUtils.unescapeJava(payload.toJSONString());
            JSONArray jsonArray = JSONArray.parseArray(jsonString);
            if(jsonArray.size() != 0){
                //根据公司主键获取下级公司编码
                String yi = "";
                String er = "";
                String san = "";
                String si = "";
                for(String pkorgStr : pkorgSplit){
                    String [] pkorgValue = pkorgStr.split(":");
                    if (pkorgValue[0].equals("one")){
                        yi = pkorgValue[1];
                    }
                    if (pkorgValue[0].equals("two")){
                        er = pkorgValue[1];
                    }
                    if (pkorgValue[0].equals("three")){
                        san = pkorgValue[1];
                    }
                    if (pkorgValue[0].equals("four")){
                        si = pkorgValue[1];
                    }
                }
                Iterator<Object> it = jsonArray.iterator();
                while (it.hasNext()){
                    JSONObject jo = (JSONObject) it.next();
                    String code = jo.getString("code");
                    String message = jo.getString("message");
                    String businessCode = jo.getString("businessCode");
                    // businessCode is split on '#' and its second part is compared with the one
                    // organisation value. A code without '#' makes busSplit[1] throw and leaves
                    // the loop through the catch.
                    String [] busSplit = businessCode.split("#");
                    if (busSplit[1].equals(yi)){

                    }
                }
            }
            // The stored last time becomes the requested time, not the current time. It is written
            // only when every step above has succeeded.
            Date datetome = sf.parse(beginTime);
            dxpDataPlanService.updateLastTime(datetome,"senYu_rdrecord");
        }catch (Exception e){
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Spring calls this when the bean is created, and it assigns both static services.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        dxpDataPlanService= applicationContext.getBean(IDxpDataPlanService.class);
        senYuDataSourceOne= applicationContext.getBean(ISenYuDataSourceOne.class);
    }
}
