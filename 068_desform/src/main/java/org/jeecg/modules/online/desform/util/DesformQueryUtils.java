/*
 * Turns form-list request input into MongoDB filters, sorts and aggregation stages. Advanced-query
 * text is parsed into DesformSuperQuery objects: URL-encoded JSON, either grouped or in the legacy
 * shape, plus plain request parameters, calendar date ranges, a global keyword and parent links.
 * These objects become Spring Data Criteria through toCriteria, groupToCriteria and
 * itemsToCriteria, which leave each item's operator to MongoCriteriaBuilder. Sort specs go from
 * parseOrderItems to OrderItem lists, and then to a Query sort or to aggregation stages. Linkage
 * rules add $lookup and $addFields stages and store the query items they generate back on the
 * caller's LinkageVal. The class holds no state of its own, but several methods change the objects
 * passed in.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.convert.QueryValueConverter;
import org.jeecg.modules.online.desform.mongo.helper.DesignFormDataHelper;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.LinkageVal;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.AddFieldsOperation;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * Static helpers only; the log calls print both raw and decoded query strings and the built
 * criteria, which helps when tracing why a list filter matched nothing.
 */
@Slf4j
public class DesformQueryUtils {

    /**
     * 判断是否有高级查询且是新版本的
     * @param superQueryStr superQueryStr
     * @return boolean
     */
    public static boolean isSuperQueryGroup(String superQueryStr) {
        // %22superQueryGroup%22 is the URL-encoded form of the quoted JSON key, so the test runs
        // on the still-encoded string; an already decoded string, a legacy string without that
        // key, or null or empty input returns false.
        return oConvertUtils.isNotEmpty(superQueryStr) && superQueryStr.contains("%22superQueryGroup%22");
    }

    /**
     * 解析旧版链接中url附带的查询参数和id参数
     *
     * @param superQueryStr
     * @param parameterMap
     * @return
     * @throws UnsupportedEncodingException
     */
    public static DesformSuperQuery parseSuperQueryWithIds(String superQueryStr, Map<String, String[]> parameterMap)
            throws UnsupportedEncodingException {
        // The legacy string is parsed first; of the request parameters only id is looked at, and
        // every other key in the map is ignored here.
        DesformSuperQuery desformSuperQuery = parseSuperQuery(superQueryStr);
        if (parameterMap == null || parameterMap.isEmpty()) {
            return desformSuperQuery;
        }
        for (String field : parameterMap.keySet()) {
            if ("id".equals(field)) {
                String[] values = parameterMap.get(field);
                if (values != null && values.length > 0) {
                    // Several id values are joined into one comma-separated value, e.g. id=a&id=b
                    // becomes "a,b", and added as an IN item on the Mongo _id field alongside the
                    // parsed items.
                    String inValues = String.join(",", values);
                    desformSuperQuery.add(new SuperQueryItem("string", "_id", inValues, QueryRuleEnum.IN));
                }
                // Stops at the first id key, so the loop never adds more than one id item.
                break;
            }
        }
        return desformSuperQuery;
    }


    /**
     * 解析新版表单查询附带的查询条件和查询参数
     *
     * @param superQueryGroup
     * @param parameterMap
     * @return
     * @throws UnsupportedEncodingException
     */
    public static DesformSuperQueryGroup parseSuperQueryGroup(String superQueryGroup, Map<String, String[]> parameterMap)
            throws UnsupportedEncodingException {
        log.info("superQueryGroup 原生 = {}", superQueryGroup);
        // 1.先对url中的特殊字符进行解码
        String superQueryGroupStringDecode = URLDecoder.decode(superQueryGroup, "UTF-8");
        log.info("superQueryGroup 解码 = {}", superQueryGroupStringDecode);
        // 2.解析高级查询条件
        DesformSuperQueryGroup desformSuperQueryGroup = new DesformSuperQueryGroup();
        List<DesformSuperQuery> desformSuperQueryList = new ArrayList<>();
        JSONObject superQueryGroupJson = JSON.parseObject(superQueryGroupStringDecode);
        // The decoded JSON must carry a superQueryGroup array; each non-empty element becomes one
        // DesformSuperQuery in the group.
        JSONArray superQueryParams = superQueryGroupJson.getJSONArray("superQueryGroup");
        for (int i = 0; i < superQueryParams.size(); i++) {
            JSONObject desformSuperQueryJson = superQueryParams.getJSONObject(i);
            // Empty objects are skipped, so they never add a member that has no items.
            if (desformSuperQueryJson.isEmpty()) {
                continue;
            }
            DesformSuperQuery desformSuperQuery = parseSuperQueryObject(desformSuperQueryJson);
            desformSuperQueryList.add(desformSuperQuery);
        }
        // A missing or unknown matchType falls back to AND, both here for the group and in
        // parseSuperQueryObject for each member.
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(superQueryGroupJson.getString("matchType"));
        desformSuperQueryGroup.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        desformSuperQueryGroup.setSuperQueryGroup(desformSuperQueryList);
        return desformSuperQueryGroup;
    }

