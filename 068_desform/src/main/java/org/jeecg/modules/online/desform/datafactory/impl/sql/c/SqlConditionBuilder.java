/*
 * Builds SQL fragments that select data_id from design_form_column_data, one query item at a time,
 * and uses the MyBatis-Plus wrapper it extends to render each value comparison. For each item,
 * buildItemSql calls applyQueryItem and then applyRule, takes the segment the wrapper rendered and
 * re-keys its parameters into the shared valueMap. It then wraps that segment with form-code and
 * field-name filters and nests the previous item's SQL through data_id IN, so items chain with AND
 * or OR. Multi-valued EQ/NE and NOT_IN create child builders that share valueMap, the key counter
 * and the key prefix, so every placeholder key in the final SQL is unique. After each item the
 * wrapper state and the pending NOT IN clauses are reset, so one builder can be reused for item
 * after item.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.c;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * 查询条件生成：基于 design_form_column_data 表，按字段生成查询 data_id 的 SQL 片段
 */
@Slf4j
public class SqlConditionBuilder extends QueryWrapper<DesignFormData> {

    public static final String DEFAULT_VALUE_KEY_PREFIX = "VAL_";
    /**
     * Prefix for every parameter key this builder creates; child builders copy it when they are
     * constructed.
     */
    public String valueKeyPrefix = DEFAULT_VALUE_KEY_PREFIX;

    /**
     * Holds every bound parameter of the produced SQL, keyed exactly as the #{valueMap.KEY}
     * placeholders name them; child builders share this same map.
     */
    protected final Map<String, Object> valueMap;
    /**
     * Shared with child builders so that keys never repeat across nested subqueries.
     */
    protected final AtomicInteger valueKeyCounter;

    private final DesignForm designForm;
    private final String designFormCode;
    /**
     * Restricts rows to this form; it is embedded in the filtered base select and in the nested
     * clause.
     */
    private final String formCodeCondition;
    /**
     * Base select without a WHERE clause; it is used only as the outer query when a previous item
     * is nested.
     */
    private final String selectDataIdSql;
    /**
     * Base select that already ends with the form-code WHERE, so callers can append " AND ..."
     * directly.
     */
    private final String selectDataIdFilteredSql;

    // 用于在嵌套查询中关联不包含该字段的数据 ，动态生成每次查询时要排除的ID NOT IN子句
    private  StringBuilder notInClauses = new StringBuilder();

    // 数据库类型
    private final DbType dbType;


    public SqlConditionBuilder(DesignForm designForm) {
        this(designForm, null);
    }

    public SqlConditionBuilder(DesignForm designForm, SqlConditionBuilder parent) {
        this.designForm = designForm;
        this.designFormCode = designForm.getDesformCode();
        this.formCodeCondition = " desform_code = '" + this.designFormCode + "' ";
        this.selectDataIdSql = buildSelectSql("data_id", false);
        this.selectDataIdFilteredSql = buildSelectSql("data_id", true);

        if (parent != null) {
            // 子查询复用父的值容器和key前缀，保证整个SQL参数key唯一
            this.valueMap = parent.valueMap;
            this.valueKeyCounter = parent.valueKeyCounter;
            this.valueKeyPrefix = parent.valueKeyPrefix;
        } else {
            this.valueMap = new HashMap<>();
            this.valueKeyCounter = new AtomicInteger(0);
        }
        // Read once per builder; it selects the database-specific form of the EMPTY and NOT_EMPTY
        // conditions.
        this.dbType = CommonUtils.getDatabaseTypeEnum();
    }

    /**
     * Example: ("data_id", true) gives SELECT data_id FROM design_form_column_data WHERE
     * desform_code = '<code>' .
     */
    public String buildSelectSql(String field, boolean addWhere) {
        String sql = "SELECT " + field + " FROM design_form_column_data";
        if (addWhere) {
            sql += " WHERE " + formCodeCondition;
        }
        return sql;
    }

