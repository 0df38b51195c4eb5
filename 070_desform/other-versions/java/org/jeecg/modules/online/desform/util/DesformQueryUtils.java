/*
 * Turns request input into Spring Data MongoDB queries over design-form records. JSON
 * advanced-query parameters, or per-field request parameters checked against widget settings, are
 * parsed into a DesformSuperQuery of SuperQueryItem entries. buildCriteria then maps each item's
 * rule to a Criteria and joins the results with AND or OR according to the match type, and
 * fillMongoQuery wraps that in a Query. Separate builders produce keyword, calendar-range and
 * access-scope criteria from request parameters and the form design. Sort helpers turn
 * MyBatis-Plus OrderItem lists into a Mongo Sort or merge them into a Page, and all methods are
 * static with no shared state.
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

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.helper.DesignFormHelper;
import org.jeecg.modules.online.desform.mongo.convert.QueryValueConverter;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * @Description: 将高级查询参数转为Mongo的Query对象
 */
public class DesformQueryUtils {
    /**
     * 日志对象
     */
    private static final Logger LOG = LoggerFactory.getLogger(DesformQueryUtils.class);

    /**
     * 构建高级查询器
     *
     * @param superQueryParams
     * @param parameterMap
     * @return
     */
    public static DesformSuperQuery buildSuperQuery(String superQueryParams, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        // The id condition is appended after the decoded items and is later combined using the
        // same match type, so under OR it widens the result instead of narrowing it.
        DesformSuperQuery superQuery = parseSuperQuery(superQueryParams);
        // 获取url中存在的id参数，多个值时按IN查询
        if (parameterMap != null && !parameterMap.isEmpty()) {
            // Only the first key equal to "id" is used; the loop stops there even when that key
            // has no values.
            for (String k : parameterMap.keySet()) {
                if ("id".equals(k)) {
                    String[] vals = parameterMap.get(k);
                    if (vals != null && vals.length > 0) {
                        // Several values are joined with commas, for example ids a and b give
                        // "a,b", which the IN case of buildCriteria splits back into ["a","b"] for
                        // an $in match on the Mongo "_id" key.
                        String idStr = String.join(",", vals);
                        superQuery.add(new SuperQueryItem("string", "_id", idStr, QueryRuleEnum.IN));
                    }
                    break;
                }
            }
        }
        return superQuery;
    }

