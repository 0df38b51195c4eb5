/*
 * Translates one query rule on one field into Spring Data MongoDB Criteria and appends the result
 * to a list the caller owns; nothing is returned. The public buildCriteria switches on the rule
 * and uses private helpers for widget-specific forms: category linkage, multi-select link records
 * and prefixed area codes. It also uses helpers that pick the search term for fuzzy matching and
 * split comma lists. The typed value feeds comparisons and regex rules, while the raw string val
 * feeds the split-based rules. A rule with no case in the switch appends nothing, and LINKAGE
 * hands its nested items to DesformQueryUtils.itemsToCriteria.
 */
package org.jeecg.modules.online.desform.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.mongo.model.query.JCriteria;
import org.jeecg.modules.online.desform.vo.query.LinkageVal;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

/**
 * MongoDB Criteria 构建工具
 */
public class MongoCriteriaBuilder {

    /**
     * 构建 Criteria
     */
    public static void buildCriteria(List<Criteria> criteriaList, QueryRuleEnum rule, String field, Object value, String val, SuperQueryItem queryItem, boolean isDateString) {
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
                if (isCategoryLinkage(queryItem)) {
                    // For category linkage, val becomes a trimmed list with blanks dropped, and
                    // the field must equal that whole array: "a, b," gives ["a","b"].
                    criteriaList.add(new Criteria(field).is(splitValues(val)));
                } else if (isMultipleLinkRecord(queryItem)) {
                    // For a multi-select link record, the stored array must hold every given value
                    // and have exactly that many elements. "x,y" matches [y,x] but not [x,y,z].
                    criteriaList.add(buildAllCriteria(field, val));
                } else {
                    // A comma-containing string becomes a list without trimming, so is() then
                    // compares against an array: "a, b" gives ["a"," b"].
                    if (value instanceof String && value.toString().contains(",")) {
                        value = Arrays.asList(value.toString().split(","));
                    }
                    criteriaList.add(new Criteria(field).is(value));
                }
                break;
            case NE:
                if (isCategoryLinkage(queryItem)) {
                    criteriaList.add(new Criteria(field).ne(splitValues(val)));
                } else if (isMultipleLinkRecord(queryItem)) {
                    // Excludes documents whose array holds exactly the given set, by wrapping the
                    // $all/$size criterion in $nor.
                    criteriaList.add(new Criteria().norOperator(buildAllCriteria(field, val)));
                } else {
                    if (value instanceof String && value.toString().contains(",")) {
                        value = Arrays.asList(value.toString().split(","));
                    }
                    criteriaList.add(new Criteria(field).ne(value));
                }
                break;
            case IN:
                // val must be non-null here; split on "" still yields one empty element.
                String[] valArr = val.split(",");
                if (valArr.length > 0) {
                    List valueList = Arrays.asList(valArr);
                    // Area-linkage values where hasPrefix reports a prefix become an OR of
                    // per-code criteria from buildAreaCriteria; all other values use a plain $in.
                    if (WidgetTypes.AREA_LINKAGE.getType().equals(queryItem.getType()) && FormCodePrefixUtil.hasPrefix(valueList)) {
                        criteriaList.add(new Criteria().orOperator(buildAreaCriteria(field, valueList)));
                    } else {
                        criteriaList.add(new Criteria(field).in(valueList));
                    }
                }
                break;
            case NOT_IN:
                String[] valArrNin = val.split(",");
                if (valArrNin.length > 0) {
                    List notInValueList = Arrays.asList(valArrNin);
                    if (WidgetTypes.AREA_LINKAGE.getType().equals(queryItem.getType()) && FormCodePrefixUtil.hasPrefix(notInValueList)) {
                        // 地区编码带字符前缀时，使用 norOperator + regex 处理
                        criteriaList.add(new Criteria().norOperator(buildAreaCriteria(field, notInValueList)));
                    } else {
                        criteriaList.add(new Criteria(field).nin(notInValueList));
                    }
                }
                break;
            case LIKE:
                // Case-insensitive substring match on the first search value. Pattern.quote makes
                // metacharacters literal, so "a.b" matches only the text "a.b".
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(firstValueAsString(value))) + ".*", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(pattern));
                break;
            case NOT_LIKE:
                // The tempered lookahead checks every character position, so the whole string
                // matches only when the term occurs nowhere in it.
                Pattern patternNotLike = Pattern.compile("^((?!" + Pattern.quote(String.valueOf(firstValueAsString(value))) + ").)*$", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(patternNotLike));
                break;
            case LEFT_LIKE:
                // Anchored at the end, so the value must end with the term: "ab" matches "xab" but
                // not "abx".
                Pattern pattern1 = Pattern.compile(".*" + Pattern.quote(String.valueOf(firstValueAsString(value))) + "$", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(pattern1));
                break;
            case NOT_LEFT_LIKE:
                // The lookahead at the start rejects any string that ends with the term.
                Pattern pattern2 = Pattern.compile("^(?!.*" + Pattern.quote(String.valueOf(firstValueAsString(value))) + "$).*$", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(pattern2));
                break;
            case RIGHT_LIKE:
                // Anchored at the start, so the value must begin with the term: "ab" matches
                // "abx".
                Pattern pattern3 = Pattern.compile("^" + Pattern.quote(String.valueOf(firstValueAsString(value))) + ".*", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(pattern3));
                break;
            case NOT_RIGHT_LIKE:
                // Rejects strings that begin with the term; all others match.
                Pattern pattern4 = Pattern.compile("^(?!" + Pattern.quote(String.valueOf(firstValueAsString(value))) + ").*$", Pattern.CASE_INSENSITIVE);
                criteriaList.add(new Criteria(field).regex(pattern4));
                break;
            // A field counts as empty when it is null or missing (is(null) matches both in
            // MongoDB), an empty string, or an empty array, joined with $or.
            case EMPTY:
                List<Criteria> emptyList = new ArrayList<>();
                emptyList.add(new Criteria(field).is(null));
                emptyList.add(new Criteria(field).is(""));
                emptyList.add(new Criteria(field).is(new ArrayList<>()));
                criteriaList.add(new Criteria().orOperator(emptyList));
                break;
            case NOT_EMPTY:
                List<Criteria> notEmptyList = new ArrayList<>();
                notEmptyList.add(new Criteria(field).ne(null));
                notEmptyList.add(new Criteria(field).ne(""));
                notEmptyList.add(new Criteria(field).ne(new ArrayList<>()));
                // Non-empty requires all three inequalities at once, joined with $and.
                criteriaList.add(new Criteria().andOperator(notEmptyList));
                break;
            case LIKE_WITH_AND:
                if (oConvertUtils.isNotEmpty(val)) {
                    String[] arr = val.split(",");
                    List likeList = new ArrayList<>();
                    for (String str : arr) {
                        // Each comma part becomes a literal, case-sensitive substring regex,
                        // untrimmed, and all parts must match. "a,b" needs both "a" and "b"
                        // somewhere in the value.
                        Criteria tempCriteria = new Criteria(field).regex(Pattern.quote(str));
                        likeList.add(tempCriteria);
                    }
                    criteriaList.add(new Criteria().andOperator(likeList));
                }
                break;
            case ELE_MATCH:
                if (oConvertUtils.isNotEmpty(val)) {
                    String[] arr = val.split(",");
                    List list = Arrays.asList(arr);
                    // Produces {field: {$elemMatch: {$in: list}}}, so at least one array element
                    // must be among the comma-separated values.
                    criteriaList.add(new Criteria(field).elemMatch(new Criteria("$in").is(list)));
                }
                break;
            case RANGE:
                //如果只有1个，转换成 >=
                if (oConvertUtils.isNotEmpty(val)) {
                    // When val is non-empty, value must be a List, or the cast throws
                    // ClassCastException. One element gives $gte. Two give $gte lower and $lte
                    // upper, skipping empty bounds: [10, ""] yields {field: {$gte: 10}}. Lists
                    // longer than two add nothing.
                    List list = (List) value;
                    if (list != null && list.size() > 0) {
                        if (list.size() == 1) {
                            Object obj = list.get(0);
                            if (oConvertUtils.isNotEmpty(obj)) {
                                criteriaList.add(new Criteria(field).gte(obj));
                            }
                        } else if (list.size() == 2) {
                            Criteria rangeCriteria = new Criteria(field);
                            Object lower = list.get(0);
                            if (oConvertUtils.isNotEmpty(lower)) {
                                rangeCriteria.gte(lower);
                            }
                            Object upper = list.get(1);
                            if (oConvertUtils.isNotEmpty(upper)) {
                                rangeCriteria.lte(upper);
                            }
                            criteriaList.add(rangeCriteria);
                        }
                    }
                }
                break;
            case NOT_RANGE:
                if (oConvertUtils.isNotEmpty(val)) {
                    // Same List requirement as RANGE. One element gives $lt. Two give an $or of
                    // below-lower and above-upper: [10, 20] matches values under 10 or over 20.
                    List list = (List) value;
                    if (list != null && list.size() > 0) {
                        if (list.size() == 1) {
                            Object obj = list.get(0);
                            if (oConvertUtils.isNotEmpty(obj)) {
                                criteriaList.add(new Criteria(field).lt(obj));
                            }
                        } else if (list.size() == 2) {
                            Criteria belowLower = new Criteria(field);
                            Object lower = list.get(0);
                            if (oConvertUtils.isNotEmpty(lower)) {
                                belowLower.lt(lower);
                            }

                            Criteria aboveUpper = new Criteria(field);
                            Object upper = list.get(1);
                            if (oConvertUtils.isNotEmpty(upper)) {
                                aboveUpper.gt(upper);
                            }
                            criteriaList.add(new Criteria().orOperator(belowLower, aboveUpper));
                        }
                    }
                }
                break;
            case LINKAGE:
                // Nested items are converted with the same isDateString flag. They are joined with
                // $or only when the match type is OR; any other type, including null, uses $and.
                LinkageVal lv = queryItem.getLinkageVal();
                if (lv != null && !CollectionUtils.isEmpty(lv.getQueryItems())) {
                    List linkageCriteriaList = DesformQueryUtils.itemsToCriteria(lv.getQueryItems(), isDateString);
                    if (!CollectionUtils.isEmpty(linkageCriteriaList)) {
                        MatchTypeEnum matchType = lv.getMatchType();
                        if (MatchTypeEnum.OR == matchType) {
                            criteriaList.add(new Criteria().orOperator(linkageCriteriaList));
                        } else {
                            criteriaList.add(new Criteria().andOperator(linkageCriteriaList));
                        }
                    }
                }
                break;
            case CUSTOM_MONGODB:
                // val is parsed as a JSON document, and a parse failure breaks out of the switch
                // with nothing added. Each top-level key becomes its own JCriteria, so
                // {"a":1,"b":2} appends two entries.
                if (oConvertUtils.isNotEmpty(val)) {
                    Document queryJson;
                    try {
                        queryJson = Document.parse(val);
                    } catch (Exception e) {
                        break;
                    }

                    for (String key : queryJson.keySet()) {
                        JCriteria criteria = new JCriteria();
                        criteria.custom(key, queryJson.get(key));
                        criteriaList.add(criteria);
                    }
                }
                break;
        }
    }


    /**
     * 判断是否多选关联记录组件
     */
    private static boolean isMultipleLinkRecord(SuperQueryItem queryItem) {
        // True only for a link-record widget whose original JSON has "multiple" set to true; a
        // missing JSON object gives false.
        return WidgetTypes.LINK_RECORD.getType().equals(queryItem.getType())
                && queryItem.getOriginalJson() != null
                && queryItem.getOriginalJson().getBooleanValue("multiple");
    }

    /**
     * 构造 $all 查询：数据库数组必须同时包含所有给定值
     * where: {field: {$all: [val1, val2], $size: N}}
     */
    private static Criteria buildAllCriteria(String field, String val) {
        // Values are trimmed and blanks dropped before $all, so $size counts only the kept values:
        // "x, ,y" gives size 2.
        List values = Arrays.stream(val.split(","))
                .map(String::trim)
                .filter(oConvertUtils::isNotEmpty)
                .toList();
        return new Criteria(field).all(values).size(values.size());
    }

    /**
     * value 可能是 String[]、List 或 String，统一提取首项作为模糊查询的搜索值
     */
    private static String firstValueAsString(Object value) {
        // Arrays and Lists yield their first element, while other objects yield toString(). Empty
        // input gives "", which turns the LIKE patterns into match-all. A List whose first element
        // is not a String throws ClassCastException.
        if (oConvertUtils.isNotEmpty(value)) {
            if (value.getClass().isArray()) {
                Object[] arr = (Object[]) value;
                if (arr.length > 0) {
                    return arr[0].toString();
                }
            } else if (value instanceof List list) {
                if (!list.isEmpty()) {
                    return (String) list.get(0);
                }
            } else {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * 构建地区编码 Criteria 列表
     * 地区值带字符前缀时，使用 regex 前缀匹配替代精确匹配
     *
     * @param field     数据库字段名
     * @param valueList 地区编码列表（可能带字符前缀）
     * @return Criteria 列表
     */
    private static List<Criteria> buildAreaCriteria(String field, List<String> valueList) {
        // Each code with a detected prefix has the prefix stripped and becomes an anchored regex,
        // so stored codes starting with the remainder match. Codes without a prefix must match
        // exactly. Callers combine the list with $or or $nor.
        List<Criteria> areaCriteriaList = new ArrayList<>(valueList.size());
        for (String value : valueList) {
            // 检查是否带字符前缀
            int prefixLength = FormCodePrefixUtil.detectPrefixLength(value);
            if (prefixLength > 0) {
                // 带前缀：使用正则前缀匹配（$regex），移除前缀后匹配剩余编码
                String pureCode = FormCodePrefixUtil.stripPrefix(value);
                Pattern pattern = Pattern.compile("^" + Pattern.quote(pureCode));
                areaCriteriaList.add(new Criteria(field).regex(pattern));
            } else {
                // 不带前缀：精确匹配
                areaCriteriaList.add(new Criteria(field).is(value));
            }
        }
        return areaCriteriaList;
    }

    /**
     * 判断是否分类联动组件
     */
    private static boolean isCategoryLinkage(SuperQueryItem queryItem) {
        // Compares only the widget type string; the value itself is not inspected.
        return WidgetTypes.CATEGORY_LINKAGE.getType().equals(queryItem.getType());
    }

    /**
     * 分割逗号分隔的值
     */
    private static List<String> splitValues(String val) {
        // Trims each part and drops blanks: " a,,b " gives ["a","b"].
        return Arrays.stream(val.split(","))
                .map(String::trim)
                .filter(oConvertUtils::isNotEmpty)
                .toList();
    }
}
