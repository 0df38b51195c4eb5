/*
 * Builds the MyBatis-Plus query conditions used to read form data rows stored in SQL tables.
 * generateConditions starts a wrapper filtered by form code. applyBaseQueryConditions then adds
 * the delete flag, keyword, tree, card, calendar, permission, view, quick and left-list filters.
 * Most filters become a data_id subquery over design_form_column_data through buildGroupDataIdSql
 * and buildQueryItemsSql, and addDataIdExistsCondition attaches each one as an EXISTS clause.
 * Values bound to #{valueMap.*} placeholders collect in one map, with a distinct key prefix per
 * source. The map travels with the wrapper in a SuperQuerySqlConditions result, and plain id IN /
 * NOT IN filters are added last.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.dao;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.query.SuperQueryChecker;
import org.jeecg.modules.online.desform.datafactory.impl.sql.c.SqlConditionBuilder;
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

/**
 * 表单数据表存储 Dao操作实现类
 */
@Slf4j
@Conditional(SqlDataFactory.class)
@Component("desformDataDaoSqlImpl")
public class SqlDesformDataDao implements IDesformDataDao {

    @Lazy
    @Autowired
    ILowAppBaseApi lowAppBaseApi;

    @Lazy
    @Autowired
    ISysBaseAPI sysBaseApi;

    @Lazy
    @Autowired
    IDesignFormAuthService desformAuthService;

    @Override
    public boolean insert(String desformCode, DesignFormData data) {
        return false;
    }


    //region ---------------------------------------------------------------------- 构建条件

    @Override
    public <T> T generateConditions(DesignForm designForm, DesformSuperQueryGroup superQueryGroup, ListViewModel listViewModel, DesformExtentdParam extendParams) {
        // Carries both the wrapper and the bound values back to the caller, which receives it
        // through the unchecked cast to T.
        SuperQuerySqlConditions superQueryConditions = new SuperQuerySqlConditions();
        String desformCode = designForm.getDesformCode();
        // A null view model is replaced with an empty one so the getter calls made later have an
        // object to work on.
        if (listViewModel == null) {
            listViewModel = new ListViewModel();
        }
        if (extendParams == null) {
            extendParams = new DesformExtentdParam();
            // Without extend params the username comes from the token of the current HTTP request,
            // so this path needs a request in scope.
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            extendParams.setUsername(username);
        }

        // 构建基础查询构造器
        QueryWrapper wrapper = new QueryWrapper();
        // Each condition added below is chained onto this form-code filter with the wrapper's
        // default AND.
        wrapper.eq("desform_code", desformCode);

        // 1. 第一步：组装查询条件
        // 1.1. 配置的基础查询条件（包括了：通用关键字搜索、树表单父级字段查询、通用过滤配置、表单权限配置）；
        // 1.2. 高级查询条件；
        // 2. 第二步：系统扩展的参数条件设置（包括了：排除ids，需要查询的ids等等）
        Map sysValueMap = this.applyBaseQueryConditions(designForm, listViewModel, extendParams, wrapper);
        // Base conditions bind their values under GLOBAL_KW_, CALENDAR_FIELD_, VIEW_FILTER_ and
        // SYS_ keys, which keeps them apart from the unprefixed keys of the user query below.
        if (!sysValueMap.isEmpty()) {
            superQueryConditions.putAllValueMap(sysValueMap);
        }
        if (superQueryGroup != null && superQueryGroup.hasQuery()) {
            // The user's advanced query uses a builder with no key prefix, so its keys are merged
            // next to the prefixed base keys.
            SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
            String dataIdSql = this.buildGroupDataIdSql(designForm, superQueryGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(dataIdSql)) {
                this.addDataIdExistsCondition(wrapper, dataIdSql);
                // The same subquery is also exposed as userDataIdSql so callers can reuse it.
                superQueryConditions.setUserDataIdSql(dataIdSql);
            }
            superQueryConditions.putAllValueMap(sqlGen.getValueMap());
        }
        // These add plain id filters on design_form_data itself rather than data_id subqueries.
        this.applyExtendParamConditions(wrapper, extendParams);
        this.applySelectedIdConditions(wrapper, superQueryGroup);
        superQueryConditions.setQueryWrapper(wrapper);
        // Guarantees a non-null value map even when nothing was bound, so placeholders and callers
        // can always reference it.
        if (superQueryConditions.getValueMap() == null) {
            superQueryConditions.setValueMap(new HashMap<>());
        }
        return (T) superQueryConditions;
    }

