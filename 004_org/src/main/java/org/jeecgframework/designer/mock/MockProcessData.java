/*
 * Supplies mock data for a process designer: three hard-coded process types, and listener rows
 * loaded from a classpath JSON resource and filtered by an id string. checkNodeIds parses a
 * delimited node string and rejects duplicate task ids. getMockListeners relies on
 * readResourceText to load its resource.
 */
package org.jeecgframework.designer.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.util.oConvertUtils;
import org.jeecgframework.designer.vo.ProcessTypeVo;

public class MockProcessData  {

    private static final Log log = LogFactory.getLog(MockProcessData.class);


    /**
     * 检查节点ID是否重复
     */
    public static void checkNodeIds(String nodes) throws Exception {
        // A null string, or one of three characters or fewer, passes with no checks.
        if (nodes != null && nodes.length() > 3) {
            Map map = new HashMap();
            String[] nodeEntries = nodes.split("@@@");
            for (int i = 0; i < nodeEntries.length; i++) {
                String[] fields = nodeEntries[i].split("###");
                // Entries are split on "@@@" and fields on "###"; the first 3 characters of the id
                // field and the first 9 of the name field are dropped before use.
                String tid = fields[0].substring(3);
                String name = fields[1].substring(9);
                // The map keeps the first name seen for each id, so the message can name both
                // clashing nodes.
                if (map.get(tid) != null) {
                    throw new Exception("任务节点【" + name + "】的ID与任务节点【" + map.get(tid) + "】的ID重复");
                }
                map.put(tid, name);
            }
        }
    }


    /**
     * 读取资源文件为字符串
     */
    public static String readResourceText(String jsonpath) {
        String json = "";
        try {
            ClassLoader classLoader = MockProcessData.class.getClassLoader();
            // The "classpath:" prefix is stripped because the class loader expects a plain
            // resource path; only IOException is caught, leaving the empty default.
            InputStream stream = classLoader.getResourceAsStream(jsonpath.replace("classpath:", ""));
            json = IOUtils.toString(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     *  虚拟（mock）流程类型数据
     */
    public static List<ProcessTypeVo> getMockDataProcessTypes(){

        List proTypeList = new ArrayList<>();

        ProcessTypeVo po = new ProcessTypeVo();
        po.setId("1");
        po.setTypename("测试流程");
        ProcessTypeVo po2 = new ProcessTypeVo();
        po2.setId("2");
        po2.setTypename("OA流程");
        ProcessTypeVo po3 = new ProcessTypeVo();
        po3.setId("3");
        po3.setTypename("业务流程");
        proTypeList.add(po);
        proTypeList.add(po2);
        proTypeList.add(po3);
        return proTypeList;

    }

    /**
     * 虚拟（mock）流程监听数据
     */
    public static String getMockListeners(String ids) {
        log.info(" 获取流程监听IDS： " + ids );

        String jsonpath = "classpath:org/jeecg/designer/mock/listenersByType.json";

        String returnJSON = readResourceText(jsonpath);

        JSONObject obj = JSONObject.parseObject(returnJSON);
        JSONArray returnJsonArray = new JSONArray();
        // Empty ids give empty rows, not every row.
        if (oConvertUtils.isEmpty(ids)){
            obj.put("rows", returnJsonArray);
        }else {
            JSONArray jsonArray = (JSONArray)obj.get("rows");
            if (jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject job = jsonArray.getJSONObject(i); // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                    // This is a substring test, so ids "12" keeps rows whose id is "1", "2" or
                    // "12".
                    if (ids.indexOf(job.get("id").toString()) != -1) {
                        returnJsonArray.add(job);
                    }
                }
            }
            obj.put("rows", returnJsonArray);
        }

        return obj.toJSONString();
    }

}
