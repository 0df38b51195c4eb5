/*
 * Turns request input into Spring Data MongoDB queries and MyBatis-Plus sort orders. That input
 * can be URL-encoded JSON super-query strings, request parameter maps, form design JSON or
 * column/order specs. The parsers build DesformSuperQuery and DesformSuperQueryGroup objects
 * holding SuperQueryItem lists. getCriteria and fillMongoQuery then send each item through
 * getCriteriaList, which maps its QueryRuleEnum to a Criteria operator, and join the results with
 * AND or OR according to the query's match type. Other helpers build keyword, calendar date and
 * ownership criteria from request parameters and form widgets, and convert sort input into
 * OrderItem lists or a Sort. All methods are static and stateless; the logger is the only field.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.convert.DesformMongoConverter;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

public class DesformQueryUtils {
    private static final Logger log = LoggerFactory.getLogger(DesformQueryUtils.class);

    /**
     * 解析单独使用的superQuery查询
     *
     * @param superQueryString
     * @param parameterMap
     * @return
     * @throws UnsupportedEncodingException
     */
    public static DesformSuperQuery parseSuperQuery(String superQueryString, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        // The JSON rules are parsed first, and then only the "id" request parameter is added on
        // top. Several id values are joined, e.g. id=a&id=b gives "a,b", which becomes a single IN
        // rule on _id.
        DesformSuperQuery superQuery = parseSuperQuery(superQueryString);
        if (parameterMap == null || parameterMap.isEmpty()) {
            return superQuery;
        }
        // The key set is scanned for "id" and the loop stops at the first match, even when that
        // key holds no values.
        for (String field : parameterMap.keySet()) {
            if ("id".equals(field)) {
                String[] values = parameterMap.get(field);
                if (values != null && values.length > 0) {
                    String value = String.join(",", values);
                    // is 查询 改为 in 查询
                    superQuery.add(new SuperQueryItem("string", "_id", value, QueryRuleEnum.IN));
                }
                break;
            }
        }
        return superQuery;
    }

    /**
     * 解析组合条件查询
     *
     * @param superQueryGroupString
     * @param parameterMap
     * @return
     * @throws UnsupportedEncodingException
     */
    public static DesformSuperQueryGroup parseSuperQueryGroup(String superQueryGroupString, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        log.info("superQueryGroup 原生 = {}", superQueryGroupString);
        // The whole group string is URL-decoded once here. The per-group
        // parseSuperQuery(JSONObject) does no further decoding, unlike the String overload, which
        // decodes its nested superQueryParams.
        String superQueryGroupStringDecode = URLDecoder.decode(superQueryGroupString, "UTF-8");
        log.info("superQueryGroup 解码 = {}", superQueryGroupStringDecode);
        DesformSuperQueryGroup desformSuperQueryGroup = new DesformSuperQueryGroup();
        List<DesformSuperQuery> desformSuperQueryList = new ArrayList();
        JSONObject superQueryGroupJson = JSON.parseObject(superQueryGroupStringDecode);
        // The decoded JSON must carry a superQueryGroup array. Each non-empty element becomes one
        // DesformSuperQuery, kept in array order.
        JSONArray superQueryParams = superQueryGroupJson.getJSONArray("superQueryGroup");
        for (int i = 0; i < superQueryParams.size(); i++) {
            JSONObject desformSuperQueryJson = superQueryParams.getJSONObject(i);
            // Empty objects are skipped so they add no sub-query to the group.
            if (desformSuperQueryJson.isEmpty()) {
                continue;
            }
            DesformSuperQuery desformSuperQuery = parseSuperQuery(desformSuperQueryJson);
            desformSuperQueryList.add(desformSuperQuery);
        }
        // A missing or unrecognised matchType falls back to AND, as it does in both
        // parseSuperQuery overloads.
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(superQueryGroupJson.getString("matchType"));
        desformSuperQueryGroup.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        desformSuperQueryGroup.setSuperQueryGroup(desformSuperQueryList);
        return desformSuperQueryGroup;
    }

    public static DesformSuperQuery parseSuperQuery(JSONObject desformSuperQueryJson) throws UnsupportedEncodingException {
        // Reads one group element, which holds its own matchType and a queryItems array of rule
        // objects. The items are used as they are, without URL decoding.
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(desformSuperQueryJson.getString("matchType"));
        JSONArray queryItems = desformSuperQueryJson.getJSONArray("queryItems");
        List<SuperQueryItem> queryItemsList = parseSuperQueryList(queryItems);
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        superQuery.addAll(queryItemsList);
        return superQuery;
    }

    public static DesformSuperQuery parseSuperQuery(String superQueryString) throws UnsupportedEncodingException {
        // Expects top-level JSON with matchType and superQueryParams. The latter is itself a
        // URL-encoded JSON array string.
        JSONObject superQueryJson = JSON.parseObject(superQueryString);
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(superQueryJson.getString("matchType"));
        String superQueryParams = superQueryJson.getString("superQueryParams");
        JSONArray rules = new JSONArray();
        // An absent or empty superQueryParams leaves rules as an empty array, so the query has no
        // items and its match type still defaults to AND.
        if (oConvertUtils.isNotEmpty(superQueryParams)) {
            superQueryParams = URLDecoder.decode(superQueryParams, "UTF-8");
            rules = JSON.parseArray(superQueryParams);
        }
        List<SuperQueryItem> superQueryList = parseSuperQueryList(rules);
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        superQuery.addAll(superQueryList);
        return superQuery;
    }

    /**
     * 将查询条件构建成对象列表
     *
     * @param rules
     * @return
     */
    public static List<SuperQueryItem> parseSuperQueryList(JSONArray rules) {
        // A null or empty input yields an empty mutable list rather than null, so callers can add
        // to it.
        List<SuperQueryItem> superQueryList = new ArrayList<>();
        if (rules == null || rules.isEmpty()) {
            return superQueryList;
        }
        JSONObject originalJson;
        for (int i = 0; i < rules.size(); i++) {
            // Each rule object is converted by SuperQueryItem's JSON constructor, and input order
            // is kept.
            originalJson = rules.getJSONObject(i);
            superQueryList.add(new SuperQueryItem(originalJson));
        }
        return superQueryList;
    }

    /**
     * 填充mongo查询条件
     *
     * @param superQuery DesFormSuperQuery
     * @return mongo查询条件
     */
    public static Query fillMongoQuery(DesformSuperQuery superQuery) {
        // An empty Query places no filter, and it is returned as is when superQuery is null or
        // produces no criteria.
        Query query = new Query();
        if (superQuery == null) {
            return query;
        }
        List<Criteria> criteriaList = new ArrayList<>();
        // 处理 ID 查询
        List<String> idList = superQuery.getIdList();
        // Ids held by the super query become an _id $in filter, which is ANDed with the rule
        // criteria below.
        if (idList != null && idList.size() > 0) {
            Criteria idCriteria = new Criteria("_id").in(idList);
            criteriaList.add(idCriteria);
        }
        // 处理请求查询条件
        Criteria criteria = getCriteria(superQuery);
        // getCriteria returns null when no item yields a criterion, and then only the id filter,
        // if any, applies.
        if (criteria != null) {
            criteriaList.add(criteria);
        }
        if (criteriaList.size() > 0) {
            // Both parts are always wrapped in a single andOperator, even when only one is
            // present.
            query.addCriteria(new Criteria().andOperator(criteriaList));
        }
        log.info("MongoDB 查询条件: {}", query);
        return query;
    }

    /**
     * 获取日历日期字段查询
     * @param calendarColumnList
     * @param parameterMap
     * @return
     */
    public static Criteria getCalendarDateFieldCriteria(List<CalendarColumn> calendarColumnList, Map<String, String[]> parameterMap) {
        List<Criteria> all = new ArrayList();
        // getParamValue returns "" rather than null for a missing parameter, so the isNotEmpty
        // checks below skip the matching bound.
        String beginValue = getParamValue("begin_date", parameterMap);
        String endValue = getParamValue("end_date", parameterMap);

        // Each calendar column gives begin field >= begin_date AND end field <= end_date, and the
        // columns are ORed together. With two columns and only begin_date sent, the result is
        // (c1.begin >= t) OR (c2.begin >= t).
        for (CalendarColumn cc: calendarColumnList){
            List<Criteria> criteriaList = new ArrayList<>();
            String beginDateField = cc.getBeginDateField();
            if (oConvertUtils.isNotEmpty(beginDateField) && oConvertUtils.isNotEmpty(beginValue)){
                // 将字符串转换为日期对象
                Date temp = DateUtils.str2Date(beginValue, (SimpleDateFormat)DateUtils.datetimeFormat.get());
                // The string is parsed with DateUtils.datetimeFormat, so the parameter must follow
                // that datetime pattern to become a Date.
                criteriaList.add(new Criteria(beginDateField).gte(temp));
            }

            String endDateField = cc.getEndDateField();
            if (oConvertUtils.isNotEmpty(endDateField) && oConvertUtils.isNotEmpty(endValue)){
                // 将字符串转换为日期对象
                Date temp = DateUtils.str2Date(endValue, (SimpleDateFormat)DateUtils.datetimeFormat.get());
                criteriaList.add(new Criteria(endDateField).lte(temp));
            }

            // Columns with neither field configured, or with neither parameter sent, add nothing.
            if (criteriaList.size() > 0){
                Criteria criteria = new Criteria().andOperator(criteriaList);
                all.add(criteria);
            }
        }

        // Returns null when no column contributed, so callers must null-check before adding the
        // result to a query.
        if (all.size() > 0){
            return new Criteria().orOperator(all);
        }

        return null;
    }

    /**
     * 获取关键字查询
     * @param top5List
     * @param parameterMap
     * @return
     */
    public static Criteria getKeywordCriteria(List<FieldOption> top5List, Map<String, String[]> parameterMap) {
        // The keyword comes from the global_keyword parameter. Without it, or without candidate
        // fields, no criterion is built.
        String keyword = getParamValue("global_keyword", parameterMap);
        if (oConvertUtils.isEmpty(keyword)) {
            return null;
        }
        if (top5List == null || top5List.size() == 0){
            return null;
        }
        List<Criteria> all = new ArrayList();
        for (FieldOption fieldOption : top5List) {
            String type = fieldOption.getType();
            String field = fieldOption.getField();
            // 字符串类型自动增加模糊匹配
            if (WidgetTypes.INPUT.getType().equals(type) || WidgetTypes.TEXTAREA.getType().equals(type)
                    || WidgetTypes.TEXT.getType().equals(type) || WidgetTypes.EMAIL.getType().equals(type)
                    || WidgetTypes.PHONE.getType().equals(type) || WidgetTypes.AUTO_NUMBER.getType().equals(type)) {
                //like查询, 忽略大小写
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*", Pattern.CASE_INSENSITIVE);
                // Text-like widgets get a case-insensitive contains match. Pattern.quote makes the
                // keyword literal, so "a.b" matches only a real dot.
                all.add(new Criteria(field).regex(pattern));

                // 数值类型，尝试转换
            } else if (WidgetTypes.MONEY.getType().equals(type) || WidgetTypes.NUMBER.getType().equals(type)) {
                try {
                    // Money and number fields use an exact match on the parsed number. A keyword
                    // such as "abc" fails to parse, and that field is skipped while text fields
                    // still match.
                    all.add(new Criteria(field).is(DesformMongoConverter.parseNumber(keyword)));
                } catch (Exception e) {
                    log.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }

            } else if (WidgetTypes.INTEGER.getType().equals(type)) {
                try {
                    // Integer fields need a whole number, so "12.5" throws and the field is
                    // skipped.
                    all.add(new Criteria(field).is(Integer.parseInt(keyword)));
                } catch (Exception e) {
                    log.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }
            }
        }
        // Field matches are ORed. The result is null when nothing applies, e.g. keyword "abc" with
        // only numeric fields.
        if (all.size() > 0) {
            return new Criteria().orOperator(all);
        }

        return null;
    }

    /**
     * 获取请求参数
     *
     * @param field
     * @param parameterMap
     * @return
     */
    public static String getParamValue(String field, Map<String, String[]> parameterMap) {
        // Returns the first value of the named parameter, or "" when the map is null, the key is
        // absent or its array is empty. It never returns null.
        String value = "";
        if (parameterMap == null) {
            return value;
        }
        for (String key : parameterMap.keySet()) {
            if (key.equals(field)) {
                String[] values = parameterMap.get(field);
                if (values != null && values.length > 0) {
                    value = values[0];
                }
                break;
            }
        }
        return value;
    }

    /**
     * 获取仅自己的信息
     *
     * @param designForm 表单设计
     * @param username   字符串格式用户名
     * @return Criteria
     */
    public static Criteria getOwnerCriteria(DesignForm designForm, String username, List<String> roleCodeList, List<String> departIdList) {
        List<Criteria> all = new ArrayList();
        // 先找创建人
        Criteria ownerCriteria = new Criteria("create_by").is(username);
        // Matching create_by against the full username string is always one alternative, so the
        // final orOperator is never empty.
        all.add(ownerCriteria);
        // 再找用户选择字段
        List<DesformWidget> widgets = DesformMongoUtils.getOwnWidgets(designForm, "owners,member");
        // The username is also split on commas for user-select widgets, so "a,b" matches records
        // whose user field holds a or b.
        List<String> usernameList = Arrays.stream(username.split(",")).collect(Collectors.toList());
        if (widgets != null && widgets.size() > 0) {
            for (DesformWidget widget : widgets) {
                WidgetTypes type = widget.getType();
                String field = widget.getModel();
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    // Criteria("$in").is(list) renders as {$in: list}, so elemMatch matches an
                    // array field with any element in the list.
                    all.add(new Criteria(field).elemMatch(new Criteria("$in").is(usernameList)));

                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    // Department and role widgets are skipped when the caller supplies no ids or
                    // codes for them.
                    if (departIdList == null || departIdList.size() <= 0){
                        continue;
                    }
                    all.add(new Criteria(field).elemMatch(new Criteria("$in").is(departIdList)));

                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    if (roleCodeList == null || roleCodeList.size() <= 0){
                        continue;
                    }
                    all.add(new Criteria(field).elemMatch(new Criteria("$in").is(roleCodeList)));
                }
            }
        }

        // Any one alternative is enough: the creator, or a user, department or role widget that
        // contains the caller's values.
        Criteria criteria = new Criteria().orOperator(all);
        return criteria;
    }

    /**
     * 填充mongo查询条件
     *
     * @param superQuery DesFormSuperQuery
     * @return mongo查询条件
     */
    public static Criteria getCriteria(DesformSuperQuery superQuery) {
        // Uses the default that leaves each item's timestamp handling untouched.
        return getCriteria(superQuery, false);
    }

    /**
     * 填充mongo查询条件
     *
     * @param superQuery      DesFormSuperQuery
     * @param isdateString 是否为查询条件设置自定义时间戳处理
     * @return mongo查询条件
     */
    public static Criteria getCriteria(DesformSuperQuery superQuery, boolean isdateString) {
        // Null comes back when there are no items, or when no item maps to a criterion, and
        // fillMongoQuery checks for it.
        List<Criteria> criteriaList = getCriteriaList(superQuery, isdateString);
        if (CollectionUtils.isEmpty(criteriaList)) {
            return null;
        }
        // Only an exact AND match type gives an andOperator; any other value ORs the item
        // criteria.
        if (superQuery.getMatchType() == MatchTypeEnum.AND) {
            Criteria criteria = new Criteria().andOperator(criteriaList);
            return criteria;
        } else {
            Criteria criteria = new Criteria().orOperator(criteriaList);
            return criteria;
        }
    }

    /**
     * 填充mongo查询条件
     *
     * @param superQuery DesFormSuperQuery
     * @return mongo查询条件
     */
    public static List<Criteria> getCriteriaList(DesformSuperQuery superQuery, boolean isdateString) {
        // Returns null, not an empty list, both for no items and when every item is skipped.
        List<SuperQueryItem> superQueryList = superQuery.getQueryItems();
        if (superQueryList == null || superQueryList.size() <= 0) {
            return null;
        }
        List<Criteria> criteriaList = new ArrayList<>(superQueryList.size());
        for (SuperQueryItem queryItem : superQueryList) {
            String val = queryItem.getVal();
            String type = queryItem.getType();
            String field = queryItem.getField();

            // Values holding a #{...} placeholder are resolved through
            // QueryGenerator.getSqlRuleValue before type conversion.
            if (val != null && val.indexOf("#{") >= 0) {
                val = QueryGenerator.getSqlRuleValue(val);
            }

            // The flag is set on the item before conversion, so autoParseBySuperQuery sees it when
            // building the typed value.
            if (isdateString) {
                queryItem.setCustomSetTimestamp();
            }

            // The typed value is derived from val before the bracket stripping below. Comparison,
            // EQ/NE, LIKE-style and RANGE rules use this value, while IN, NOT_IN, LIKE_WITH_AND
            // and ELE_MATCH split the string val.
            Object value = DesformMongoConverter.autoParseBySuperQuery(type, val, queryItem);
            QueryRuleEnum rule = queryItem.getRule();
            // Items without a rule are dropped after conversion and contribute nothing.
            if (rule == null) {
                continue;
            }

            // 去掉数组格式的方括号和引号
            if (val != null && val.startsWith("[") && val.endsWith("]")) {
                val = val.substring(1, val.length() - 1).replace("\"", "");
            }

            switch (rule) {
                case GT:
                    criteriaList.add(new Criteria(field).gt(value));
                    break;
                case GE:
                    criteriaList.add(new Criteria(field).gte(value));
                    break;
                case LT:
                    criteriaList.add(new Criteria(field).lt(value));
                    break;
                case LE:
                    criteriaList.add(new Criteria(field).lte(value));
                    break;
                case EQ:
                    // A string with commas becomes a list before is(), e.g. "x,y" gives ["x","y"].
                    if (value instanceof String && value.toString().contains(",")) {
                        value = Arrays.asList(value.toString().split(","));
                    }
                    criteriaList.add(new Criteria(field).is(value));
                    break;
                case NE:
                    if (value instanceof String && value.toString().contains(",")) {
                        value = Arrays.asList(value.toString().split(","));
                    }
                    criteriaList.add(new Criteria(field).ne(value));
                    break;
                case IN:
                    // Elements stay strings whatever the item type, e.g. "1,2" gives $in
                    // ["1","2"].
                    String[] valArr = val.split(",");
                    if (valArr.length > 0) {
                        criteriaList.add(new Criteria(field).in(Arrays.asList(valArr)));
                    }
                    break;
                case NOT_IN:
                    String[] valArrNin = val.split(",");
                    if (valArrNin.length > 0) {
                        criteriaList.add(new Criteria(field).nin(Arrays.asList(valArrNin)));
                    }
                    break;
                case LIKE:
                    // A case-insensitive contains match, with the value quoted so regex characters
                    // are taken literally.
                    Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(value)) + ".*", Pattern.CASE_INSENSITIVE);
                    criteriaList.add(new Criteria(field).regex(pattern));
                    break;
                case NOT_LIKE:
                    // The tempered negative lookahead matches only strings that have the literal
                    // nowhere in them. With value "ab", "xABy" is excluded because the match
                    // ignores case.
                    Pattern patternNotLike = Pattern.compile("^((?!" + Pattern.quote(String.valueOf(value)) + ").)*$", Pattern.CASE_INSENSITIVE);
                    criteriaList.add(new Criteria(field).regex(patternNotLike));
                    break;
                case LEFT_LIKE:
                    // LEFT_LIKE anchors the value at the end, so "ab" matches "xab". RIGHT_LIKE
                    // below anchors it at the start, so "ab" matches "abx".
                    Pattern pattern1 = Pattern.compile(".*" + Pattern.quote(String.valueOf(value)) + "$", Pattern.CASE_INSENSITIVE);
                    criteriaList.add(new Criteria(field).regex(pattern1));
                    break;
                case RIGHT_LIKE:
                    Pattern pattern2 = Pattern.compile("^" + Pattern.quote(String.valueOf(value)) + ".*", Pattern.CASE_INSENSITIVE);
                    criteriaList.add(new Criteria(field).regex(pattern2));
                    break;
                case EMPTY:
                    // Empty means null, the empty string or an empty array, and any of these three
                    // matches. In MongoDB, a null match also covers a missing field.
                    List<Criteria> emptyList = new ArrayList<>();
                    emptyList.add(new Criteria(field).is(null));
                    emptyList.add(new Criteria(field).is(""));
                    emptyList.add(new Criteria(field).is(new ArrayList<>()));
                    criteriaList.add(new Criteria().orOperator(emptyList));
                    break;
                case NOT_EMPTY:
                    // Not empty requires all three inequalities at once.
                    List<Criteria> notEmptyList = new ArrayList<>();
                    notEmptyList.add(new Criteria(field).ne(null));
                    notEmptyList.add(new Criteria(field).ne(""));
                    notEmptyList.add(new Criteria(field).ne(new ArrayList<>()));
                    criteriaList.add(new Criteria().andOperator(notEmptyList));
                    break;
                case LIKE_WITH_AND:
                    // Each comma part is a case-sensitive, unanchored literal match, and the parts
                    // are ANDed.
                    if (oConvertUtils.isNotEmpty(val)) {
                        String[] arr = val.split(",");
                        List<Criteria> likeList = new ArrayList<>();
                        for (String str : arr) {
                            likeList.add(new Criteria(field).regex(Pattern.quote(str)));
                        }
                        // With "a,b", the field must contain both a and b.
                        criteriaList.add(new Criteria().andOperator(likeList));
                    }
                    break;
                case ELE_MATCH:
                    if (oConvertUtils.isNotEmpty(val)) {
                        // With "a,b", the array field must hold an element equal to a or b.
                        String[] arr = val.split(",");
                        List<String> list = Arrays.asList(arr);
                        criteriaList.add(new Criteria(field).elemMatch(new Criteria("$in").is(list)));
                    }
                    break;
                case RANGE:
                    if (oConvertUtils.isNotEmpty(val)) {
                        // The converted value must be a list. One element gives only a lower
                        // bound, and two give gte first and lte second, each skipped when empty:
                        // [10, ""] yields >= 10. Lists of any other size add nothing.
                        List<Object> list = (List<Object>) value;
                        if (list != null && list.size() > 0) {
                            if (list.size() == 1) {
                                Object obj = list.get(0);
                                if (oConvertUtils.isNotEmpty(obj)) {
                                    criteriaList.add(new Criteria(field).gte(obj));
                                }
                            } else if (list.size() == 2) {
                                Criteria temp = new Criteria(field);
                                Object obj0 = list.get(0);
                                if (oConvertUtils.isNotEmpty(obj0)) {
                                    temp.gte(obj0);
                                }
                                Object obj1 = list.get(1);
                                if (oConvertUtils.isNotEmpty(obj1)) {
                                    temp.lte(obj1);
                                }
                                criteriaList.add(temp);
                            }
                        }
                    }
                    break;
                case NOT_RANGE:
                    if (oConvertUtils.isNotEmpty(val)) {
                        // Outside the closed interval: with [10,20], 5 and 25 match but 10 and 20
                        // do not. A single element gives only < that value.
                        List<Object> list = (List<Object>) value;
                        if (list != null && list.size() > 0) {
                            if (list.size() == 1) {
                                Object obj = list.get(0);
                                if (oConvertUtils.isNotEmpty(obj)) {
                                    criteriaList.add(new Criteria(field).lt(obj));
                                }
                            } else if (list.size() == 2) {
                                Criteria temp1 = new Criteria(field);
                                Object obj0 = list.get(0);
                                if (oConvertUtils.isNotEmpty(obj0)) {
                                    temp1.lt(obj0);
                                }
                                Criteria temp2 = new Criteria(field);
                                Object obj1 = list.get(1);
                                if (oConvertUtils.isNotEmpty(obj1)) {
                                    temp2.gt(obj1);
                                }
                                criteriaList.add(new Criteria().orOperator(temp1, temp2));
                            }
                        }
                    }
                    break;
                // Rules not listed here add no criterion.
                default:
            }
        }
        if (criteriaList.size() > 0) {
            return criteriaList;
        }
        return null;
    }



    /**
     * 添加排序到mongo查询条件中
     *
     * @param orders 排序条件
     * @param query  mongo查询条件
     * @return
     */
    public static Query withSortByOrders(List<OrderItem> orders, Query query) {
        // A null or empty order list leaves the query untouched. The same Query instance is
        // changed and returned.
        if (orders != null && !orders.isEmpty()) {
            List<Sort.Order> sorts = new ArrayList<Sort.Order>();
            for (OrderItem item : orders) {
                // Orders keep their list position as sort priority, and each direction is taken
                // from isAsc.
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
     * 获取列表查询对象
     *
     * @param list         控件列表
     * @param parameterMap 请求参数列表
     * @return 列表查询参数
     */
    public static DesformSuperQuery getDesformSuperQuery(List<Map<String, Object>> list, Map<String, String[]> parameterMap) {
        // Queries built from form parameters always AND their items together.
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(MatchTypeEnum.AND);
        if (parameterMap == null || parameterMap.isEmpty()) {
            return superQuery;
        }
        if (list == null || list.size() == 0) {
            return superQuery;
        }
        List<SuperQueryItem> queryItems = new ArrayList<>();
        for (Map<String, Object> map : list) {
            // Every widget map must carry non-null field, queryType and type entries, since each
            // is read with toString.
            String field = map.get("field").toString();
            String queryType = map.get("queryType").toString();
            String type = map.get("type").toString();
            for (String key : parameterMap.keySet()) {
                if (key.equals(field)) {
                    String[] values = parameterMap.get(field);
                    if (values != null && values.length > 0) {
                        // Repeated parameter values are joined with commas. A joined value that is
                        // still empty skips the widget, but ["",""] joins to "," and does go on.
                        String value = String.join(",", values);
                        if (oConvertUtils.isEmpty(value)) {
                            break;
                        }
                        // Several values always become IN, whatever queryType says, e.g.
                        // sex=1&sex=2 gives IN "1,2".
                        if (values.length > 1) {
                            //多个值转换为in查询
                            SuperQueryItem item = new SuperQueryItem(type, field, value, QueryRuleEnum.IN);
                            queryItems.add(item);
                            break;
                        }
                        // A single value uses EQ unless queryType names like, the RANGE condition
                        // or the ELE_MATCH condition, compared without regard to case.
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
                    break;
                }
            }
        }
        superQuery.setQueryItems(queryItems);
        return superQuery;
    }

    /**
     * 根据查询条件进行排序
     *
     * @param column
     * @param order
     * @param queryInfoString
     * @return
     */
    public static List<OrderItem> getQueryConditionOrders(String column, String order, String queryInfoString) {
        List<OrderItem> list = new ArrayList<>();
        // With no query info, one order is built from column and order, and anything other than
        // exactly "desc" sorts ascending, null included.
        if (oConvertUtils.isEmpty(queryInfoString)) {
            if ("desc".equals(order)) {
                list.add(OrderItem.desc(column));
            } else {
                list.add(OrderItem.asc(column));
            }
        } else {
            // Otherwise column and order are ignored, and the JSON array of {column, order}
            // objects gives the orders in array order.
            JSONArray array = JSONArray.parseArray(queryInfoString);
            Iterator it = array.iterator();
            while (it.hasNext()) {
                // Each element is cast to JSONObject, so the array must hold only objects.
                JSONObject json = (JSONObject) it.next();
                String tempColumn = json.getString("column");
                // Entries without a column are skipped, and a missing order sorts ascending.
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
     * 获取前五字段列表
     *
     * @param designForm 表单设计
     * @return
     */
    public static List<FieldOption> getTop5FieldList(DesignForm designForm) {
        // The list holds every qualifying widget found, in traversal order, and no cap is applied
        // in this method. Empty design JSON yields an empty list.
        String jsonStr = designForm.getDesformDesignJson();
        List<FieldOption> top5List = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            JSONObject col = JSON.parseObject(jsonStr);
            getFieldOption(top5List, col);
        }
        return top5List;
    }

    /**
     * 递归遍历json获取控件
     *
     * @param top5List
     * @param json
     */
    private static void getFieldOption(List<FieldOption> top5List, JSONObject json) {
        // Only the top-level list array is passed in, and DesformUtils.recursiveAllWidget walks
        // the nested widgets through the callback.
        JSONArray list = json.getJSONArray("list");
        if (list == null || list.isEmpty()) {
            return;
        }
        // The collected types match the text and numeric branches that getKeywordCriteria turns
        // into criteria.
        DesformUtils.recursiveAllWidget(list, (type, item, parent) -> {
            String field = item.getString("model");
            // 收集可用于关键字查询的文本和数值类型控件
            if (WidgetTypes.INPUT == type || WidgetTypes.TEXTAREA == type || WidgetTypes.TEXT == type
                    || WidgetTypes.MONEY == type || WidgetTypes.INTEGER == type || WidgetTypes.NUMBER == type
                    || WidgetTypes.EMAIL == type || WidgetTypes.PHONE == type || WidgetTypes.AUTO_NUMBER == type) {
                top5List.add(new FieldOption(field, type.getType()));
            }
        });
    }



    /**
     * 处理配置的排序字段
     * @param page
     * @param configOrderList
     */
    public static void handleConfigSortInfo(Page page, List<OrderItem> configOrderList) {
        //加空判断
        if (page == null) {
            // Without a page there are no orders to merge into.
            return;
        }
        //页面所选的排序字段
        List<OrderItem> oldList = page.orders();
        //合并配置排序字段
        for (OrderItem orderItem : configOrderList) {
            // Configured orders are appended only when the page has no order on the same column,
            // so choices made on the page win. Page [name desc] with config [name asc, age asc]
            // ends as [name desc, age asc].
            String field = orderItem.getColumn();
            //标记是否需要排序
            boolean flag = true;
            for (OrderItem old : oldList) {
                String temp = old.getColumn();
                //遍历手动选择的排序字段和list配置的排序字段是否重复
                if (temp.equals(field)) {
                    flag = false;
                    break;
                }
            }
            // Columns are compared by exact string equality, so names differing only in case both
            // stay.
            if (flag) {
                //不重复的配置排序字段加入OrderItem中
                page.addOrder(orderItem);
            }
        }
    }


}
