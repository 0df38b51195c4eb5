/*
 * Supplies report rows from Java code through the dataset-factory interface, registered as a
 * Spring bean under a fixed name. createData builds up to three fixed month rows, filtered by the
 * "sex" parameter. createPageData turns paging and filter parameters into a query on the
 * dictionary service, adds the current user as creator when one is known, and replaces the
 * returned entities with maps keyed in lowercase.
 */
package org.jeecg.modules.jmreport.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 将程序生成的javabean作为报表数据集。注册到spring，通过名称调用（非数据库配置）
 */
@Component("testRpSpringBean")
public class TestDataSetFactory implements IDataSetFactory {

    private static final Logger log = LoggerFactory.getLogger(TestDataSetFactory.class);

    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Override
    public List<Map<String, Object>> createData(Map<String, Object> map) {
        List<Map<String, Object>> list = new ArrayList<>();
        //集合增加一月...详细内容见下
        addMonthRows(map.get("sex"), list, map.get("name"));
        return list;
    }

    /**
     * Appends rows to the given list instead of returning one. An empty sex value adds all three
     * rows. Otherwise its toString is matched against "1", "2" and "0", so Integer 1 and String
     * "1" both add the first-month row, and any other value, such as "5", leaves the list empty.
     */
    private void addMonthRows(Object sexValue, List<Map<String, Object>> list, Object name) {
        // 这个判断是做测试用的 sex为空时返回全部数据
        // 实际的业务逻辑需要根据自己的需求编写
        if(oConvertUtils.isEmpty(sexValue)){
            Map<String, Object> row1 = new HashMap<>();
            row1.put("name", "一月");
            row1.put("value", "1000");//随便写的数据
            row1.put("sex", 1);
            list.add(row1);

            Map<String, Object> row2 = new HashMap<>();
            row2.put("name", "二月");
            row2.put("value", "2000");//随便写的数据
            row2.put("sex", 2);
            list.add(row2);

            Map<String, Object> row3 = new HashMap<>();
            row3.put("name", "三月");
            row3.put("value", "3000");//随便写的数据
            row3.put("sex", 0);
            list.add(row3);
        }else{
            String sex = sexValue.toString();
            if ("1".equals(sex)) {
                Map<String, Object> row1 = new HashMap<>();
                row1.put("name", "一月");
                row1.put("value", "1000");//随便写的数据
                row1.put("sex", 1);
                list.add(row1);
            } else if ("2".equals(sex)) {
                Map<String, Object> row2 = new HashMap<>();
                row2.put("name", "二月");
                row2.put("value", "2000");//随便写的数据
                row2.put("sex", 2);
                list.add(row2);
            } else if ("0".equals(sex)) {
                Map<String, Object> row3 = new HashMap<>();
                row3.put("name", "三月");
                row3.put("value", "3000");//随便写的数据
                row3.put("sex", 0);
                list.add(row3);
            }
        }

    }


    /**
     * 带分页的数据接口
     *
     * @param map
     * @return pageData
     */
    @Override
    public JmPage createPageData(Map<String, Object> map) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        //每页条数
        Object pageSize = map.get(JmConst.PAGE_SIZE);
        //当前页数
        Object pageNo = map.get(JmConst.PAGE_NO);
        log.info("每页条数：" + pageSize);
        log.info("当前页数：" + pageNo);
        //默认显示
        if (oConvertUtils.isEmpty(pageSize)){
            //默认显示
            pageSize = 10;
        }
        // Missing or empty paging values fall back to 10 rows and page 1, so an empty parameter
        // map queries the first ten records.
        if (oConvertUtils.isEmpty(pageNo)){
            //默认显示
            pageNo = 1;
        }
        // Values may arrive as numbers or strings; toString then parseInt accepts both, so "20" or
        // 20 gives 20, while a non-numeric value such as "abc" throws NumberFormatException.
        int pageSizeNum = Integer.parseInt(pageSize.toString());
        int pageNoNum = Integer.parseInt(pageNo.toString());
        //注意这里接收的参数名是小写字母
        Object page_dictname = map.get("dictname");
        // Filter values are read under lowercase keys and set only when non-empty, so absent
        // filters leave the matching query fields unset.
        Object page_dictcode = map.get("dictcode");
        JimuReportDict dict = new JimuReportDict();
        if (oConvertUtils.isNotEmpty(page_dictname)){
            dict.setDictName(page_dictname.toString());
        }
        if (oConvertUtils.isNotEmpty(page_dictcode)){
            dict.setDictCode(page_dictcode.toString());
        }
        //有当前用户时按创建人查询
        String tenantKey = jimuTokenClient.getUsername();
        // A non-empty username from the token client becomes the createBy value of the query
        // object; without one, createBy stays unset.
        if (oConvertUtils.isNotEmpty(tenantKey)){
            dict.setCreateBy(tenantKey);
        }

        // Page number and size are passed as the parsed ints, and the returned page object is
        // reused as the result.
        JmPage pageData = dictService.queryPageList(dict, pageNoNum, pageSizeNum);
        List<JimuReportDict> records = pageData.getRecords();
        List<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();

        Map<String, Object> row = null;
        // Each entity becomes a map whose lowercase keys match the filter keys read above; an
        // empty page yields an empty list.
        for (JimuReportDict item : records) {
            row = new HashMap<String, Object>();
            row.put("dictcode", item.getDictCode());
            row.put("dictname", item.getDictName());
            row.put("description", item.getDescription());
            row.put("createby", item.getCreateBy());
            row.put("createtime", item.getCreateTime());
            arrayList.add(row);
            row = null;
        }
        // Replaces the entity list with the map list on the same page object, so from here on its
        // records hold maps, not JimuReportDict objects.
        pageData.setRecords(arrayList);
        return pageData;
    }
}
