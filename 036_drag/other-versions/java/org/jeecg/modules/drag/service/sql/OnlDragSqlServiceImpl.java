/*
 * Serves chart data for drag components by running filtered SQL against a named table and
 * returning raw rows, chart series and dictionary options in one map. querySqlData and
 * getTableTotalData first read the component's entry in the local cache. On a miss they look the
 * table up among the online tables, load that table's field list, and use it to drop time and
 * custom filter conditions that name columns the table lacks. On a hit they skip both lookups. A
 * preview call (isView true) writes a one-day cache entry, so later calls for the same component
 * skip the table and field lookups. buildDictOptions then resolves display items for every
 * configured dictionary field, using the rows that were actually returned.
 */
package org.jeecg.modules.drag.service.sql;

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
import org.jeecg.modules.drag.util.CommonUtil;
import org.jeecg.modules.drag.util.DomainUrlUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.TableNameUtil;
import org.jeecg.modules.drag.util.filter.FieldFilter;
import org.jeecg.modules.drag.vo.DragDictModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * getValueIgnoreCase reads lookup rows whose key case depends on the database, so both
 * "table_name" and "TABLE_NAME" style keys are accepted.
 */
@Slf4j
@Service("onlDragSqlServiceImpl")
public class OnlDragSqlServiceImpl implements IOnlDragSqlService {

    /**
     * 在线表持久层
     */
    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;
    /**
     * 外部系统服务接口
     */
    @Lazy
    @Autowired
    private IOnlDragExternalService onlDragExternalService;
    /**
     * Holds one entry per component id and is shared with getTableTotalData. While the entry is
     * unexpired, table and field lookups are skipped.
     */
    @Autowired
    private DragLocalCache localCache;
    /**
     * 缓存过期时间,单位毫秒---一天毫秒值
     */
    private final long cacheExpireMillis = 86400000L;

    @Override
    public Map<String, Object> querySqlData(String tableName, String compName, JSONObject conditionInfo, JSONObject optionObj, Boolean isView) throws Exception {
        Map<String, Object> tableMap = null;
        try {
            // The component id comes from the options, with tableName passed as the fallback.
            // Components without a compId therefore share one cache entry per table.
            String compId = CommonUtil.getString(optionObj.getString("compId"), tableName);
            Object initStatus = localCache.get(compId);
            List<Map<String, String>> onlineTables = null;
            String newTableName = TableNameUtil.getTableName(tableName);
            // Only a cache miss resolves the name against the online tables. On a hit onlineTables
            // stays null, which makes handleOnlineForm skip its field lookup.
            if (CommonUtil.isEmpty(initStatus)) {
                /**
                 * 获得线上数据库在线表
                 */
                onlineTables = onlDragDatasourceDao.getOnlineTable();
                /**
                 * 获得表名
                 */
                newTableName = TableNameUtil.getOnlineTableName(tableName, onlineTables);
            }
            tableMap = handleOnlineForm(newTableName, compName, conditionInfo, optionObj, onlineTables, isView);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            //抛出异常
            throw new Exception(e.getMessage());
        }
        return tableMap;
    }

