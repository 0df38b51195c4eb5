/*
 * Turns front-end query JSON, request parameters, calendar ranges, keywords and owner rules into
 * Spring Data MongoDB criteria, sort orders and aggregation stages for designer form data. The
 * parse methods URL-decode and read the JSON into DesformSuperQuery groups of SuperQueryItem.
 * buildItemCriteria then maps each item's rule to one Criteria, and toCriteria joins them by the
 * group's match type. For linkage items, addLinkageLookupStages must run first: it adds $lookup
 * and $addFields stages and stores the derived items that the LINKAGE case later reads. The
 * remaining helpers build sort orders and the lists of searchable fields.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.convert.ValueConverter;
import org.jeecg.modules.online.desform.mongo.widget.WidgetFieldFinder;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.service.IDesformRecursive;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.LinkageVal;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

public class DesformQueryUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesformQueryUtils.class);

    /**
     * Parses the query JSON and then adds an id filter from the request. Every value of the id
     * parameter is comma-joined into one IN item on _id, so id=a and id=b give _id IN "a,b".
     */
    public static DesformSuperQuery parseSuperQueryWithIds(String json, Map<String, String[]> reqParam) throws UnsupportedEncodingException {
        DesformSuperQuery l_query = parseSuperQuery(json);
        if (reqParam != null && !reqParam.isEmpty()) {
            for (String key : reqParam.keySet()) {
                if ("id".equals(key)) {
                    String[] values = reqParam.get(key);
                    if (values != null && values.length > 0) {
                        String val = String.join(",", values);
                        l_query.add(new SuperQueryItem("string", "_id", val, QueryRuleEnum.IN));
                    }
                }
            }
        }
        return l_query;
    }

    /**
     * json 转换 SuperQueryGroup
     */
    public static DesformSuperQueryGroup parseSuperQueryGroup(String json, Map<String, String[]> reqParam) throws UnsupportedEncodingException {
        LOGGER.info("superQueryGroup 原生 = {}", json);
        // The whole group JSON is URL-decoded once as UTF-8 before parsing, and the parsed object
        // must hold a superQueryGroup array.
        json = URLDecoder.decode(json, "UTF-8");
        LOGGER.info("superQueryGroup 解码 = {}", json);

        DesformSuperQueryGroup l_result = new DesformSuperQueryGroup();
        List<DesformSuperQuery> l_list = new ArrayList<>();
        JSONObject jsonObject = JSON.parseObject(json);

        JSONArray superQueryGroup = jsonObject.getJSONArray("superQueryGroup");
        for (int i = 0; i < superQueryGroup.size(); i++) {
            JSONObject jsonObject1 = superQueryGroup.getJSONObject(i);
            // Empty group objects are skipped, so they add no empty sub-query.
            if (!jsonObject1.isEmpty()) {
                l_list.add(parseSuperQueryGroupItem(jsonObject1));
            }
        }
        // When getByValue gives null for the top-level matchType, the groups are combined with
        // AND.
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(jsonObject.getString("matchType"));
        l_result.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        l_result.setSuperQueryGroup(l_list);

        return l_result;
    }

    /**
     * Reads one group's matchType and queryItems. When getByValue gives null for matchType, the
     * group falls back to AND.
     */
    public static DesformSuperQuery parseSuperQueryGroupItem(JSONObject jsonObject) throws UnsupportedEncodingException {
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(jsonObject.getString("matchType"));
        JSONArray queryItems = jsonObject.getJSONArray("queryItems");
        List<SuperQueryItem> items = parseQueryItems(queryItems);

        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        superQuery.addAll(items);

        return superQuery;
    }

    /**
     * The outer JSON is not decoded here; only its superQueryParams string is URL-decoded and then
     * parsed as the item array. When that string is empty the query has no items, and a null match
     * type falls back to AND.
     */
    public static DesformSuperQuery parseSuperQuery(String json) throws UnsupportedEncodingException {
        JSONObject jsonObject = JSON.parseObject(json);

        MatchTypeEnum matchType = MatchTypeEnum.getByValue(jsonObject.getString("matchType"));
        String superQueryParams = jsonObject.getString("superQueryParams");

        JSONArray queryItems = new JSONArray();
        if (oConvertUtils.isNotEmpty(superQueryParams)) {
            superQueryParams = URLDecoder.decode(superQueryParams, "UTF-8");
            queryItems = JSON.parseArray(superQueryParams);
        }
        List<SuperQueryItem> items = parseQueryItems(queryItems);
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchType == null ? MatchTypeEnum.AND : matchType);
        superQuery.addAll(items);

        return superQuery;
    }

    /**
     * Each element must be a JSON object. The SuperQueryItem constructor turns a null val into an
     * empty string and comma-joins a list val. A null or empty array gives an empty list.
     */
    public static List<SuperQueryItem> parseQueryItems(JSONArray queryItems) {
        List<SuperQueryItem> items = new ArrayList<>();
        if (queryItems != null && !queryItems.isEmpty()) {
            for (int j = 0; j < queryItems.size(); j++) {
                JSONObject queryItem = queryItems.getJSONObject(j);
                items.add(new SuperQueryItem(queryItem));
            }
        }
        return items;
    }

    /**
     * 设置规则，生成 MongoDB 查询条件
     */
    public static Query fillMongoQuery(DesformSuperQuery queryGroup) {
        // A null group gives a Query with no criteria, which sets no filter.
        Query result = new Query();
        if (queryGroup == null) {
            return result;
        }

        // 多个条件组合
        List<Criteria> criteriaList = new ArrayList<>();
        // IDs
        List<String> idList = queryGroup.getIdList();
        if (idList != null && idList.size() > 0) {
            // The id filter and the super-query criteria are ANDed, even when the group itself
            // uses OR between its items.
            criteriaList.add(Criteria.where("_id").in(idList));
        }
        // 超级查询
        Criteria customCriteria = toCriteria(queryGroup);
        if (customCriteria != null) {
            criteriaList.add(customCriteria);
        }

        // A criterion is added only when there is something to combine, so an empty group leaves
        // the Query unfiltered.
        if (criteriaList.size() > 0) {
            result.addCriteria(new Criteria().andOperator(criteriaList));
        }

        LOGGER.info("MongoDB 查询条件: {}", result);

        return result;
    }

    /**
     * One AND block is built per calendar column, and the blocks are ORed, so a record matches
     * when any one column lies in the range. Example: begin_date=X and a column with begin field
     * start and end field end give start >= X AND end <= end_date. Returns null when no column
     * gives any condition.
     */
    public static Criteria buildCalendarCriteria(List<CalendarColumn> columnList, Map<String, String[]> reqParam) {
        List<Criteria> orCriteriaList = new ArrayList<>();
        // 日历控件的开始时间和结束时间取自请求参数
        String beginDateStr = DesformQueryUtils.getFirstParamValue("begin_date", reqParam);
        String endDateStr = DesformQueryUtils.getFirstParamValue("end_date", reqParam);

        for (CalendarColumn calendarColumn : columnList) {
            List<Criteria> andCriteriaList = new ArrayList<>();

            String beginDatePath = calendarColumn.getBeginDateField();
            if (oConvertUtils.isNotEmpty(beginDatePath) && oConvertUtils.isNotEmpty(beginDateStr)) {
                // Both request dates are parsed with DateUtils' datetime format, so they must use
                // that layout.
                Date begin = DateUtils.str2Date(beginDateStr, DateUtils.datetimeFormat.get());
                andCriteriaList.add(Criteria.where(beginDatePath).gte(begin));
            }

            if (oConvertUtils.isNotEmpty(calendarColumn.getEndDateField()) && oConvertUtils.isNotEmpty(endDateStr)) {
                Date end = DateUtils.str2Date(endDateStr, DateUtils.datetimeFormat.get());
                andCriteriaList.add(Criteria.where(calendarColumn.getEndDateField()).lte(end));
            }

            if (andCriteriaList.size() > 0) {
                orCriteriaList.add(new Criteria().andOperator(andCriteriaList));
            }
        }

        if (orCriteriaList.size() > 0) {
            return new Criteria().orOperator(orCriteriaList);
        }
        return null;
    }

    /**
     * Builds an OR over the searchable fields for the global_keyword request parameter. It returns
     * null when the keyword is empty, when there are no fields, or when no field yields a
     * condition.
     */
    public static Criteria buildGlobalKeywordCriteria(List<FieldOption> printFields, Map<String, String[]> reqParam) {
        String keyword = DesformQueryUtils.getFirstParamValue("global_keyword", reqParam);
        if (oConvertUtils.isEmpty(keyword)) {
            return null;
        }
        if (printFields == null || printFields.size() == 0) {
            return null;
        }

        List<Criteria> orCriteriaList = new ArrayList<>();
        for (FieldOption fieldOption : printFields) {
            String fieldType = fieldOption.getType();
            String field = fieldOption.getField();

            if (WidgetTypes.INPUT.getType().equals(fieldType)
                    || WidgetTypes.TEXTAREA.getType().equals(fieldType)
                    || WidgetTypes.TEXT.getType().equals(fieldType)
                    || WidgetTypes.EMAIL.getType().equals(fieldType)
                    || WidgetTypes.PHONE.getType().equals(fieldType)
                    || WidgetTypes.AUTO_NUMBER.getType().equals(fieldType)) {

                // Pattern.quote makes the keyword match literally, and the surrounding .* plus
                // CASE_INSENSITIVE turn it into a case-insensitive contains test.
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*", Pattern.CASE_INSENSITIVE);
                Criteria orCriteria = Criteria.where(field).regex(pattern);
                orCriteriaList.add(orCriteria);

            } else if (WidgetTypes.MONEY.getType().equals(fieldType) || WidgetTypes.NUMBER.getType().equals(fieldType)) {
                try {
                    // Money and number fields compare by equality with ValueConverter's value of
                    // the keyword. When that conversion throws, only this field is skipped.
                    Object object = ValueConverter.convert(keyword);
                    Criteria orCriteria = Criteria.where(field).is(object);
                    orCriteriaList.add(orCriteria);
                } catch (Exception e) {
                    LOGGER.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }
            } else if (WidgetTypes.INTEGER.getType().equals(fieldType)) {
                try {
                    // An integer field is compared only when the keyword parses as an int. For
                    // example "abc" or "1.5" throws, and the field is left out of the OR.
                    Criteria orCriteria = Criteria.where(field).is(Integer.parseInt(keyword));
                    orCriteriaList.add(orCriteria);
                } catch (Exception e) {
                    LOGGER.info("字符串转数值失败，直接跳过不作查询：" + keyword);
                }
            }
        }

        if (orCriteriaList.size() > 0) {
            return new Criteria().orOperator(orCriteriaList);
        }
        return null;
    }

    /**
     * Returns the first value of the named parameter. A null map, a missing key, or a null or
     * empty value array gives the empty string, never null.
     */
    public static String getFirstParamValue(String param, Map<String, String[]> reqParam) {
        String start = "";
        if (reqParam == null) {
            return start;
        }
        for (String key : reqParam.keySet()) {
            if (key.equals(param)) {
                String[] beginDateArray = reqParam.get(param);
                if (beginDateArray != null && beginDateArray.length > 0) {
                    start = beginDateArray[0];
                }
                break;
            }
        }
        return start;
    }

    /**
     * Builds an OR of ownership conditions: the record was created by the user, or one of the
     * form's owner or member widgets holds the user, one of their departments or one of their
     * orgs. The create_by condition is always added, so the OR is never empty. username must not
     * be null, because it is split.
     */
    public static Criteria buildOwnerCriteria(DesignForm designForm, String username, List<String> orgIdList, List<String> departIdList) {
        List<Criteria> criteriaList = new ArrayList<>();

        // 默认用户自己的数据也算在内
        criteriaList.add(Criteria.where("create_by").is(username));

        // 从控件中动态获取权限相关匹配条件
        List<DesformWidget> widgets = WidgetFieldFinder.findWidgets(designForm, "owners,member");
        // The username string is split on commas, so "u1,u2" yields two names for the user-widget
        // match.
        List<String> usernames = Arrays.stream(username.split(",")).collect(Collectors.toList());
        if (widgets != null && widgets.size() > 0) {
            for (DesformWidget widget : widgets) {
                WidgetTypes type = widget.getType();
                String model = widget.getModel();
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    // The user-widget field must be an array; elemMatch with $in matches when any
                    // element equals one of the names.
                    Criteria orCriteria = Criteria.where(model).elemMatch(Criteria.where("$in").is(usernames));
                    criteriaList.add(orCriteria);
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    // Department and org conditions are added only when their id lists are
                    // non-empty, so a user without departments gets no department condition.
                    if (departIdList != null && departIdList.size() > 0) {
                        Criteria orCriteria = Criteria.where(model).elemMatch(Criteria.where("$in").is(departIdList));
                        criteriaList.add(orCriteria);
                    }
                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    if (orgIdList != null && orgIdList.size() > 0) {
                        Criteria orCriteria = Criteria.where(model).elemMatch(Criteria.where("$in").is(orgIdList));
                        criteriaList.add(orCriteria);
                    }
                }

            }
        }

        return new Criteria().orOperator(criteriaList);
    }

    /**
     * Same as toCriteriaWithFlag with isCustomized false.
     */
    public static Criteria toCriteria(DesformSuperQuery queryGroup) {
        return toCriteriaWithFlag(queryGroup, false);
    }

    public static Criteria toCriteriaWithFlag(DesformSuperQuery queryGroup, boolean isCustomized) {
        List<Criteria> criteria = DesformQueryUtils.toCriteriaList(queryGroup, isCustomized);
        if (!CollectionUtils.isEmpty(criteria)) {
            // Only an AND match type gives an AND; any other value, null included, gives an OR.
            // Returns null when no item produced a criterion.
            if (queryGroup.getMatchType() == MatchTypeEnum.AND) {
                return new Criteria().andOperator(criteria);
            } else {
                return new Criteria().orOperator(criteria);
            }
        }
        return null;
    }

    /**
     * Returns null instead of an empty list both when the group has no items and when no item
     * produced a criterion. The group itself must not be null.
     */
    public static List<Criteria> toCriteriaList(DesformSuperQuery queryGroup, boolean isCustomized) {
        List<SuperQueryItem> queryItems = queryGroup.getQueryItems();
        if (!CollectionUtils.isEmpty(queryItems)) {
            List<Criteria> list = DesformQueryUtils.buildItemCriteria(queryItems, isCustomized);
            if (!CollectionUtils.isEmpty(list)) {
                return list;
            }
        }
        return null;
    }

    /**
     * Maps each item to at most one Criteria; items with a null rule, and rules without a case
     * below, add nothing. The returned list is in item order, and toCriteriaWithFlag joins it.
     */
    public static List<Criteria> buildItemCriteria(List<SuperQueryItem> queryItems, boolean isCustomized) {
        List<Criteria> andCriteriaList = new ArrayList<>(queryItems.size());

        for (SuperQueryItem item : queryItems) {
            String value = item.getVal();
            String fieldType = item.getType();
            String field = item.getField();

            // A value that contains a #{...} placeholder is first resolved through
            // QueryGenerator.getSqlRuleValue, and the converter then works on the resolved text.
            if (value != null && value.indexOf("#{") >= 0) {
                value = QueryGenerator.getSqlRuleValue(value);
            }
            if (isCustomized) {
                // setCustomSetTimestamp is called only when isCustomized is true, and before
                // conversion, which receives the item.
                item.setCustomSetTimestamp();
            }

            // The typed value is built from the raw string, before the bracket stripping below. So
            // object and value can differ; the comparison, EQ, NE and LIKE cases use object, and
            // the split-based cases use value.
            Object object = ValueConverter.convert(fieldType, value, item);

            QueryRuleEnum ruleEnum = item.getRule();
            if (ruleEnum == null) {
                continue;
            }

            // A JSON-array-looking value loses its brackets and quotes, so ["a","b"] becomes a,b
            // for the cases that split on commas.
            if (value != null && value.startsWith("[") && value.endsWith("]")) {
                value = value.substring(1, value.length() - 1).replace("\"", "");
            }

            switch (ruleEnum) {
                case GT: {
                    Criteria criteria = Criteria.where(field).gt(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case GE: {
                    Criteria criteria = Criteria.where(field).gte(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case LT: {
                    Criteria criteria = Criteria.where(field).lt(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case LE: {
                    Criteria criteria = Criteria.where(field).lte(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case EQ: {
                    // 用逗号分隔的看作是 IN
                    if (object instanceof String) {
                        if (object.toString().contains(",")) {
                            object = Arrays.asList(object.toString().split(","));
                        }
                    }
                    Criteria criteria = Criteria.where(field).is(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case NE: {
                    // 用逗号分隔的看作是 NOT IN
                    if (object instanceof String) {
                        // As in EQ, a comma-containing string becomes a list of its parts before
                        // ne.
                        if (object.toString().contains(",")) {
                            object = Arrays.asList(object.toString().split(","));
                        }
                    }
                    Criteria criteria = Criteria.where(field).ne(object);
                    andCriteriaList.add(criteria);
                    break;
                }
                case IN: {
                    // value must not be null here. "a,b" gives in [a, b]. A value of only commas
                    // such as "," splits to no parts and adds no criterion, while an empty string
                    // gives one empty part.
                    String[] ary = value.split(",");
                    if (ary.length > 0) {
                        Criteria criteria = Criteria.where(field).in(Arrays.asList(ary));
                        andCriteriaList.add(criteria);
                    }
                    break;
                }
                case NOT_IN: {
                    // Splits the same way as IN; the parts become a nin list.
                    String[] ary = value.split(",");
                    if (ary.length > 0) {
                        Criteria criteria = Criteria.where(field).nin(Arrays.asList(ary));
                        andCriteriaList.add(criteria);
                    }
                    break;
                }
                case LIKE: {
                    // Contains match, case-insensitive, with the value quoted so regex characters
                    // match literally.
                    Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(object)) + ".*", Pattern.CASE_INSENSITIVE);
                    Criteria criteria = Criteria.where(field).regex(pattern);
                    andCriteriaList.add(criteria);
                    break;
                }
                case NOT_LIKE: {
                    // Each character must not begin the quoted text, so the field matches only
                    // when it nowhere contains the value, ignoring case.
                    Pattern pattern = Pattern.compile("^((?!" + Pattern.quote(String.valueOf(object)) + ").)*$", Pattern.CASE_INSENSITIVE);
                    Criteria criteria = Criteria.where(field).regex(pattern);
                    andCriteriaList.add(criteria);
                    break;
                }
                case LEFT_LIKE: {
                    // The pattern is anchored only at the end, so "ab" matches "xab" but not
                    // "abx".
                    Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(object)) + "$", Pattern.CASE_INSENSITIVE);
                    Criteria criteria = Criteria.where(field).regex(pattern);
                    andCriteriaList.add(criteria);
                    break;
                }
                case RIGHT_LIKE: {
                    // The pattern is anchored only at the start, so "ab" matches "abx" but not
                    // "xab".
                    Pattern pattern = Pattern.compile("^" + Pattern.quote(String.valueOf(object)) + ".*", Pattern.CASE_INSENSITIVE);
                    Criteria criteria = Criteria.where(field).regex(pattern);
                    andCriteriaList.add(criteria);
                    break;
                }
                case EMPTY: {
                    List<Criteria> orCriteriaList = new ArrayList<>();
                    // A field counts as empty when it is null, an empty string or an empty array;
                    // the three tests are ORed.
                    Criteria criteria1 = Criteria.where(field).is(null);
                    orCriteriaList.add(criteria1);
                    Criteria criteria2 = Criteria.where(field).is("");
                    orCriteriaList.add(criteria2);
                    Criteria criteria3 = Criteria.where(field).is(new ArrayList<>());
                    orCriteriaList.add(criteria3);

                    Criteria criteria = new Criteria().orOperator(orCriteriaList);
                    andCriteriaList.add(criteria);
                    break;
                }
                case NOT_EMPTY: {
                    List<Criteria> andCriteriaList2 = new ArrayList<>();
                    // The three tests from EMPTY are negated and ANDed, so all of them must fail.
                    Criteria criteria1 = Criteria.where(field).ne(null);
                    andCriteriaList2.add(criteria1);
                    Criteria criteria2 = Criteria.where(field).ne("");
                    andCriteriaList2.add(criteria2);
                    Criteria criteria3 = Criteria.where(field).ne(new ArrayList<>());
                    andCriteriaList2.add(criteria3);

                    Criteria criteria = new Criteria().andOperator(andCriteriaList2);
                    andCriteriaList.add(criteria);
                    break;
                }
                case LIKE_WITH_AND: {
                    // Every comma part must occur in the field, because the per-part regexes are
                    // ANDed despite the list's name. There is no CASE_INSENSITIVE flag, so the
                    // match is case-sensitive. Example: "a,b" needs both a and b.
                    if (oConvertUtils.isNotEmpty(value)) {
                        String[] valueArray = value.split(",");
                        List<Criteria> orCriteriaList = new ArrayList<>();

                        for (String str : valueArray) {
                            Criteria criteria = Criteria.where(field).regex(Pattern.quote(str));
                            orCriteriaList.add(criteria);
                        }
                        Criteria criteria = new Criteria().andOperator(orCriteriaList);
                        andCriteriaList.add(criteria);
                    }
                    break;
                }
                case ELE_MATCH: {
                    if (oConvertUtils.isNotEmpty(value)) {
                        // Matches an array field that has at least one element among the comma
                        // parts.
                        List<String> inValues = Arrays.asList(value.split(","));
                        Criteria criteria = Criteria.where(field).elemMatch(Criteria.where("$in").is(inValues));
                        andCriteriaList.add(criteria);
                    }
                    break;
                }
                case RANGE: {
                    if (oConvertUtils.isNotEmpty(value)) {
                        // The converter must have produced a List for a range. One element gives
                        // only a lower bound.
                        List<Object> valueList = (List<Object>) object;
                        if (valueList != null && valueList.size() > 0) {
                            if (valueList.size() == 1) {
                                Object val1 = valueList.get(0);
                                if (oConvertUtils.isNotEmpty(val1)) {
                                    Criteria criteria = Criteria.where(field).gte(val1);
                                    andCriteriaList.add(criteria);
                                }
                            } else if (valueList.size() == 2) {
                                // With two elements both bounds go on one criterion, and an empty
                                // end is skipped. For example [10, 20] gives field >= 10 and field
                                // <= 20. Lists with more than two elements add nothing.
                                Criteria criteria = Criteria.where(field);
                                Object val1 = valueList.get(0);
                                if (oConvertUtils.isNotEmpty(val1)) {
                                    criteria.gte(val1);
                                }
                                Object val2 = valueList.get(1);
                                if (oConvertUtils.isNotEmpty(val2)) {
                                    criteria.lte(val2);
                                }
                                andCriteriaList.add(criteria);
                            }
                        }
                    }
                    break;
                }
                case NOT_RANGE: {
                    if (oConvertUtils.isNotEmpty(value)) {
                        List<Object> valueList = (List<Object>) object;
                        if (valueList != null && valueList.size() > 0) {
                            if (valueList.size() == 1) {
                                Object val1 = valueList.get(0);
                                if (oConvertUtils.isNotEmpty(val1)) {
                                    // One element gives field < val1, the complement of the
                                    // one-sided RANGE.
                                    Criteria criteria = Criteria.where(field).lt(val1);
                                    andCriteriaList.add(criteria);
                                }
                            } else if (valueList.size() == 2) {
                                Criteria criteria1 = Criteria.where(field);
                                Object val1 = valueList.get(0);
                                if (oConvertUtils.isNotEmpty(val1)) {
                                    criteria1.lt(val1);
                                }

                                Criteria criteria2 = Criteria.where(field);
                                Object val2 = valueList.get(1);
                                if (oConvertUtils.isNotEmpty(val2)) {
                                    criteria2.gt(val2);
                                }
                                // The two sides are ORed, so [10, 20] matches values below 10 or
                                // above 20, outside the closed range.
                                Criteria criteria = new Criteria().orOperator(criteria1, criteria2);
                                andCriteriaList.add(criteria);
                            }
                        }
                    }
                    break;
                }

                case LINKAGE: {
                    // Reads the queryItems that addLinkageLookupStages stored on the linkage
                    // value, and ANDs their criteria. When they are empty, the item adds no
                    // criterion.
                    LinkageVal linkageVal = item.getLinkageVal();
                    if (linkageVal != null && !CollectionUtils.isEmpty(linkageVal.getQueryItems())) {
                        List<Criteria> criteriaList2 = buildItemCriteria(linkageVal.getQueryItems(), isCustomized);
                        if (!CollectionUtils.isEmpty(criteriaList2)) {
                            Criteria criteria = new Criteria().andOperator(criteriaList2);
                            andCriteriaList.add(criteria);
                        }
                    }
                    break;
                }

            }
        }

        return andCriteriaList;
    }

    /**
     * 处理联动查询
     *
     * @param operations  管道
     * @param superQuery
     * @param listViewModel
     */
    public static void addLinkageLookups(List<AggregationOperation> operations, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // 处理视图中的高级查询
        addLinkageLookupStages(operations, listViewModel.getSuperQuery());
        // 处理查询中的高级查询
        addLinkageLookupStages(operations, superQuery);
    }

    /**
     * For each LINKAGE item with rules, this adds a $lookup stage and one $addFields stage per
     * usable rule. It then stores the derived items on the linkage value, where buildItemCriteria
     * reads them. A null query or an empty item list adds nothing.
     */
    public static void addLinkageLookupStages(List<AggregationOperation> operations, DesformSuperQuery superQuery) {
        if (superQuery == null) {
            return;
        }
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if (CollectionUtils.isEmpty(queryItems)) {
            return;
        }
        // 过滤
        for (SuperQueryItem superQueryItem : queryItems) {
            QueryRuleEnum rule = superQueryItem.getRule();
            if (rule == null || rule != QueryRuleEnum.LINKAGE) {
                continue;
            }
            LinkageVal superQueryLinkageVal = superQueryItem.getLinkageVal();
            if (superQueryLinkageVal == null || CollectionUtils.isEmpty(superQueryLinkageVal.getRules())) {
                continue;
            }

            List<SuperQueryItem> linkageSuperQueryItems = new ArrayList<>();
            // 关联联动表
            AggregationOperation lookupOperation = Aggregation.lookup(
                    superQueryLinkageVal.getFrom(), superQueryLinkageVal.getLocalField(), superQueryLinkageVal.getForeignField(), superQueryLinkageVal.getAs());
            // The lookup stage is added even when every rule below is skipped.
            operations.add(lookupOperation);

            for (LinkageVal.Rule linkageRule : superQueryLinkageVal.getRules()) {
                Object value = null;
                if (linkageRule.getValueType() == null) {
                    LOGGER.error("【查询工作表】值类型为空");
                    continue;
                }
                switch (linkageRule.getValueType()) {
                    // A system rule takes its first value as a system variable name and resolves
                    // it as #{name}; a null result becomes an empty string, so the rule is kept.
                    case system:
                        String username = linkageRule.getValue().getString(0);
                        value = JwtUtil.getUserSystemData("#{" + username + "}", null);
                        value = value == null ? "" : value;
                        break;
                    case fixed:
                        // A fixed rule takes the first element of its value array as the compare
                        // value.
                        value = linkageRule.getValue().get(0);
                        break;
                    default:
                        LOGGER.warn("【查询工作表】不识别的值类型【{}】", linkageRule.getValueType());
                }

                // Unknown value types leave value null, and such rules add neither an item nor a
                // stage.
                if (value == null) {
                    continue;
                }

                // List values are comma-joined, so [1, 2] becomes "1,2", matching the comma
                // splitting in buildItemCriteria.
                if (value instanceof List) {
                    List<String> ary = ((List<Object>) value).stream().map(Object::toString).collect(Collectors.toList());
                    value = String.join(",", ary);
                }
                value = value.toString();

                // The derived field name joins the lookup's output name and the rule's model. For
                // example as t and model name give t_name.
                String field = superQueryLinkageVal.getAs() + "_" + linkageRule.getModel();
                SuperQueryItem linkageQueryItem = new SuperQueryItem(linkageRule.getType(), field, (String) value, linkageRule.getRule());
                linkageSuperQueryItems.add(linkageQueryItem);

                // 取关联结果的第一个元素作为新字段
                String fieldPath = "$" + superQueryLinkageVal.getAs() + "." + linkageRule.getModel();
                AggregationOperation addFieldsOperationJoined = Aggregation.addFields()
                        .build()
                        .addField(field, new Document("$arrayElemAt", Arrays.asList(fieldPath, 0)));
                operations.add(addFieldsOperationJoined);
            }

            // 重置管道条件
            if (!CollectionUtils.isEmpty(linkageSuperQueryItems)) {
                // The derived items replace the linkage value's queryItems only when at least one
                // rule produced an item.
                superQueryLinkageVal.setQueryItems(linkageSuperQueryItems);
            }
        }
    }

    /**
     * Maps each OrderItem to an ascending or descending Sort.Order in list order and sets them on
     * the given query, which is returned. Null or empty orders leave it unchanged.
     */
    public static Query applyOrderToQuery(List<OrderItem> orders, Query query) {
        if (orders != null && !orders.isEmpty()) {
            List<Sort.Order> sortOrders = new ArrayList<>();
            for (OrderItem order : orders) {
                if (order.isAsc()) {
                    sortOrders.add(new Sort.Order(Sort.Direction.ASC, order.getColumn()));
                } else {
                    sortOrders.add(new Sort.Order(Sort.Direction.DESC, order.getColumn()));
                }
            }
            query.with(Sort.by(sortOrders));
        }
        return query;
    }

    /**
     * 构建排序函数
     *
     * @param orders
     * @return
     */
    public static SortOperation buildSortOperation(List<OrderItem> orders) {
        SortOperation sortOperation = null;
        if (orders != null && !orders.isEmpty()) {
            // 构建排序操作
            List<Sort.Order> sortOrders = new ArrayList<>();
            OrderItem createOrderItem = null;
            for (OrderItem orderItem : orders) {
                String column = orderItem.getColumn();
                // Every column must be non-null. A createTime order is held aside instead of being
                // used directly, and the last one in the list wins.
                if (column.equals("createTime")) {
                    createOrderItem = orderItem;
                } else if (orderItem.isAsc()) {
                    sortOrders.add(new Sort.Order(Sort.Direction.ASC, column));
                } else {
                    sortOrders.add(new Sort.Order(Sort.Direction.DESC, column));
                }
            }
            // create_time is used only when no other column was ordered. For example [createTime
            // desc, name asc] sorts by name only, and [createTime desc] sorts by create_time
            // descending.
            if (createOrderItem != null && sortOrders.isEmpty()) {
                if (createOrderItem.isAsc()) {
                    sortOrders.add(new Sort.Order(Sort.Direction.ASC, "create_time"));
                } else {
                    sortOrders.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
                }
            }

            // Returns null when the orders are null or empty, so callers must check before adding
            // the stage.
            sortOperation = Aggregation.sort(Sort.by(sortOrders));
        }

        return sortOperation;
    }

    /**
     * 根据具体数据表请求参数构造高级查询样式
     *
     * @param printFields Table 所有字段
     * @param reqParam    请求参数
     */
    public static DesformSuperQuery buildSuperQueryFromParams(List<Map<String, Object>> printFields, Map<String, String[]> reqParam) {
        // The item list is ANDed, and the group is returned with no items when there are no
        // parameters or no fields.
        DesformSuperQuery queryGroup = new DesformSuperQuery();
        queryGroup.setMatchType(MatchTypeEnum.AND);

        if (reqParam == null || reqParam.isEmpty()) {
            return queryGroup;
        }
        if (printFields == null || printFields.size() == 0) {
            return queryGroup;
        }

        List<SuperQueryItem> queryItems = new ArrayList<>();

        for (Map<String, Object> printField : printFields) {
            // Each field map must hold non-null field, queryType and type entries, because
            // toString is called on them.
            String field = printField.get("field").toString();
            String queryType = printField.get("queryType").toString();
            String fieldType = printField.get("type").toString();

            for (String reqKey : reqParam.keySet()) {
                if (reqKey.equals(field)) {
                    String[] reqValues = reqParam.get(field);
                    if (reqValues != null && reqValues.length > 0) {
                        // All values of a parameter are comma-joined, and an empty result is
                        // skipped.
                        String reqValue = String.join(",", reqValues);

                        if (oConvertUtils.isEmpty(reqValue)) {
                            continue;
                        }
                        // Several values become an IN item. For example age=1 and age=2 give age
                        // IN "1,2", whatever the queryType.
                        if (reqValues.length > 1) {
                            queryItems.add(new SuperQueryItem(fieldType, field, reqValue, QueryRuleEnum.IN));
                        } else {
                            // A single value defaults to EQ. The queryType, compared ignoring
                            // case, picks LIKE, RANGE or ELE_MATCH instead.
                            QueryRuleEnum queryRule = QueryRuleEnum.EQ;
                            if ("like".equalsIgnoreCase(queryType)) {
                                queryRule = QueryRuleEnum.LIKE;
                            } else if (QueryRuleEnum.RANGE.getCondition().equalsIgnoreCase(queryType)) {
                                queryRule = QueryRuleEnum.RANGE;
                            } else if (QueryRuleEnum.ELE_MATCH.getCondition().equalsIgnoreCase(queryType)) {
                                queryRule = QueryRuleEnum.ELE_MATCH;
                            }
                            queryItems.add(new SuperQueryItem(fieldType, field, reqValue, queryRule));
                        }
                    }
                    // At most one parameter per field is used, because the key loop stops at the
                    // first match.
                    break;
                }
            }
        }

        queryGroup.setQueryItems(queryItems);

        return queryGroup;
    }

    /**
     * 根据请求参数构造排序项
     *
     * @param column
     * @param order
     * @param orderColumnStr
     * @return
     */
    public static List<OrderItem> buildOrderItems(String column, String order, String orderColumnStr) {
        List<OrderItem> orders = new ArrayList<>();

        // Without orderColumnStr the single column is used, and it sorts descending only when
        // order is exactly "desc", otherwise ascending.
        if (oConvertUtils.isEmpty(orderColumnStr)) {
            if ("desc".equals(order)) {
                orders.add(OrderItem.desc(column));
            } else {
                orders.add(OrderItem.asc(column));
            }
        } else {
            // When orderColumnStr is given, the column and order arguments are not used. Entries
            // with an empty column are skipped. For example
            // [{"column":"a","order":"desc"},{"column":"b"}] gives a desc, b asc.
            JSONArray array = JSONArray.parseArray(orderColumnStr);
            for (Object o : array) {
                JSONObject withOrder = (JSONObject) o;

                String col = withOrder.getString("column");
                if (oConvertUtils.isNotEmpty(col)) {
                    order = withOrder.getString("order");
                    if ("desc".equals(order)) {
                        orders.add(OrderItem.desc(col));
                    } else {
                        orders.add(OrderItem.asc(col));
                    }
                }
            }

        }

        return orders;
    }

    public static List<FieldOption> getFieldOptions(DesignForm designForm) {
        // A form with empty design JSON gives an empty list.
        String designJson = designForm.getDesformDesignJson();
        List<FieldOption> fieldList = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(designJson)) {
            JSONObject json = JSON.parseObject(designJson);
            collectInputFields(fieldList, json);
        }

        return fieldList;
    }

    /**
     * 递归收集可检索的字段
     *
     * @param collect
     * @param node
     */
    private static void collectInputFields(List<FieldOption> collect, JSONObject node) {
        // Only the top-level list array is passed to DesformWidgetWalker; a node without it adds
        // nothing.
        JSONArray listArray = node.getJSONArray("list");
        if (listArray == null || listArray.isEmpty()) {
            return;
        }

        DesformWidgetWalker.walk(listArray, (IDesformRecursive) (type, element, parent) -> {
            String field = element.getString("model");

            // The collected widget types are the ones buildGlobalKeywordCriteria can search: the
            // text-like types, money, number and integer.
            if (WidgetTypes.INPUT == type
                    || WidgetTypes.TEXTAREA == type
                    || WidgetTypes.TEXT == type
                    || WidgetTypes.MONEY == type
                    || WidgetTypes.INTEGER == type
                    || WidgetTypes.NUMBER == type
                    || WidgetTypes.EMAIL == type
                    || WidgetTypes.PHONE == type
                    || WidgetTypes.AUTO_NUMBER == type) {
                // The field's model name and its type string become the FieldOption.
                collect.add(new FieldOption(field, type.getType()));
            }
        });
    }

    /**
     * Adds each given order whose column the page does not already order by, so orders already on
     * the page take precedence. A null page is ignored; orders must not be null.
     */
    public static void addMissingOrders(Page page, List<OrderItem> orders) {
        if (page == null) {
            return;
        }

        List<OrderItem> orderList = page.orders();

        for (OrderItem orderItem : orders) {
            String column = orderItem.getColumn();

            boolean needAdd = true;
            for (OrderItem existItem : orderList) {
                // Columns are compared with equals, so the match is exact and case-sensitive.
                if (existItem.getColumn().equals(column)) {
                    needAdd = false;
                    break;
                }
            }

            if (needAdd) {
                page.addOrder(orderItem);
            }
        }
    }

}
