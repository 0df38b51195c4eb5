/*
 * Builds the SQL filters for listing a form's records from its list-view settings, request
 * parameters and a user's advanced query. generateConditions drives the work. It scopes a
 * QueryWrapper to the form code, and addBaseConditions adds the deletion flag, keyword, calendar,
 * view-filter, permission, quick-query and left-filter rules. It then adds the user's own query
 * and finally applies id inclusion and exclusion. Each rule set is turned into a data_id subquery
 * by buildDataIdSql and buildGroupItemSql, and addDataIdFilter attaches it as an EXISTS filter.
 * The bound values from every builder are merged into one value map that is returned together with
 * the wrapper.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query.condition;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.condition.SqlEnabledCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.condition.FormQueryBuilder;
import org.jeecg.modules.online.desform.datafactory.impl.sql.condition.QueryItemValue;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component(value = "desformDataDaoSqlImpl")
@Conditional({SqlEnabledCondition.class})
public class SqlDesformDataDao implements IDesformDataDao {

    @Lazy
    @Autowired
    ILowAppBaseApi lowAppBaseApi;

    @Lazy
    @Autowired
    ISysBaseAPI sysBaseApi;

    // Supplies the per-user permission query that addBaseConditions attaches unless needDataFilter
    // is false.
    @Lazy
    @Autowired
    IDesignFormAuthService desformAuthService;

    // Returns false without writing the record.
    @Override
    public boolean insert(String desformCode, DesignFormData dataEntity) {
        return false;
    }

    // Returns a SuperQuerySqlConditions through an unchecked cast to T, so callers must assign it
    // to that type or a supertype. Rules are added in a fixed order: system rules, then the user's
    // query, then id inclusion and exclusion. All of them go onto one QueryWrapper, and
    // MyBatis-Plus joins its conditions with AND, so each rule further narrows the result.
    @Override
    public <T> T generateConditions(DesignForm designForm, DesformSuperQueryGroup superQueryGroup, ListViewModel listViewModel, DesformExtentdParam extendParams) {
        SuperQuerySqlConditions conditions = new SuperQuerySqlConditions();
        String desformCode = designForm.getDesformCode();
        //构造查询语句
        if (listViewModel == null) {
            listViewModel = new ListViewModel();
        }
        if (extendParams == null) {
            extendParams = new DesformExtentdParam();
            // Without extension params the user name is read from the JWT of the current HTTP
            // request, so this path needs a request context. No parameter map is set, so the steps
            // that are driven by request parameters find none.
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            extendParams.setUsername(username);
        }

        QueryWrapper<DesignFormData> queryWrapper = new QueryWrapper<>();
        // Scopes every query to this form's records before any other rule is added.
        queryWrapper.eq("desform_code", desformCode);

        //1、附加系统条件
        Map<String, Object> valueMap = addBaseConditions(designForm, listViewModel, extendParams, queryWrapper);
        if (!valueMap.isEmpty()) {
            conditions.putAllValueMap(valueMap);
        }
        //1、附加系统条件

        //2、普通条件
        if (superQueryGroup != null && superQueryGroup.hasQuery()) {
            FormQueryBuilder sqlGen = new FormQueryBuilder(designForm);
            // The user's query uses a builder with no value-key prefix. Its SQL is applied as a
            // filter and is also kept in conditions as userDataIdSql.
            String userDataIdSql = this.buildDataIdSql(designForm, superQueryGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(userDataIdSql)) {
                addDataIdFilter(queryWrapper, userDataIdSql);
                conditions.setUserDataIdSql(userDataIdSql);
            }
            conditions.putAllValueMap(sqlGen.getValueMap());
        }
        //2、普通条件

        //3、附加业务条件
        addExtendConditions(queryWrapper, extendParams);
        //3、附加业务条件

        conditions.setQueryWrapper(queryWrapper);

        //保底
        if (conditions.getValueMap() == null) {
            conditions.setValueMap(new HashMap<>());
        }

        return (T) conditions;
    }

    /**
     * 附加系统条件
     */
    private Map<String, Object> addBaseConditions(DesignForm designForm,
                                                   ListViewModel listViewModel,
                                                   DesformExtentdParam extendParams,
                                                   QueryWrapper<DesignFormData> queryWrapper) {
        // The del_flag, keyword, calendar, left-filter and needDataFilter steps all read from this
        // parameter map.
        String username = extendParams.getUsername();
        String desformCode = designForm.getDesformCode();
        Map<String, String[]> parameterMap = extendParams.getParameterMap();

        //最终的条件Value项集合
        Map<String, Object> valueMap = new HashMap<>();

        //查询条件列表（SQL生成器最终解析的是条件列表）
        DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();

        //1、附加是否已删除条件
        String delFlag = DesformQueryUtils.getParameterValue("del_flag", parameterMap);
        // Without a del_flag parameter only normal records match. A supplied value is parsed as an
        // integer, so a non-numeric value throws NumberFormatException.
        if (oConvertUtils.isEmpty(delFlag)) {
            queryWrapper.eq("del_flag", DesformConstants.DEL_FLAG_NORMAL);
        } else {
            queryWrapper.eq("del_flag", Integer.parseInt(delFlag));
        }

        //2、附加关键字查询条件
        List<FieldOption> queryFieldList = listViewModel.getFieldList();
        addKeywordConditions(queryWrapper, valueMap, designForm, queryFieldList, parameterMap);

        //3、附加 父子关联条件（按父记录查询子记录时使用），生成 dataId in (...)
        DesformSuperQuery childQuery = DesformQueryUtils.buildParentQuery(extendParams.getParentField(), extendParams.getParentId());
        // Rules added to sqGroup are not applied at once. They are combined into one subquery at
        // the end, joined by sqGroup's match type.
        if (childQuery != null && childQuery.hasQuery()) {
            sqGroup.addSuperQuery(childQuery);
        }

        //4、附加列表视图的配置条件
        //4.1、附加卡片视图特有的分组查询条件
        if ("card".equals(listViewModel.getType())) {
            // Only card views contribute the group query held on the view model.
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if (groupQuery != null && groupQuery.hasQuery()) {
                sqGroup.addSuperQuery(groupQuery);
            }
        }

        //4.2、附加日历视图的开始、结束时间查询条件
        if ("calendar".equals(listViewModel.getType())) {
            List calendarColumnList = listViewModel.getCalendarColumnList();
            if (!CollectionUtils.isEmpty(calendarColumnList)) {
                //根据查询参数生成日历视图的开始、结束时间查询条件
                DesformSuperQueryGroup calenderSQGroup = DesformQueryUtils.getCalendarDateFieldSuperQueryGroup(calendarColumnList, parameterMap);
                if (calenderSQGroup != null && calenderSQGroup.hasQuery()) {
                    // Calendar rules get their own builder and their own EXISTS filter, so they
                    // narrow the result independently of sqGroup's match type. The CALENDAR_FIELD_
                    // prefix marks their value keys, which are merged into the same valueMap as
                    // the other builders' keys.
                    FormQueryBuilder sqlGen = new FormQueryBuilder(designForm);
                    sqlGen.setValueKeyPrefix("CALENDAR_FIELD_");
                    String userDataIdSql = this.buildDataIdSql(designForm, calenderSQGroup, sqlGen);
                    if (oConvertUtils.isNotEmpty(userDataIdSql)) {
                        addDataIdFilter(queryWrapper, userDataIdSql);
                        valueMap.putAll(sqlGen.getValueMap());
                    }
                }
            }
        }

        //4.3、附加需要认证配置查询条件
        String needDataFilter = DesformQueryUtils.getParameterValue("needDataFilter", parameterMap);
        // Permission filtering is skipped only when needDataFilter equals "false" in any letter
        // case. A missing parameter or any other value keeps the permission query.
        boolean needAuth = !Boolean.FALSE.toString().equalsIgnoreCase(needDataFilter);
        if (needAuth) {
            DesformSuperQuery authQuery = this.desformAuthService.queryAuthData(desformCode, username);
            if (authQuery != null && authQuery.hasQuery()) {
                sqGroup.addSuperQuery(authQuery);
            }
        }

        // 4.4、视图过滤条件
        DesformSuperQueryGroup viewFilterSQGroup = null;
        // The view's grouped filter takes precedence. The single super query is used only when the
        // group has no rules, after it is wrapped into a group.
        if (listViewModel.getSuperQueryGroup() != null && listViewModel.getSuperQueryGroup().hasQuery()) {
            viewFilterSQGroup = listViewModel.getSuperQueryGroup();
        } else if (listViewModel.getSuperQuery() != null && listViewModel.getSuperQuery().hasQuery()) {
            viewFilterSQGroup = DesformQueryUtils.toSuperQueryGroup(listViewModel.getSuperQuery());
        }
        if (viewFilterSQGroup != null && viewFilterSQGroup.hasQuery()) {
            FormQueryBuilder sqlGen = new FormQueryBuilder(designForm);
            // View filters, like calendar rules, form a separate EXISTS filter whose value keys
            // carry the VIEW_FILTER_ prefix.
            sqlGen.setValueKeyPrefix("VIEW_FILTER_");
            String ids = this.buildDataIdSql(designForm, viewFilterSQGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(ids)) {
                addDataIdFilter(queryWrapper, ids);
                valueMap.putAll(sqlGen.getValueMap());
            }
        }

        //列表配置项
        //5、配置快捷查询项的查询值
        List queryList = listViewModel.getQueryList();
        if (!CollectionUtils.isEmpty(queryList)) {
            DesformSuperQuery quickQueryGroup = DesformQueryUtils.buildQuickSuperQuery(queryList, parameterMap);
            if (quickQueryGroup.hasQuery()) {
                sqGroup.addSuperQuery(quickQueryGroup);
            }
        }

        //6、左侧集合过滤条件（普通查询条件列表）
        if (oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            // The loop looks for the parameter named by leftFilterField and stops at the first
            // match. Several values are joined into one EQ item; for example ["a","b"] becomes
            // "a,b". A value that is blank after joining adds no rule.
            String leftFilterField = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List<SuperQueryItem> sqList = new ArrayList<>();
                for (String key : parameterMap.keySet()) {
                    if (!key.equals(leftFilterField)) {
                        continue;
                    }
                    String[] leftFilterValue = parameterMap.get(leftFilterField);
                    if (leftFilterValue != null && leftFilterValue.length > 0) {
                        String value2 = String.join(",", leftFilterValue);
                        if (!value2.trim().isEmpty()) {
                            SuperQueryItem queryItem = new SuperQueryItem(
                                    WidgetTypes.INPUT.getType(),
                                    leftFilterField,
                                    value2,
                                    QueryRuleEnum.EQ
                            );
                            sqList.add(queryItem);
                        }
                    }
                    break;
                }
                if (!sqList.isEmpty()) {
                    DesformSuperQuery childQuery2 = new DesformSuperQuery();
                    childQuery2.setMatchType(MatchTypeEnum.AND);
                    childQuery2.setQueryItems(sqList);
                    sqGroup.addSuperQuery(childQuery2);
                }
            }
        }

        //格式化查询集合
        if (!sqGroup.hasQuery()) {
            return valueMap;
        }

        FormQueryBuilder sqlGen = new FormQueryBuilder(designForm);
        // The combined system rules use the SYS_ value-key prefix and become a single EXISTS
        // filter.
        sqlGen.setValueKeyPrefix("SYS_");
        String idsSQL = this.buildDataIdSql(designForm, sqGroup, sqlGen);
        if (oConvertUtils.isNotEmpty(idsSQL)) {
            addDataIdFilter(queryWrapper, idsSQL);
            valueMap.putAll(sqlGen.getValueMap());
        }

        return valueMap;
    }

    // Builds one SQL statement that selects data ids: the builder's SQL prefix, then WHERE, then
    // one data_id IN (...) clause for each child query with non-empty SQL, joined by the group's
    // match type. For example, with AND and child SQL A and B the result is prefix WHERE data_id
    // IN (A) AND data_id IN (B). Returns null when the group has no children or every child yields
    // empty SQL.
    private String buildDataIdSql(DesignForm designForm, DesformSuperQueryGroup superQueryGroup, FormQueryBuilder sqlGen) {
        MatchTypeEnum matchType = superQueryGroup.getMatchType();
        List<DesformSuperQuery> superQueryGroup2 = superQueryGroup.getSuperQueryGroup();
        if (CollectionUtils.isEmpty(superQueryGroup2)) {
            return null;
        }
        StringBuilder queryBuilder = null;
        int count = 0;
        for (int i = 0; i < superQueryGroup2.size(); i++) {
            DesformSuperQuery childQuery = superQueryGroup2.get(i);
            String s = this.buildGroupItemSql(childQuery, sqlGen);
            if (oConvertUtils.isEmpty(s)) {
                continue;
            }

            if (queryBuilder == null) {
                queryBuilder = new StringBuilder();
                queryBuilder.append(sqlGen.getSqlPrefix());
                queryBuilder.append(" WHERE ");
            }

            count++;
            // The separator depends on count rather than i, so skipped empty children leave no
            // leading operator.
            if (count > 1) {
                queryBuilder.append(" ").append(matchType).append(" ");
            }
            queryBuilder.append(" data_id IN (").append(s).append(") ");
        }
        return queryBuilder == null ? null : queryBuilder.toString();
    }

    // Folds a query's items into one SQL string through the shared builder. Returns null when the
    // query has no items or every item yields empty SQL.
    private String buildGroupItemSql(DesformSuperQuery superQuery, FormQueryBuilder sqlGen) {
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if (CollectionUtils.isEmpty(queryItems)) {
            return null;
        }
        MatchTypeEnum relation = superQuery.getMatchType();
        String idsSQL = null;
        for (SuperQueryItem queryItem : queryItems) {
            // The builder receives the match type and the SQL built so far. A non-empty result
            // becomes the new running SQL, while an empty result leaves it unchanged, so the last
            // non-empty result is returned.
            String s = sqlGen.buildCondition(queryItem, relation, idsSQL);
            if (oConvertUtils.isEmpty(s)) {
                continue;
            }
            idsSQL = s;
        }
        return idsSQL;
    }

    private void addDataIdFilter(QueryWrapper<DesignFormData> queryWrapper, String idsSQL) {
        if (oConvertUtils.isEmpty(idsSQL)) {
            return;
        }
        // Keeps a form record only when a column-data row links to it and its data_id is among the
        // ids selected by idsSQL. Repeated calls add further EXISTS clauses joined with AND. An
        // empty idsSQL adds nothing.
        queryWrapper.exists("SELECT 1 FROM design_form_column_data t WHERE t.data_id = design_form_data.id AND t.data_id IN (" + idsSQL + ")");
    }

    private void addKeywordConditions(QueryWrapper<DesignFormData> queryWrapper,
                                      Map<String, Object> valueMap,
                                      DesignForm designForm,
                                      List<FieldOption> fieldList,
                                      Map<String, String[]> parameterMap) {
        // Turns the global keyword into one OR subquery over the column values.
        DesformSuperQuery keywordSQ = DesformQueryUtils.buildKeywordSuperQuery(fieldList, parameterMap);
        if (keywordSQ == null || !keywordSQ.hasQuery()) {
            return;
        }

        String kwLike = null;
        Long kwLong = null;
        BigDecimal kwDecimal = null;

        // Only the first value of each kind is kept: one LIKE pattern, one Long for long-valued
        // columns and one BigDecimal for decimal columns. Later items of the same kind are
        // ignored.
        for (SuperQueryItem queryItem : keywordSQ.getQueryItems()) {
            try {
                QueryItemValue itemValue = new QueryItemValue(queryItem);
                if (QueryRuleEnum.LIKE.equals(queryItem.getRule())) {
                    if (kwLike == null) {
                        kwLike = "%" + itemValue.getFirstValue() + "%";
                    }
                } else if (QueryRuleEnum.EQ.equals(queryItem.getRule())) {
                    // The instanceof checks skip items whose parsed value is not of the column's
                    // type.
                    if (itemValue.isLongValueColumn() && kwLong == null && itemValue.value instanceof Long) {
                        kwLong = (Long) itemValue.value;
                    } else if (itemValue.isDecimalValueColumn() && kwDecimal == null && itemValue.value instanceof BigDecimal) {
                        kwDecimal = (BigDecimal) itemValue.value;
                    }
                }
            } catch (Exception e) {
                // An item that fails to parse is logged and skipped, so one bad item does not
                // cancel the keyword search.
                log.warn("全局关键字搜索条件解析失败，已跳过: {}", queryItem.getField(), e);
            }
        }

        // Matches across the kinds are joined with OR. For example, a keyword 12 with a long
        // column gives value LIKE '%12%' OR value_long = 12. The placeholders name keys in the
        // value map that this method fills.
        List<String> conditions = new ArrayList<>();
        if (kwLike != null) {
            conditions.add("value LIKE #{valueMap.GLOBAL_KW_LIKE}");
            valueMap.put("GLOBAL_KW_LIKE", kwLike);
        }
        if (kwLong != null) {
            conditions.add("value_long = #{valueMap.GLOBAL_KW_LONG}");
            valueMap.put("GLOBAL_KW_LONG", kwLong);
        }
        if (kwDecimal != null) {
            conditions.add("value_decimal = #{valueMap.GLOBAL_KW_DECIMAL}");
            valueMap.put("GLOBAL_KW_DECIMAL", kwDecimal);
        }

        if (conditions.isEmpty()) {
            return;
        }

        // 表单编码以参数方式传入
        valueMap.put("GLOBAL_KW_DESFORM_CODE", designForm.getDesformCode());
        String sql = "SELECT data_id FROM design_form_column_data WHERE desform_code = #{valueMap.GLOBAL_KW_DESFORM_CODE} AND ("
                + String.join(" OR ", conditions) + ")";

        addDataIdFilter(queryWrapper, sql);
    }

    // Applies the id rules last: exclusion from excludeIds, then inclusion from the id request
    // parameter.
    private void addExtendConditions(QueryWrapper<DesignFormData> queryWrapper, DesformExtentdParam extendParams) {
        if (oConvertUtils.isNotEmpty(extendParams.getExcludeIds())) {
            //排除已经选择的行
            String[] displayRows = extendParams.getExcludeIds().split(",");
            List<String> ids = Arrays.asList(displayRows);
            if (!CollectionUtils.isEmpty(ids)) {
                queryWrapper.notIn("id", ids);
            }
        }
        Map<String, String[]> parameterMap = extendParams.getParameterMap();
        if (CollectionUtils.isEmpty(parameterMap)) {
            return;
        }
        //附加id占位符条件
        for (String key : parameterMap.keySet()) {
            // All values of the id parameter are joined and then split again on commas, so ["1,2"]
            // and ["1","2"] both give IN (1, 2). Only the first key named id is used.
            if ("id".equals(key)) {
                String[] rows = parameterMap.get("id");
                if (rows == null || rows.length == 0) {
                    continue;
                }
                String idsStr = String.join(",", rows);
                String[] ids = idsStr.split(",");
                //追加查询条件：id in(...)
                queryWrapper.in("id", Arrays.asList(ids));
                return;
            }
        }
        //附加id占位符条件
    }
}