    /**
     * 解析高级查询参数
     *
     * @param superQueryParams
     * @return
     */
    public static DesformSuperQuery parseSuperQuery(String superQueryParams) throws UnsupportedEncodingException {
        // The argument must be JSON object text; an absent or unrecognised "matchType" falls back
        // to AND on the lines below.
        JSONObject jsonObject = JSON.parseObject(superQueryParams);
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(jsonObject.getString("matchType"));
        if (matchType == null) {
            matchType = MatchTypeEnum.AND;
        }

        // The inner "superQueryParams" member is itself URL-encoded JSON array text, so it is
        // decoded as UTF-8 before it is parsed. When it is empty the array stays empty and the
        // query ends up with no items.
        String superQueryParamsEncode = jsonObject.getString("superQueryParams");
        JSONArray queryParamsArray = new JSONArray();
        if (DesformCheckUtil.isNotEmpty(superQueryParamsEncode)) {
            String queryParams = URLDecoder.decode(superQueryParamsEncode, "UTF-8");
            queryParamsArray = JSON.parseArray(queryParams);
        }

        List<SuperQueryItem> queryItems = toQueryItems(queryParamsArray);
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchType);
        superQuery.addAll(queryItems);
        return superQuery;
    }

    /**
     * json转换为 查询条件列表
     *
     * @param jsonArray
     * @return
     */
    public static List<SuperQueryItem> toQueryItems(JSONArray jsonArray) {
        // A null or empty array gives an empty list, never null; each element must be a JSON
        // object, because SuperQueryItem builds itself from it.
        List<SuperQueryItem> queryItems = new ArrayList<>();
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int index = 0; index < jsonArray.size(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                // 设置查询值
                SuperQueryItem queryItem = new SuperQueryItem(jsonObject);
                // 添加查询条件
                queryItems.add(queryItem);
            }
        }
        return queryItems;
    }

    /**
     * 构建查询
     *
     * @param superQuery
     * @return
     */
    public static Query fillMongoQuery(DesformSuperQuery superQuery) {
        // A null superQuery, or one that yields no conditions, produces an empty Query, which
        // matches every document in the collection.
        Query query = new Query();
        if (superQuery == null) {
            return query;
        }
        Criteria criteria = buildCriteria(superQuery);
        // buildCriteria returns null when no item produced a condition, and adding that would not
        // be valid.
        if (criteria != null) {
            query.addCriteria(criteria);
        }
        return query;
    }

    /**
     * 构建全局关键词查询条件
     *
     * @param titleFields
     * @param parameterMap
     * @return
     */

    public static Criteria buildGlobalKeywordCriteria(List<FieldOption> titleFields, Map<String, String[]> parameterMap) {
        // getParamValue returns "" for a missing parameter, so an absent or blank global_keyword
        // means no keyword filter (null).
        String keyword = getParamValue("global_keyword", parameterMap);
        if (oConvertUtils.isEmpty(keyword)){
            return null;
        }
        if (titleFields == null || titleFields.size() == 0) {
            return null;
        }
        List<Criteria> cts = new ArrayList<>();
        for (FieldOption option : titleFields) {
            String fieldType = option.getType();
            String field = option.getField();
            // Text-like widgets get a case-insensitive substring regex. The keyword is quoted, so
            // "a.b" matches only the literal text "a.b" and not "axb".
            if (WidgetTypes.INPUT.getType().equals(fieldType)
                    || WidgetTypes.TEXTAREA.getType().equals(fieldType)
                    || WidgetTypes.TEXT.getType().equals(fieldType)
                    || WidgetTypes.EMAIL.getType().equals(fieldType)
                    || WidgetTypes.PHONE.getType().equals(fieldType)
            ) {
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*", Pattern.CASE_INSENSITIVE);
                cts.add(new Criteria(field).regex(pattern));
            } else if (WidgetTypes.MONEY.getType().equals(fieldType)
                    || WidgetTypes.NUMBER.getType().equals(fieldType)) {
                // Money and number fields match only by equality with the Decimal128 conversion of
                // the keyword; if the conversion throws, that field is left out.
                try {
                    cts.add(new Criteria(field).is(QueryValueConverter.toDecimal128(keyword)));
                } catch (Exception exception) {
                    // 关键词不是数字时，该字段不参与查询
                }
            } else if (WidgetTypes.INTEGER.getType().equals(fieldType)) {
                try {
                    // For example "12" matches the integer 12, while "12.5" or "abc" throws and
                    // the field is skipped.
                    cts.add(new Criteria(field).is(Integer.parseInt(keyword)));
                } catch (Exception exception) {
                    // 关键词不是整数时，该字段不参与查询
                }
            }
        }
        // The per-field conditions are ORed, so a record matches when any title field matches; if
        // no field could take part, null is returned.
        if (cts.size() > 0) {
            return new Criteria().orOperator(cts);
        }
        return null;
    }

    /**
     * 构建日历查询条件
     *
     * @param dateFields
     * @param parameterMap
     * @return
     */
    public static Criteria buildCalendarCriteria(List<CalendarColumn> dateFields, Map<String, String[]> parameterMap) {
        // Within one calendar column the begin field must be on or after begin_date and the end
        // field on or before end_date (AND); the columns are then ORed. If only begin_date is
        // given, each column contributes just its begin-field condition.
        List<Criteria> cts1 = new ArrayList<>();
        String begin = getParamValue("begin_date", parameterMap);
        String end = getParamValue("end_date", parameterMap);
        for (CalendarColumn column : dateFields) {
            List<Criteria> cts = new ArrayList<>();
            String beginDateField = column.getBeginDateField();
            if (DesformCheckUtil.isNotEmpty(beginDateField) && DesformCheckUtil.isNotEmpty(begin)) {
                // Parsed with the shared datetime pattern from DateUtils, so the request value
                // must follow that layout.
                Date beginDate = DateUtils.str2Date(begin, DateUtils.datetimeFormat.get());
                cts.add(new Criteria(beginDateField).gte(beginDate));
            }
            if (DesformCheckUtil.isNotEmpty(column.getEndDateField()) && DesformCheckUtil.isNotEmpty(end)) {
                Date endDate = DateUtils.str2Date(end, DateUtils.datetimeFormat.get());
                cts.add(new Criteria(column.getEndDateField()).lte(endDate));
            }
            // A column with no applicable bound adds nothing; if no column adds anything, the
            // method returns null.
            if (cts.size() > 0) {
                cts1.add(new Criteria().andOperator(cts));
            }
        }
        if (cts1.size() > 0) {
            return new Criteria().orOperator(cts1);
        }
        return null;
    }

    /***
     * 获取请求参数指定名称的值
     * @param name
     * @param parameterMap
     * @return
     */
    public static String getParamValue(String name, Map<String, String[]> parameterMap) {
        // Returns the first value of the named parameter, or "" when the name is absent or its
        // array is empty; parameterMap itself must not be null.
        String value = "";
        for (String k : parameterMap.keySet()) {
            if (k.equals(name)) {
                String[] queryValues = parameterMap.get(name);
                if (queryValues != null && queryValues.length > 0) {
                    value = queryValues[0];
                }
                break;
            }
        }
        return value;
    }

    /**
     * 构建Mongo权限查询器
     *
     * @param form                  表单设计器对象
     * @param username              当前登录用户名
     * @param userOrgRoleIdentities 当前登录用户的组织角色标识
     * @param userDepartIds         当前登录部门代码
     */
    public static Criteria buildAuthCriteria(DesignForm form, String username, List<String> userOrgRoleIdentities, List<String> userDepartIds) {
        // All collected conditions are ORed, so a record is visible when any one holds; the
        // creator condition is always present, so the OR list is never empty.
        List<Criteria> roleCriteria = new ArrayList<>();

        // 数据默认可以由创建者查看
        Criteria audit = new Criteria("create_by").is(username);
        roleCriteria.add(audit);

        // 查找所有用户管理选择器
        List<DesformWidget> userWidgets = DesignFormHelper.findUserWidgets(form, "owners,member");
        // The username is split on commas, so "a,b" gives ["a","b"] for the user-widget match,
        // while create_by is compared against the whole unsplit string.
        List<String> usernameList = Arrays.stream(username.split(",")).collect(Collectors.toList());

        if (userWidgets != null && userWidgets.size() > 0) {
            for (DesformWidget widget : userWidgets) {
                WidgetTypes type = widget.getType();
                String model = widget.getModel();

                if (WidgetTypes.SELECT_USER.equals(type)) {
                    // 用户权限管理
                    Criteria c = new Criteria(model).elemMatch(new Criteria("$in").is(usernameList));
                    roleCriteria.add(c);
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    // 部门权限管理
                    if (userDepartIds != null && userDepartIds.size() > 0) {
                        Criteria c = new Criteria(model).elemMatch(new Criteria("$in").is(userDepartIds));
                        roleCriteria.add(c);
                    }
                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    // 角色权限管理
                    if (userOrgRoleIdentities != null && userOrgRoleIdentities.size() > 0) {
                        Criteria c = new Criteria(model).elemMatch(new Criteria("$in").is(userOrgRoleIdentities));
                        roleCriteria.add(c);
                    }
                }
            }
        }

        return new Criteria().orOperator(roleCriteria);
    }


    /**
     * 构建Mongo查询器
     *
     * @param superQuery
     */
    public static Criteria buildCriteria(DesformSuperQuery superQuery) {
        // No items, or an empty item list, gives null, which fillMongoQuery treats as "no filter".
        List<SuperQueryItem> queryItems = superQuery.getQueryItems();
        if (queryItems == null || queryItems.size() <= 0) {
            return null;
        }

        // 创建Mongo查询条件器
        List<Criteria> conditionList = new ArrayList<>(queryItems.size());
        for (SuperQueryItem queryItem : queryItems) {
            // 构建查询
            // 查询值
            String queryField = queryItem.getVal();
            // 查询类型
            String queryType = queryItem.getType();
            // 查询字段
            String queryName = queryItem.getField();

            // 解析#{...}形式的规则值
            if (queryField != null && queryField.indexOf("#{") >= 0) {
                // Rule placeholders of the form #{...} are resolved first. The IN, NOT_IN,
                // LIKE_WITH_AND and ELE_MATCH cases split this resolved string, whereas the other
                // cases use the converted value.
                queryField = QueryGenerator.getSqlRuleValue(queryField);
            }

            // The value is converted according to the item's type. The comparison and LIKE cases
            // use it directly, and RANGE expects it to be a List.
            Object val = QueryValueConverter.convertQueryValue(queryType, queryField, queryItem);

            // 设置匹配类型
            QueryRuleEnum rule = queryItem.getRule();
            // 设置匹配模式
            if (rule == null) {
                // An item without a rule produces no condition, even though its value was already
                // converted.
                continue;
            }
            switch (rule) {
                case GT:
                    conditionList.add(new Criteria(queryName).gt(val));
                    break;
                case GE:
                    conditionList.add(new Criteria(queryName).gte(val));
                    break;
                case LT:
                    conditionList.add(new Criteria(queryName).lt(val));
                    break;
                case LE:
                    conditionList.add(new Criteria(queryName).lte(val));
                    break;
                case EQ:
                    conditionList.add(new Criteria(queryName).is(val));
                    break;
                case NE:
                    conditionList.add(new Criteria(queryName).ne(val));
                    break;
                case IN:
                    // IN and NOT_IN keep the split parts as strings whatever the field type, for
                    // example "1,2" becomes ["1","2"].
                    String[] inArray = queryField.split(",");
                    if (inArray.length > 0) {
                        List<String> in = Arrays.asList(inArray);
                        conditionList.add(new Criteria(queryName).in(in));
                    }
                    break;
                case NOT_IN:
                    String[] notInArray = queryField.split(",");
                    if (notInArray.length > 0) {
                        List<String> notIn = Arrays.asList(notInArray);
                        conditionList.add(new Criteria(queryName).nin(notIn));
                    }
                    break;
                case LIKE:
                    // The three LIKE forms are case-insensitive and use the quoted value. For a
                    // value "ab", LIKE matches "xaby", LEFT_LIKE matches "xab" but not "abx", and
                    // RIGHT_LIKE matches "abx" but not "xab".
                    Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(val)) + ".*", Pattern.CASE_INSENSITIVE);
                    conditionList.add(new Criteria(queryName).regex(pattern));
                    break;
                case LEFT_LIKE:
                    Pattern patternl = Pattern.compile(".*" + Pattern.quote(String.valueOf(val)) + "$", Pattern.CASE_INSENSITIVE);
                    conditionList.add(new Criteria(queryName).regex(patternl));
                    break;
                case RIGHT_LIKE:
                    Pattern patternr = Pattern.compile("^" + Pattern.quote(String.valueOf(val)) + ".*", Pattern.CASE_INSENSITIVE);
                    conditionList.add(new Criteria(queryName).regex(patternr));
                    break;
                case EMPTY:
                    // EMPTY matches a null or missing field (Mongo's null equality covers both),
                    // an empty string, or an empty array.
                    List<Criteria> emptyCriteria = new ArrayList<>();
                    emptyCriteria.add(new Criteria(queryName).is(null));
                    emptyCriteria.add(new Criteria(queryName).is(""));
                    emptyCriteria.add(new Criteria(queryName).is(new ArrayList()));
                    conditionList.add(new Criteria().orOperator(emptyCriteria));
                    break;
                case NOT_EMPTY:
                    // NOT_EMPTY requires all three conditions together: the field is not null, not
                    // "", and not an empty array.
                    List<Criteria> notEmptyCriteria = new ArrayList<>();
                    notEmptyCriteria.add(new Criteria(queryName).ne(null));
                    notEmptyCriteria.add(new Criteria(queryName).ne(""));
                    notEmptyCriteria.add(new Criteria(queryName).ne(new ArrayList()));
                    conditionList.add(new Criteria().andOperator(notEmptyCriteria));
                    break;
                // 多值模糊查询，使用正则表达式处理
                case LIKE_WITH_AND:
                    if (DesformCheckUtil.isNotEmpty(queryField)) {
                        String[] likeArray = queryField.split(",");
                        List<Criteria> likeArrayList = new ArrayList<>();
                        for (String item : likeArray) {
                            // No anchors and no case flag, so each term is a case-sensitive
                            // substring match. The terms are ANDed: with "a,b", only a value
                            // containing both "a" and "b" matches.
                            likeArrayList.add(new Criteria(queryName).regex(Pattern.quote(item)));
                        }
                        conditionList.add(new Criteria().andOperator(likeArrayList));
                    }
                    break;
                case ELE_MATCH:
                    // 匹配数组中指定元素
                    if (DesformCheckUtil.isNotEmpty(queryField)) {
                        // For example "x,y" matches an array field holding ["y","z"], because one
                        // element is in the list.
                        List<String> elemMatch = Arrays.asList(queryField.split(","));
                        conditionList.add(new Criteria(queryName).elemMatch(new Criteria("$in").is(elemMatch)));
                    }
                    break;
                case RANGE:
                    // 范围查询
                    if (DesformCheckUtil.isNotEmpty(queryField)) {
                        @SuppressWarnings("rawtypes")
                        List rangeValues = (List) val;
                        if (rangeValues != null && rangeValues.size() > 0) {
                            if (rangeValues.size() == 1) {
                                Object startTime = rangeValues.get(0);
                                if (DesformCheckUtil.isValidValue(startTime)) {
                                    conditionList.add(new Criteria(queryName).gte(startTime));
                                }
                            } else if (rangeValues.size() == 2) {
                                Criteria criteria = new Criteria(queryName);
                                // 起始值
                                Object startTime = rangeValues.get(0);
                                if (DesformCheckUtil.isValidValue(startTime)) {
                                    criteria.gte(startTime);
                                }
                                // 截止值
                                Object endTime = rangeValues.get(1);
                                if (DesformCheckUtil.isValidValue(endTime)) {
                                    criteria.lte(endTime);
                                }
                                conditionList.add(criteria);
                            }
                        }
                    }
                    break;
            }
        }

        // 设置组合条件
        if (conditionList.size() > 0) {
            // Only AND produces an AND join; every other match type joins the conditions with OR.
            if (superQuery.getMatchType() == MatchTypeEnum.AND) {
                return new Criteria().andOperator(conditionList);
            } else {
                return new Criteria().orOperator(conditionList);
            }
        }
        return null;
    }

    /**
     * 使用mp的OrderItem构建排序规则
     *
     * @param orders
     * @param query
     * @return
     */
    public static Query applySort(List<OrderItem> orders, Query query) {
        // A null or empty list leaves the query unchanged. Otherwise the first OrderItem becomes
        // the primary sort key, and the given query is changed in place and returned.
        if (orders == null || orders.isEmpty()) return query;

        List<Sort.Order> sortOrders = new ArrayList<>();
        for (OrderItem order : orders) {
            if (order.isAsc()) {
                sortOrders.add(new Sort.Order(Sort.Direction.ASC, order.getColumn()));
            } else {
                sortOrders.add(new Sort.Order(Sort.Direction.DESC, order.getColumn()));
            }
        }
        query.with(Sort.by(sortOrders));
        return query;
    }

    /**
     * 基于前端控件配置构建高级查询
     *
     * @param fields
     * @param params
     * @return
     */
    public static DesformSuperQuery buildSuperQueryFromFields(List<Map<String, Object>> fields, Map<String, String[]> params) {

        // With no params or no fields, the result has AND matching and no items, which
        // buildCriteria turns into no filter.
        DesformSuperQuery superQuery = new DesformSuperQuery();
        // 设置默认匹配方式为AND
        superQuery.setMatchType(MatchTypeEnum.AND);
        // 如果params为空，即不含任何表单查询参数；直接返回不带查询项的高级查询对象
        if (params == null || params.isEmpty()) {
            return superQuery;
        }

        // 如果fields为空，即不包含字段与查询条件；直接返回不带查询项的高级查询对象
        if (fields == null || fields.size() == 0) {
            return superQuery;
        }

        // 分析请求参数，构建高级查询对象
        List<SuperQueryItem> items = new ArrayList<>();

        for (Map<String, Object> f : fields) {
            // Each field map must hold non-null "field", "queryType" and "type" entries, since
            // toString is called on each of them.
            String field = f.get("field").toString();
            String rule = f.get("queryType").toString();
            String fieldType = f.get("type").toString();

            // 从params过滤出该控件对应的字段，然后构建查询参数，且封装为SuperQueryItem对象
            String[] vals = null;
            for (String k : params.keySet()) {
                if (k.equals(field)) {
                    vals = params.get(field);
                    break;
                }
            }

            if (vals != null && vals.length > 0) {
                // Repeated parameters always become IN, whatever the queryType, for example
                // status=1&status=2 gives "1,2" with IN.
                String val = String.join(",", vals);
                // 值为空不查询
                if (oConvertUtils.isEmpty(val)) {
                    continue;
                }

                if (vals.length > 1) {
                    SuperQueryItem item = new SuperQueryItem(fieldType, field, val, QueryRuleEnum.IN);
                    items.add(item);
                } else {
                    // A single value defaults to EQ. "like" gives LIKE and the RANGE condition
                    // gives RANGE. The ELE_MATCH condition gives ELE_MATCH only for link-record,
                    // select and checkbox fields, and gives the ANDed LIKE_WITH_AND for every
                    // other type.
                    QueryRuleEnum qre = QueryRuleEnum.EQ;
                    if ("like".equalsIgnoreCase(rule)) {
                        qre = QueryRuleEnum.LIKE;
                    } else if (QueryRuleEnum.RANGE.getCondition().equalsIgnoreCase(rule)) {
                        // 范围查询
                        qre = QueryRuleEnum.RANGE;
                    } else if (QueryRuleEnum.ELE_MATCH.getCondition().equalsIgnoreCase(rule)) {
                        // 关联记录、下拉框和多选框按数组元素匹配，其余按模糊匹配
                        if ("link-record".equalsIgnoreCase(fieldType)
                                || "select".equalsIgnoreCase(fieldType)
                                || "checkbox".equalsIgnoreCase(fieldType)) {
                            qre = QueryRuleEnum.ELE_MATCH;
                        } else {
                            qre = QueryRuleEnum.LIKE_WITH_AND;
                        }
                    }

                    // 单个查询对象
                    SuperQueryItem item = new SuperQueryItem(fieldType, field, val, qre);
                    items.add(item);
                }
            }
        }

        // 将构建好的查询项设置给查询对象并返回
        superQuery.setQueryItems(items);
        return superQuery;
    }

    /**
     * 从请求参数构建排序项
     *
     * @param sort
     * @param order
     * @return
     */
    public static List<OrderItem> buildOrderItems(String sort, String order, String dynamicCols) {
        // Without dynamicCols the single sort column is used, and any order other than exactly
        // "desc" sorts ascending, so "DESC" ascends.
        List<OrderItem> orderItems = new ArrayList<>();
        // 如果没有动态列，则使用主字段排序
        if (oConvertUtils.isEmpty(dynamicCols)) {
            if ("desc".equals(order)) {
                orderItems.add(OrderItem.desc(sort));
            } else {
                orderItems.add(OrderItem.asc(sort));
            }
        } else {
            // 如果有动态列，则使用动态列排序
            JSONArray customColumns = JSONArray.parseArray(dynamicCols);
            // dynamicCols must be a JSON array of objects with "column" and "order". Entries
            // without a column are skipped, and the sort and order arguments are ignored in this
            // branch.
            for (Object customColumn : customColumns) {
                JSONObject customColJson = (JSONObject) customColumn;
                String dynaSort = customColJson.getString("column");
                if (DesformCheckUtil.isNotEmpty(dynaSort)) {
                    if ("desc".equals(customColJson.getString("order"))) {
                        orderItems.add(OrderItem.desc(dynaSort));
                    } else {
                        orderItems.add(OrderItem.asc(dynaSort));
                    }
                }
            }
        }
        return orderItems;
    }

    /**
     * 从设计表单中获取文本和数字字段，用于查询
     *
     * @param form
     * @return
     */
    public static List<FieldOption> getFormFields(DesignForm form) {
        // An empty design string gives an empty list; otherwise the design's widget tree is walked
        // from its top-level "list".
        String desformDesignJson = form.getDesformDesignJson();
        List<FieldOption> fields = new ArrayList<>();

        if (DesformCheckUtil.isNotEmpty(desformDesignJson)) {
            JSONObject design = JSON.parseObject(desformDesignJson);
            collectFields(fields, design);
        }
        return fields;
    }

    /**
     * 采集文本和数字字段
     *
     * @param fields
     * @param design
     */
    private static void collectFields(List<FieldOption> fields, JSONObject design) {
        // Elements with "columns" are layout containers: each column that has its own "list" is
        // scanned recursively, and columns without one are skipped. All other elements are
        // widgets, kept in design order when their type qualifies.
        JSONArray list = design.getJSONArray("list");
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject json = list.getJSONObject(i);
            if (json.containsKey("columns")) {
                JSONArray columns = json.getJSONArray("columns");
                for (int u = 0; u < columns.size(); u++) {
                    JSONObject col = columns.getJSONObject(u);
                    if (col.containsKey("list")) {
                        collectFields(fields, col);
                    }
                }
            } else {
                String field = json.getString("model");
                String type = json.getString("type");
                if (WidgetTypes.INPUT.getType().equals(type)
                        || WidgetTypes.TEXTAREA.getType().equals(type)
                        || WidgetTypes.TEXT.getType().equals(type)
                        || WidgetTypes.MONEY.getType().equals(type)
                        || WidgetTypes.INTEGER.getType().equals(type)
                        || WidgetTypes.NUMBER.getType().equals(type)
                        || WidgetTypes.EMAIL.getType().equals(type)
                        || WidgetTypes.PHONE.getType().equals(type)
                ) {
                    // The eight kept types are the same eight that buildGlobalKeywordCriteria
                    // knows how to search; each entry pairs the widget's model with its type.
                    fields.add(new FieldOption(field, type));
                }
            }
        }
    }

    /**
     * 追加排序条件
     *
     * @param page
     * @return
     */
    public static void appendOrders(Page page, List<OrderItem> orders) {
        // Adds each given order whose column is not already ordered on by the page, so existing
        // page orders keep both their priority and their direction. For example, a page on name
        // desc given [name asc, age asc] gains only age asc.
        List<OrderItem> pageOrders = page.getOrders();
        for (OrderItem order : orders) {
            String col = order.getColumn();
            boolean isNew = true;
            for (OrderItem op : pageOrders) {
                // Columns are compared exactly and case-sensitively, so "Name" and "name" count as
                // different columns.
                if (op.getColumn().equals(col)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                page.addOrder(order);
            }
        }
    }

}
