/*
 * Supplies two sample report data sets. createData returns fixed month rows, optionally narrowed
 * by the "sex" parameter. createPageData reads paging and filter values from its parameter map,
 * queries the dictionary service for one page, and rewrites that page's records as plain maps. The
 * two methods share no state; each call reads only its own parameter map and the injected
 * services.
 */
package org.jeecg.modules.jmreport.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 测试数据集
 */
@Component("testRpSpringBean")
public class TestRpDataSetFactory implements IDataSetFactory {
    private static final Logger log = LoggerFactory.getLogger(TestRpDataSetFactory.class);

    /**
     * Source of the dictionary pages that createPageData reshapes.
     */
    @Autowired
    private IJimuReportDictService dictService;

    /**
     * Supplies the current user name that createPageData uses as the creator filter.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 普通数据集
     *
     * @return
     */
    @Override
    public List<Map<String, Object>> createData(Map<String, Object> map) {
        // A new list is built on every call, so callers never share rows. Only the "sex" value
        // decides which rows are added.
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        addMonthData(map.get("sex"), datas,map.get("name"));
        return datas;
    }

    /**
     * 添加月份数据
     */
    private void addMonthData(Object str, List<Map<String, Object>> datas,Object name) {
        // With no filter all three months are returned.
        if (ObjectUtil.isEmpty(str)){
            // Each row holds a month name, its value as a string and an integer sex code; 一月 pairs
            // with 1, 二月 with 2 and 三月 with 0, the same pairs the filtered branches below use.
            Map<String, Object> m = new HashMap<String, Object>(5);
            m.put("name", "一月");
            m.put("value", "1000");
            m.put("sex",1);
            datas.add(m);

            m = new HashMap<String, Object>(5);
            m.put("name", "二月");
            m.put("value", "2000");
            m.put("sex",2);
            datas.add(m);

            m = new HashMap<String, Object>(5);
            m.put("name", "三月");
            m.put("value", "3000");
            m.put("sex",0);
            datas.add(m);
            return;
        }
        String string = str.toString();
        // The filter is compared by its string form, so 1 and "1" match alike; any other value
        // yields an empty list.
        if ("1".equals(string)){
            Map<String, Object> m = new HashMap<String, Object>(5);
            m.put("name", "一月");
            m.put("value", "1000");
            m.put("sex",1);
            datas.add(m);
        }else if ("2".equals(string)){
            Map<String, Object> m = new HashMap<String, Object>(5);
            m.put("name", "二月");
            m.put("value", "2000");
            m.put("sex",2);
            datas.add(m);
        }else if ("0".equals(string)) {
            Map<String, Object> m = new HashMap<String, Object>(5);
            m.put("name", "三月");
            m.put("value", "3000");
            m.put("sex",0);
            datas.add(m);
        }
    }

    /**
     * 分页数据集
     *
     * @param param 参数
     * @return
     */
    @Override
    public JmPage createPageData(Map<String, Object> param) {
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

        //每页条数
        Object pageSize = param.get("pageSize");
        //当前页数
        Object pageNo = param.get("pageNo");
        // Logged before defaults are applied, so missing values show as null.
        log.debug("每页条数：" + pageSize);
        log.debug("当前页数：" + pageNo);

        // Missing paging values fall back to 10 rows per page, page 1.
        if (ObjectUtil.isEmpty(pageSize)) {
            pageSize = 10;
        }
        if (ObjectUtil.isEmpty(pageNo)) {
            pageNo = 1;
        }
        // A non-numeric pageSize or pageNo throws NumberFormatException here.
        int page_size = Integer.parseInt(pageSize.toString());
        int page_no = Integer.parseInt(pageNo.toString());

        //查询条件
        Object dictname = param.get("dictname");
        Object dictcode = param.get("dictcode");
        // Each field is set only when its parameter is present, so a missing dictname or dictcode
        // leaves that field unset on the query object.
        JimuReportDict jimuReportDict = new JimuReportDict();
        if (ObjectUtil.isNotEmpty(dictname)) {
            jimuReportDict.setDictName(dictname.toString());
        }
        if (ObjectUtil.isNotEmpty(dictcode)) {
            jimuReportDict.setDictCode(dictcode.toString());
        }

        // When no user name is available, createBy stays unset and no creator value is added to
        // the query object.
        String jwtUsername = jimuTokenClient.getUsername();
        //创建人
        if (ObjectUtil.isNotEmpty((Object) jwtUsername)) {
            jimuReportDict.setCreateBy(jwtUsername);
        }

        //查询列表
        JmPage page = dictService.queryPageList(jimuReportDict, page_no, page_size);
        List<JimuReportDict> records = page.getRecords();
        List<Map<String, Object>> newRecords = new ArrayList<>();
        for (JimuReportDict jrd : records) {
            // Keys are lowercase so they match the field names used by the report.
            Map<String, Object> m = new HashMap<String, Object>(5);
            m.put("dictcode", jrd.getDictCode());
            m.put("dictname", jrd.getDictName());
            m.put("description", jrd.getDescription());
            m.put("createby", jrd.getCreateBy());
            m.put("createtime", jrd.getCreateTime());
            newRecords.add(m);
            m = null;
        }
        // Only the record list is replaced; every other field of the page keeps the value returned
        // by the query.
        page.setRecords(newRecords);

        return page;
    }
}
