/*
 * Serves fixed test responses for report data-source and callback testing over HTTP. The two GET
 * endpoints return a constant string or a constant JSON document, and the two POST endpoints print
 * the JSON request body to standard output. The endpoints share no state, so they can be called in
 * any order.
 */
package org.jeecg.modules.jmreport.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.net.URLDecoder;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用于Java代码的测试
 *
 */
@RestController("jimuTestController")
@RequestMapping
public class JimuTestController {

    /**
     * 用于URL数据源连接测试
     *
     */
    @RequestMapping(value = "/jimureport/test/getOne",method = RequestMethod.GET)
    public String getOne(HttpServletRequest request){
        return "我是接口返回值";
    }

    /**
     * 用于URL数据源连接测试
     *
     */
    @RequestMapping(value = "/jimureport/test/getList",method = RequestMethod.GET)
    public String getList(HttpServletRequest request){
        // Only a present, non-empty customTableTitleSorts parameter is URL-decoded and parsed as a
        // JSON array; the same fixed body below is returned in every case.
        String customTableTitleSorts = request.getParameter("customTableTitleSorts");
        if(null!=customTableTitleSorts&&!customTableTitleSorts.isEmpty()){
            JSONArray.parseArray(URLDecoder.decode(customTableTitleSorts));
        }
        // The body is a JSON object whose "data" array holds exactly one row, so a URL data source
        // pointed here always sees a single record.
        return "{\n" +
                "\t\"data\": [{\n" +
                "\t\t\"ctotal\": \"125箱\",\n" +
                "\t\t\"cname\": \"牛奶0\",\n" +
                "\t\t\"cprice\": \"56\",\n" +
                "\t\t\"riqi\": \"2021年08月11日\",\n" +
                "\t\t\"id\": 100,\n" +
                "\t\t\"dtotal\": \"1256箱\",\n" +
                "\t\t\"tp\": \"7000\",\n" +
                "\t\t\"ztotal\": \"589箱\",\n" +
                "\t\t\"cnum\": \"每箱12瓶\",\n" +
                "\t\t\"dId\": \"1\"\n" +
                "\t}]\n" +
                "}";
    }

    /**
     * 测试打印接口
     *
     */
    @RequestMapping(value = "/jimureport/test/callback",method = RequestMethod.POST)
    public void callback(@RequestBody JSONObject object){
        // The handler returns void, so the caller gets no response body; each call only prints the
        // received JSON.
        System.out.println("===================记录打印次数====================");
        System.out.println(object.toJSONString());
    }
    /**
     * 测试单元格编辑接口
     *
     */
    @RequestMapping(value = "/jimureport/test/customCellEdit",method = RequestMethod.POST)
    public String customCellEdit(@RequestBody JSONObject object){
        System.out.println("===================自定义编辑单元格单元格====================");
        System.out.println(object.toJSONString());
        System.out.println("===================自定义编辑单元格单元格====================");
        // A fixed success result with code 200 is returned whatever the request body holds.
        return "{\"success\":true,\"message\":\"\",\"code\":200}";
    }
}
