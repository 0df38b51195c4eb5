/*
 * Builds SQL for a form's advanced query over design_form_column_data, where each stored field
 * value is a row keyed by data_id, desform_code and field_name. For each item, buildSubQuerySql
 * has addCondition parse it into a QueryValue and add MyBatis-Plus conditions to the inherited
 * wrapper. The generated parameter names are then moved into the shared valueMap, and the result
 * is wrapped as a SELECT data_id subquery, optionally nested inside the previous item's SQL with
 * AND or OR. initNeed then clears the inherited conditions and the extra OR clauses, so the same
 * wrapper can build the next item. Wrappers created with a customizer share its valueMap, counter
 * and prefix, which keeps parameter keys unique across nested subqueries.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.condition;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperQueryWrapper extends QueryWrapper<DesignFormData> {
    private static final Logger log = LoggerFactory.getLogger(SuperQueryWrapper.class);
    /**
     * Keys come out as the prefix plus a running counter, for example VAL_0, VAL_1.
     */
    public static final String DEFAULT_VALUE_PREFIX = "VAL_";
    public String valuePrefix = DEFAULT_VALUE_PREFIX;

    /**
     * 存放nested参数(因原始参数会重新编号从0开始)
     */
    protected final Map<String, Object> valueMap;
    /**
     * 参数名的自增序号
     */
    protected final AtomicInteger paramIndex;

    private final DesignForm designForm;
    private final String designFormCode;
    private final String designFormClause;
    private final String sqlPrefix;
    private final String sqlPrefixWithClause;
    /**
     * Holds OR clauses added while building the current item; buildSubQuerySql appends them and
     * initNeed replaces the builder.
     */
    private StringBuilder orConditions = new StringBuilder();

    private final DbType dbType;

    public SuperQueryWrapper(DesignForm designForm) {
        this(designForm, null);
    }

    public SuperQueryWrapper(DesignForm designForm, SuperQueryWrapper customizer) {
        this.designForm = designForm;
        this.designFormCode = designForm.getDesformCode();
        this.designFormClause = " desform_code = '" + designFormCode + "' ";
        this.sqlPrefix = buildSelectSql("data_id", false);
        this.sqlPrefixWithClause = buildSelectSql("data_id", true);
        // A child wrapper writes into the parent's map and counter, so its placeholders resolve
        // against the same valueMap the parent hands out.
        if (customizer != null) {
            this.valueMap = customizer.valueMap;
            this.paramIndex = customizer.paramIndex;
            this.valuePrefix = customizer.valuePrefix;
        } else {
            this.valueMap = new HashMap<>();
            this.paramIndex = new AtomicInteger(0);
        }
        // Read once per wrapper. Empty checks branch on it because Oracle stores '' as NULL.
        this.dbType = CommonUtils.getDatabaseTypeEnum();
    }

    /**
     * @param withWhere 是否包含where desform_code = ?
     */
    public String buildSelectSql(String selectColumn, boolean withWhere) {
        // buildSelectSql("data_id", true) yields SELECT data_id FROM design_form_column_data WHERE
        // desform_code = '<code>', to which later clauses are added with AND.
        String sql = "SELECT " + selectColumn + " FROM " + "design_form_column_data";
        if (withWhere) {
            sql += " WHERE " + designFormClause;
        }
        return sql;
    }

    /**
     * 构建子查询语句(field_name 作为查询条件? and(field_name = ? and xx_column ... )
     */
    public String buildSubQuerySql(SuperQueryItem item, MatchTypeEnum matchType, String preSql) {
        // Returns "" when the item adds no condition. The finally block resets the wrapper on
        // every path, including that one.
        try {
            if (!addCondition(item)) {
                return "";
            }
            //获取拼接好的sql
            String sql = super.expression.getSqlSegment();

            //参数转存到valueMap
            for (Map.Entry<String, Object> entry : super.paramNameValuePairs.entrySet()) {
                // Each generated parameter reference is renamed to valueMap.<prefix><n> and its
                // value copied over. The (?![0-9]) lookahead stops renaming a key ending in 1 from
                // also changing the start of a key ending in 10.
                String emptyKey = "ew.paramNameValuePairs." + entry.getKey();
                String currentKey = valuePrefix + paramIndex.getAndIncrement();
                sql = sql.replaceAll(Pattern.quote(emptyKey) + "(?![0-9])", Matcher.quoteReplacement("valueMap." + currentKey));
                valueMap.put(currentKey, entry.getValue());
            }
            StringBuilder sb = new StringBuilder();
            // With earlier SQL, the result has the form SELECT data_id ... WHERE data_id IN
            // (preSql) AND ( desform_code = ... AND field_name = ... AND cond ). Without it, the
            // result is the plain form-scoped select plus the field and the condition.
            if (oConvertUtils.isNotEmpty(preSql)) {
                sb.append(sqlPrefix);
                sb.append(" WHERE data_id IN (").append(preSql).append(") ")
                        .append(matchType).append(" (").append(designFormClause);
            } else {
                sb.append(sqlPrefixWithClause);
            }
            //注意条件完整性的判断(当没有条件的时候，可能导致查询语句出错)
            sb.append(" AND field_name = ").append(bindValue(item.getField())).append(" ");
            sb.append(" AND ").append(sql);

            // Adds the OR clauses from EMPTY and NE, so records that have no row for this field
            // also match.
            if (orConditions.length() > 0) {
                sb.append(orConditions);
            }
            if (oConvertUtils.isNotEmpty(preSql)) {
                // Closes the parenthesis opened after the match type.
                sb.append(") ");
            }
            return sb.toString();
        } finally {
            initNeed();
        }
    }

    /**
     * 添加单条子查询
     */
    protected boolean addCondition(SuperQueryItem superQueryItem) {
        try {
            // Parse failures such as a non-numeric integer are logged, and the item is skipped by
            // returning false.
            QueryValue queryValue = new QueryValue(superQueryItem);
            return addConditionWithValue(superQueryItem, queryValue);
        } catch (Exception e) {
            log.error("添加条件失败", e);
            return false;
        }
    }

    /**
     * 解析条件
     */
    protected boolean addConditionWithValue(SuperQueryItem superQueryItem, QueryValue queryValue) {
        String column = queryValue.columnType;
        Object val = queryValue.value;
        QueryRuleEnum rule = resolveRule(superQueryItem, queryValue);
        switch (rule) {
            case EMPTY -> {
                // Oracle needs only IS NULL; other databases test (column IS NULL OR column = '').
                if (DbTypeUtils.dbTypeIsOracle(dbType)) {
                    super.isNull(column);
                } else {
                    super.and(ew -> {
                        ew.isNull(column).or().eq(column, "");
                    });
                }
                //同时匹配未填写该字段的数据
                appendEmptyExclusion(superQueryItem);
                // Returns right away; NOT_EMPTY instead falls through to the final return true.
                return true;
            }
            case NOT_EMPTY -> {
                //oracle空字符串会被认为是空值的固处理！
                if (DbTypeUtils.dbTypeIsOracle(dbType)) {
                    super.isNotNull(column);
                } else {
                    super.isNotNull(column).ne(column, "");
                }
            }
            default -> {
                //空值处理
                if (oConvertUtils.isEmpty(val)) {
                    return false;
                }
                switch (rule) {
                    case EQ -> {
                        // Multi-value equality must match all selected options exactly, which one
                        // column test cannot express, so it is built as chained subqueries.
                        if (queryValue.isMultiValue) {
                            return addSubQueryCondition(rule, superQueryItem, queryValue);
                        }
                        super.eq(column, val);
                    }
                    case EQ_WITH_ADD -> {
                        // "a++b" is compared as "a,b".
                        if (val instanceof String) {
                            //将++替换为逗号
                            val = ((String)val).replaceAll("\\+\\+", ",");
                        }
                        super.eq(column, val);
                    }
                    case NE -> {
                        if (queryValue.isMultiValue) {
                            return addSubQueryCondition(rule, superQueryItem, queryValue);
                        }
                        super.ne(column, val);
                        //同时匹配未填写该字段的数据
                        appendEmptyExclusion(superQueryItem);
                    }
                    case GT -> super.gt(column, val);
                    case GE -> super.ge(column, val);
                    case LT -> super.lt(column, val);
                    case LE -> super.le(column, val);
                    // The LIKE family uses only the first value, so a multi-select list matches on
                    // its first entry.
                    case LIKE -> super.like(column, queryValue.getFirstValue());
                    case NOT_LIKE -> super.notLike(column, queryValue.getFirstValue());
                    case RIGHT_LIKE -> super.likeRight(column, queryValue.getFirstValue());
                    case NOT_RIGHT_LIKE -> super.notLikeRight(column, queryValue.getFirstValue());
                    case LEFT_LIKE -> super.likeLeft(column, queryValue.getFirstValue());
                    case NOT_LEFT_LIKE -> super.notLikeLeft(column, queryValue.getFirstValue());
                    // Every listed fragment must match, through AND-joined LIKE tests inside one
                    // nested group.
                    case LIKE_WITH_AND -> {
                        List<String> values = queryValue.getValues();
                        super.and(ew -> {
                            values.forEach(s -> {
                                ew.like(column, s);
                            });
                        });
                    }
                    case LIKE_WITH_OR -> {
                        List<String> values = queryValue.getValues();
                        super.or(ew -> {
                            values.forEach(s -> {
                                ew.like(column, s);
                            });
                        });
                    }
                    case IN, NOT_IN -> {
                        return addSubQueryCondition(rule, superQueryItem, queryValue);
                    }
                    case ELE_MATCH -> {
                        List<String> values = queryValue.getValues();
                        super.and(ew -> {
                            values.forEach(s -> {
                                // Each equality is followed by or(), so any one listed value
                                // matches.
                                ew.eq(column, s).or();
                            });
                        });
                    }
                    // AND-joined inequalities: the column must differ from every listed value.
                    case ELE_NOT_MATCH -> {
                        List<String> values = queryValue.getValues();
                        super.and(ew -> {
                            values.forEach(s -> {
                                ew.ne(column, s);
                            });
                        });
                    }
                    // One bound gives column >= start. Two bounds give, for example, [10, 20] as
                    // column >= 10 AND column <= 20, and [null, 20] as column <= 20.
                    case RANGE -> {
                        //只应该是这三种情况：(true,null), (null,true), (true,true)
                        if (!(val instanceof List)) {
                            return false;
                        }
                        List<?> bounds = (List<?>)val;
                        if (CollectionUtils.isEmpty(bounds)) {
                            return false;
                        }
                        if (bounds.size() == 1) {
                            Object firstValue = bounds.get(0);
                            if (oConvertUtils.isNotEmpty(firstValue)) {
                                super.ge(column, firstValue);
                            } else {
                                return false;
                            }
                        } else if (bounds.size() == 2) {
                            final Object startValue = bounds.get(0);
                            final Object endValue = bounds.get(1);
                            if (oConvertUtils.isEmpty(startValue) && oConvertUtils.isEmpty(endValue)) {
                                return false;
                            }
                            super.and(ew -> {
                                if (oConvertUtils.isNotEmpty(startValue) && oConvertUtils.isNotEmpty(endValue)) {
                                    ew.ge(column, startValue).le(column, endValue);
                                } else if (oConvertUtils.isNotEmpty(startValue)) {
                                    ew.ge(column, startValue);
                                } else {
                                    ew.le(column, endValue);
                                }
                            });
                        } else {
                            return false;
                        }
                    }
                    // The complement of the inclusive range: [10, 20] gives column < 10 OR column
                    // > 20. A single bound gives column < start.
                    case NOT_RANGE -> {
                        //只应该是这三种情况：(true,null), (null,true), (true,true)
                        if (!(val instanceof List)) {
                            return false;
                        }
                        List<?> bounds = (List<?>)val;
                        if (CollectionUtils.isEmpty(bounds)) {
                            return false;
                        }
                        if (bounds.size() == 1) {
                            Object firstValue = bounds.get(0);
                            if (oConvertUtils.isNotEmpty(firstValue)) {
                                super.lt(column, firstValue);
                            } else {
                                return false;
                            }
                        } else if (bounds.size() == 2) {
                            final Object startValue = bounds.get(0);
                            final Object endValue = bounds.get(1);
                            if (oConvertUtils.isEmpty(startValue) && oConvertUtils.isEmpty(endValue)) {
                                return false;
                            }
                            super.and(ew -> {
                                if (oConvertUtils.isNotEmpty(startValue) && oConvertUtils.isNotEmpty(endValue)) {
                                    //lt<=ge，gt>=le，使用lt和gt
                                    ew.lt(column, startValue).or().gt(column, endValue);
                                } else if (oConvertUtils.isNotEmpty(startValue)) {
                                    ew.lt(column, startValue);
                                } else {
                                    ew.gt(column, endValue);
                                }
                            });
                        } else {
                            return false;
                        }
                    }
                    case LINKAGE -> {
                        // The hook returns false here, so linkage items are skipped unless a
                        // subclass overrides it.
                        return addLinkageCondition(superQueryItem, queryValue);
                    }
                    default -> {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 追加匹配未填写该字段数据的条件
     */
    protected void appendEmptyExclusion(SuperQueryItem superQueryItem) {
        // Selects every record that has a row for this field. NOT IN then keeps the records that
        // never stored the field; the field name is bound as a parameter.
        orConditions.append(" OR data_id NOT IN (").append(sqlPrefixWithClause)
            .append(" AND field_name = ").append(bindValue(superQueryItem.getField())).append(" ) ");
    }

    /**
     * 将值存入valueMap并返回对应的参数占位符
     */
    private String bindValue(Object value) {
        // The first call on a new chain stores the value under VAL_0 and returns
        // #{valueMap.VAL_0}. The shared counter keeps nested wrappers from reusing a key.
        String key = valuePrefix + paramIndex.getAndIncrement();
        valueMap.put(key, value);
        return "#{valueMap." + key + "}";
    }

    /**
     * 添加子查询条件
     */
    protected boolean addSubQueryCondition(QueryRuleEnum rule, SuperQueryItem superQueryItem, QueryValue queryValue) {
        // Chains one subquery per value. For EQ with [a, b], preSql starts as the data_ids whose
        // row count for the field is 2; each value then nests as data_id IN (prev) AND (field =
        // value), leaving records with exactly a and b. For IN, the first value starts the chain
        // and each later value joins with OR.
        List<String> values = queryValue.getValues();
        if (CollectionUtils.isEmpty(values)) {
            return false;
        }
        // The child shares this wrapper's parameters. Each value is sent as an INPUT item, so it
        // stays a string compared to the value column.
        SuperQueryWrapper qw = new SuperQueryWrapper(designForm, this);
        boolean isIn = rule == QueryRuleEnum.IN || rule == QueryRuleEnum.NOT_IN;

        String preSql = null;
        if (!isIn) {
            // 非IN的话值相同的数量等于已选项数量才行
            preSql = new StringBuilder(sqlPrefixWithClause).append(" AND field_name = ").append(bindValue(superQueryItem.getField()))
                .append(" GROUP BY data_id HAVING COUNT(data_id) = ").append(values.size()).toString();
        }
        MatchTypeEnum matchType = isIn ? MatchTypeEnum.OR : MatchTypeEnum.AND;
        for (String value : values) {
            //每个值按单条EQ条件构建子查询，并与上一层子查询拼接
            String subQuerySql = qw.buildSubQuerySql(new SuperQueryItem(WidgetTypes.INPUT.getType(), superQueryItem.getField(),
                value, QueryRuleEnum.EQ), matchType, preSql);
            // A value that adds nothing leaves the chain unchanged.
            if (oConvertUtils.isEmpty(subQuerySql)) {
                continue;
            }
            preSql = subQuerySql;
        }
        switch (rule) {
            // EQ and IN keep the chained data_ids; NE and NOT_IN exclude them.
            case EQ, IN -> super.inSql("data_id", preSql);
            case NE, NOT_IN -> super.notInSql("data_id", preSql);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Hook for subclasses; here it adds no condition.
     */
    protected boolean addLinkageCondition(SuperQueryItem superQueryItem, QueryValue queryValue) {
        return false;
    }


    /**
     * 解析查询规则(子类可覆盖)
     */
    protected QueryRuleEnum resolveRule(SuperQueryItem item, QueryValue value) {
        // Hook for subclasses; here it returns the item's own rule.
        return item.getRule();
    }

    /**
     * 初始化其他字段
     */
    @Override
    protected void initNeed() {
        //初始化同单挑条件相关的查询
        this.orConditions = new StringBuilder();
        // Resets the inherited expression and parameter pairs. Values already moved into valueMap
        // are kept.
        super.initNeed();
    }

    /**
     * 设置参数名的前缀
     */
    public void setValueKeyPrefix(String valuePrefix) {
        // An empty prefix is ignored. Otherwise "a" gives keys such as aVAL_0, for keys generated
        // after the call.
        if (oConvertUtils.isEmpty(valuePrefix)) {
            return;
        }
        this.valuePrefix = valuePrefix + DEFAULT_VALUE_PREFIX;
    }

    /**
     * Holds the values for every #{valueMap.key} placeholder produced so far, including those from
     * child wrappers.
     */
    public Map<String, Object> getValueMap() {
        return valueMap;
    }

    public String getSqlPrefix() {
        return sqlPrefix;
    }
}
