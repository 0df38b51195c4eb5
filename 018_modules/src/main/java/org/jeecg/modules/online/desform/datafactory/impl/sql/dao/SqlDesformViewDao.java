/*
 * Serves form list views from relational tables: it stores view configurations as JSON rows, keeps
 * their display order, and computes group counts and column summaries over per-field column-data
 * rows. Both group counts and summaries first ask dataDao.generateConditions for a data-row
 * wrapper plus a value map, then limit column-data rows to matching data ids through an IN
 * sub-select. In that sub-select the wrapper's parameter placeholders are renamed from ew to ew2
 * so the outer and inner wrappers can be passed to the mapper together. Summaries take one of two
 * paths: empty or notEmpty counts run one count per field, while aggregate functions are merged
 * into a single CASE-based SELECT. The bean is registered only when the SqlDataFactory condition
 * matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.query.SuperQueryChecker;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesignFormJsonObjectService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.SuperQueryService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformFormulaUtils;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 表单视图 SQL 实现
 */
@Slf4j
@Conditional(SqlDataFactory.class)
@Component("desformViewDaoSqlImpl")
public class SqlDesformViewDao implements IDesformViewDao {

    /**
     * Reads and writes the view configuration records, which come back as JSONObject with keys
     * such as id, seq and desform_code.
     */
    @Autowired
    DesignFormJsonObjectService viewService;
    /**
     * Per-field value rows of form data; every group count and aggregate summary queries this
     * mapper.
     */
    @Lazy
    @Autowired
    DesignFormColumnDataMapper columnDataMapper;
    /**
     * Whole data rows of a form; used only to count matches for empty and notEmpty summaries.
     */
    @Lazy
    @Autowired
    DesignFormDataMapper dataMapper;
    @Lazy
    @Autowired
    IDesignFormDataService dataService;
    /**
     * Produces the SuperQuerySqlConditions (wrapper plus value map) that every filtered query in
     * this class relies on; the result is cast, so it must be the SQL variant.
     */
    @Lazy
    @Autowired
    IDesformDataDao dataDao;
    @Lazy
    @Autowired
    SuperQueryService superQueryService;
    /**
     * Like superQueryService, cleared together with the views in deleteViewConfigByCode.
     */
    @Lazy
    @Autowired
    DesformSettingService settingService;

    /**
     * Counts the view records whose desform code equals the given code.
     */
    @Override
    public long countView(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        return viewService.countByWrapper(wrapper);
    }

    /**
     * Returns the next sequence number for a new view: the seq of the first row (sorted by
     * orderNum, highest first) plus one, or 1 when the form has no views. Example: top row seq 5
     * gives 6.
     */
    @Override
    public Integer getNextSeq(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        wrapper.orderByDesc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> list = viewService.listByWrapper(wrapper);
        if (CollectionUtils.isEmpty(list)) {
            return 1;
        }
        // A null seq on that row would fail at the increment below.
        Integer seq = list.get(0).getInteger("seq");
        seq++;
        return seq;
    }