    /**
     * AND/OR：会将lastItemSql作为 IN 子句的过滤集合，从而确保新的筛选不会脱离之前已经确定的范围
     */
    public String buildItemSql(SuperQueryItem queryItem, MatchTypeEnum matchType, String lastItemSql) {
        String field = queryItem.getField();
        // 特殊处理 ID，直接返回上一轮的 SQL（为null时返回空串）
        if ("_id".equals(field) || "id".equals(field)) {
            // Id fields add no condition of their own; returning the previous SQL leaves the chain
            // unchanged.
            return (lastItemSql != null) ? lastItemSql : "";
        }

        try {
            // A false result (empty value, unsupported rule or conversion error) makes this item
            // contribute "" instead of SQL.
            boolean pass = applyQueryItem(queryItem);
            if (!pass) {
                return "";
            }

            // 获取 where 条件
            String segment = super.expression.getSqlSegment();
            // 替换 {ew.paramNameValuePairs.xxxx} 为 {valueMap.KEY}，参数值存入 valueMap
            for (Map.Entry<String, Object> param : super.paramNameValuePairs.entrySet()) {
                // Wrapper placeholders look like #{ew.paramNameValuePairs.NAME}, and their names
                // restart after each initNeed, so each is remapped to a fresh shared key. The
                // replacement keeps the leading '#', giving #{valueMap.VAL_n}.
                String replaceField = "{ew.paramNameValuePairs." + param.getKey() + "}";
                String valueKey = this.valueKeyPrefix + valueKeyCounter.getAndIncrement();
                segment = segment.replace(replaceField, "{valueMap." + valueKey + "}");
                valueMap.put(valueKey, param.getValue());
            }

            StringBuilder sqlBuilder = new StringBuilder();
            // 处理条件连接符（ANDOR）的嵌套查询
            if (oConvertUtils.isNotEmpty(lastItemSql)) {
                // With a previous item this renders SELECT data_id ... WHERE data_id IN
                // (<previous>) AND|OR ( desform_code ... AND field_name ... AND <segment> ), so
                // AND keeps ids found in both and OR keeps ids found in either; the parenthesis is
                // closed below.
                sqlBuilder.append(selectDataIdSql);
                sqlBuilder.append(" WHERE data_id IN (");
                sqlBuilder.append(lastItemSql);
                sqlBuilder.append(") ");
                sqlBuilder.append(matchType);
                sqlBuilder.append(" (").append(formCodeCondition);
            }else {
                // The first item in a chain starts from the form-filtered select.
                sqlBuilder.append(selectDataIdFilteredSql);
            }
            // 限定字段名并追加条件
            sqlBuilder.append(" AND field_name = ").append(bindFieldName(queryItem.getField())).append(" ");
            // The segment compares the value column, while the field_name filter above selects
            // which form field the rows belong to.
            sqlBuilder.append(" AND ").append(segment);

            //追加 NOT IN 子句
            if (notInClauses.length() > 0) {
                // These clauses start with OR and come after the ANDed conditions; because AND
                // binds tighter, they add ids that have no row for the field at all.
                sqlBuilder.append(notInClauses);
            }

            if (oConvertUtils.isNotEmpty(lastItemSql)) {
                sqlBuilder.append(") ");
            }

            // 返回构建好的 SQL
            return sqlBuilder.toString();

        }finally {
            // Runs even on early returns, so the next item never sees this item's conditions,
            // parameters or NOT IN clauses.
            initNeed();
        }

    }

    /**
     * 将一项查询条件添加到构建器中
     *
     * @param queryItem 查询项对象
     * @return 是否成功添加条件
     */
    protected boolean applyQueryItem(SuperQueryItem queryItem) {
        // Any exception, including parse failures inside ConditionValue, is logged and the item is
        // treated as not applied.
        try {
            // 解析查询值
            ConditionValue checker = new ConditionValue(queryItem);
            // 应用条件规则
            return applyRule(queryItem, checker);
        } catch (Exception e) {
            log.error("添加条件失败", e);
            return false;
        }
    }


