/*
 * Builds chart and table data for drag-built dashboards. It resolves a table name, turns the
 * request's condition and template config into escaped parameter maps, and queries through the
 * data-source DAO. querySqlData wraps handleOnlineForm, which adds series data built from the raw
 * rows and, when the config names dictionaries, a dictOptions entry from the external service.
 * getTableTotalData and getRawTableData return only rows under "rawData". Failures are logged
 * rather than thrown, except in getRawTableData, which has no catch.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.service.IOnlDragSqlService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.SelectColumnExtractor;
import org.jeecg.modules.drag.util.TableUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 在线SQL服务
 */
@Service("onlDragSqlServiceImpl")
public class OnlDragSqlServiceImpl implements IOnlDragSqlService {

    private static final Logger log = LoggerFactory.getLogger(OnlDragSqlServiceImpl.class);

    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;

    @Autowired
    private IOnlDragExternalService onlDragExternalService;


    @Override
    public Map<String, Object> querySqlData(String tableName, String compName, JSONObject condition, JSONObject config) {
        // Stays null if name resolution or handleOnlineForm throws, so callers get null instead of
        // an exception.
        Map<String, Object> result = null;
        try {
            tableName = TableUtil.resolveTableName(tableName);
            // 在线表单数据统一处理
            result = handleOnlineForm(tableName, compName, condition, config);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<String, Object> handleOnlineForm(String tableName, String compName, JSONObject condition, JSONObject config) {
        // Time-filter values and template parameters are escaped separately and reach
        // selectListBySql as two distinct maps.
        Map<String, Object> result = new HashMap<>(3);
        // 1.自定义参数
        Map<String, Object> rawDataCustom = DragChartDataUtil.buildTimeFilter(condition);
        // 2.解析模板配置的参数
        Map<String, Object> paramsMap = SelectColumnExtractor.escapeMapKeys(DragChartDataUtil.buildQueryParams(config, condition));
        // 3.自定义参数
        Map<String, Object> customParam = SelectColumnExtractor.escapeMapKeys(rawDataCustom);
        // 4.表单原始查询结果
        List<Map<String, Object>> mapList = onlDragDatasourceDao.selectListBySql(tableName, paramsMap, customParam);
        // 5.查询图表字段
        List<Map<String, Object>> chartData = DragChartDataUtil.buildSeriesData(config, mapList, compName);
        // Both entries are set before dictionary handling, so a dictionary failure still returns
        // rows and series.
        result.put("rawData", mapList);
        result.put("chartData", chartData);
        // 6.字典配置
        try {
            // A missing "name" array makes the forEach below throw. The catch then drops only
            // dictOptions.
            JSONArray nameConfig = config.getJSONArray("name");
            JSONArray typeConfig = config.getJSONArray("type");
            if (!CollectionUtils.isEmpty(typeConfig)) {
                // Type entries are appended after name entries, so both lists feed the same
                // dictionary scan.
                nameConfig.addAll(typeConfig);
            }
            List<String> adviceDicts = new ArrayList<>(5);
            List<JSONObject> logicDict = new ArrayList<>(5);
            nameConfig.forEach(item -> {
                JSONObject itemv = JSONObject.parseObject(item.toString());
                String dictField = itemv.getString("dictField");
                String dictTable = itemv.getString("dictTable");
                String dictText = itemv.getString("dictText");
                // An entry with both dictTable and dictText is kept whole as a table dictionary
                // and its dictField is ignored. For example, {dictField:"sex"} adds "sex" to
                // adviceDicts, while {dictTable:"t", dictText:"n"} goes to logicDict.
                if (StringUtils.isNotBlank(dictTable) && StringUtils.isNotBlank(dictText)) {
                    logicDict.add(itemv);
                } else if (StringUtils.isNotBlank(dictField)) {
                    adviceDicts.add(dictField);
                }
            });
            // dictOptions is absent from the result when no entry names a dictionary.
            if (!CollectionUtils.isEmpty(adviceDicts) || !CollectionUtils.isEmpty(logicDict)) {
                result.put("dictOptions", onlDragExternalService.getManyDictItems(adviceDicts, logicDict));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // 返回结果
        return result;
    }

    @Override
    public Map<String, Object> getTableTotalData(String tableName, JSONObject condition, JSONObject config) {
        Map<String, Object> result = new HashMap<>(3);
        try {
            tableName = TableUtil.resolveTableName(tableName);
            // Unlike handleOnlineForm, this path checks the table explicitly. It builds dimension
            // parameters instead of query parameters and produces no chart data.
            TableUtil.checkTable(tableName, null);
            // 1.自定义参数
            Map<String, Object> rawDataCustom = DragChartDataUtil.buildTimeFilter(condition);
            // 2.解析模板配置的参数
            Map<String, Object> paramsMap = SelectColumnExtractor.escapeMapKeys(DragChartDataUtil.buildDimensionParams(config, condition));
            Map<String, Object> customParam = SelectColumnExtractor.escapeMapKeys(rawDataCustom);
            List<Map<String, Object>> mapList = onlDragDatasourceDao.selectTableBySql(tableName, paramsMap, customParam);
            result.put("rawData", mapList);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // On failure this returns an empty map, not null.
        return result;
    }

    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject config, JSONArray condition) {
        Map<String, Object> result = new HashMap<>(3);
        // 1.校验表名
        tableName = TableUtil.resolveTableName(tableName);
        // 2.解析筛选条件
        if (condition != null && condition.size() > 0){
            condition.forEach(item->{
                JSONObject field = (JSONObject) JSONObject.toJSON(item);
                // Each item gains a key equal to its escaped field name, mapped to its fieldValue.
                // The original field and fieldValue keys are kept.
                field.put(TableUtil.escapeField(field.getString("field")), field.get("fieldValue"));
            });
        }
        // The condition is passed even when null or empty, leaving that case to
        // selectRawTableList.
        List<Map<String, Object>> mapList = onlDragDatasourceDao.selectRawTableList(tableName, condition);
        result.put("rawData", mapList);
        return result;
    }
}