    /**
     * Writes each posted seq straight into orderNum; the transaction rolls every update back if
     * any one fails.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetOrder(JSONObject jsonObject) {
        // Expects a "list" array of objects with id and seq; a missing or empty array changes
        // nothing.
        JSONArray array = jsonObject.getJSONArray("list");
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            Integer seq = json.getInteger("seq");

            LambdaUpdateWrapper<DesignFormMongoTable> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(DesignFormMongoTable::getId, id);
            wrapper.set(DesignFormMongoTable::getOrderNum, seq);
            viewService.updateByWrapper(wrapper);
        }
    }

    /**
     * Moves one view to just after another and renumbers every view of the same form from 1
     * upward, all in one transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sortView(String id, String after) {
        // 1. 查询被移动的视图
        JSONObject targetView = viewService.getEntityById(id);
        // An unknown id leaves the order unchanged.
        if (targetView == null) {
            return;
        }
        // 2. 查询该表单下所有视图，按orderNum排序
        String code = targetView.getString("desform_code");
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, code);
        queryWrapper.orderByAsc(DesignFormMongoTable::getOrderNum);
        List<JSONObject> allViews = viewService.listByWrapper(queryWrapper);

        // 3. 从list去除自己
        allViews.removeIf(v -> id.equals(v.getString("id")));

        // 4. 插到after后面
        if (!"first".equals(after)) {
            // Example: order A,B,C,D; moving D after A leaves A,B,C, finds A at 0, inserts at 1,
            // giving A,D,B,C saved as 1,2,3,4. An after id that is not found appends the view at
            // the end.
            int insertIndex = -1;
            for (int i = 0; i < allViews.size(); i++) {
                if (after.equals(allViews.get(i).getString("id"))) {
                    insertIndex = i + 1;
                    break;
                }
            }
            allViews.add(insertIndex >= 0 ? insertIndex : allViews.size(), targetView);
        } else {
            // The literal "first" puts the view at the head of the list.
            allViews.add(0, targetView);
        }

        // 5. 批量更新所有视图的orderNum
        for (int i = 0; i < allViews.size(); i++) {
            String vid = allViews.get(i).getString("id");
            // Rows without an id are skipped, but they still take up a position, so later views
            // keep their index-based number.
            if (oConvertUtils.isEmpty(vid)) {
                continue;
            }
            LambdaUpdateWrapper<DesignFormMongoTable> updateWrapper = new LambdaUpdateWrapper<>();
            updateWrapper.eq(DesignFormMongoTable::getId, vid);
            updateWrapper.set(DesignFormMongoTable::getOrderNum, i + 1);
            viewService.updateByWrapper(updateWrapper);
        }
    }

    /**
     * Returns the views of all given form codes in a single list, sorted by orderNum across all
     * forms.
     */
    @Override
    public List<JSONObject> getAllViewByCodeList(List<String> codeList) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(DesignFormMongoTable::getDesformCode, codeList);
        wrapper.orderByAsc(DesignFormMongoTable::getOrderNum);
        return viewService.listByWrapper(wrapper);
    }

    /**
     * Builds fresh extended parameters that keep only the username and fix del_flag to
     * DesformConstants.DEFAULT_MODE, so any parameter map the caller had is not carried over.
     */
    private DesformExtentdParam buildExtendParams(String username) {
        DesformExtentdParam extendParams = new DesformExtentdParam();
        extendParams.setUsername(username);

        Map<String, String[]> parameterMap = new HashMap<>();
        parameterMap.put("del_flag", new String[]{DesformConstants.DEFAULT_MODE.toString()});
        extendParams.setParameterMap(parameterMap);
        return extendParams;
    }

    /**
     * Counts how many column-data rows hold each distinct value of leftFilterField, limited to
     * data rows that pass the view's filters and the optional super query.
     */
    @Override
    public List<DictCount> getGroupData(DesignForm designForm, String leftFilterField, String username,
                                        ListViewModel listViewModel,
                                        DesformSuperQuery superQuery,
                                        List<String> groupTypes) {
        // The grouping runs on the column-data table, so each stored value of the field becomes
        // one bucket.
        LambdaQueryWrapper<DesignFormColumnData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormColumnData::getFieldName, leftFilterField);
        queryWrapper.eq(DesignFormColumnData::getDesformCode, designForm.getDesformCode());
        queryWrapper.groupBy(DesignFormColumnData::getValue);

        DesformExtentdParam extendParams = this.buildExtendParams(username);
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.wrapSuperQueryGroup(superQuery);
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
        QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
        Map<String, Object> valueMap = sqConditions.getValueMap();
        // With an empty value map no data-id sub-select is added, and every row of that field in
        // the form is counted.
        if (groupQueryWrapper != null && !valueMap.isEmpty()) {
            String ew2Sql = groupQueryWrapper.getCustomSqlSegment();
            // The group wrapper's SQL segment refers to its parameters as ew.paramNameValuePairs;
            // renaming them to ew2 makes them resolve against the second wrapper handed to the
            // mapper rather than the outer one.
            ew2Sql = ew2Sql.replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
            queryWrapper.inSql(DesignFormColumnData::getDataId, "SELECT id FROM design_form_data " + ew2Sql);
        }
        List<Map<String, Object>> resList = columnDataMapper.selectCountValue(queryWrapper, groupQueryWrapper, valueMap);

        if (CollectionUtils.isEmpty(resList)) {
            return Collections.emptyList();
        }
        List<DictCount> list = new ArrayList<>();
        // Null and blank values are merged into one bucket with an empty key, added after all
        // other buckets. Example: x:3, "":2, null:1 gives [x:3, "":3].
        DictCount emptyDictData = new DictCount("", 0L);
        for (Map<String, Object> res : resList) {
            JSONObject json = new JSONObject(res);
            String value = json.getString("value");
            if (oConvertUtils.isEmpty(value)) {
                emptyDictData.addCount(json.getLong("count"));
                continue;
            }
            list.add(new DictCount(value, json.getLong("count")));
        }
        if (emptyDictData.getCount() > 0) {
            list.add(emptyDictData);
        }
        return list;
    }

    /**
     * Builds dictionary items from the data rows of another form: the code is the row id and the
     * text is the dictText field of its JSON data.
     */
    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        String table = fieldOption.getDictTable();
        List<DesignFormData> dataList = dataService.list(table, null);
        if (CollectionUtils.isEmpty(dataList)) {
            return new ArrayList<>();
        }
        String textField = fieldOption.getDictText();
        List<DictModel> list = new ArrayList<>();
        for (DesignFormData data : dataList) {
            JSONObject json = data.getDesformData();
            String text = json.getString(textField);
            String code = data.getId();
            // With no codeList every row is returned; otherwise only rows whose id appears in it,
            // with null entries in the list ignored.
            if (CollectionUtils.isEmpty(codeList)) {
                list.add(new DictModel(code, text));
            } else {
                boolean flag = false;
                for (String listedCode : codeList) {
                    if (listedCode != null && listedCode.equals(code)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    list.add(new DictModel(code, text));
                }
            }
        }
        return list;
    }

    /**
     * Computes one summary value for one field under the current filters, returning an empty
     * string when the field has no widget or no result is found.
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm,
                                     String fieldName,
                                     String sType,
                                     DesformSuperQueryGroup superQueryGroupOrigin,
                                     ListViewModel listViewModel,
                                     DesformExtentdParam extendParams) {
        DesformWidget widget = DesformWidgetUtil.findWidget(designForm, fieldName);
        if (widget == null) {
            return "";
        }
        // copy
        DesformSuperQueryGroup superQueryGroup = superQueryGroupOrigin.copy();
        String username = extendParams.getUsername();

        // Only "empty" and "notEmpty" yield a rule other than EQ; any other type, such as an
        // aggregate name, keeps EQ and adds no extra condition.
        QueryRuleEnum rule = toQueryRule(sType);
        SuperQueryItem queryItem = new SuperQueryItem(resolveSummaryType(widget, sType), fieldName, "", rule);
        if (rule != QueryRuleEnum.EQ) {
            superQueryGroup.addSuperQuery(new DesformSuperQuery(queryItem));
        }
        // 附加 del_flag 条件
        extendParams = this.buildExtendParams(username);
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
        return computeSummaryValue(designForm, widget, fieldName, sType, queryItem, sqConditions);
    }

    /**
     * Fills the val of each summary in place. Entries with no type are left as they are, unknown
     * fields get "", empty and notEmpty each run their own count, and all aggregate types share
     * one query built from the caller's sqConditions.
     */
    @Override
    public void fillSummaryValBatch(DesignForm designForm,
                                    List<SummaryModel> summaryList,
                                    SuperQuerySqlConditions sqConditions,
                                    DesformSuperQueryGroup superQueryGroupOrigin,
                                    ListViewModel listViewModel,
                                    DesformExtentdParam extendParams) {
        if (CollectionUtils.isEmpty(summaryList)) {
            return;
        }
        List<SummaryModel> aggList = new ArrayList<>();
        // Remembers each widget found here so the merged query can reuse it without a second
        // lookup.
        Map<String, DesformWidget> widgetMap = new HashMap<>();

        for (SummaryModel sm : summaryList) {
            String sType = sm.getType();
            if (oConvertUtils.isEmpty(sType)) {
                continue;
            }
            String fieldName = sm.getField();
            DesformWidget widget = DesformWidgetUtil.findWidget(designForm, fieldName);
            if (widget == null) {
                sm.setVal("");
                continue;
            }
            widgetMap.put(fieldName, widget);

            if (!"empty".equals(sType) && !"notEmpty".equals(sType)) {
                // The type and field name are written directly into the merged SQL, so a type
                // other than letters only, or a field containing a quote or backslash, gets "" and
                // is left out of the query.
                if (!isFunctionName(sType) || !isQuotableLiteral(fieldName)) {
                    sm.setVal("");
                    continue;
                }
                // 聚合类统计 合并为一条 SQL
                aggList.add(sm);
            } else {
                QueryRuleEnum rule = toQueryRule(sType);
                SuperQueryItem queryItem = new SuperQueryItem(resolveSummaryType(widget, sType), fieldName, "", rule);
                // Each count gets its own copy of the original group so the condition added for
                // one field does not reach the next.
                DesformSuperQueryGroup superQueryGroup = superQueryGroupOrigin.copy();
                superQueryGroup.addSuperQuery(new DesformSuperQuery(queryItem));
                // 附加 del_flag 条件
                DesformExtentdParam extendParams2 = this.buildExtendParams(extendParams.getUsername());
                SuperQuerySqlConditions sqConditions2 = (SuperQuerySqlConditions) dataDao.generateConditions(designForm,
                        superQueryGroup, listViewModel, extendParams2);
                sm.setVal(computeSummaryValue(designForm, widget, fieldName, sType, queryItem, sqConditions2));
            }
        }
        if (!aggList.isEmpty()) {
            fillAggregateSummaries(designForm, aggList, widgetMap, sqConditions);
        }
    }

    /**
     * Runs all aggregate summaries in one SELECT on the column-data table, one column per summary,
     * each aggregating only the rows of its own field.
     */
    private void fillAggregateSummaries(DesignForm designForm, List<SummaryModel> aggList,
            Map<String, DesformWidget> widgetMap, SuperQuerySqlConditions sqConditions) {
        QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
        Map<String, Object> valueMap = sqConditions.getValueMap();

        StringBuilder selectClause = new StringBuilder();
        List<String> fieldNames = new ArrayList<>();
        Map<String, SummaryModel> aliasMap = new LinkedHashMap<>();
        int idx = 0;
        for (SummaryModel sm : aggList) {
            String field = sm.getField();
            String sType = sm.getType();
            DesformWidget widget = widgetMap.get(field);
            // The rule is fixed to EQ here, so the column comes from the widget type alone, not
            // from an empty-date adjustment.
            SuperQueryItem queryItem = new SuperQueryItem(widget.getType().toString(), field, "", QueryRuleEnum.EQ);
            String summaryField = resolveSummaryColumn(widget, queryItem, sType);
            String summaryType = sType.toUpperCase();
            String alias = "v" + idx;
            // Example: SUM over field f1 becomes SUM(CASE WHEN field_name='f1' THEN <column> END)
            // v0; rows of other fields give NULL, which the aggregate ignores.
            StringBuilder caseExpr = new StringBuilder("CASE WHEN field_name='").append(field).append("'");
            // For max and min on value_long, values at or above DesformFormulaUtils.MAX_EPOCH_MILLIS
            // are left out of the result. computeSummaryValue applies the same limit.
            if (isMinMaxSummary(widget, sType) && "value_long".equals(summaryField)) {
                caseExpr.append(" AND ").append(summaryField).append(" < ").append(DesformFormulaUtils.MAX_EPOCH_MILLIS);
            }
            caseExpr.append(" THEN ").append(summaryField).append(" END");
            if (idx > 0) {
                selectClause.append(", ");
            }
            // Aliases v0, v1, ... follow list order, so the same field may appear more than once
            // with different types.
            selectClause.append(summaryType).append("(").append(caseExpr).append(") ").append(alias);
            fieldNames.add(field);
            aliasMap.put(alias, sm);
            idx++;
        }
        QueryWrapper<DesignFormColumnData> qw = new QueryWrapper<>();
        qw.eq("desform_code", designForm.getDesformCode());
        // The IN filter on field_name limits the scan to the fields being summarised; the CASE
        // still separates them within the single result row.
        qw.in("field_name", fieldNames);
        qw.select(selectClause.toString());
        if (groupQueryWrapper != null && !valueMap.isEmpty()) {
            String ew2Sql = groupQueryWrapper.getCustomSqlSegment();
            ew2Sql = ew2Sql.replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
            qw.inSql("data_id", "SELECT id FROM design_form_data " + ew2Sql);
        }
        List<Map<String, Object>> resList = columnDataMapper.selectMapsBySuperQueryGroup(qw, groupQueryWrapper, valueMap);
        // Aggregates without GROUP BY return one row; a missing row or null row gives "" for every
        // summary.
        Map<String, Object> row = (!CollectionUtils.isEmpty(resList) && resList.get(0) != null)
                ? resList.get(0)
                : null;
        for (Map.Entry<String, SummaryModel> entry : aliasMap.entrySet()) {
            SummaryModel sm = entry.getValue();
            // Some databases return column labels in a different case than the alias, so lookup
            // falls back to a case-insensitive match.
            Object val = (row == null) ? null : getValueIgnoreCase(row, entry.getKey());
            if (val == null) {
                sm.setVal("");
                continue;
            }
            DesformWidget widget = widgetMap.get(sm.getField());
            // Min and max on date-add formula widgets are raw stored values and are turned into
            // display text by formatDateResult.
            if (isMinMaxSummary(widget, sm.getType())) {
                sm.setVal(DesformFormulaUtils.formatDateResult(widget, val));
            } else {
                sm.setVal(val.toString());
            }
        }
    }

    /**
     * True only for a non-empty run of ASCII letters; this gates text that is used as a SQL
     * function name.
     */
    private boolean isFunctionName(String name) {
        return name != null && name.matches("[A-Za-z]+");
    }

    /**
     * True when the text has no single quote and no backslash, the characters that could end or
     * escape the quoted literal it is placed in.
     */
    private boolean isQuotableLiteral(String value) {
        return value != null && value.indexOf('\'') < 0 && value.indexOf('\\') < 0;
    }

    /**
     * Tries an exact key first, then the first key that matches ignoring case in the map's
     * iteration order; null row or key gives null.
     */
    private Object getValueIgnoreCase(Map<String, Object> row, String key) {
        if (row == null || key == null) {
            return null;
        }
        if (row.containsKey(key)) {
            return row.get(key);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private QueryRuleEnum toQueryRule(String sType) {
        if ("empty".equals(sType)) {
            return QueryRuleEnum.EMPTY;
        }
        if ("notEmpty".equals(sType)) {
            return QueryRuleEnum.NOT_EMPTY;
        }
        return QueryRuleEnum.EQ;
    }

    // 空/非空统计时，日期计算类控件按显示格式取 时间/日期 类型
    String resolveSummaryType(DesformWidget widget, String summaryType) {
        boolean isFillSummary = "empty".equals(summaryType) || "notEmpty".equals(summaryType);
        if (isFillSummary && DesformFormulaUtils.isDateAddFormula(widget)) {
            String datePrintFormat = widget.getOptions().getDatePrintFormat();
            return DesformFormulaUtils.isTimeFormat(datePrintFormat)
                    ? WidgetTypes.TIME.getType()
                    : WidgetTypes.DATE.getType();
        }
        return widget.getType().toString();
    }

    /**
     * Runs the summary query for one field: non-EQ rules count matching data rows, while EQ rules
     * apply sType as an SQL aggregate over that field's column-data rows.
     */
    private String computeSummaryValue(DesignForm designForm, DesformWidget widget, String fieldName,
                                       String sType, SuperQueryItem queryItem,
                                       SuperQuerySqlConditions sqConditions) {
        QueryWrapper<DesignFormData> groupQueryWrapper = sqConditions.getQueryWrapper();
        Map<String, Object> valueMap = sqConditions.getValueMap();
        QueryRuleEnum rule = queryItem.getRule();
        Object summaryVal = null;

        // For empty and notEmpty the condition is already in the group wrapper, so counting data
        // rows gives the result; without a wrapper the value stays null and "" is returned.
        if (rule != QueryRuleEnum.EQ) {
            if (groupQueryWrapper != null){
                summaryVal = dataMapper.countBySuperQuery(groupQueryWrapper, valueMap);
            }
        } else {
            // sType becomes a SQL function name in the select text, so anything other than letters
            // only returns "".
            if (!isFunctionName(sType)) {
                return "";
            }
            QueryWrapper<DesignFormColumnData> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("field_name", fieldName);
            queryWrapper.eq("desform_code", designForm.getDesformCode());
            if (groupQueryWrapper != null && !valueMap.isEmpty()) {
                String ew2Sql = groupQueryWrapper.getCustomSqlSegment();
                ew2Sql = ew2Sql.replaceAll("\\{ew\\.paramNameValuePairs", "{ew2.paramNameValuePairs");
                queryWrapper.inSql("data_id", "SELECT id FROM design_form_data " + ew2Sql);
            }
            String alias = "val";
            String summaryType = sType.toUpperCase();
            String summaryField = resolveSummaryColumn(widget, queryItem, sType);
            // For min and max on value_long, values at or above MAX_EPOCH_MILLIS are left out, the
            // same limit the merged query applies inside its CASE.
            if (isMinMaxSummary(widget, sType) && "value_long".equals(summaryField)) {
                queryWrapper.lt(summaryField, DesformFormulaUtils.MAX_EPOCH_MILLIS);
            }
            queryWrapper.select(summaryType + "(" + summaryField + ") " + alias);
            List<Map<String, Object>> resList = columnDataMapper.selectMapsBySuperQueryGroup(queryWrapper, groupQueryWrapper, valueMap);
            if (CollectionUtils.isEmpty(resList) || resList.get(0) == null) {
                return "";
            }
            summaryVal = resList.get(0).get(alias);
        }
        if (summaryVal == null) {
            return "";
        }
        if (isMinMaxSummary(widget, sType)) {
            return DesformFormulaUtils.formatDateResult(widget, summaryVal);
        }
        return summaryVal.toString();
    }
    /**
     * Picks the column to aggregate: the SuperQueryChecker value key for most summaries, but for
     * min and max on date-add formula widgets "value" when the print format is a time format and
     * "value_long" otherwise.
     */
    private String resolveSummaryColumn(DesformWidget widget, SuperQueryItem queryItem, String summaryType) {
        if (!isMinMaxSummary(widget, summaryType)) {
            return new SuperQueryChecker(queryItem).valueKey;
        }

        String datePrintFormat = widget.getOptions().getDatePrintFormat();
        if (DesformFormulaUtils.isTimeFormat(datePrintFormat)) {
            return "value";
        }
        return "value_long";
    }

    /**
     * True only for date-add formula widgets with the lowercase type "max" or "min".
     */
    private boolean isMinMaxSummary(DesformWidget widget, String summaryType) {
        return DesformFormulaUtils.isDateAddFormula(widget)
                && ("max".equals(summaryType) || "min".equals(summaryType));
    }

    @Override
    public String statisticalValueByCriteria(String table,
                                             String field,
                                             String sType,
                                             List<Criteria> queryCriteriaList) {
        return null;
    }

    @Override
    public String statisticalValueByCriteria(String table,
                                             String field,
                                             String sType,
                                             Criteria groupCriteria) {
        return null;
    }

    /**
     * Deletes the views of a form, then reuses the same desform-code condition to delete its
     * settings and saved super queries.
     */
    @Override
    public void deleteViewConfigByCode(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        viewService.removeByWrapper(queryWrapper);

        // 其他的一起删除
        settingService.removeByWrapper(queryWrapper);
        superQueryService.removeByWrapper(queryWrapper);
    }

    public JSONObject getView(String id) {
        return viewService.getEntityById(id);
    }

    /**
     * Returns the id taken from idFormater(entity) when the save succeeds, otherwise null.
     */
    public String saveView(JSONObject entity) {
        String id = idFormater(entity);
        if (viewService.saveEntity(entity)) {
            return id;
        }
        return null;
    }

    public boolean updateView(JSONObject entity) {
        return viewService.updateEntity(entity);
    }

    /**
     * Passes only the given fields to the view service to update the view with that id.
     */
    public boolean updateViewIncremental(String id, JSONObject updateEntity) {
        return viewService.updateEntityIncremental(id, updateEntity);
    }

    @Override
    public boolean removeById(String id) {
        return viewService.removeEntityById(id);
    }

    /**
     * The username is not used; every view of the form is returned.
     */
    @Override
    public List<JSONObject> selectList(String desformCode, String username) {
        return this.selectList(desformCode);
    }

    @Override
    public List<JSONObject> selectList(String desformCode) {
        return viewService.listByCode(desformCode);
    }

    @Override
    public boolean updateIncremental(String id, JSONObject updateEntity) {
        return updateViewIncremental(id, updateEntity);
    }

    @Override
    public boolean update(JSONObject entity) {
        return updateView(entity);
    }

    @Override
    public String save(JSONObject entity) {
        return saveView(entity);
    }

    @Override
    public JSONObject findById(String id) {
        return this.getView(id);
    }
}
