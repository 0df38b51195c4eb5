/*
 * Runs caller-supplied SQL through the report DAO's paging query and reshapes the result into
 * plain maps. loadTableData returns one page as a total plus its rows, while queryFieldBySql reads
 * at most one row and turns its column names into field descriptors.
 */
package com.selbelor.modules.control.service.impl;

import com.selbelor.modules.control.service.DbOptService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbOptServiceImpl implements DbOptService {

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Override
    public Map<String, Object> loadTableData(String tableName, Integer pageNo, Integer pageSize, String sql, String paramArray) {
        Map<String, Object> rtnObj = new HashMap<>();
        // The SQL, page number and page size go straight to the DAO, and the page total and row
        // list are returned under "total" and "records".
        MiniDaoPage page = reportDbDao.selectPageBySql(sql, pageNo, pageSize, null);
        rtnObj.put("total",page.getTotal());
        rtnObj.put("records",page.getResults());
        return rtnObj;
    }

    @Override
    public Map<String, Object> queryFieldBySql(String sql, String paramArray) {
        Map<String, Object> rtnObj = new HashMap<>();
        // Asks for page 1 with size 1, so only the first row's columns are inspected; when the
        // query returns no rows, the method returns an empty map with no "fieldList" key.
        MiniDaoPage page = reportDbDao.selectPageBySql(sql, 1, 1, null);
        if(page.getResults()!=null && page.getResults().size()>0){
            List<Map<String, Object>> fieldList = new ArrayList<>();
            Map<String, Object> result = (Map<String, Object>) page.getResults().get(0);
            int orderNum=1;
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                // Column names are lowercased and used for both name and label. Every field gets
                // type "String", and orderNum counts up from 1 in the row map's iteration order,
                // so columns ID then NAME become id=1 and name=2.
                String key = entry.getKey().toLowerCase();
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldName",key);
                field.put("fieldText",key);
                field.put("widgetType","String");
                field.put("orderNum",orderNum++);
                fieldList.add(field);
            }
            rtnObj.put("fieldList",fieldList);
        }
        return rtnObj;
    }
}