    /**
     * Reads one group element of the form {matchType, queryItems}; no URL decoding happens here
     * because parseSuperQueryGroup already decoded the whole string.
     */
    public static DesformSuperQuery parseSuperQueryObject(JSONObject desformSuperQueryJson)
            throws UnsupportedEncodingException {
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(desformSuperQueryJson.getString("matchType"));
        JSONArray queryItems = desformSuperQueryJson.getJSONArray("queryItems");
        List<SuperQueryItem> queryItemsList = parseSuperQueryItems(queryItems);
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();
        desformSuperQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        desformSuperQuery.addAll(queryItemsList);
        return desformSuperQuery;
    }

    /**
     * Legacy shape: the outer JSON is parsed as given, and only the string value of
     * superQueryParams is URL-decoded and then parsed as an array; absent or empty params yield a
     * query with no items and match type AND unless one was given.
     */
    public static DesformSuperQuery parseSuperQuery(String superQueryString) throws UnsupportedEncodingException {
        JSONObject superQueryJson = JSON.parseObject(superQueryString);
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(superQueryJson.getString("matchType"));
        String superQueryParams = superQueryJson.getString("superQueryParams");
        JSONArray rules = new JSONArray();
        if (oConvertUtils.isNotEmpty(superQueryParams)) {
            superQueryParams = URLDecoder.decode(superQueryParams, "UTF-8");
            rules = JSON.parseArray(superQueryParams);
        }
        List<SuperQueryItem> superQueryList = parseSuperQueryItems(rules);
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();
        desformSuperQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        desformSuperQuery.addAll(superQueryList);
        return desformSuperQuery;
    }

    /**
     * Each array element becomes a SuperQueryItem through its JSON constructor; a null or empty
     * array gives an empty list, and the method never returns null.
     */
    public static List<SuperQueryItem> parseSuperQueryItems(JSONArray rules) {
        List<SuperQueryItem> superQueryList = new ArrayList<>();
        if (rules != null && !rules.isEmpty()) {
            for (int i = 0; i < rules.size(); i++) {
                JSONObject originalJson = rules.getJSONObject(i);
                superQueryList.add(new SuperQueryItem(originalJson));
            }
        }
        return superQueryList;
    }

    /**
     * Entry point that picks the grouped or legacy parser; it returns null for empty input or when
     * decoding fails, so callers must accept null as "no advanced query".
     */
    public static DesformSuperQueryGroup autoParseSuperQueryGroup(String superQuery, Map<String, String[]> parameterMap) {
        try {
            if (oConvertUtils.isEmpty(superQuery)) {
                return null;
            }

            if (isSuperQueryGroup(superQuery)) {
                return parseSuperQueryGroup(superQuery, parameterMap);
            } else {
                // url传参的兼容旧版的
                DesformSuperQuery superQueryItems = parseSuperQueryWithIds(superQuery, parameterMap);
                superQueryItems.setParameterMap(parameterMap);
                return wrapSuperQueryGroup(superQueryItems);
            }
        } catch (UnsupportedEncodingException protocolException) {
            log.error("高级查询条件解析异常", protocolException);
        }
        return null;
    }

    /**
     * Wraps one query as the only member of an AND group so grouped and legacy input reach
     * groupToCriteria in the same shape; the member is built from the match type and item list
     * only.
     */
    public static DesformSuperQueryGroup wrapSuperQueryGroup(DesformSuperQuery superQuery) {
        if (superQuery == null) {
            return null;
        }
        DesformSuperQueryGroup superQueryGroup = new DesformSuperQueryGroup();
        superQueryGroup.setMatchType(MatchTypeEnum.AND);
        DesformSuperQuery copySuperQuery = new DesformSuperQuery();
        copySuperQuery.setMatchType(superQuery.getMatchType());
        copySuperQuery.setQueryItems(superQuery.getQueryItems());
        List<DesformSuperQuery> list = new ArrayList<>();
        list.add(copySuperQuery);
        superQueryGroup.setSuperQueryGroup(list);
        return superQueryGroup;
    }

    /**
     * 构建查询条件
     *
     * @param superQuery
     * @return
     */
    public static Query fillMongoQuery(DesformSuperQuery superQuery) {
        // A null superQuery gives a Query with no criteria at all, which matches every document.
        Query query = new Query();
        if (superQuery == null) {
            return query;
        } else {
            List<Criteria> criteriaList = new ArrayList<>();
            // id in
            List<String> idList = superQuery.getIdList();
            if (idList != null && idList.size() > 0) {
                Criteria idCriteria = new Criteria("_id").in(idList);
                criteriaList.add(idCriteria);
            }
            // super query condition
            Criteria criteria = toCriteria(superQuery);
            if (criteria != null) {
                criteriaList.add(criteria);
            }
            // Criteria are attached only when something was built, so an empty input never
            // produces an empty $and.
            if (criteriaList.size() > 0) {
                query.addCriteria(new Criteria().andOperator(criteriaList));
            }
        }
        log.info("MongoDB 查询条件: {}", query);
        return query;
    }