    /**
     * 第一步：组装查询条件
     * 1. 配置的基础查询条件（包括了：通用关键字搜索、树表单父级字段查询、通用过滤配置、表单权限配置）
     * 2. 高级查询条件
     *
     * @param designForm
     * @param listViewModel
     * @param extendParams
     * @param wrapper
     * @return
     */
    private Map<String, Object> applyBaseQueryConditions(DesignForm designForm, ListViewModel listViewModel, DesformExtentdParam extendParams, QueryWrapper<DesignFormData> wrapper) {
        String username = extendParams.getUsername();
        String desformCode = designForm.getDesformCode();
        Map parameterMap = extendParams.getParameterMap();
        Map valueMap = new HashMap();
        // Collects the tree, card, permission, quick and left-list queries, which are merged at
        // the end into one SYS_-prefixed subquery. Calendar and view filters instead get their own
        // subqueries and prefixes.
        DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();

        // 0. 删除标记条件（未传参时使用默认值）
        String delFlagValue = DesformQueryUtils.getFirstParameter("del_flag", parameterMap);
        // An absent or empty del_flag falls back to DEFAULT_MODE; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates out of the query build.
        if (oConvertUtils.isEmpty(delFlagValue)) {
            wrapper.eq("del_flag", DesformConstants.DEFAULT_MODE);
        } else {
            wrapper.eq("del_flag", Integer.parseInt(delFlagValue));
        }

        // 1. 全局关键字
        List<FieldOption> top5List = listViewModel.getFieldList();
        // Keyword search attaches its own EXISTS clause directly instead of going through sqGroup.
        this.applyKeywordConditions(wrapper, valueMap, designForm, top5List, parameterMap);

        // 2. 树表单父级字段查询（parentField 和 parentId 不为空时生效）
        DesformSuperQuery treeTableSuperQuery = DesformQueryUtils.buildParentLinkQuery(extendParams.getParentField(), extendParams.getParentId());
        // The helper may return null, so both null and an empty query are skipped.
        if (treeTableSuperQuery != null && treeTableSuperQuery.hasQuery()) {
            sqGroup.addSuperQuery(treeTableSuperQuery);
        }

        // 3. 看板视图按钮分组高级查询条件（type = 'card' 时生效）
        if ("card".equals(listViewModel.getType())) {
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if (groupQuery != null && groupQuery.hasQuery()) {
                sqGroup.addSuperQuery(groupQuery);
            }
        }

        // 4. 日历的各个类型日期字段（type = 'calendar' 时生效）
        if ("calendar".equals(listViewModel.getType())) {
            List calendarColumnList = listViewModel.getCalendarColumnList();
            if (!CollectionUtils.isEmpty(calendarColumnList)) {
                DesformSuperQueryGroup calenderSQGroup = DesformQueryUtils.getCalendarDateFieldSuperQueryGroup(calendarColumnList, parameterMap);
                if (calenderSQGroup != null && calenderSQGroup.hasQuery()) {
                    SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
                    sqlGen.setValueKeyPrefix("CALENDAR_FIELD_");
                    // Calendar ranges are bound under CALENDAR_FIELD_ keys so they cannot
                    // overwrite SYS_ or VIEW_FILTER_ values in the shared map.
                    String dataIdSql = this.buildGroupDataIdSql(designForm, calenderSQGroup, sqlGen);
                    if (oConvertUtils.isNotEmpty(dataIdSql)) {
                        this.addDataIdExistsCondition(wrapper, dataIdSql);
                        valueMap.putAll(sqlGen.getValueMap());
                    }
                }
            }
        }

        // 5. 表单权限数据过滤（参数 needDataFilter = false 时跳过）
        String needDataFilterValue = DesformQueryUtils.getFirstParameter("needDataFilter", parameterMap);
        // Filtering stays on unless the parameter equals "false" in any letter case; a missing
        // parameter gives null, equalsIgnoreCase returns false, and the filter applies.
        boolean needDataFilter = !Boolean.FALSE.toString().equalsIgnoreCase(needDataFilterValue);
        if (needDataFilter) {
            // 得到：当前用户的表单权限查询条件
            DesformSuperQuery authQuery = desformAuthService.queryAuthData(desformCode, username);
            if (authQuery != null && authQuery.hasQuery()) {
                sqGroup.addSuperQuery(authQuery);
            }
        }

        // 6. 视图过滤的高级查询条件
        DesformSuperQueryGroup viewFilterSQGroup = null;
        // A non-empty superQueryGroup wins; the single superQuery is only wrapped into a group
        // when the group is absent or empty.
        if (listViewModel.getSuperQueryGroup() != null && listViewModel.getSuperQueryGroup().hasQuery()) {
            // 如果有 superQueryGroup，优先使用
            viewFilterSQGroup = listViewModel.getSuperQueryGroup();
        } else if (listViewModel.getSuperQuery() != null && listViewModel.getSuperQuery().hasQuery()) {
            // 兼容单一高级查询条件
            viewFilterSQGroup = DesformQueryUtils.wrapSuperQueryGroup(listViewModel.getSuperQuery());
        }
        if (viewFilterSQGroup != null && viewFilterSQGroup.hasQuery()) {
            SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
            sqlGen.setValueKeyPrefix("VIEW_FILTER_");
            String dataIdSql = this.buildGroupDataIdSql(designForm, viewFilterSQGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(dataIdSql)) {
                this.addDataIdExistsCondition(wrapper, dataIdSql);
                valueMap.putAll(sqlGen.getValueMap());
            }
        }

        // 7. 快速查询
        List quickQueryList = listViewModel.getQueryList();
        if (!CollectionUtils.isEmpty(quickQueryList)) {
            DesformSuperQuery quickSuperQuery = DesformQueryUtils.buildQueryFromFields(quickQueryList, parameterMap);
            if (quickSuperQuery.hasQuery()) {
                sqGroup.addSuperQuery(quickSuperQuery);
            }
        }

        // 8. 左侧列表筛选字段，按传入的值等值过滤
        if (oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            String leftFilterField = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List leftFilterItems = new ArrayList<>();
                // 先根据leftFilterField判断key,再根据key取值
                for (String key: (Set<String>) parameterMap.keySet()) {
                    if(key.equals(leftFilterField)) {
                        // 参数值为字符串数组
                        String[] values = (String[]) parameterMap.get(leftFilterField);
                        // An empty value array ends the search without adding a filter.
                        if (values == null || values.length <= 0) {
                            break;
                        }
                        // Multiple values are joined into one EQ value, e.g. ["a","b"] becomes
                        // "a,b".
                        String value = String.join(",", values);
                        if (!value.trim().isEmpty()) {
                            leftFilterItems.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), leftFilterField, value, QueryRuleEnum.EQ));
                        }
                        break;
                    }
                }
                if (!leftFilterItems.isEmpty()) {
                    DesformSuperQuery leftFilter = new DesformSuperQuery();
                    leftFilter.setMatchType(MatchTypeEnum.AND);
                    leftFilter.setQueryItems(leftFilterItems);
                    sqGroup.addSuperQuery(leftFilter);
                }
            }
        }

        // 9. -- 最后：合并所有查询条件，生成最终： data_id IN (...)
        if (!sqGroup.hasQuery()) {
            return valueMap;
        }
        SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
        // valueKey 加前缀，防止key重复
        sqlGen.setValueKeyPrefix("SYS_");

        // 生成查询sql
        String dataIdSql = this.buildGroupDataIdSql(designForm, sqGroup, sqlGen);
        // buildGroupDataIdSql returns null when every group item produced empty SQL, so no clause
        // is added and no values are merged.
        if (oConvertUtils.isNotEmpty(dataIdSql)) {
            this.addDataIdExistsCondition(wrapper, dataIdSql);
            valueMap.putAll(sqlGen.getValueMap());
        }

        return valueMap;
    }

    /**
     * data_id IN (...) of DesformSuperQueryGroup
     *
     * @param designForm
     * @param superQueryGroup
     * @param sqlGen
     * @return
     */
    private String buildGroupDataIdSql(DesignForm designForm, DesformSuperQueryGroup superQueryGroup, SqlConditionBuilder sqlGen) {
        // The group's match type joins the clauses. For example, two non-empty items under AND
        // give "<prefix> WHERE  data_id IN (s1)  AND  data_id IN (s2) ".
        MatchTypeEnum groupMatchType = superQueryGroup.getMatchType();
        List<DesformSuperQuery> sqGroupList = superQueryGroup.getSuperQueryGroup();
        if (CollectionUtils.isEmpty(sqGroupList)) {
            return null;
        }
        StringBuilder sqlBuilder = null;
        int count = 0;
        // 应用【分组】查询条件
        for (int i = 0; i < sqGroupList.size(); i++) {
            DesformSuperQuery sqGroupItem = sqGroupList.get(i);
            String groupItemSql = this.buildQueryItemsSql(sqGroupItem, sqlGen);
            // Empty items are skipped and not counted, so the first emitted clause never gets a
            // leading connector.
            if (oConvertUtils.isEmpty(groupItemSql)) {
                continue;
            }
            // The prefix and WHERE are written only once a non-empty item appears, so an all-empty
            // group yields null rather than a bare WHERE.
            if (sqlBuilder == null) {
                sqlBuilder = new StringBuilder();
                sqlBuilder.append(sqlGen.getSqlPrefix());
                sqlBuilder.append(" WHERE ");
            }
            if (++count > 1) {
                sqlBuilder.append(" ").append(groupMatchType).append(" ");
            }
            sqlBuilder.append(" data_id IN (")
                    .append(groupItemSql)
                    .append(") ");
        }
        return sqlBuilder == null ? null : sqlBuilder.toString();
    }

    /**
     * DesformSuperQuery 查询项的 SQL生成
     *
     * @param sqGroupItem
     * @param sqlGen
     * @return
     */
    private String buildQueryItemsSql(DesformSuperQuery sqGroupItem, SqlConditionBuilder sqlGen) {
        List<SuperQueryItem> queryItems = sqGroupItem.getQueryItems();
        if (CollectionUtils.isEmpty(queryItems)) {
            return null;
        }
        MatchTypeEnum matchType = sqGroupItem.getMatchType();
        String lastItemSql = null;
        for (SuperQueryItem queryItem : queryItems) {
            // Each call receives the previous non-empty result as its third argument. The value
            // returned after the last item is what this method returns.
            String sql = sqlGen.buildItemSql(queryItem, matchType, lastItemSql);
            // An empty result keeps the previous SQL in place instead of discarding it.
            if (oConvertUtils.isEmpty(sql)) {
                continue;
            }
            lastItemSql = sql;
        }
        return lastItemSql;
    }

    private void addDataIdExistsCondition(QueryWrapper<DesignFormData> wrapper, String dataIdSql) {
        if (oConvertUtils.isEmpty(dataIdSql)) {
            return;
        }
        // Correlates column-data rows to the outer design_form_data row by id. The inlined
        // subquery keeps its values as #{valueMap.*} placeholders, which resolve from the bound
        // value map.
        wrapper.exists("SELECT 1 FROM design_form_column_data t WHERE t.data_id = design_form_data.id AND t.data_id IN (" + dataIdSql + ")");
    }

    /**
     * 列表指定搜索字段搜索 - 查询条件生成
     *
     * @param wrapper
     * @param valueMap
     * @param designForm
     * @param top5List
     * @param parameterMap
     */
    private void applyKeywordConditions(QueryWrapper<DesignFormData> wrapper, Map<String, Object> valueMap, DesignForm designForm, List<FieldOption> top5List, Map<String, String[]> parameterMap) {
        // 生成全局关键字查询条件
        DesformSuperQuery keywordSuperQuery = DesformQueryUtils.buildKeywordSuperQuery(top5List, parameterMap);
        // A null or empty keyword query adds no condition.
        if (keywordSuperQuery == null || !keywordSuperQuery.hasQuery()) {
            return;
        }

        // Only the first LIKE value, the first Long and the first BigDecimal are kept; later items
        // of the same kind are ignored.
        String likeValue = null;
        Long longValue = null;
        BigDecimal decimalValue = null;
        for (SuperQueryItem item : keywordSuperQuery.getQueryItems()) {
            // A failure while parsing one item is logged and only that item is skipped.
            try {
                SuperQueryChecker checker = new SuperQueryChecker(item);
                if (QueryRuleEnum.LIKE.equals(item.getRule())) {
                    if (likeValue == null) {
                        // For example, the keyword abc becomes "%abc%".
                        likeValue = "%" + checker.getValueString() + "%";
                    }
                } else if (QueryRuleEnum.EQ.equals(item.getRule())) {
                    // The parsed value must actually be a Long instance, not just pass the long
                    // check, before it is used.
                    if (checker.isLongValue() && longValue == null && checker.value instanceof Long) {
                        longValue = (Long) checker.value;
                    } else if (checker.isDecimalValue() && decimalValue == null && checker.value instanceof BigDecimal) {
                        decimalValue = (BigDecimal) checker.value;
                    }
                }
            } catch (Exception e) {
                log.warn("全局关键字搜索条件解析失败，已跳过: {}", item.getField(), e);
            }
        }
        // The predicates are ORed, so a row matches when its text, long or decimal column matches
        // any collected value.
        List<String> predicates = new ArrayList<>();
        if (likeValue != null) {
            predicates.add("value LIKE #{valueMap.GLOBAL_KW_LIKE}");
            valueMap.put("GLOBAL_KW_LIKE", likeValue);
        }
        if (longValue != null) {
            predicates.add("value_long = #{valueMap.GLOBAL_KW_LONG}");
            valueMap.put("GLOBAL_KW_LONG", longValue);
        }
        if (decimalValue != null) {
            predicates.add("value_decimal = #{valueMap.GLOBAL_KW_DECIMAL}");
            valueMap.put("GLOBAL_KW_DECIMAL", decimalValue);
        }
        // When no item gave a usable value, no subquery is added.
        if (predicates.isEmpty()) {
            return;
        }
        // 表单编码作为绑定参数传入，避免拼接到SQL中
        valueMap.put("GLOBAL_KW_DESFORM_CODE", designForm.getDesformCode());
        String dataIdSql = "SELECT data_id FROM design_form_column_data WHERE desform_code = #{valueMap.GLOBAL_KW_DESFORM_CODE}"
                + " AND (" + String.join(" OR ", predicates) + ")";
        addDataIdExistsCondition(wrapper, dataIdSql);
    }

    /**
     * 查询条件扩展参数
     *
     * @param wrapper
     * @param extendParams
     */
    private void applyExtendParamConditions(QueryWrapper<DesignFormData> wrapper, DesformExtentdParam extendParams) {
        if (oConvertUtils.isNotEmpty(extendParams.getExcludeIds())) {
            // A comma list such as "a,b" becomes NOT IN ('a','b').
            List<String> excludeIdsList = Arrays.asList(extendParams.getExcludeIds().split(","));
            if (!CollectionUtils.isEmpty(excludeIdsList)) {
                wrapper.notIn("id", excludeIdsList);
            }
        }
        // id - 需要根据 ids 的数据
        // 1) id = ['id1', 'id2' , 'id3' ...]
        // 2) id = 'id1,id2,id3,...'
        Map parameterMap = extendParams.getParameterMap();
        if (!CollectionUtils.isEmpty(parameterMap)) {
            for (String field : (Set<String>) parameterMap.keySet()) {
                // Only the exact key "id" is used; the loop stops once it is found.
                if ("id".equals(field)) {
                    // 参数值为字符串数组
                    String[] values = (String[]) parameterMap.get(field);
                    if (values == null || values.length == 0) {
                        break;
                    }
                    // Entries may themselves hold comma lists, so joining and re-splitting
                    // flattens them, e.g. ["a,b","c"] becomes [a, b, c].
                    values = String.join(",", values).split(",");
                    wrapper.in("id", Arrays.asList(values));
                    break;
                }
            }
        }
    }

    /**
     * 选中的数据：高级查询中 _id / id 的 IN 条件（如导出选中的记录），SqlConditionBuilder 跳过 id 字段，在此按 id 过滤
     *
     * @param wrapper
     * @param superQueryGroup
     */
    private void applySelectedIdConditions(QueryWrapper<DesignFormData> wrapper, DesformSuperQueryGroup superQueryGroup) {
        if (superQueryGroup == null || !superQueryGroup.hasQuery()) {
            return;
        }
        for (DesformSuperQuery superQuery : superQueryGroup.getSuperQueryGroup()) {
            for (SuperQueryItem item : superQuery.getQueryItems()) {
                // Both "_id" and "id" count, but only with the IN rule and a non-empty value. Each
                // match adds its own id IN clause, ANDed with the rest.
                boolean idField = "_id".equals(item.getField()) || "id".equals(item.getField());
                if (idField && QueryRuleEnum.IN.equals(item.getRule()) && oConvertUtils.isNotEmpty(item.getVal())) {
                    wrapper.in("id", Arrays.asList(item.getVal().split(",")));
                }
            }
        }
    }

    //endregion
}