    /**
     * 处理线上表单
     * @param tableName      表名称
     * @param compName       组件名
     * @param conditionInfo  过滤条件-时间控件
     * @param optionObj      组件options对象
     * @param onlineTables   线上表集合
     * @param isView         是否预览
     * @return
     */
    @Override
    public Map<String, Object> handleOnlineForm(String tableName, String compName, JSONObject conditionInfo, JSONObject optionObj, List<Map<String, String>> onlineTables, Boolean isView) {
        Map<String, Object> result = new HashMap<>(3);
        // The name check runs before any query is built, including when querySqlData already
        // resolved the name.
        TableNameUtil.checkTableName(tableName, null);
        String compId = CommonUtil.getString(optionObj.getString("compId"), tableName);
        Object initStatus = localCache.get(compId);
        /**
         * 时间控件过滤条件
         */
        Map<String, Object> timeInfo = DomainUrlUtil.getTimeCondition(conditionInfo);
        /**
         * 自定义过滤条件
         */
        Map<String, Object> queryInfo = DomainUrlUtil.getQueryCondition(optionObj,conditionInfo);
        // A cache hit means filtering proceeds without a field list. The third argument tells
        // FieldFilter which case applies.
        boolean izCache = CommonUtil.isNotEmpty(initStatus);
        List<Map<String, String>> tablesFields = null;
        /**
         * 获取在线表字段集合
         */
        if (!izCache && !CollectionUtils.isEmpty(onlineTables)) {
            // Rows are matched case-insensitively on table_name. If several rows match, the loop
            // keeps the fields of the last one.
            List<Map<String, String>> onlineTable = onlineTables.stream().filter(obj -> obj != null && tableName.equalsIgnoreCase(getValueIgnoreCase(obj,"table_name"))).collect(Collectors.toList());
            for (Map<String, String> tableObj : onlineTable) {
                tablesFields = onlDragDatasourceDao.getOnlineTableByHeadId(getValueIgnoreCase(tableObj,"id"));
            }
        }
        /**
         * 过滤自定义条件(不在该表的字段过滤)
         */
        queryInfo = FieldFilter.filter(queryInfo, tablesFields, izCache);
        /**
         * 过滤时间控件条件(不在该表的字段过滤)
         */
        timeInfo = FieldFilter.filter(timeInfo, tablesFields, izCache);
        // Only previews write the cache entry. Non-preview calls keep doing the table and field
        // lookups until a preview has run.
        if (isView) {
            /**
             * 缓存,下次不再查询
             */
            localCache.putWithExpire(compId, true, cacheExpireMillis);
        }
        List<Map<String, Object>> resList = onlDragDatasourceDao.selectListBySql(tableName, queryInfo, timeInfo);
        //获取辅助字段数值
        if ("DoubleLineBar".equalsIgnoreCase(compName)) {
            List<Map<String, Object>> assistList = onlDragDatasourceDao.selectAssistListBySql(tableName, queryInfo, timeInfo);
            resList.addAll(assistList);
        }
        //过滤无效xy轴的数据值
        resList = DomainUrlUtil.filterRawData(resList, optionObj);
        List<JSONArray> chartData = DomainUrlUtil.buildChartData(optionObj, resList, compName);
        result.put("rawData", resList);
        result.put("chartData", chartData);
        //查询所有的字典项
        Map<String, List<DragDictModel>> dictItems = buildDictOptions(optionObj, resList);
        result.put("dictOptions", dictItems);
        return result;
    }