    /**
     * 构建日历查询条件
     *
     * @param calendarColumnList
     * @param parameterMap
     * @return
     */
    public static Criteria buildCalendarCriteria(List<CalendarColumn> calendarColumnList, Map<String, String[]> parameterMap) {
        // Each calendar column gives one AND clause over its own begin and end fields, and the
        // column clauses are ORed together.
        List<Criteria> all = new ArrayList<>();
        // Missing parameters come back from getFirstParameter as an empty string, so the checks
        // below simply skip that bound.
        String beginValue = getFirstParameter("begin_date", parameterMap);
        String endValue = getFirstParameter("end_date", parameterMap);
        for (CalendarColumn cc : calendarColumnList) {
            List<Criteria> criteriaList = new ArrayList<>();
            String beginDateField = cc.getBeginDateField();
            if (oConvertUtils.isNotEmpty(beginDateField) && oConvertUtils.isNotEmpty(beginValue)) {
                // Both bounds are parsed with the shared datetime format pattern; the begin field
                // must be on or after the begin value, and the end field on or before the end
                // value.
                Date beginDate = DateUtils.str2Date(beginValue, DateUtils.datetimeFormat.get());
                criteriaList.add(new Criteria(beginDateField).gte(beginDate));
            }
            String endDateField = cc.getEndDateField();
            if (oConvertUtils.isNotEmpty(endDateField) && oConvertUtils.isNotEmpty(endValue)) {
                Date endDate = DateUtils.str2Date(endValue, DateUtils.datetimeFormat.get());
                criteriaList.add(new Criteria(endDateField).lte(endDate));
            }
            // A column that has neither field configured, or whose bounds were not sent, adds
            // nothing.
            if (criteriaList.size() > 0) {
                Criteria criteria = new Criteria().andOperator(criteriaList);
                all.add(criteria);
            }
        }
        // Example: column A with start and finish fields and column B with only a due field, given
        // both dates, gives (start >= begin AND finish <= end) OR (due >= begin); if no clause was
        // built the result is null.
        if (all.size() > 0) {
            return new Criteria().orOperator(all);
        }
        return null;
    }

    /**
     * 构建日历查询条件
     *
     * @param calendarColumnList
     * @param parameterMap
     * @return
     */
    public static DesformSuperQueryGroup getCalendarDateFieldSuperQueryGroup(List<CalendarColumn> calendarColumnList, Map<String, String[]> parameterMap) {
        // Same selection as buildCalendarCriteria, but it emits SuperQueryItems typed with the
        // column's type, so the values are later converted through itemsToCriteria instead of
        // being used directly as Dates.
        DesformSuperQueryGroup sqGroup = new DesformSuperQueryGroup();
        String beginValue = getFirstParameter("begin_date", parameterMap);
        String endValue = getFirstParameter("end_date", parameterMap);

        for (CalendarColumn column : calendarColumnList) {
            DesformSuperQuery superQuery = new DesformSuperQuery();
            String type = column.getType();
            String beginDateField = column.getBeginDateField();
            if (oConvertUtils.isNotEmpty(beginDateField) && oConvertUtils.isNotEmpty(beginValue)) {
                Date beginDate = DateUtils.str2Date(beginValue, DateUtils.datetimeFormat.get());
                // The parsed date is passed on as its epoch-millisecond value in string form, with
                // GE for the begin field and LE for the end field.
                superQuery.add(new SuperQueryItem(type, beginDateField, String.valueOf(beginDate.getTime()), QueryRuleEnum.GE));
            }
            String endDateField = column.getEndDateField();
            if (oConvertUtils.isNotEmpty(endDateField) && oConvertUtils.isNotEmpty(endValue)) {
                Date endDate = DateUtils.str2Date(endValue, DateUtils.datetimeFormat.get());
                superQuery.add(new SuperQueryItem(type, endDateField, String.valueOf(endDate.getTime()), QueryRuleEnum.LE));
            }
            if (superQuery.hasQuery()) {
                sqGroup.addSuperQuery(superQuery);
            }
        }
        // Members are ORed, so a record matches if it falls in the range of any calendar column;
        // null when no column got a bound.
        if (sqGroup.hasQuery()) {
            sqGroup.setMatchType(MatchTypeEnum.OR);
            return sqGroup;
        }
        return null;
    }


    public static Criteria buildKeywordCriteria(List<FieldOption> top5List, Map<String, String[]> parameterMap) {
        // The keyword comes from the global_keyword parameter; a missing keyword or an empty field
        // list means no keyword filter at all, and the method returns null.
        String keyword = getFirstParameter("global_keyword", parameterMap);
        if (oConvertUtils.isEmpty(keyword)) {
            return null;
        }
        if (top5List == null || top5List.size() == 0) {
            return null;
        }
        List<Criteria> all = new ArrayList<>();
        for (FieldOption fieldOption : top5List) {
            String type = fieldOption.getType();
            String field = fieldOption.getField();
            // 根据组件类型设置过滤条件
            if (WidgetTypes.INPUT.getType().equals(type) || WidgetTypes.TEXTAREA.getType().equals(type)
                    || WidgetTypes.EMAIL.getType().equals(type) || WidgetTypes.PHONE.getType().equals(type)) {
                // Pattern.quote makes the keyword literal, so "a.b" matches only text that
                // contains "a.b" somewhere, ignoring case, and not "axb".
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*", Pattern.CASE_INSENSITIVE);
                all.add(new Criteria(field).regex(pattern));
            } else if (WidgetTypes.MONEY.getType().equals(type) || WidgetTypes.NUMBER.getType().equals(type)) {
                try {
                    // Money and number fields are compared for exact Decimal128 equality; if the
                    // conversion throws, the field is skipped with a log line, so "abc" adds no
                    // numeric clause while text fields are still searched.
                    Decimal128 decimal = QueryValueConverter.toDecimal128(keyword);
                    if (decimal != null) {
                        all.add(new Criteria(field).is(decimal));
                    }
                } catch (Exception e) {
                    log.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }
            } else if (WidgetTypes.INTEGER.getType().equals(type)) {
                try {
                    // Integer fields need Integer.parseInt to succeed: "12" matches the stored
                    // value 12, while "12.5" or "abc" skips the field.
                    Integer integer = Integer.parseInt(keyword);
                    all.add(new Criteria(field).is(integer));
                } catch (Exception e) {
                    log.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }
            } else if (WidgetTypes.AUTO_NUMBER.getType().equals(type)) {
                // Auto-number fields are matched as literal, case-insensitive substrings, the same
                // as text fields.
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*", Pattern.CASE_INSENSITIVE);
                all.add(new Criteria(field).regex(pattern));
            }
        }
        // A record matches if any field matches; widget types not listed above add nothing; null
        // when no clause was built.
        if (!all.isEmpty()) {
            return new Criteria().orOperator(all);
        }
        return null;
    }

