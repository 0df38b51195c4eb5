/*
 * Serves fixed test responses under /jimureport/test for report features. getOne returns a fixed
 * string, and getList returns a fixed JSON document holding one product row. The two POST handlers
 * print the received JSON body to standard output, and customCellEdit also returns a fixed success
 * JSON text. The handlers share no state.
 */
package org.jeecg.modules.jmreport.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 测试控制器
 * </p>
 *
 */
@RestController("jimuTestController")
@RequestMapping
public class JimuTestController {

    /**
     * 测试方法, 返回字符串
     */
    @RequestMapping(value = "/jimureport/test/getOne", method = RequestMethod.GET)
    public String getOne(HttpServletRequest request) {

        return "我是接口返回值";
    }

    /**
     * 测试方法, 返回json字符串
     */
    @RequestMapping(value = "/jimureport/test/getList", method = RequestMethod.GET)
    public String getList(HttpServletRequest request) {

        /**
         * 报表自定义列的排序传输规范
         *
         * 注意：
         *     1）customTableTitleSorts为url传参参数
         *     2）传递的是一个字符串参数，内容为经过转义的js的JSONArray字符串
         */
        String customSortConfStr = request.getParameter("customTableTitleSorts");
        // The parameter carries URL-escaped JSON array text, so it is decoded before parsing; a
        // missing or empty value skips both steps, and malformed text makes parseArray throw.
        if (null != customSortConfStr && !customSortConfStr.isEmpty()) {
            customSortConfStr = URLDecoder.decode(customSortConfStr);
            //将 customSortConfStr 转为 JSONArray 对象 jsonArray
            JSONArray jsonArray = JSONArray.parseArray(customSortConfStr);
        }

        // The same single row is returned on every call, wrapped in a "data" array and sent as a
        // JSON string.
        String json = "{\n" +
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
        return json;
    }


    /**
     * 打印回调处理, 输出回调内容
     */
    @RequestMapping(value = "/jimureport/test/callback", method = RequestMethod.POST)
    public void receiveCallback(@RequestBody JSONObject jsonObject) {
        // Print callbacks are only written to standard output; the handler sends back no body.
        System.out.println("===================记录打印次数====================");
        System.out.println(jsonObject.toJSONString());

    }

    /**
     * 自定义编辑单元格回调处理
     */
    @RequestMapping(value = "/jimureport/test/customCellEdit", method = RequestMethod.POST)
    public String handleCustomCellEdit(@RequestBody JSONObject jsonObject){
        // The edited-cell body is echoed between two marker lines and is not stored anywhere.
        System.out.println("===================自定义编辑单元格单元格====================");
        System.out.println(jsonObject.toJSONString());
        System.out.println("===================自定义编辑单元格单元格====================");
        // 返回给前端的结果
        return "{\"success\":true,\"message\":\"\",\"code\":200}";

    }

}