    /**
     * 根据规则添加查询条件
     */
    protected boolean applyRule(SuperQueryItem queryItem, ConditionValue checker) {
        // This is the value column chosen by ConditionValue, not the form field name.
        String field = checker.valueColumn;
        Object value = checker.value;
        // 解析查询规则
        QueryRuleEnum rule = resolveRule(queryItem, checker);

        // 不需要值的判断
        switch (rule) {
            case EMPTY:
                // Oracle（非 DM）只判断 IS NULL
                if (DbTypeUtils.dbTypeIsOracle(dbType) && !DbTypeUtils.dbTypeIsDm(dbType)) {
                    super.isNull(field);
                } else {
                    super.and(i -> i.isNull(field).or().eq(field, ""));
                }
                // 同时包含没有该字段记录的数据
                appendNotInClause(queryItem);
                // EMPTY needs no value, so it returns before the empty-value check below.
                return true;
            case NOT_EMPTY:
                // Oracle/DM 兼容处理
                boolean isDm = DbTypeUtils.dbTypeIsDm(dbType);
                boolean isStr = "value".equals(checker.valueColumn);
                // IS NOT NULL alone is used on Oracle, except for DM on the string column; that
                // case, like the other databases, also excludes ''.
                if (DbTypeUtils.dbTypeIsOracle(dbType) && (!isDm || !isStr)) {
                    super.isNotNull(field);
                }else {
                    // 非空且不为空串
                    super.isNotNull(field).ne(field, "");
                }
                return true;
        }

        // Every remaining rule needs a value; with none, the item is skipped.
        if (oConvertUtils.isEmpty(value)) {
            return false; // 无需添加条件
        }

        // 添加条件
        switch (rule) {
            case EQ:
                // A multi-valued EQ means the stored set must match exactly, which needs a grouped
                // subquery rather than a single comparison.
                if (checker.multiValued) {
                    return applySubQueryRule(rule, queryItem, checker);
                } else {
                    super.eq(field, value);
                    return true;
                }
            case EQ_WITH_ADD:
                if (value instanceof String) {
                    // Example: "a++b" is compared as "a,b".
                    value = ((String) value).replaceAll("\\+\\+", ",");
                }
                super.eq(field, value);
                return true;
            case NE:
                if (checker.multiValued) {
                    return applySubQueryRule(rule, queryItem, checker);
                } else {
                    // The NOT IN clause added next lets records that lack the field also count as
                    // not equal.
                    super.ne(field, value);
                    /**
                     * 判断Data_id 不在集合中的
                     */
                    appendNotInClause(queryItem);
                    return true;
                }
            case GT:
                super.gt(field, value);
                return true;
            case GE:
                super.ge(field, value);
                return true;
            case LT:
                super.lt(field, value);
                return true;
            case LE:
                super.le(field, value);
                return true;
            case LIKE:
                // Like the other LIKE variants below, this uses only the first value.
                super.like(field, checker.firstValueString());
                return true;
            case NOT_LIKE:
                super.notLike(field, checker.firstValueString());
                return true;
            case RIGHT_LIKE:
                super.likeRight(field, checker.firstValueString());
                return true;
            case NOT_RIGHT_LIKE:
                super.notLikeRight(field, checker.firstValueString());
                return true;
            case LEFT_LIKE:
                super.likeLeft(field, checker.firstValueString());
                return true;
            case NOT_LEFT_LIKE:
                super.notLikeLeft(field, checker.firstValueString());
                return true;
            case LIKE_WITH_AND:
                var valList = checker.getValueList();
                // Every value must appear: the LIKE conditions are ANDed inside one parenthesised
                // group.
                super.and(i -> {
                    valList.forEach(k -> i.like(field, k));
                });
                return true;
            case LIKE_WITH_OR:
                var valList2 = checker.getValueList();
                super.and(i -> {
                    // Any value may appear: each LIKE is followed by or() inside one group.
                    valList2.forEach(k -> i.like(field, k).or());
                });
                return true;
            case IN:
            case NOT_IN:
                return applyInRule(rule, queryItem, checker);
            case ELE_MATCH:
                var valList3 = checker.getValueList();
                super.and(i -> {
                    // Matches a row equal to any of the values.
                    valList3.forEach(k -> i.eq(field, k).or());
                });
                return true;
            case ELE_NOT_MATCH:
                var valList4 = checker.getValueList();
                super.and(i -> {
                    // Matches a row equal to none of the values.
                    valList4.forEach(k -> i.ne(field, k));
                });
                return true;
            case RANGE:
                if (!(value instanceof List)) {
                    return false;
                }
                List list = (List) value;
                if (CollectionUtils.isEmpty(list)) {
                    return false;
                }
                // A one-item list comes from input such as "10,", so only the lower bound applies:
                // value >= 10.
                if (list.size() == 1) {
                    Object startVal = list.get(0);
                    if (oConvertUtils.isNotEmpty(startVal)) {
                        super.ge(field, startVal);
                        return true;
                    }
                } else if (list.size() == 2) {
                    Object startVal = list.get(0);
                    Object endVal = list.get(1);
                    if (oConvertUtils.isEmpty(startVal) && oConvertUtils.isEmpty(endVal)) {
                        return false; // 两者都为空，不添加条件
                    } else {
                        super.and(i -> {
                            if (oConvertUtils.isNotEmpty(startVal) && oConvertUtils.isNotEmpty(endVal)) {
                                // Both bounds are inclusive, so "10,20" gives value >= 10 AND
                                // value <= 20; a null start (",20") gives only <= 20.
                                i.ge(field, startVal).le(field, endVal);
                            } else if (oConvertUtils.isNotEmpty(startVal)) {
                                i.ge(field, startVal);
                            } else {
                                i.le(field, endVal);
                            }
                        });
                        return true;
                    }
                }
                return false;
            case NOT_RANGE:
                if (!(value instanceof List)) {
                    return false;
                }
                List notRangeList = (List) value;
                if (CollectionUtils.isEmpty(notRangeList)) {
                    return false;
                }
                if (notRangeList.size() == 1) {
                    Object startVal = notRangeList.get(0);
                    if (oConvertUtils.isNotEmpty(startVal)) {
                        // NOT_RANGE with only a start bound keeps values below it.
                        super.lt(field, startVal);
                        return true;
                    }
                } else if (notRangeList.size() == 2) {
                    Object startVal = notRangeList.get(0);
                    Object endVal = notRangeList.get(1);
                    if (oConvertUtils.isEmpty(startVal) && oConvertUtils.isEmpty(endVal)) {
                        return false; // 两者都为空，不添加条件
                    } else {
                        super.and(i -> {
                            if (oConvertUtils.isNotEmpty(startVal) && oConvertUtils.isNotEmpty(endVal)) {
                                // Outside the range with both ends excluded, so "10,20" gives
                                // value < 10 OR value > 20.
                                i.lt(field, startVal).or().gt(field, endVal);
                            } else if (oConvertUtils.isNotEmpty(startVal)) {
                                i.lt(field, startVal);
                            } else {
                                i.gt(field, endVal);
                            }
                        });
                        return true;
                    }
                }
                return false;
            case LINKAGE:
                // LINKAGE is left to subclasses through applyLinkageRule.
                return applyLinkageRule(queryItem, checker);
            default:
                return false;
        }
    }

