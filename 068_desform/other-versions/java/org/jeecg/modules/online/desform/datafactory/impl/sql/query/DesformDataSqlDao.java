/*
 * Builds the filter used to list form data kept in SQL storage. generateConditions starts a
 * QueryWrapper limited to one form code, and applyQueryConditions adds the system filters: delete
 * flag, keyword, tree parent, card group, calendar range, data permission, view filter, quick
 * query and left filter. generateConditions then adds the caller's advanced query, and
 * applyIdFilters adds the id exclusions and inclusions. Each query group is turned by a
 * SqlConditionBuilder into an SQL subquery string and attached as an "id IN (...)" clause. Each
 * builder's bound values are merged into one map, and the builders get different value key
 * prefixes before that merge. The wrapper, the value map and the user subquery are returned
 * together in a SuperQuerySqlConditions.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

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
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.c.SqlConditionBuilder;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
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
 * 基于SQL存储的表单数据查询条件构建
 */
@Slf4j
@Conditional(SqlDataFactoryCondition.class)
@Component("desformDataDaoSqlImpl")
public class DesformDataSqlDao implements IDesformDataDao {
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

    /**
     * The generic result is an unchecked cast of a SuperQuerySqlConditions, so a caller that
     * expects any other type fails with ClassCastException where it assigns the result. A null
     * listViewModel or extendParams is replaced by an empty default. For a null extendParams, the
     * username is read from the token of the current HTTP request, so that path needs a request
     * context.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T generateConditions(DesignForm designForm,
                                    DesformSuperQueryGroup superQueryGroup,
                                    ListViewModel listViewModel,
                                    DesformExtentdParam extendParams) {
        SuperQuerySqlConditions superQueryConditions = new SuperQuerySqlConditions();
        String desformCode = designForm.getDesformCode();

        if (listViewModel == null) {
            listViewModel = new ListViewModel();
        }

        // 初始化扩展参数
        if (extendParams == null) {
            extendParams = new DesformExtentdParam();
            // 获取登录用户信息
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            extendParams.setUsername(username);
        }

        // 解析系统参数查询条件
        QueryWrapper wrapper = new QueryWrapper();
        // All later eq, inSql, notIn and in calls are ANDed onto this form code restriction.
        wrapper.eq("desform_code", desformCode);
        Map<String, Object> sysValueMap = this.applyQueryConditions(designForm,
                listViewModel, extendParams, wrapper);
        // System values go into the result first; the user query's values are merged after them.
        if (!sysValueMap.isEmpty()) superQueryConditions.putAllValueMap(sysValueMap);

        // 解析用户主动查询条件
        if (superQueryGroup != null && superQueryGroup.hasQuery()) {
            SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
            // No value key prefix is set on this builder, unlike the SYS_, CALENDAR_FIELD_ and
            // VIEW_FILTER_ builders used for the system filters.
            String dataIdSql = this.buildDataIdSql(designForm, superQueryGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(dataIdSql)) {
                wrapper.inSql("id", dataIdSql);
                // The user subquery is also kept on its own in the result, beside the wrapper that
                // already holds it.
                superQueryConditions.setUserDataIdSql(dataIdSql);
            }
            // Values are merged even when no subquery came out, so an empty builder simply adds
            // nothing.
            superQueryConditions.putAllValueMap(sqlGen.getValueMap());
        }

        // Apply exclude and include ID filters
        this.applyIdFilters(wrapper, extendParams);

        superQueryConditions.setQueryWrapper(wrapper);
        // Callers always get a non-null value map, even when no filter produced any value.
        if (superQueryConditions.getValueMap() == null) {
            superQueryConditions.setValueMap(new HashMap<>());
        }
        return (T) superQueryConditions;
    }

    /**
     * Changes the wrapper in place and returns the bound values of the subqueries it attached.
     * Steps 2, 3, 4, 6, 8 and 9 are gathered into sqGroup and become one subquery at the end. The
     * calendar (5) and view filter (7) steps each use their own builder and add their own "id IN"
     * clause at once. Nothing is attached for a step that yields no query.
     */
    private Map<String, Object> applyQueryConditions(DesignForm designForm, ListViewModel listViewModel,
                                                     DesformExtentdParam extendParams,
                                                     QueryWrapper<DesignFormData> wrapper) {
        String username = extendParams.getUsername();
        String desformCode = designForm.getDesformCode();
        Map<String, String[]> parameterMap = extendParams.getParameterMap();
        Map<String, Object> valueMap = new HashMap<>();

        DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();

        // 1、逻辑删除标记过滤
        String delFlagValue = DesformQueryUtils.getFirstParameter("del_flag", parameterMap);
        // With no del_flag parameter, only rows whose flag equals MODE_ZERO are listed; a given
        // value must parse as an integer or parseInt throws NumberFormatException.
        if (oConvertUtils.isEmpty(delFlagValue)) {
            wrapper.eq("del_flag", DesformConstants.MODE_ZERO);
        } else {
            wrapper.eq("del_flag", Integer.parseInt(delFlagValue));
        }

        // 2、关键字查询
        List top5List = listViewModel.getFieldList();
        DesformSuperQuery keywordSuperQuery = DesformQueryUtils.buildKeywordSuperQuery(top5List, parameterMap);
        if (keywordSuperQuery != null && keywordSuperQuery.hasQuery()) {
            sqGroup.addSuperQuery(keywordSuperQuery);
        }

        // 3、树形表格查询
        DesformSuperQuery treeTableSuperQuery = DesformQueryUtils.buildParentLinkQuery(extendParams.getParentField(), extendParams.getParentId());
        if (treeTableSuperQuery != null && treeTableSuperQuery.hasQuery()) {
            sqGroup.addSuperQuery(treeTableSuperQuery);
        }

        // 4、Card View 分组数据查询
        if ("card".equals(listViewModel.getType())) {
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if (groupQuery != null && groupQuery.hasQuery()) {
                sqGroup.addSuperQuery(groupQuery);
            }
        }

        // 5、日历视图的查询
        if ("calendar".equals(listViewModel.getType())) {
            List calendarColumnList = listViewModel.getCalendarColumnList();
            if (!CollectionUtils.isEmpty(calendarColumnList)) {
                DesformSuperQueryGroup calenderSQGroup = DesformQueryUtils.getCalendarDateFieldSuperQueryGroup(calendarColumnList, parameterMap);
                if (calenderSQGroup != null && calenderSQGroup.hasQuery()) {
                    SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
                    sqlGen.setValueKeyPrefix("CALENDAR_FIELD_");
                    String dataIdSql = this.buildDataIdSql(designForm, calenderSQGroup, sqlGen);
                    if (oConvertUtils.isNotEmpty(dataIdSql)) {
                        wrapper.inSql("id", dataIdSql);
                        valueMap.putAll(sqlGen.getValueMap());
                    }
                }
            }
        }

        // 6、数据权限查询
        DesformSuperQuery authQuery = desformAuthService.queryAuthData(desformCode, username);
        if (authQuery != null && authQuery.hasQuery()) {
            sqGroup.addSuperQuery(authQuery);
        }

        // 7、展示列表 或 视图配置的数据规则查询
        DesformSuperQueryGroup viewFilterSQGroup = null;
        // A configured query group takes precedence; a single super query is only used, wrapped
        // into a group, when no group has a query.
        if (listViewModel.getSuperQueryGroup() != null && listViewModel.getSuperQueryGroup().hasQuery()) {
            viewFilterSQGroup = listViewModel.getSuperQueryGroup();
        } else if (listViewModel.getSuperQuery() != null && listViewModel.getSuperQuery().hasQuery()) {
            viewFilterSQGroup = DesformQueryUtils.wrapSuperQueryGroup(listViewModel.getSuperQuery());
        }
        // 视图数据过滤
        if (viewFilterSQGroup != null && viewFilterSQGroup.hasQuery()) {
            SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
            sqlGen.setValueKeyPrefix("VIEW_FILTER_");
            String dataIdSql = this.buildDataIdSql(designForm, viewFilterSQGroup, sqlGen);
            if (oConvertUtils.isNotEmpty(dataIdSql)) {
                wrapper.inSql("id", dataIdSql);
                valueMap.putAll(sqlGen.getValueMap());
            }
        }

        // 8、查询数据的查询栏 queryList
        List quickQueryList = listViewModel.getQueryList();
        if (!CollectionUtils.isEmpty(quickQueryList)) {
            DesformSuperQuery quickSuperQuery = DesformQueryUtils.buildQueryFromFields(quickQueryList, parameterMap);
            if (quickSuperQuery.hasQuery()) {
                sqGroup.addSuperQuery(quickSuperQuery);
            }
        }

        // 9、列表左侧过滤-单个字段
        if (oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            String leftFilterField = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List<SuperQueryItem> leftFilterItems = new ArrayList<>();
                // Scans the keys only to find the left filter field; all its values become one EQ
                // item joined by commas, so ["a","b"] gives "a,b". Blank values add nothing, and
                // the loop stops after the match.
                for (String key: parameterMap.keySet()) {
                   if (!key.equals(leftFilterField)) continue;
                    String[] values = parameterMap.get(leftFilterField);
                    if (values != null && values.length > 0) {
                        String value = String.join(",", values);
                        if (!value.trim().isEmpty()) {
                            leftFilterItems.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), leftFilterField, value, QueryRuleEnum.EQ));
                        }
                    }
                    break;
                }
                if (!leftFilterItems.isEmpty()) {
                    DesformSuperQuery leftFilter = new DesformSuperQuery();
                    leftFilter.setMatchType(MatchTypeEnum.AND);
                    leftFilter.setQueryItems(leftFilterItems);
                    sqGroup.addSuperQuery(leftFilter);
                }
            }
        }

        // The calendar and view filter values already in valueMap are returned even when no
        // gathered query exists.
        if (!sqGroup.hasQuery()) return valueMap;

        SqlConditionBuilder sqlGen = new SqlConditionBuilder(designForm);
        // The gathered queries are joined by sqGroup's match type, which this method never sets.
        sqlGen.setValueKeyPrefix("SYS_");
        String dataIdSql = this.buildDataIdSql(designForm, sqGroup, sqlGen);
        if (oConvertUtils.isNotEmpty(dataIdSql)) {
            wrapper.inSql("id", dataIdSql);
            valueMap.putAll(sqlGen.getValueMap());
        }
        return valueMap;
    }

    /**
     * Joins the groups into "<prefix> WHERE data_id IN (s1) <match> data_id IN (s2) ...", where
     * the prefix comes from the builder and <match> is the string form of the group's match type.
     * For two groups under AND this yields "<prefix> WHERE  data_id IN (s1)  AND  data_id IN (s2)
     * ". Groups whose SQL is empty are skipped. The method returns null for an empty list or when
     * every group is empty.
     */
    private String buildDataIdSql(DesignForm designForm,
                                  DesformSuperQueryGroup superQueryGroup,
                                  SqlConditionBuilder sqlGen) {
        // 从高级查询中构建sql语句
        MatchTypeEnum groupMatchType = superQueryGroup.getMatchType();
        List<DesformSuperQuery> sqGroupList = superQueryGroup.getSuperQueryGroup();

        if (CollectionUtils.isEmpty(sqGroupList)) {
            return null;
        }
        StringBuilder sqlBuilder = null;
        int count = 0;
        for (int i = 0; i < sqGroupList.size(); i++) {
            DesformSuperQuery sqGroupItem = sqGroupList.get(i);
            String groupItemSql = this.buildItemsSql(sqGroupItem, sqlGen);
            if (oConvertUtils.isEmpty(groupItemSql)) continue;

            if (sqlBuilder == null) {
                sqlBuilder = new StringBuilder();
                sqlBuilder.append(sqlGen.getSqlPrefix());
                sqlBuilder.append(" WHERE ");
            }
            // count only grows for non-empty groups, so the joiner never comes before the first
            // clause.
            if (++count > 1) sqlBuilder.append(" ").append(groupMatchType).append(" ");
            sqlBuilder.append(" data_id IN (").append(groupItemSql).append(") ");
        }
        return sqlBuilder == null? null : sqlBuilder.toString();
    }

    /**
     * Each item's SQL is built with the previous non-empty result and the group's match type
     * passed in, and the last non-empty result is returned as the group's SQL. An item that yields
     * empty SQL leaves the previous result in place; no items, or all empty, give null.
     */
    private String buildItemsSql(DesformSuperQuery sqGroupItem, SqlConditionBuilder sqlGen) {
        List<SuperQueryItem> queryItems = sqGroupItem.getQueryItems();
        if (CollectionUtils.isEmpty(queryItems)) return null;
        MatchTypeEnum matchType = sqGroupItem.getMatchType();
        String lastItemSql = null;
        for (SuperQueryItem queryItem: queryItems) {
            String sql = sqlGen.buildItemSql(queryItem, matchType, lastItemSql);
            if (oConvertUtils.isEmpty(sql)) continue;
            lastItemSql = sql;
        }
        return lastItemSql;
    }

    /**
     * Example: excludeIds "a,b" adds NOT IN ('a','b') on id. The split parts are not trimmed.
     */
    private void applyIdFilters(QueryWrapper<DesignFormData> wrapper, DesformExtentdParam extendParams) {
        if (oConvertUtils.isNotEmpty(extendParams.getExcludeIds())) {
            List<String> excludeIdsList = Arrays.asList(extendParams.getExcludeIds().split(","));
            if (!CollectionUtils.isEmpty(excludeIdsList)) {
                wrapper.notIn("id", excludeIdsList);
            }
        }
        Map<String, String[]> parameterMap = extendParams.getParameterMap();
        if (CollectionUtils.isEmpty(parameterMap)) return;

        // Only the "id" parameter is used. Its values are joined and split again, so ["a,b","c"]
        // becomes the list [a, b, c] for an IN clause; with no values nothing is added.
        for (String field: parameterMap.keySet()) {
            if ("id".equals(field)) {
                String[] values = parameterMap.get(field);
                if (values == null || values.length == 0) break;
                values = String.join(",", values).split(",");
                wrapper.in("id", Arrays.asList(values));
                break;
            }
        }
    }
}
