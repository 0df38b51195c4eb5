/*
 * Acts as a report dataset backed by a Spring bean, through the IDataSetFactory callbacks.
 * createData builds a small fixed list through getData, keeping only rows that match the "sex"
 * parameter. createPageData reads paging and filter values from the parameter map and queries
 * dictionary records through the injected service, limited to the current token user. It then
 * swaps each typed record for a map keyed by lower-case field names. The only shared state is the
 * two injected services.
 */
package org.jeecg.modules.jmreport.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 这个是一个将Bean作为数据集的配置类
 *
 */
@Slf4j
@Component("testRpSpringBean")
public class TestRpSpringBean implements IDataSetFactory {

    /**
     * 这个Bean注入是数据库操作的service
     */
    @Autowired
    private IJimuReportDictService dictService;
    /**
     * Supplies the current username, which createPageData uses as the creator filter.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 执行方法 这个方法是不含有分页的
     */
    @Override
    public List<Map<String, Object>> createData(Map<String, Object> param) {
        // getData fills this list in place; it stays empty when "sex" matches none of the known
        // values.
        List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
        getData(param.get("sex"), ls, param.get("name"));
        return ls;
    }

    /**
     * 编写数据
     * 这个方法是带分页的 需要从param中获取到pageNo pageSize,
     * pageNo 是当前页码 pageSize是每页条数
     */
    @Override
    public JmPage createPageData(Map<String, Object> param) {
        List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
        JmPage pageData = null; // 结果集
        // 获取分页参数
        Object pageObj = param.get("pageSize");
        Object pageNoObj = param.get("pageNo");

        log.debug("每页条数：" + pageObj);
        log.debug("当前页数：" + pageNoObj);
        // Missing or empty values fall back to 10 per page and page 1; e.g. pageSize "20" with no
        // pageNo gives page 1 of 20 rows. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int pageSize = 10;
        int pageNo = 1;
        if (pageObj == null || OkConvertUtils.isEmpty(pageObj)) {
            pageSize = 10;
        } else {
            pageSize = Integer.parseInt(pageObj.toString());
        }
        if (pageNoObj == null || OkConvertUtils.isEmpty(pageNoObj)) {
            pageNo = 1;
        } else {
            pageNo = Integer.parseInt(pageNoObj.toString());

        }
        // 获取 参数1 dictname
        Object dictname = param.get("dictname");
        // 获取 参数2 dictcode
        Object dictcode = param.get("dictcode");

        // 查询条件
        JimuReportDict dd = new JimuReportDict();
        if (OkConvertUtils.isNotEmpty(dictname)) {
            dd.setDictName(dictname.toString());
        }
        if (OkConvertUtils.isNotEmpty(dictcode)) {
            dd.setDictCode(dictcode.toString());
        }
        // When no username is available, no creator condition is set, so matches are not limited
        // to one user.
        String username = jimuTokenClient.getUsername();
        if (OkConvertUtils.isNotEmpty(username)) {
            dd.setCreateBy(username);
        }
        // The returned page carries the matching dictionary records plus its paging data, and only
        // its record list is rewritten below.
        pageData = dictService.queryPageList(dd, pageNo, pageSize);
        // 变换数据格式 符合报表工具的数据格式

        List<JimuReportDict> components = pageData.getRecords();
        List<Map<String, Object>> listu = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        // Each record becomes a map of its five fields, with keys in the lower-case form the
        // report columns use; createtime is passed through unconverted.
        for (JimuReportDict component : components) {
            map = new HashMap<String, Object>(5);
            map.put("dictcode", component.getDictCode());
            map.put("dictname", component.getDictName());
            map.put("description", component.getDescription());
            map.put("createby", component.getCreateBy());
            map.put("createtime", component.getCreateTime());
            listu.add(map);
            map = null;
        }
        // The typed records are replaced by the maps, while the page's other values from the query
        // are kept.
        pageData.setRecords(listu);
        return pageData;
    }

    /**
     * An empty sex adds all three rows; "1", "2" or "0" adds only the row with that sex; e.g. sex
     * "2" adds one row, 二月 with value "2000". Any other value adds nothing.
     */
    private void getData(Object sex, List<Map<String, Object>> ls,
                         Object name) {
        Map<String, Object> map = null;
        if (OkConvertUtils.isEmpty(sex)) {
            map = new HashMap<String, Object>(5);
            map.put("name", "一月");
            map.put("value", "1000");
            map.put("sex", 1);
            ls.add(map);
            map = new HashMap<String, Object>(5);
            map.put("name", "二月");
            map.put("value", "2000");
            map.put("sex", 2);
            ls.add(map);
            map = new HashMap<String, Object>(5);
            map.put("name", "三月");
            map.put("value", "3000");
            map.put("sex", 0);
            ls.add(map);
        } else {
            // Comparing the string form lets both an Integer 1 and the String "1" select the same
            // row.
            String se = sex.toString();
            if ("1".equals(se)) {
                map = new HashMap<String, Object>(5);
                map.put("name", "一月");
                map.put("value", "1000");
                map.put("sex", 1);
                ls.add(map);
            } else if ("2".equals(se)) {
                map = new HashMap<String, Object>(5);
                map.put("name", "二月");
                map.put("value", "2000");
                map.put("sex", 2);
                ls.add(map);
            } else if ("0".equals(se)) {
                map = new HashMap<String, Object>(5);
                map.put("name", "三月");
                map.put("value", "3000");
                map.put("sex", 0);
                ls.add(map);
            }
        }
    }
}