    // 追加 data_id NOT IN (...) 子句，使没有该字段记录的数据也被包含
    protected void appendNotInClause(SuperQueryItem queryItem) {
        // Adds OR data_id NOT IN (ids of this form having a row for the field), so records with no
        // row for the field also match.
        notInClauses.append(" OR data_id NOT IN (")
                .append(selectDataIdFilteredSql)
                .append(" AND field_name = ")
                .append(bindFieldName(queryItem.getField()))
                .append(" ) ");
    }

    // 将字段名存入 valueMap，返回对应的参数占位符
    private String bindFieldName(String fieldName) {
        // The field name is bound as a parameter, not inlined; if the counter is at 3 with the
        // default prefix, this stores VAL_3 and returns #{valueMap.VAL_3}.
        String valueKey = this.valueKeyPrefix + valueKeyCounter.getAndIncrement();
        valueMap.put(valueKey, fieldName);
        return "#{valueMap." + valueKey + "}";
    }


    // 子查询规则生成
    protected boolean applySubQueryRule(QueryRuleEnum rule, SuperQueryItem queryItem, ConditionValue checker) {
        List<String> valueList = checker.getValueList();
        if (CollectionUtils.isEmpty(valueList)) {
            return false;
        }

        // The child builder writes its parameters into this builder's map, so all keys stay unique
        // and are all in one place.
        SqlConditionBuilder subSqlGen = new SqlConditionBuilder(designForm, this);

        // 拼接 AND 子查询 SQL
        boolean isIn = rule == QueryRuleEnum.IN || rule == QueryRuleEnum.NOT_IN;
        String lastItemSql;
        if(isIn){
            //  当 IN 规则 SQL 中没有任何条件（即第一次生成时），无需传入 lastItemSql（即子查询 SQL 片段）
            lastItemSql = null;
        }else {
            // 当 EQ(=) / NE(!=) 规则时，以按 data_id 分组、记录数等于值个数的 SQL 为起点，之后每次循环都嵌套查询这一条 SQL
            //AND 所有条件都必须在一条数据上满足
            StringBuilder sqlBuilder = new StringBuilder(selectDataIdFilteredSql)
                    .append(" AND field_name = ")
                    .append(bindFieldName(queryItem.getField()))
                    .append(" GROUP BY data_id HAVING COUNT(data_id) = ")
                    .append(valueList.size());
            // EQ/NE start from ids whose row count for the field equals the number of values, so
            // with [a, b] only records holding exactly two values qualify.
            lastItemSql = sqlBuilder.toString();
        }

        // IN-style chains widen with OR; EQ/NE chains narrow with AND, so each value must be
        // present.
        MatchTypeEnum matchType = isIn ? MatchTypeEnum.OR : MatchTypeEnum.AND;
        // 循环，生成子查询 SQL
        for (String value : valueList) {
            // Each value is applied as a plain INPUT equality, so the child compares it on the
            // string value column.
            SuperQueryItem subQueryItem = new SuperQueryItem(WidgetTypes.INPUT.getType(), queryItem.getField(), value, QueryRuleEnum.EQ);
            String sql = subSqlGen.buildItemSql(subQueryItem, matchType, lastItemSql);
            if (oConvertUtils.isEmpty(sql)) {
                // A value that produced no SQL leaves the chain as it was.
                continue;
            }
            lastItemSql = sql;
        }

        // data_id IN/NOT IN (子SQL) 子查询过滤
        switch (rule) {
            case EQ:
            case IN:
                // Example EQ [a, b]: ids with exactly two rows for the field, one equal to a and
                // one to b; NE excludes exactly those ids.
                super.inSql("data_id", lastItemSql);
                return true;
            case NE:
            case NOT_IN:
                super.notInSql("data_id", lastItemSql);
                return true;
            default:
                return false;
        }
    }

