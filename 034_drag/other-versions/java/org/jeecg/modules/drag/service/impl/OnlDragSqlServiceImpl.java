/*
 * Reads rows from a table for a dashboard component and returns them with chart data and
 * dictionary options. querySqlData resolves the table name and hands off to handleOnlineForm.
 * getTableTotalData repeats that resolution inline, adds an injection check and returns no chart
 * data. getRawTableData only sanitizes a field/value condition array before querying. The first
 * two share localCache keyed by compId: on a miss they load the online table list, match the name
 * and fetch field metadata for ConditionConverter. A call with isView set stores the key for a
 * day, so later calls skip the lookup and convert with izCache true.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.service.IOnlDragSqlService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.SqlInjectionUtil2;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.sql.ConditionConverter;
import org.jeecg.modules.drag.vo.DragDictModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("onlDragSqlServiceImpl")
@Slf4j
public class OnlDragSqlServiceImpl implements IOnlDragSqlService {

    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;
    @Autowired
    private @Lazy IOnlDragExternalService onlDragExternalService;
    @Autowired
    private DragLocalCache localCache;
    
    // how long a viewed component is remembered in the local cache (one day)
    private final long cacheTtlMillis = 24 * 60 * 60 * 1000L;

    @Override
    public Map<String, Object> querySqlData(String tableName, String compName, JSONObject condition, JSONObject config, Boolean isView) throws Exception {
        Map<String, Object> result = null;
        try {

            // The cache key is config's compId, falling back to tableName through
            // ValueUtil.getOrDefault; config must not be null.
            final String compId = ValueUtil.getOrDefault(config.getString("compId"), tableName);
            final Object cacheTableName = this.localCache.get(compId);
            String realTableName = SqlInjectionUtil2.filterTableName(tableName);

            List<Map<String, String>> onlineTables = null;
            if (ValueUtil.isEmpty(cacheTableName)) {
                onlineTables = this.onlDragDatasourceDao.getOnlineTable();
                realTableName = SqlInjectionUtil2.matchOnlineTableName(tableName, onlineTables);
            }
            result = this.handleOnlineForm(realTableName, compName, condition, config, onlineTables, isView);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> handleOnlineForm(String tableName, String compName, JSONObject condition, JSONObject config, List<Map<String, String>> onlineTables, Boolean isView) {
        final Map<String, Object> result = new HashMap<>(3);
        final String compId = ValueUtil.getOrDefault(config.getString("compId"), tableName);
        final Object cacheTableName = this.localCache.get(compId);
        Map conditionMap = AiUtil.buildTimeCondition(condition);
        Map sqlConditionTrans = AiUtil.buildQueryFields(config, condition);
        boolean izCache = ValueUtil.isNotEmpty(cacheTableName);
        List<Map<String, String>> lastOnlineTables = null;

        // Every online table whose table_name equals tableName, ignoring case, triggers a
        // getOnlineTableByHeadId call with its id. Each call overwrites the previous result, so
        // only the last match's metadata survives; with no match lastOnlineTables stays null.
        if (!izCache && !CollectionUtils.isEmpty(onlineTables)) {
            final List<Map<String, String>> tmpTables = onlineTables.stream().filter(item -> {
                if (item.containsKey("table_name")) {
                    return tableName.equalsIgnoreCase(item.get("table_name"));
                }
                return false;
            }).collect(Collectors.toList());
            for (Map<String, String> tmpMap : tmpTables) {
                lastOnlineTables = this.onlDragDatasourceDao.getOnlineTableByHeadId(tmpMap.get("id"));
            }
        }
        // Both maps are converted with the same metadata and izCache flag, and a null
        // lastOnlineTables is passed on as is.
        sqlConditionTrans = ConditionConverter.convert(sqlConditionTrans, lastOnlineTables, izCache);
        conditionMap = ConditionConverter.convert(conditionMap, lastOnlineTables, izCache);
        // The key is stored only after the lookup, so the first viewing call still pays for it and
        // later calls within the TTL skip it.
        if (isView) {
            this.localCache.put(compId, true, this.cacheTtlMillis);
        }
        final String queryTableName = SqlInjectionUtil2.filterTableName(tableName);
        final List<Map<String, Object>> rawData = this.onlDragDatasourceDao.selectListBySql(queryTableName, sqlConditionTrans, conditionMap);

        // For DoubleLineBar the assist query's rows are appended to the main rows, so the DAO's
        // list must be modifiable. chartData, rawData and dictOptions all see the combined list.
        if ("DoubleLineBar".equalsIgnoreCase(compName)) {
            final List<Map<String, Object>> rawAssistData = this.onlDragDatasourceDao.selectAssistListBySql(queryTableName, sqlConditionTrans, conditionMap);
            rawData.addAll(rawAssistData);
        }
        final List<JSONObject> chartData = AiUtil.buildChartData(config, rawData, compName);
        result.put("rawData", rawData);
        result.put("chartData", chartData);
        final Map<String, List<DragDictModel>> dictItems = this.buildDictItems(config, rawData);
        result.put("dictOptions", dictItems);
        return result;
    }

    /**
     * Builds option lists keyed by fieldName, or by dictField for cat_tree. Fields from type are
     * appended to those from name and handled in one pass. A missing name array or any other
     * exception is logged, and the map built so far is returned.
     */
    private Map<String, List<DragDictModel>> buildDictItems(JSONObject config, List<Map<String, Object>> rawData) {
        final Map<String, List<DragDictModel>> dictItems = new HashMap<>(5);
        try {
            final JSONArray allFields = config.getJSONArray("name");
            final JSONArray type = config.getJSONArray("type");

            if (!CollectionUtils.isEmpty(type)) {
                allFields.addAll(type);
            }
            final List<String> codes = new ArrayList<>(5);
            final List<JSONObject> tableDictList = new ArrayList<>(5);

            for (int i = 0; i < allFields.size(); ++i) {
                JSONObject fieldObj = allFields.getJSONObject(i);
                String fieldName = fieldObj.getString("fieldName");
                String dictField = fieldObj.getString("dictField");
                String dictTable = fieldObj.getString("dictTable");
                String dictText = fieldObj.getString("dictText");
                String widgetType = fieldObj.getString("widgetType");

                // In each of these branches only the first field with a given key fills that key;
                // later fields with the same key are skipped. Unlike the other branches, cat_tree
                // keeps empty strings for rows that lack the field.
                if ("cat_tree".equalsIgnoreCase(widgetType)) {
                    if (!dictItems.containsKey(dictField)) {
                        List<String> ids = rawData.stream().filter(Objects::nonNull).map(item -> ValueUtil.getOrDefault(item.get(fieldName),"").toString()).collect(Collectors.toList());
                        dictItems.put(dictField, onlDragExternalService.getCategoryTreeDictItems(ids));
                    }
                } else if ("sel_user".equalsIgnoreCase(widgetType)) {
                    if (!dictItems.containsKey(fieldName)) {
                        List<String> ids = rawData.stream().filter(Objects::nonNull).map(item -> ValueUtil.getOrDefault(item.get(fieldName), "").toString()).filter(item -> ValueUtil.isNotEmpty(item)).collect(Collectors.toList());
                        dictItems.put(fieldName, onlDragExternalService.getUserDictItems(ids));
                    }
                } else if ("sel_depart".equalsIgnoreCase(widgetType)) {
                    if (!dictItems.containsKey(fieldName)) {
                        List<String> ids = rawData.stream().filter(Objects::nonNull).map(item -> ValueUtil.getOrDefault(item.get(fieldName), "").toString()).filter(item -> ValueUtil.isNotEmpty(item)).collect(Collectors.toList());
                        dictItems.put(fieldName, onlDragExternalService.getDeptsDictItems(ids));
                    }
                } else if ("sel_tree".equalsIgnoreCase(widgetType)) {
                    if (!dictItems.containsKey(fieldName)) {
                        // dictText is split on commas and needs at least three parts. For example,
                        // "a,b,c" calls getTableDictItems(dictTable, "c", "a") and keeps only the
                        // items whose value appears in the rows. Two parts or fewer add no entry,
                        // and a null dictText throws and ends the loop through the catch.
                        List<String> splitList = Arrays.asList(dictText.split(","));
                        if (ValueUtil.isNotEmpty(splitList) && splitList.size() > 2) {
                            List<DragDictModel> dictModels = onlDragExternalService.getTableDictItems(dictTable, splitList.get(2), splitList.get(0));
                            List<String> ids = rawData.stream().filter(Objects::nonNull).map(item -> ValueUtil.getOrDefault(item.get(fieldName), "").toString()).filter(item -> ValueUtil.isNotEmpty(item)).collect(Collectors.toList());
                            if (!CollectionUtils.isEmpty(dictModels)) {
                                dictModels = dictModels.stream().filter(item -> ids.contains(item.getValue())).collect(Collectors.toList());
                            }
                            dictItems.put(fieldName, dictModels);
                        }
                    }
                } else {
                    // Fields with both dictTable and dictText go into the table batch and skip the
                    // code check; otherwise a non-blank dictField is collected as a code.
                    if (StringUtils.isNotBlank(dictTable) && StringUtils.isNotBlank(dictText)) {
                        tableDictList.add(fieldObj);
                        continue;
                    }
                    if (StringUtils.isNotBlank(dictField)) {
                        codes.add(dictField);
                    }
                }
            }
            // One batched external call covers all collected codes and table dicts. A key already
            // filled above gets the external values appended with addAll, which requires that list
            // to be modifiable.
            if (!CollectionUtils.isEmpty(codes) || !CollectionUtils.isEmpty(tableDictList)) {
                final Map<String, List<DragDictModel>> dictItemsExternal = onlDragExternalService.getManyDictItems(codes, tableDictList);
                for (final Map.Entry<String, List<DragDictModel>> entry : dictItemsExternal.entrySet()) {
                    final String key = entry.getKey();
                    final List<DragDictModel> vals = entry.getValue();
                    if (dictItems.containsKey(key)) {
                        dictItems.get(key).addAll(vals);
                    } else {
                        dictItems.put(key, vals);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return dictItems;
    }

    @Override
    public Map<String, Object> getTableTotalData(String tableName, JSONObject condition, JSONObject config, Boolean isView) {
        Map<String, Object> result = new HashMap<>(3);
        try {
            String compId = ValueUtil.getOrDefault(config.getString("compId"), tableName);
            Object cacheTableName = localCache.get(compId);
            String realTableName = SqlInjectionUtil2.filterTableName(tableName);

            List<Map<String, String>> onlineTables = null;
            if (ValueUtil.isEmpty(cacheTableName)) {
                onlineTables = onlDragDatasourceDao.getOnlineTable();
                realTableName = SqlInjectionUtil2.matchOnlineTableName(tableName, onlineTables);
            }
            SqlInjectionUtil2.checkSqlInjection(realTableName, null);

            Map conditionMap = AiUtil.buildTimeCondition(condition);
            Map sqlConditionTrans = AiUtil.buildQueryCondition(config, condition);
            List<Map<String, String>> lastOnlineTables = null;
            boolean izCache = ValueUtil.isNotEmpty(cacheTableName);
            if (!izCache && !CollectionUtils.isEmpty(onlineTables)) {
                List<Map<String, String>> tmpTables = onlineTables.stream().filter(item -> {
                    if (item.containsKey("table_name")) {
                        return tableName.equalsIgnoreCase(item.get("table_name"));
                    }
                    return false;
                }).collect(Collectors.toList());

                for (Map<String, String> tmpMap : tmpTables) {
                    lastOnlineTables = onlDragDatasourceDao.getOnlineTableByHeadId(tmpMap.get("id"));
                }
            }
            conditionMap = ConditionConverter.convert(conditionMap, lastOnlineTables, izCache);
            sqlConditionTrans = ConditionConverter.convert(sqlConditionTrans, lastOnlineTables, izCache);

            if (isView) {
                localCache.put(compId, true, cacheTtlMillis);
            }
            List<Map<String, Object>> rawData = onlDragDatasourceDao.selectTableBySql(realTableName, sqlConditionTrans, conditionMap);
            result.put("rawData", rawData);
            Map<String, List<DragDictModel>> dictItems = buildDictItems(config, rawData);
            result.put("dictOptions", dictItems);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject config, JSONArray condition) {
        Map<String, Object> result = new HashMap<>(3);
        String realTableName = SqlInjectionUtil2.filterTableName(tableName);
        if (condition != null && condition.size() > 0) {
            condition.forEach(json -> {
                // For an element that is already a JSONObject, toJSON returns that same object, so
                // the edits below land in condition, which is what the DAO receives.
                JSONObject jsonObj = (JSONObject) JSONObject.toJSON(json);
                String field = jsonObj.getString("field");
                Object value = jsonObj.get("fieldValue");
                if (value instanceof String) {
                    SqlInjectionUtil2.checkValue((String) value);
                }
                jsonObj.put(SqlInjectionUtil2.filterFieldName(field), jsonObj.get("fieldValue"));
                jsonObj.put("field", SqlInjectionUtil2.filterFieldName(field));
            });
        }
        List<Map<String, Object>> rawData = onlDragDatasourceDao.selectRawTableList(realTableName, condition);
        result.put("rawData", rawData);
        return result;
    }

}