    /**
     * Picks the same fields as buildKeywordCriteria but returns OR-matched SuperQueryItems, so
     * value conversion happens later in itemsToCriteria.
     */
    public static DesformSuperQuery buildKeywordSuperQuery(List<FieldOption> top5List, Map<String, String[]> parameterMap) {
        if (CollectionUtils.isEmpty(top5List)) {
            return null;
        }
        String keyword = getFirstParameter("global_keyword", parameterMap);
        if (oConvertUtils.isEmpty(keyword)) {
            return null;
        }
        DesformSuperQuery superQuery = new DesformSuperQuery();
        for (FieldOption fieldOption : top5List) {
            String type = fieldOption.getType();
            String field = fieldOption.getField();
            SuperQueryItem queryItem = null;
            if (WidgetTypes.INPUT.getType().equals(type) || WidgetTypes.TEXTAREA.getType().equals(type)
                    || WidgetTypes.EMAIL.getType().equals(type) || WidgetTypes.PHONE.getType().equals(type)) {
                queryItem = new SuperQueryItem(type, field, keyword, QueryRuleEnum.LIKE);
            } else if (WidgetTypes.MONEY.getType().equals(type) || WidgetTypes.NUMBER.getType().equals(type) || WidgetTypes.INTEGER.getType().equals(type)) {
                try {
                    // The BigDecimal parse only checks that the keyword is numeric and the raw
                    // string is kept; unlike buildKeywordCriteria, integer fields accept "12.5"
                    // here.
                    new BigDecimal(keyword);
                    queryItem = new SuperQueryItem(type, field, keyword, QueryRuleEnum.EQ);
                } catch (Exception e) {
                    // A non-numeric keyword skips only this numeric field; the other fields are
                    // still added.
                    continue;
                }
            } else if (WidgetTypes.AUTO_NUMBER.getType().equals(type)) {
                queryItem = new SuperQueryItem(type, field, keyword, QueryRuleEnum.LIKE);
            }
            if (queryItem != null) {
                superQuery.add(queryItem);
            }
        }
        // Null when no field produced an item, so callers can tell "no keyword filter" apart from
        // an empty query.
        if (superQuery.hasQuery()) {
            superQuery.setMatchType(MatchTypeEnum.OR);
            return superQuery;
        }
        return null;
    }

    /**
     * 获取第一个指定名称的参数值
     *
     * @param field
     * @param parameterMap
     * @return
     */
    public static String getFirstParameter(String field, Map<String, String[]> parameterMap) {
        // The empty-string default is returned for a null map, an absent key, or a null or empty
        // value array.
        String value = "";

        if (parameterMap == null) {
            return value;
        }
        // Only an exact, case-sensitive key match counts, and only the first value of that key is
        // used; any further values are ignored.
        for (String key : parameterMap.keySet()) {
            if (!key.equals(field)) {
                continue;
            }
            String[] values = parameterMap.get(field);
            if (values != null && values.length > 0) {
                value = values[0];
            }
            break;
        }
        return value;
    }