    protected boolean applyInRule(QueryRuleEnum rule, SuperQueryItem queryItem, ConditionValue checker) {
        if (rule == QueryRuleEnum.IN) {
            List<String> valueList = checker.getValueList();
            if (CollectionUtils.isEmpty(valueList)) {
                return false;
            }
            // IN compares the value column against the values as strings.
            super.in("(" + checker.valueColumn + ")", valueList);
        } else if (rule == QueryRuleEnum.NOT_IN){
            SqlConditionBuilder subSqlGen = new SqlConditionBuilder(designForm, this);
            SuperQueryItem subQueryItem = new SuperQueryItem(queryItem.getType(), queryItem.getField(), queryItem.getVal(), QueryRuleEnum.IN);
            // NOT_IN is built as the complement of an IN subquery: it excludes every data_id that
            // has any row whose value is in the list. The empty previous SQL makes the child start
            // from the filtered base select.
            String sql = subSqlGen.buildItemSql(subQueryItem, MatchTypeEnum.AND, "");
            if (oConvertUtils.isEmpty(sql)) {
                return false;
            }
            super.notInSql("data_id", sql);
        } else {
            return false;
        }
        return true;
    }


    // 联动条件，默认不处理
    protected boolean applyLinkageRule(SuperQueryItem queryItem, ConditionValue checker) {
        // Hook for subclasses; by default a LINKAGE item adds nothing.
        return false;
    }

    // 解析规则类型的逻辑
    protected QueryRuleEnum resolveRule(SuperQueryItem queryItem, ConditionValue checker) {
        // Hook for subclasses to remap a rule; by default it returns the item's own rule.
        return queryItem.getRule();
    }

    @Override
    protected void initNeed() {
        // Cleared together with MyBatis-Plus's own reset, which reinitialises the wrapper's
        // expression and parameter pairs.
        this.notInClauses = new StringBuilder();
        super.initNeed();
    }

    /**
     * 默认valueKeyPrefix是VAL_，这里在此基础上添加前缀
     * @param prefix
     */
    public void setValueKeyPrefix(String prefix) {
        // An empty prefix keeps the current one.
        if (oConvertUtils.isEmpty(prefix)) {
            return;
        }
        // Example: "c1" gives keys like c1VAL_0; child builders created before this call keep the
        // old prefix.
        this.valueKeyPrefix = prefix + DEFAULT_VALUE_KEY_PREFIX;
    }

    public Map<String, Object> getValueMap() {
        // The generated placeholders reference valueMap.KEY, so the caller must bind this map
        // under the name valueMap.
        return valueMap;
    }

    public String getSqlPrefix() {
        // The unfiltered data_id select, without any WHERE clause.
        return selectDataIdSql;
    }

}
