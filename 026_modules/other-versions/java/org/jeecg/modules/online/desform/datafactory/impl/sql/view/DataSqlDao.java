/*
 * Builds the query conditions used to list design form data rows in the SQL store.
 * generateConditions restricts a MyBatis-Plus wrapper to one form code and a del_flag value, then
 * narrows it with "id IN (subquery)" clauses. buildQueryMap produces these clauses from the
 * request parameters, the list view settings and the user's data permissions. buildGroupSql and
 * buildQuerySql turn query groups into SQL text through a SuperQueryWrapper, which also collects
 * the bind values. The wrapper and the merged bind values are returned together in a
 * SuperQuerySqlConditions. Each subquery gets its own wrapper with its own value-key prefix, and
 * all their value maps are merged into one map.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.view;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.jeecg.modules.online.desform.datafactory.impl.sql.condition.SuperQueryWrapper;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("desformDataDaoSqlImpl")
@Conditional(SqlDataFactoryCondition.class)
public class DataSqlDao implements IDesformDataDao {
    private static final Logger logger = LoggerFactory.getLogger(DataSqlDao.class);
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
    public boolean insert(String desformCode, DesignFormData designFormData) {
        return false;
    }

    @Override
    public <T> T generateConditions(DesignForm designForm, DesformSuperQueryGroup superQueryGroup, ListViewModel listViewModel, DesformExtentdParam extendParam) {
        final SuperQuerySqlConditions conditions = new SuperQuerySqlConditions();
        String desformCode = designForm.getDesformCode();
        // A null view model is replaced by an empty one, so buildQueryMap can call its getters
        // without null checks.
        ListViewModel finalListViewModel = listViewModel != null ? listViewModel : new ListViewModel();
        DesformExtentdParam finalExtendParam = extendParam;
        // Without extension parameters, the username comes from the token of the current HTTP
        // request, so this path needs a request context.
        if (finalExtendParam == null) {
            finalExtendParam = new DesformExtentdParam();
            //扩展参数开始
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            finalExtendParam.setUsername(username);
        }
        QueryWrapper<DesignFormData> queryWrapper = new QueryWrapper<>();
        // Every result is limited to the given form code; each later filter is added on top of
        // this condition.
        queryWrapper.eq("desform_code", desformCode);
        Map<String, Object> valueMap = this.buildQueryMap(designForm, finalListViewModel, finalExtendParam, queryWrapper);
        if (!valueMap.isEmpty()) {
            conditions.putAllValueMap(valueMap);
        }
        // The caller's own query group becomes a separate id subquery. Its SQL is also kept as
        // userDataIdSql, and its values are merged even when it produces no SQL.
        if (superQueryGroup != null && superQueryGroup.hasQuery()) {
            SuperQueryWrapper sqlWrapper = new SuperQueryWrapper(designForm);
            String sql = this.buildGroupSql(designForm, superQueryGroup, sqlWrapper);
            if (oConvertUtils.isNotEmpty(sql)) {
                queryWrapper.inSql("id", sql);
                conditions.setUserDataIdSql(sql);
            }
            conditions.putAllValueMap(sqlWrapper.getValueMap());
        }
        // The id include and exclude filters are applied after all subqueries. They read only the
        // extension parameters.
        applyIdFilters(queryWrapper, finalExtendParam);
        conditions.setQueryWrapper(queryWrapper);
        // Callers always receive a non-null value map, even when no filter produced any values.
        if (conditions.getValueMap() == null) {
            conditions.setValueMap(new HashMap<>());
        }
        // Unchecked cast: the caller's T must accept a SuperQuerySqlConditions, or the caller's
        // assignment throws ClassCastException.
        return (T) conditions;
    }

    /**
     * Adds the del_flag filter and up to three id IN subqueries (calendar, view filter, combined
     * system filters) directly to queryWrapper. It returns only the bind values those subqueries
     * need. Simple filters are gathered in queryFilters and emitted together at the end.
     */
    private Map<String, Object> buildQueryMap(final DesignForm designForm, ListViewModel finalListViewModel, DesformExtentdParam finalExtendParam, QueryWrapper<DesignFormData> queryWrapper) {
        String username = finalExtendParam.getUsername();
        String desformCode = designForm.getDesformCode();
        Map<String, String[]> parameterMap = finalExtendParam.getParameterMap();
        Map<String, Object> paramsMap = new HashMap<>();
        DesformSuperQueryGroup queryFilters = new DesformSuperQueryGroup();
        // With no del_flag parameter, only rows with INDEX_ZERO are listed. A non-numeric value
        // such as "x" makes Integer.parseInt throw NumberFormatException.
        String delFlag = DesformQueryUtils.getParamValue("del_flag", parameterMap);
        if (oConvertUtils.isEmpty(delFlag)) {
            queryWrapper.eq("del_flag", DesformConstants.INDEX_ZERO);
        } else {
            queryWrapper.eq("del_flag", Integer.parseInt(delFlag));
        }
        DesformSuperQuery parameterQuery = DesformQueryUtils.buildFieldQuery(finalListViewModel.getFieldList(), parameterMap);
        if (parameterQuery != null && parameterQuery.hasQuery()) {
            queryFilters.addSuperQuery(parameterQuery);
        }
        DesformSuperQuery parentQuery = DesformQueryUtils.buildParentQuery(finalExtendParam.getParentField(), finalExtendParam.getParentId());
        if (parentQuery != null && parentQuery.hasQuery()) {
            queryFilters.addSuperQuery(parentQuery);
        }
        // Only card views add their group query to the combined filters.
        if ("card".equals(finalListViewModel.getType())) {
            DesformSuperQuery groups = finalListViewModel.getGroupQuery();
            if (groups != null && groups.hasQuery()) {
                queryFilters.addSuperQuery(groups);
            }
        }
        // Calendar views filter by their date columns in a separate subquery with the
        // CALENDAR_FIELD_ value prefix. This subquery is not joined into queryFilters.
        if ("calendar".equals(finalListViewModel.getType())) {
            List calendarColumnList = finalListViewModel.getCalendarColumnList();
            if (!CollectionUtils.isEmpty(calendarColumnList)) {
                DesformSuperQueryGroup calendarDateFieldSuperQueryGroup = DesformQueryUtils.getCalendarDateFieldSuperQueryGroup(calendarColumnList, parameterMap);
                if (calendarDateFieldSuperQueryGroup != null && calendarDateFieldSuperQueryGroup.hasQuery()) {
                    SuperQueryWrapper sqlWrapper = new SuperQueryWrapper(designForm);
                    sqlWrapper.setValueKeyPrefix("CALENDAR_FIELD_");
                    String sql = this.buildGroupSql(designForm, calendarDateFieldSuperQueryGroup, sqlWrapper);
                    if (oConvertUtils.isNotEmpty(sql)) {
                        queryWrapper.inSql("id", sql);
                        paramsMap.putAll(sqlWrapper.getValueMap());
                    }
                }
            }
        }
        // Data permission rules for this form and user are added to the combined filters, so they
        // are applied together with the other simple filters.
        DesformSuperQuery authQuery = desformAuthService.queryAuthData(desformCode, username);
        if (authQuery != null && authQuery.hasQuery()) {
            queryFilters.addSuperQuery(authQuery);
        }
        // A view's query group takes precedence; a single super query is used only when no group
        // has conditions, and is first wrapped into a group.
        DesformSuperQueryGroup superQueryGroup = null;
        if (finalListViewModel.getSuperQueryGroup() != null && finalListViewModel.getSuperQueryGroup().hasQuery()) {
            superQueryGroup = finalListViewModel.getSuperQueryGroup();
        } else if (finalListViewModel.getSuperQuery() != null && finalListViewModel.getSuperQuery().hasQuery()) {
            superQueryGroup = DesformQueryUtils.toSuperQueryGroup(finalListViewModel.getSuperQuery());
        }
        if (superQueryGroup != null && superQueryGroup.hasQuery()) {
            SuperQueryWrapper sqlWrapper = new SuperQueryWrapper(designForm);
            sqlWrapper.setValueKeyPrefix("VIEW_FILTER_");
            String sql = this.buildGroupSql(designForm, superQueryGroup, sqlWrapper);
            if (oConvertUtils.isNotEmpty(sql)) {
                queryWrapper.inSql("id", sql);
                paramsMap.putAll(sqlWrapper.getValueMap());
            }
        }
        List queryList = finalListViewModel.getQueryList();
        if (!CollectionUtils.isEmpty(queryList)) {
            DesformSuperQuery queryParam = DesformQueryUtils.buildQueryListQuery(queryList, parameterMap);
            if (queryParam.hasQuery()) {
                queryFilters.addSuperQuery(queryParam);
            }
        }
        // Only the parameter whose key equals the left filter field is used. Its values are joined
        // with commas into one EQ item, so ["a","b"] becomes "a,b". A blank join adds nothing, and
        // the loop stops after the matching key.
        if (oConvertUtils.isNotEmpty(finalListViewModel.getLeftFilterField())) {
            String leftFilterField = finalListViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List<SuperQueryItem> items = new ArrayList<>();
                for (String key : parameterMap.keySet()) {
                    if (!key.equals(leftFilterField)) {
                        continue;
                    }
                    String[] values = parameterMap.get(leftFilterField);
                    if (values != null && values.length > 0) {
                        String valueString = String.join(",", values);
                        if (!valueString.trim().isEmpty()) {
                            items.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), leftFilterField, valueString, QueryRuleEnum.EQ));
                        }
                    }
                    break;
                }
                if (!items.isEmpty()) {
                    DesformSuperQuery superQuery = new DesformSuperQuery();
                    superQuery.setMatchType(MatchTypeEnum.AND);
                    superQuery.setQueryItems(items);
                    queryFilters.addSuperQuery(superQuery);
                }
            }
        }
        // All collected simple filters become one SYS_-prefixed subquery. They are joined by the
        // match type of the freshly created group.
        if (queryFilters.hasQuery()) {
            SuperQueryWrapper sqlWrapper = new SuperQueryWrapper(designForm);
            sqlWrapper.setValueKeyPrefix("SYS_");
            String sql = this.buildGroupSql(designForm, queryFilters, sqlWrapper);
            if (oConvertUtils.isNotEmpty(sql)) {
                queryWrapper.inSql("id", sql);
                paramsMap.putAll(sqlWrapper.getValueMap());
            }
        }
        return paramsMap;
    }


    /**
     * Returns null when the group is empty or every query yields empty SQL. Otherwise it returns
     * "prefix WHERE data_id IN (q1) <match> data_id IN (q2) ...", using the match type's string
     * form as the connector.
     */
    private String buildGroupSql(final DesignForm designForm, final DesformSuperQueryGroup superQueryGroup, final SuperQueryWrapper sqlWrapper) {
        MatchTypeEnum matchType = superQueryGroup.getMatchType();
        List<DesformSuperQuery> queryGroup = superQueryGroup.getSuperQueryGroup();
        if (CollectionUtils.isEmpty(queryGroup)) {
            return null;
        }
        int count = 0;
        StringBuilder sqlBuilder = null;
        for (int i = 0; i < queryGroup.size(); i++) {
            DesformSuperQuery query = queryGroup.get(i);
            String sql = this.buildQuerySql(query, sqlWrapper);
            if (oConvertUtils.isEmpty(sql)) {
                continue;
            }
            if (sqlBuilder == null) {
                sqlBuilder = new StringBuilder();
                sqlBuilder.append(sqlWrapper.getSqlPrefix());
                sqlBuilder.append(" WHERE ");
            }
            // count only counts non-empty pieces, so the first kept piece gets no connector even
            // when earlier queries were skipped.
            count++;
            if (count > 1) {
                sqlBuilder.append(" ").append(matchType).append(" ");
            }
            sqlBuilder.append(" data_id IN (").append(sql).append(") ");
        }
        return sqlBuilder == null ? null : sqlBuilder.toString();
    }

    /**
     * Each item is passed the SQL built so far, so the wrapper extends it step by step. The result
     * is the last non-empty SQL, or null when there are no items or none of them yields SQL.
     */
    private String buildQuerySql(final DesformSuperQuery superQuery, final SuperQueryWrapper sqlWrapper) {
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if (CollectionUtils.isEmpty(queryItems)) {
            return null;
        }
        MatchTypeEnum matchType = superQuery.getMatchType();
        String sql = null;
        for (SuperQueryItem queryItem : queryItems) {
            String subSql = sqlWrapper.buildSubQuerySql(queryItem, matchType, sql);
            if (oConvertUtils.isEmpty(subSql)) {
                continue;
            }
            sql = subSql;
        }
        return sql;
    }

    private void applyIdFilters(QueryWrapper<DesignFormData> queryWrapper, final DesformExtentdParam extentdParam) {
        if (oConvertUtils.isNotEmpty(extentdParam.getExcludeIds())) {
            List<String> excludeIds = Arrays.asList(extentdParam.getExcludeIds().split(","));
            // The check is needed because a string such as "," splits into zero elements; in that
            // case no notIn clause is added.
            if (!CollectionUtils.isEmpty(excludeIds)) {
                queryWrapper.notIn("id", excludeIds);
            }
        }
        Map<String, String[]> parameterMap = extentdParam.getParameterMap();
        if (CollectionUtils.isEmpty(parameterMap)) {
            return;
        }
        for (String fieldKey : parameterMap.keySet()) {
            if (!"id".equals(fieldKey)) {
                continue;
            }
            String[] values = parameterMap.get(fieldKey);
            if (values == null || values.length == 0) {
                break;
            }
            // Joining then splitting accepts both ["a,b"] and ["a","b"], giving the id list [a, b]
            // in each case. Only the "id" key is used, and the loop ends after it.
            String valueString = String.join(",", values);
            List<String> ids = Arrays.asList(valueString.split(","));
            queryWrapper.in("id", ids);
            break;
        }
    }
}