    /**
     * Returns dictionary items keyed by dictCode for cat_tree fields and by fieldName for the
     * other widget types. Any exception, such as a missing "name" array, is logged, and the map
     * built so far is returned.
     */
    private Map<String, List<DragDictModel>> buildDictOptions(JSONObject optionObj, List<Map<String, Object>> resList) {
        Map<String, List<DragDictModel>> result = new HashMap<>(5);
        try {
            JSONArray itemArray = optionObj.getJSONArray("name");
            JSONArray itemTypeArray = optionObj.getJSONArray("type");
            // The "type" items are appended after the "name" items, so both groups are resolved in
            // a single pass.
            if (!CollectionUtils.isEmpty(itemTypeArray)) {
                itemArray.addAll(itemTypeArray);
            }
            List<String> dictCodeList = new ArrayList<>(5);
            List<JSONObject> tableDictList = new ArrayList<>(5);
            for (int i = 0; i < itemArray.size(); i++) {
                JSONObject item = itemArray.getJSONObject(i);
                String fieldName = item.getString("fieldName");
                String dictCode = item.getString("dictField");
                String dictTable = item.getString("dictTable");
                String dictText = item.getString("dictText");
                String widgetType = item.getString("widgetType");
                //优先处理分类字典
                if ("cat_tree".equalsIgnoreCase(widgetType)) {
                    // Skips a field whose key is already present, so a dictCode shared by several
                    // items triggers only one category lookup.
                    if (result.containsKey(dictCode)) {
                        continue;
                    }
                    // Codes are taken from every non-null row, and a missing value becomes an
                    // empty string. Unlike the user and depart branches, empty strings are not
                    // dropped here.
                    List<String> codeList = resList.stream().filter(x -> {
                        return Objects.nonNull(x);
                    }).map(x -> {
                        return CommonUtil.getOrDefault(x.get(fieldName),"").toString();
                    }).collect(Collectors.toList());
                    List<DragDictModel> list = onlDragExternalService.getCategoryTreeDictItems(codeList);
                    result.put(dictCode, list);
                } else if ("sel_user".equalsIgnoreCase(widgetType)) {
                    if (result.containsKey(fieldName)) {
                        continue;
                    }
                    List<String> usernames = resList.stream().filter(x -> {
                        return Objects.nonNull(x);
                    }).map(x -> {
                        return CommonUtil.getOrDefault(x.get(fieldName),"").toString();
                    }).filter(x -> {
                        return CommonUtil.isNotEmpty(x);
                    }).collect(Collectors.toList());
                    List<DragDictModel> list = onlDragExternalService.getUserDictItems(usernames);
                    result.put(fieldName, list);
                } else if ("sel_depart".equalsIgnoreCase(widgetType)) {
                    if (result.containsKey(fieldName)) {
                        continue;
                    }
                    List<String> usernames = resList.stream().filter(x -> {
                        return Objects.nonNull(x);
                    }).map(x -> {
                        return CommonUtil.getOrDefault(x.get(fieldName),"").toString();
                    }).filter(x -> {
                        return CommonUtil.isNotEmpty(x);
                    }).collect(Collectors.toList());
                    List<DragDictModel> list = onlDragExternalService.getDeptsDictItems(usernames);
                    result.put(fieldName, list);
                } else if ("sel_tree".equalsIgnoreCase(widgetType)) {
                    if (result.containsKey(fieldName)) {
                        continue;
                    }
                    // dictText is split on commas and needs at least three parts. For "a,b,c", the
                    // table lookup receives "c" as the first column argument and "a" as the
                    // second; shorter texts skip the field.
                    List<String> optionList = Arrays.asList(dictText.split(","));
                    if (!CommonUtil.isNotEmpty(optionList) || optionList.size() <= 2) {
                        continue;
                    }
                    List<DragDictModel> list = onlDragExternalService.getTableDictItems(dictTable,optionList.get(2),optionList.get(0));
                    List<String> ids = resList.stream().filter(x -> {
                        return Objects.nonNull(x);
                    }).map(x -> {
                        return CommonUtil.getOrDefault(x.get(fieldName),"").toString();
                    }).filter(x -> {
                        return CommonUtil.isNotEmpty(x);
                    }).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(list)) {
                        // Keeps only table items whose value appears in the returned rows. For
                        // example, items with values 1, 2 and 3 against row values 2 and 5 leave
                        // just item 2.
                        list = list.stream().filter(x -> ids.contains(x.getValue())).collect(Collectors.toList());
                    }
                    result.put(fieldName, list);
                } else {//普通字典判断
                    // A table dictionary needs both dictTable and dictText. Otherwise a non-blank
                    // dictCode is batched as a plain code dictionary, and fields with neither get
                    // no options.
                    if(StringUtils.isNotBlank(dictTable) && StringUtils.isNotBlank(dictText)){
                        //判断字典表和字典文本字段是否存在
                        tableDictList.add(item);
                    }else if (StringUtils.isNotBlank(dictCode)) {
                        dictCodeList.add(dictCode);
                    }
                }
            }
            // All plain and table dictionaries are fetched in one call. A returned key that is
            // already in the result has its items appended to the existing list rather than
            // replacing it.
            if (!CollectionUtils.isEmpty(dictCodeList) || !CollectionUtils.isEmpty(tableDictList)) {
                Map<String, List<DragDictModel>> dictItems = onlDragExternalService.getManyDictItems(dictCodeList, tableDictList);
                for (Map.Entry<String, List<DragDictModel>> entry : dictItems.entrySet()) {
                    String code = entry.getKey();
                    List<DragDictModel> items = entry.getValue();
                    if (result.containsKey(code)) {
                        result.get(code).addAll(items);
                    } else {
                        result.put(code, items);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }


    /**
     * 获取表总计值
     *
     * @param tableName
     * @param conditionInfo 过滤条件-时间控件
     * @param optionObj     组件options对象
     * @return
     */
    @Override
    public Map<String, Object> getTableTotalData(String tableName, JSONObject conditionInfo, JSONObject optionObj, Boolean isView) {
        // Does the same cache-gated table resolution as querySqlData, but builds its conditions
        // with getTotalQueryCondition and its rows with selectTableBySql. It returns only rawData
        // and dictOptions, without chartData. Errors are logged, and the partly filled map is
        // returned instead of being thrown.
        Map<String, Object> res = new HashMap(3);
        try {
            String compId = CommonUtil.getString(optionObj.getString("compId"), tableName);
            Object initStatus = localCache.get(compId);
            List<Map<String, String>> onlineTables = null;
            //获得表名
            String newTableName = TableNameUtil.getTableName(tableName);
            if (CommonUtil.isEmpty(initStatus)) {
                //获得在线表
                onlineTables = onlDragDatasourceDao.getOnlineTable();
                /*
                 * 获得表名
                 */
                newTableName = TableNameUtil.getOnlineTableName(tableName, onlineTables);
            }
            // The resolved name is checked before any query runs. The field lookup below still
            // matches against the original tableName argument.
            TableNameUtil.checkTableName(newTableName, null);
            //时间控件过滤条件
            Map<String, Object> timeInfo = DomainUrlUtil.getTimeCondition(conditionInfo);
            //自定义过滤条件
            Map<String, Object> queryInfo = DomainUrlUtil.getTotalQueryCondition(optionObj,conditionInfo);
            List<Map<String, String>> tablesFields = null;
            boolean onlineStatus = CommonUtil.isNotEmpty(initStatus);
            if (!onlineStatus && !CollectionUtils.isEmpty(onlineTables)) {
                List<Map<String, String>> onlineTable = onlineTables.stream().filter(obj -> obj != null && tableName.equalsIgnoreCase(getValueIgnoreCase(obj,"table_name"))).collect(Collectors.toList());
                for (Map<String, String> tableObj : onlineTable) {
                    tablesFields = onlDragDatasourceDao.getOnlineTableByHeadId(getValueIgnoreCase(tableObj,"id"));
                }
            }
            //构造参数
            timeInfo = FieldFilter.filter(timeInfo, tablesFields, onlineStatus);
            queryInfo = FieldFilter.filter(queryInfo, tablesFields, onlineStatus);
            // Like handleOnlineForm, only preview calls write the cache entry, with the same
            // one-day expiry.
            if (isView) {
                //只在预览的时候才缓存
                localCache.putWithExpire(compId, true, cacheExpireMillis);
            }
            //执行sql
            List<Map<String, Object>> resList = onlDragDatasourceDao.selectTableBySql(newTableName, queryInfo, timeInfo);
            //过滤无效xy轴的数据值
            resList = DomainUrlUtil.filterRawData(resList, optionObj);
            res.put("rawData", resList);
            //查询所有的字典项
            Map<String, List<DragDictModel>> dictItems = buildDictOptions(optionObj, resList);
            res.put("dictOptions", dictItems);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Does not read the cache or the online tables. The name passes through getTableName only, and
     * each condition is adjusted in place before the DAO call.
     */
    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject optionObj, JSONArray conditionInfo) {
        Map<String, Object> res = new HashMap(3);
        String newTableName = TableNameUtil.getTableName(tableName);
        // A null or empty condition array is passed straight to the DAO unchanged.
        if(conditionInfo != null && conditionInfo.size() > 0) {
            conditionInfo.forEach(x -> {
                JSONObject map = (JSONObject) JSONObject.toJSON(x);
                String field = map.getString("field");
                Object fieldValue =  map.get("fieldValue");
                // Only string values go through checkValue; numbers and other types are not
                // checked.
                if (fieldValue instanceof String) {
                    TableNameUtil.checkValue((String) fieldValue);
                }
                // Each condition object also receives its value under the key returned by
                // getFieldName(field), alongside the original field and fieldValue entries.
                map.put(TableNameUtil.getFieldName(field), map.get("fieldValue"));
            });
        }
        List<Map<String, Object>> resList = onlDragDatasourceDao.selectRawTableList(newTableName, conditionInfo);
        res.put("rawData", resList);
        return res;
    }

    /**
     * Tries three steps in order: the key as given, then the key in upper case, then a
     * case-insensitive scan of all keys. For "table_name", a map keyed "TABLE_NAME" matches at the
     * second step and "Table_Name" only in the scan. It returns null when nothing matches.
     */
    private static String getValueIgnoreCase(Map<String, String> map, String key) {
        String value = map.get(key); // 先尝试直接获取（假设是小写）
        if (value == null) {
            value = map.get(key.toUpperCase()); // 尝试大写获取
        }
        if (value == null) {
            // 遍历所有键，忽略大小写匹配
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }
}