    /**
     * my_mine @我的拥有者查询
     *
     * @param designForm
     * @param username
     * @return
     */
    public static Criteria buildOwnerCriteria(DesignForm designForm, String username, List<String> roleCodeList, List<String> departIdList) {
        // The create_by clause is always present, so the final $or is never empty even when the
        // form has no owner widgets.
        List<Criteria> all = new ArrayList<>();
        // OR 条件
        Criteria ownerCriteria = new Criteria("create_by").is(username);
        all.add(ownerCriteria);
        List<DesformWidget> widgets = DesignFormDataHelper.findAuthWidgets(designForm, "owners,member");
        // The username is split on commas for user-select fields, e.g. "u1,u2" gives ["u1","u2"],
        // while create_by above is compared with the whole unsplit string.
        List<String> usernameList = Arrays.stream(username.split(",")).collect(Collectors.toList());
        if (widgets != null && widgets.size() > 0) {
            for (DesformWidget widget : widgets) {
                WidgetTypes type = widget.getType();
                String field = widget.getModel();
                // Each owner widget adds an elemMatch on its array field against the matching
                // list; department and role clauses are added only when those lists are non-empty,
                // and other widget types add nothing.
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    all.add(new Criteria(field).elemMatch(new Criteria("$in").is(usernameList)));
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    if (departIdList != null && departIdList.size() > 0) {
                        all.add(new Criteria(field).elemMatch(new Criteria("$in").is(departIdList)));
                    }
                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    if (roleCodeList != null && roleCodeList.size() > 0) {
                        all.add(new Criteria(field).elemMatch(new Criteria("$in").is(roleCodeList)));
                    }
                }
            }
        }
        // The clauses are ORed, so a record is visible if any one of them holds.
        return new Criteria().orOperator(all);
    }


    /**
     * 构建查询条件
     *
     * @param superQuery
     * @return
     */
    public static Criteria toCriteria(DesformSuperQuery superQuery) {
        // Uses the default flag, so date items are not marked for custom timestamp handling.
        return toCriteria(superQuery, false);
    }

    public static Criteria toCriteria(DesformSuperQuery superQuery, boolean isDateString) {
        List<Criteria> criteriaList = toCriteriaList(superQuery, isDateString);
        //② 根据规则构建的条件集合
        if (!CollectionUtils.isEmpty(criteriaList)) {
            // Any match type other than AND, including null, produces an $or.
            if (superQuery.getMatchType() == MatchTypeEnum.AND) {
                return new Criteria().andOperator(criteriaList);
            } else {
                return new Criteria().orOperator(criteriaList);
            }
        }
        // Null when the query yields no criteria; callers test for null instead of an empty
        // clause.
        return null;
    }

    public static Criteria groupToCriteria(DesformSuperQueryGroup superQueryGroup, boolean isDateString) {
        // Null for a null group or one that hasQuery reports as empty.
        if (superQueryGroup == null || !superQueryGroup.hasQuery()) {
            return null;
        }
        MatchTypeEnum matchType = superQueryGroup.getMatchType();
        // A null group match type means AND here, while a null member match type in toCriteria
        // yields OR.
        if (matchType == null) {
            matchType = MatchTypeEnum.AND;
        }
        List<Criteria> criteriaList = new ArrayList<>();
        for (DesformSuperQuery superQuery : superQueryGroup.getSuperQueryGroup()) {
            Criteria criteria = toCriteria(superQuery, isDateString);
            // Members that produce no criteria are skipped so they don't add empty clauses; if
            // none remain the result is null.
            if (criteria == null) {
                continue;
            }
            criteriaList.add(criteria);
        }
        if (criteriaList.isEmpty()) {
            return null;
        }
        Criteria groupCriteria = new Criteria();
        if (matchType == MatchTypeEnum.AND) {
            groupCriteria.andOperator(criteriaList);
        } else {
            groupCriteria.orOperator(criteriaList);
        }
        return groupCriteria;
    }

    public static List<Criteria> toCriteriaList(DesformSuperQuery superQuery, boolean isDateString) {
        // superQuery must be non-null; the method returns null, not an empty list, when there are
        // no items or no criteria come out of them.
        List<SuperQueryItem> superQueryList = superQuery.getQueryItems();
        if (!CollectionUtils.isEmpty(superQueryList)) {
            List<Criteria> criteriaList = itemsToCriteria(superQueryList, isDateString);
            if (!CollectionUtils.isEmpty(criteriaList)) {
                return criteriaList;
            }
        }
        return null;
    }

    public static List<Criteria> itemsToCriteria(List<SuperQueryItem> queryItems, boolean isDateString) {
        // Items are handled in order, and MongoCriteriaBuilder appends zero or more criteria per
        // item into this shared list.
        List<Criteria> criteriaList = new ArrayList<>(queryItems.size());
        for (SuperQueryItem queryItem : queryItems) {
            String val = queryItem.getVal();
            String type = queryItem.getType();
            String field = queryItem.getField();
            // Values containing a #{...} placeholder are resolved through
            // QueryGenerator.getSqlRuleValue first, so the type conversion below sees the resolved
            // text.
            if (val != null && val.indexOf("#{") >= 0) {
                val = QueryGenerator.getSqlRuleValue(val);
            }
            // 选择的时间是年月日情况对时间戳单独处理
            if (isDateString) {
                // The flag is set on the item before convertQueryValue, which is handed the same
                // item.
                queryItem.setCustomSetTimestamp();
            }
            // The conversion uses val after placeholder resolution but before the bracket
            // stripping below, and the builder receives both the converted value and the stripped
            // string.
            Object value = QueryValueConverter.convertQueryValue(type, val, queryItem);
            QueryRuleEnum rule = queryItem.getRule();
            // Items without a rule produce no criteria.
            if (rule != null) {
                if (val != null && val.startsWith("[") && val.endsWith("]")) {
                    // A JSON-array string loses its brackets and quotes, e.g. ["a","b"] becomes
                    // a,b.
                    val = val.substring(1, val.length() - 1).replace("\"", "");
                }
                MongoCriteriaBuilder.buildCriteria(criteriaList, rule, field, value, val, queryItem, isDateString);
            }
        }
        log.info("==== 加密查询规则 criteriaList:{}", JSON.toJSONString(criteriaList));
        return criteriaList;
    }

    public static void appendLinkageOperations(List<AggregationOperation> operations, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // The list view's stored query is handled first and the request query second;
        // listViewModel must be non-null.
        appendLinkageOperations(operations, listViewModel.getSuperQuery());
        appendLinkageOperations(operations, superQuery);
    }

    public static void appendLinkageOperations(List<AggregationOperation> operations, DesformSuperQuery superQuery) {
        if (superQuery == null) {
            return;
        }

        List<SuperQueryItem> superQueryList = superQuery.getQueryItems();
        if (CollectionUtils.isEmpty(superQueryList)) {
            return;
        }
        for (SuperQueryItem queryItem : superQueryList) {
            QueryRuleEnum rule = queryItem.getRule();
            // Only LINKAGE items whose LinkageVal has rules produce stages; all other items are
            // left for the normal criteria path.
            if (rule == null || rule != QueryRuleEnum.LINKAGE) {
                continue;
            }
            LinkageVal lv = queryItem.getLinkageVal();
            if (lv == null || CollectionUtils.isEmpty(lv.getRules())) {
                continue;
            }
            List<SuperQueryItem> addQueryItems = new ArrayList<>();
            // One $lookup per linkage item is added before its $addFields stages, because those
            // stages read the array this lookup writes under the lv.getAs() name.
            operations.add(Aggregation.lookup(lv.getFrom(), lv.getLocalField(), lv.getForeignField(), lv.getAs()));
            for (LinkageVal.Rule lvRule : lv.getRules()) {
                Object queryValue;
                // A rule without a value type is logged and skipped, so it gets no field and no
                // query item.
                if (lvRule.getValueType() == null) {
                    log.error("【查询工作表】值类型为空");
                    continue;
                }
                if (LinkageVal.ValueType.system.equals(lvRule.getValueType())) {
                    // For system values the first element of the value array is a variable name;
                    // it is wrapped as #{name} and resolved through JwtUtil, and an unresolved
                    // value becomes "" so the rule still applies with an empty value.
                    String varName = lvRule.getValue().getString(0);
                    queryValue = JwtUtil.getUserSystemData("#{" + varName + "}", null);
                    if (queryValue == null) {
                        queryValue = "";
                    }
                } else if (LinkageVal.ValueType.fixed.equals(lvRule.getValueType())) {
                    // Fixed values use the first element of the value array as given.
                    queryValue = lvRule.getValue().get(0);
                } else {
                    log.warn("【查询工作表】不识别的值类型【{}】", lvRule.getValueType());
                    queryValue = null;
                }
                if (queryValue == null) {
                    continue;
                }
                String val;
                // List values are joined with commas, e.g. [1, 2] becomes "1,2"; anything else
                // uses toString.
                if (queryValue instanceof List) {
                    List valList = ((List<?>) queryValue).stream().map(Object::toString).collect(Collectors.toList());
                    val = String.join(",", valList);
                } else {
                    val = queryValue.toString();
                }
                // The derived field name joins the lookup alias and the model, e.g. alias ref and
                // model name give ref_name.
                String fieldName = lv.getAs() + "_" + lvRule.getModel();
                // 构建新的查询条件
                SuperQueryItem superQueryItem = new SuperQueryItem(lvRule.getType(), fieldName, val, lvRule.getRule());
                // Rules on create_by or update_by are marked as system fields on the generated
                // item.
                boolean isSystem = "create_by".equals(lvRule.getModel())
                        || "update_by".equals(lvRule.getModel());
                superQueryItem.setIsSystemField(isSystem);
                addQueryItems.add(superQueryItem);
                // mongoDB管道特殊字符
                String linkField = "$" + lv.getAs() + "." + lvRule.getModel();
                Document field = new Document("$arrayElemAt",
                        Arrays.asList(linkField, 0));
                operations.add(Aggregation.addFields()
                        .build()
                        .addField(fieldName, field));
            }

            // The generated items are stored on the caller's LinkageVal, which changes the input
            // query item, and only when at least one rule produced an item.
            if (!CollectionUtils.isEmpty(addQueryItems)) {
                lv.setQueryItems(addQueryItems);
            }
        }

    }

    /**
     * 应用排序条件
     *
     * @param orders
     * @param query
     * @return
     */
    public static Query applySortToQuery(List<OrderItem> orders, Query query) {
        // Changes and returns the same Query; null or empty orders leave it untouched, and column
        // names are used exactly as given.
        if (orders == null || orders.isEmpty()) {
            return query;
        } else {
            List<Sort.Order> sorts = new ArrayList<>();
            for (OrderItem item : orders) {
                if (item.isAsc()) {
                    sorts.add(new Sort.Order(Sort.Direction.ASC, item.getColumn()));
                } else {
                    sorts.add(new Sort.Order(Sort.Direction.DESC, item.getColumn()));
                }
            }
            query.with(Sort.by(sorts));
        }
        return query;
    }

    /**
     * 应用排序条件
     */
    public static SortOperation buildSortOperation(List<OrderItem> orders) {
        // Null for no orders, so callers must skip the sort stage themselves.
        if (orders == null || orders.isEmpty()) {
            return null;
        } else {
            List<Sort.Order> sorts = new ArrayList<>();
            OrderItem defItem = null;
            for (OrderItem item : orders) {
                String column = item.getColumn();
                // createTime items are held back instead of being sorted on; if there are several,
                // only the last one is kept.
                if (column.equals("createTime")) {
                    defItem = item;
                    continue;
                }
                if (item.isAsc()) {
                    sorts.add(new Sort.Order(Sort.Direction.ASC, column));
                } else {
                    sorts.add(new Sort.Order(Sort.Direction.DESC, column));
                }
            }
            // 兜底排序
            if (defItem != null && sorts.isEmpty()) {
                if (defItem.isAsc()) {
                    sorts.add(new Sort.Order(Sort.Direction.ASC, "create_time"));
                } else {
                    sorts.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
                }
            }
            return Aggregation.sort(Sort.by(sorts));
        }
    }

    /**
     * 应用排序条件
     */
    public static List<AggregationOperation> buildSortOperations(List<OrderItem> orders) {
        // Returns an empty list for no orders; otherwise at most three stages: addFields, sort and
        // project.
        List<AggregationOperation> operations = new ArrayList<>();
        if (orders == null || orders.isEmpty()) {
            return operations;
        } else {
            String defSortField = "createTime";
            // defItem is the first order whose column is already create_time.
            OrderItem defItem = orders.stream().filter(item -> "create_time".equals(item.getColumn())).findFirst().orElse(null);
            Set<String> sortTempFields = new HashSet<>();
            AddFieldsOperation addFieldsBuild = Aggregation.addFields().build();
            List<Sort.Order> sorts = new ArrayList<>();
            int sortIndex = 0;
            for (OrderItem item : orders) {
                String column = item.getColumn();
                // Both the create_time order and any createTime order count as date orders.
                boolean isDefItem = defItem == item || defSortField.equals(column);
                // When a create_time order exists, createTime orders are dropped, so the date sort
                // isn't applied twice.
                if (defItem != null && defSortField.equals(column)) {
                    continue;
                }
                // 数组字段取第一个元素作为临时排序键
                String sortTempField;
                if (isDefItem) {
                    sortTempField = "create_time";
                } else {
                    // Each non-date column gets a temporary key column__sort holding the first
                    // element when the field is an array, or the value itself otherwise, so array
                    // fields sort by their first element.
                    sortTempField = column + "__sort";
                    Document field = new Document("$cond",
                            new Document()
                                    .append("if", new Document("$isArray", "$" + column))
                                    .append("then", new Document("$arrayElemAt", Arrays.asList("$" + column, 0)))
                                    .append("else", "$" + column)
                    );
                    addFieldsBuild = addFieldsBuild.addField(sortTempField, field);
                    sortTempFields.add(sortTempField);
                }
                Sort.Order order;
                if (item.isAsc()) {
                    order = new Sort.Order(Sort.Direction.ASC, sortTempField);
                } else {
                    order = new Sort.Order(Sort.Direction.DESC, sortTempField);
                }

                // 时间字段排序最后
                if (isDefItem) {
                    sorts.add(order);
                } else {
                    sorts.add(sortIndex++, order);
                }
            }
            // With no temporary keys only a sort stage is needed, or nothing at all if every order
            // was dropped.
            if (sortTempFields.isEmpty()) {
                if (sorts.isEmpty()) {
                    return operations;
                } else {
                    operations.add(Aggregation.sort(Sort.by(sorts)));
                    return operations;
                }
            } else {
                // The order is required: addFields creates the __sort keys, sort uses them, and
                // project removes them so the result documents don't carry them.
                operations.add(addFieldsBuild);
                operations.add(Aggregation.sort(Sort.by(sorts)));
                operations.add(Aggregation.project().andExclude(sortTempFields.toArray(new String[]{})));
                return operations;
            }

        }
    }

    /**
     * 以 table-Column 表面字段的的查询方式构造查询条件
     *
     * @param list         table-Column 表面字段的的查询方式
     * @param parameterMap http request 传递过来的查询参数集合
     * @return
     */
    public static DesformSuperQuery buildQueryFromFields(List<Map<String, Object>> list, Map<String, String[]> parameterMap) {
        // Always returns a non-null AND query, which has no items when the map or the field list
        // is empty.
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(MatchTypeEnum.AND);
        if (parameterMap == null || parameterMap.isEmpty()) {
            return superQuery;
        }
        if (list == null || list.size() == 0) {
            return superQuery;
        }
        List<SuperQueryItem> queryItems = new ArrayList<>();
        // 1.根据field 以及他的查询方式进行查询
        for (Map<String, Object> map : list) {
            // Each map must hold field, queryType and type entries, since toString is called on
            // each of them.
            String field = map.get("field").toString();
            String queryType = map.get("queryType").toString();
            String type = map.get("type").toString();
            for (String key : parameterMap.keySet()) {
                if (!key.equals(field)) {
                    continue;
                }
                String[] values = parameterMap.get(field);
                if (values != null && values.length > 0) {
                    // All values of the key are joined with commas; a single empty value is
                    // skipped.
                    String value = String.join(",", values);
                    if (oConvertUtils.isEmpty(value)) {
                        continue;
                    }
                    // More than one value always becomes IN, whatever the queryType; e.g.
                    // status=1&status=2 gives IN "1,2".
                    if (values.length > 1) {
                        SuperQueryItem item = new SuperQueryItem(type, field, value, QueryRuleEnum.IN);
                        queryItems.add(item);
                    } else {
                        // A single value uses LIKE for "like", RANGE or ELE_MATCH when queryType
                        // equals their condition ignoring case, and EQ otherwise.
                        QueryRuleEnum rule = QueryRuleEnum.EQ;
                        if ("like".equalsIgnoreCase(queryType)) {
                            rule = QueryRuleEnum.LIKE;
                        } else if (QueryRuleEnum.RANGE.getCondition().equalsIgnoreCase(queryType)) {
                            rule = QueryRuleEnum.RANGE;
                        } else if (QueryRuleEnum.ELE_MATCH.getCondition().equalsIgnoreCase(queryType)) {
                            rule = QueryRuleEnum.ELE_MATCH;
                        }
                        SuperQueryItem item = new SuperQueryItem(type, field, value, rule);
                        queryItems.add(item);
                    }
                }
                // Only the first matching key is used per field.
                break;
            }
        }
        superQuery.setQueryItems(queryItems);
        return superQuery;
    }

    public static List<OrderItem> parseOrderItems(String column, String order, String queryInfoString) {
        List<OrderItem> list = new ArrayList<>();
        if (oConvertUtils.isEmpty(queryInfoString)) {
            // Only the exact string "desc" sorts descending; anything else, including null, sorts
            // ascending.
            if ("desc".equals(order)) {
                list.add(OrderItem.desc(column));
            } else {
                list.add(OrderItem.asc(column));
            }
        } else {
            // url 编码
            if (queryInfoString.contains("%22column%22")) {
                log.info("queryInfoString 原生 = {}", queryInfoString);
                try {
                    queryInfoString = URLDecoder.decode(queryInfoString, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new JeecgBootException(e);
                }
                log.info("queryInfoString 解码 = {}", queryInfoString);
            }
            JSONArray array = JSONArray.parseArray(queryInfoString);
            Iterator<Object> it = array.iterator();
            while (it.hasNext()) {
                // JSON 数组处理
                JSONObject json = (JSONObject) it.next();
                String tempColumn = json.getString("column");
                if (oConvertUtils.isNotEmpty(tempColumn)) {
                    String tempOrder = json.getString("order");
                    if ("desc".equals(tempOrder)) {
                        list.add(OrderItem.desc(tempColumn));
                    } else {
                        list.add(OrderItem.asc(tempColumn));
                    }
                }
            }
        }
        return list;
    }

    /**
     * 收集表单字段
     *
     * @param designForm 表单
     * @return
     */
    public static List<FieldOption> collectFieldOptions(DesignForm designForm) {
        // A missing or empty design JSON gives an empty list.
        String jsonStr = designForm.getDesformDesignJson();
        List<FieldOption> top5List = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            JSONObject col = JSON.parseObject(jsonStr);
            collectWidgetFields(top5List, col);
        }
        return top5List;
    }

    private static void collectWidgetFields(List<FieldOption> top5List, JSONObject json) {
        // Widgets are read from the top-level list array through the recursiveWidgets callback; a
        // missing or empty list collects nothing.
        JSONArray list = json.getJSONArray("list");
        if (list == null || list.isEmpty()) {
            return;
        }
        DesignFormTranslateUtil.recursiveWidgets(list, (type, item, parent) -> {
            String field = item.getString("model");
            // 将自动编号也加入到表格中
            if (WidgetTypes.INPUT == type || WidgetTypes.TEXTAREA == type || WidgetTypes.TEXT == type
                    || WidgetTypes.MONEY == type || WidgetTypes.INTEGER == type || WidgetTypes.NUMBER == type
                    || WidgetTypes.EMAIL == type || WidgetTypes.PHONE == type || WidgetTypes.AUTO_NUMBER == type) {
                top5List.add(new FieldOption(field, type.getType()));
            }
        });
    }

    /**
     * Renames createTime orders to the stored create_time column in place; other columns stay as
     * they are.
     */
    public static void mapCreateTimeOrder(Page<DesignFormData> page) {
        if (page == null || CollectionUtils.isEmpty(page.orders())) {
            return;
        }
        List<OrderItem> orderItems = page.orders();
        for (OrderItem orderItem : orderItems) {
            if ("createTime".equals(orderItem.getColumn())) {
                orderItem.setColumn("create_time");
            }
        }
        page.setOrders(orderItems);
    }

    /**
     * Configured orders are added only when the page has no order on the same column, so request
     * orders take precedence; configOrderList must be non-null.
     */
    public static void appendMissingOrders(Page<DesignFormData> page, List<OrderItem> configOrderList) {
        if (page == null) {
            return;
        }
        List<OrderItem> oldList = page.orders();
        for (OrderItem orderItem : configOrderList) {
            String field = orderItem.getColumn();
            boolean flag = true;
            for (OrderItem old : oldList) {
                if (old.getColumn().equals(field)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                page.addOrder(orderItem);
            }
        }
    }

    /**
     * 构造父级联动查询条件
     *
     * @param parentField
     * @param parentId
     * @return
     */
    public static DesformSuperQuery buildParentLinkQuery(String parentField, String parentId) {
        // Null when there is no parent field, meaning no parent filter.
        if (oConvertUtils.isEmpty(parentField)) {
            return null;
        }
        // parentId 为空时查询为空的数据
        DesformSuperQuery superQuery = new DesformSuperQuery();
        // With a parent id the records linked to it are matched through IN; without one the EMPTY
        // rule matches records that have no parent link.
        if (oConvertUtils.isNotEmpty(parentId)) {
            superQuery.add(new SuperQueryItem("link-record", parentField, parentId, QueryRuleEnum.IN));
        } else {
            superQuery.add(new SuperQueryItem("link-record", parentField, "", QueryRuleEnum.EMPTY));
        }
        return superQuery;
    }

}
