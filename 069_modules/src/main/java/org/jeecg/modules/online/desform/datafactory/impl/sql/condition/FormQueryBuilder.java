/*
 * Turns one SuperQueryItem at a time into a SQL subquery over design_form_column_data that selects
 * data_id, and chains each new condition onto the SQL string returned for the previous one. In
 * buildCondition, applyRule first fills the inherited MyBatis-Plus condition list, using a
 * QueryItemValue to pick the value column and convert the raw value. The generated segment is then
 * read back, and each ew.paramNameValuePairs placeholder is renamed to a key in valueMap. Finally
 * the segment is wrapped with the desform_code and field_name filters. Multi-value, NOT IN and
 * similar cases create child builders that share valueMap, valueIndex and the key prefix, so
 * placeholder names stay unique across the whole statement. initNeed runs in a finally block,
 * which clears the wrapper state and extra clauses between builds.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.condition;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.FormCodePrefixUtil;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

/**
 * 基于 design_form_column_data 自建SQL查询条件
 * 依赖字段: desform_code, data_id, field_name, value, value_long, value_decimal
 */
@Slf4j
public class FormQueryBuilder extends QueryWrapper<DesignFormData> {

    /**
     * With this prefix and no call to setValueKeyPrefix, keys come out as VAL_0, VAL_1, and so on.
     */
    public static final String DEFAULT_VALUE_PREFIX = "VAL_";

    // OR 条件时使用扁平化 OR 结构
    public static boolean flatOrEnabled = true;

    /**
     * 变量名称前缀
     */
    public String valueKeyPrefix = DEFAULT_VALUE_PREFIX;

    /**
     * 参数值映射, 键对应替换后SQL中的变量名
     */
    @Getter
    protected final Map<String, Object> valueMap;
    /**
     * Supplies the numeric suffix for each valueMap key. It is advanced once per parameter and
     * shared with child builders, so no two parameters in one builder tree get the same key.
     */
    protected final AtomicInteger valueIndex;

    /**
     * Kept only so that child builders for subqueries can be created for the same form.
     */
    private final DesignForm designForm;
    private final String desformCode;
    @Getter
    private final String sqlPrefix;
    /**
     * 带 desform_code 条件的 data_id 查询
     */
    private final String fieldSqlWithWhere;
    /**
     * Collects the " OR data_id NOT IN (...)" pieces added by appendExclusion during one build.
     * They are appended after the field condition and discarded by initNeed.
     */
    private StringBuilder extraClauses = new StringBuilder();

    /**
     * Read once per builder and used only to choose how EMPTY and NOT_EMPTY test for missing
     * values.
     */
    private final DbType dbType;


    /**
     * A root builder owns a fresh valueMap and counter.
     */
    public FormQueryBuilder(DesignForm designForm) {
        this(designForm, null);
    }


    public FormQueryBuilder(DesignForm designForm, FormQueryBuilder parent) {
        super();
        this.designForm = designForm;
        this.desformCode = designForm.getDesformCode();

        // This must be assigned before the two selectFieldSql calls below, because selectFieldSql
        // reads formCodeWhere. The form code is inlined as an escaped literal, not as a parameter.
        this.formCodeWhere = " desform_code = '" + escapeSql(desformCode) + "' ";
        this.sqlPrefix = selectFieldSql("data_id", false);
        this.fieldSqlWithWhere = selectFieldSql("data_id", true);

        // 共享父级的参数映射与计数器, 避免变量名重复
        if (parent != null) {
            // The child uses the same map instance, so parameters it registers are visible through
            // the parent's getValueMap.
            this.valueMap = parent.valueMap;
            this.valueIndex = parent.valueIndex;
            // The prefix string is copied when the child is constructed, so later
            // setValueKeyPrefix calls on the parent do not reach an existing child.
            this.valueKeyPrefix = parent.valueKeyPrefix;
        } else {
            this.valueMap = new HashMap<>();
            this.valueIndex = new AtomicInteger(0);
        }
        this.dbType = CommonUtils.getDatabaseTypeEnum();
    }

    private final String formCodeWhere;

    /**
     * For example, ("data_id", true) gives "SELECT data_id FROM design_form_column_data WHERE
     * desform_code = 'f' ", and ("data_id", false) stops before WHERE.
     */
    public String selectFieldSql(String field, boolean addWhere) {
        String sql = "SELECT " + field + " FROM design_form_column_data";
        if (addWhere) {
            sql += " WHERE " + formCodeWhere;
        }
        return sql;
    }

    /**
     * 自建SQL
     */
    public String buildCondition(SuperQueryItem item,
                                 MatchTypeEnum matchType,
                                 String lastItemSql) {
        // Returns a SELECT data_id statement for this item, combined with lastItemSql when that is
        // non-empty, or "" when the item adds no condition. The result is meant to be passed back
        // as lastItemSql for the next item.
        String field = item.getField();
        // 忽略 _id / id 条件
        if ("_id".equals(field) || "id".equals(field)) {
            // Id conditions are not applied here; the previous SQL is passed through unchanged so
            // the chain keeps going.
            return lastItemSql != null ? lastItemSql : "";
        }

        // The finally block resets the wrapper even on early returns, so conditions from a
        // rejected item cannot leak into the next call.
        try {
            // 1. 应用规则 (由规则填充 super 的条件)
            boolean pass = applyItem(item);
            if (!pass) {
                // Returns "" rather than lastItemSql. Callers such as applySubQuery skip empty
                // results and keep their previous SQL.
                return "";
            }

            // 2. 获取当前 MyBatis-Plus 构建好的 SQL 片段
            String segment = super.expression.getSqlSegment();

            // 3. 替换 SQL 变量
            for (Map.Entry<String, Object> entry : super.paramNameValuePairs.entrySet()) {
                // MyBatis-Plus writes placeholders such as #{ew.paramNameValuePairs.MPGENVAL1}.
                // Matching without the leading # keeps it, so with prefix VAL_ and counter 3 this
                // becomes #{valueMap.VAL_3}, and the value is stored under VAL_3.
                String replaceField = "{ew.paramNameValuePairs." + entry.getKey() + "}";
                String valueKey = valueKeyPrefix + valueIndex.getAndIncrement();
                segment = segment.replace(replaceField, "{valueMap." + valueKey + "}");
                valueMap.put(valueKey, entry.getValue());
            }

            // 4. 拼接最终 SQL
            StringBuilder sqlBuilder = new StringBuilder();

            // 判断是否需要使用扁平化 OR 结构
            boolean useFlatOr = flatOrEnabled && MatchTypeEnum.OR.equals(matchType);

            // In flat OR mode, the first item yields "SELECT data_id ... WHERE ( desform_code =
            // 'f'  AND field_name = 'a'  AND <segment>)". Each later item appends " OR (
            // desform_code ... )" to that text, so all alternatives stay in one WHERE instead of
            // being nested.
            if (useFlatOr) {
                // OR 扁平化模式: ...) OR ( desform_code = 'xxx' AND ...
                if (oConvertUtils.isNotEmpty(lastItemSql)) {
                    sqlBuilder.append(lastItemSql);
                    sqlBuilder.append(" OR (").append(formCodeWhere);
                } else {
                    sqlBuilder.append(sqlPrefix).append(" WHERE (");
                    sqlBuilder.append(formCodeWhere);
                }
            } else {
                // 普通模式 (AND 或 嵌套)
                if (oConvertUtils.isNotEmpty(lastItemSql)) {
                    // In nested mode with a previous result, that result is wrapped as "data_id IN
                    // (prev)". The matchType and a new parenthesised group for this field follow
                    // it, and the group is closed further down.
                    sqlBuilder.append(sqlPrefix);
                    sqlBuilder.append(" WHERE data_id IN (").append(lastItemSql).append(") ");
                    sqlBuilder.append(matchType).append(" (").append(formCodeWhere);
                } else {
                    // For the first item in nested mode, the plain statement with the desform_code
                    // filter is used and no parenthesis is opened.
                    sqlBuilder.append(fieldSqlWithWhere);
                }
            }

            // 追加具体字段条件
            sqlBuilder.append(" AND field_name = '").append(escapeSql(item.getField())).append("' ");
            // The segment may hold several conditions joined by MyBatis-Plus, for example "value
            // IS NOT NULL AND value <> ..." for NOT_EMPTY.
            sqlBuilder.append(" AND ").append(segment);

            // 追加额外子句 (如 NOT IN 的排除逻辑)
            if (extraClauses.length() > 0) {
                // Placed after the segment, so a data_id matches when it satisfies the field
                // condition or when it has no row for the field at all.
                sqlBuilder.append(extraClauses);
            }

            // 闭合括号
            if (useFlatOr) {
                // Closes the parenthesis opened in either flat OR branch. The nested branch closes
                // only when it opened one, that is, when lastItemSql was non-empty.
                sqlBuilder.append(")");
            } else if (oConvertUtils.isNotEmpty(lastItemSql)) {
                sqlBuilder.append(") ");
            }

            return sqlBuilder.toString();

        } finally {
            // 清理状态，准备下一次构建
            initNeed();
        }
    }

    /**
     * 应用条件项
     */
    protected boolean applyItem(SuperQueryItem queryItem) {
        // Exceptions are logged and turned into false, so the item is dropped instead of aborting
        // the whole query. An example is a BigDecimal or Long parse of non-numeric text inside
        // QueryItemValue.
        try {
            // 解析基础信息 (是否范围, 值列, 条件值)
            QueryItemValue checker = new QueryItemValue(queryItem);
            return applyRule(queryItem, checker);
        } catch (Exception e) {
            log.error("添加条件失败", e);
            return false;
        }
    }


    /**
     * 按规则向当前条件构造器添加条件
     *
     * @param queryItem 当前条件项
     * @return 是否添加了条件
     */
    protected boolean applyRule(SuperQueryItem queryItem, QueryItemValue checker) {
        String field = checker.columnName;
        Object value = checker.value;
        // 取查询规则
        QueryRuleEnum rule = resolveRule(queryItem, checker);

        switch (rule) {
            case EMPTY:
                // EMPTY also matches data that has no stored row for the field, through
                // appendExclusion. Under Oracle, except DM, only IS NULL is used; Oracle stores
                // empty strings as NULL.
                if (DbTypeUtils.dbTypeIsOracle(dbType) && !DbTypeUtils.dbTypeIsDm(dbType)) {
                    super.isNull(field);
                } else {
                    // Only the text value column can hold an empty string. There it becomes a
                    // grouped "(value IS NULL OR value = '')".
                    if (checker.isValueColumn()) {
                        // value 列: 为 NULL 或空字符串
                        super.and(wrapper -> wrapper.isNull(field).or().eq(field, ""));
                    } else {
                        super.isNull(field);
                    }
                }
                // 同时匹配未存储该字段的数据
                appendExclusion(queryItem);
                return true;

            case NOT_EMPTY:
                boolean isDm = DbTypeUtils.dbTypeIsDm(dbType);
                // When dbTypeIsOracle holds, only DM combined with the text value column reaches
                // the else branch. That branch adds the not-equal-empty test.
                if (DbTypeUtils.dbTypeIsOracle(dbType) && (!isDm || !checker.isValueColumn())) {
                    super.isNotNull(field);
                } else {
                    if (checker.isValueColumn()) {
                        super.isNotNull(field).ne(field, "");
                    } else {
                        super.isNotNull(field);
                    }
                }
                return true;

            default:
                // Every rule below needs a value. An empty value skips the item, and
                // buildCondition then returns "".
                if (oConvertUtils.isEmpty(value)) {
                    return false;
                }
                switch (rule) {
                    case EQ://等于
                        // Multi-value widgets store one row per selected value. These include the
                        // checkbox, link record and category linkage types, plus the select types
                        // flagged by QueryItemValue. Equality on them is handled as a subquery
                        // over all values.
                        if (checker.isMultiValue) {
                            // 多值控件 -> 子查询
                            return applySubQuery(rule, queryItem, checker);
                        }
                        super.eq(field, value);
                        return true;
                    case EQ_WITH_ADD://将 ++ 替换为逗号后等值匹配
                        if (value instanceof String) {
                            // For example, "a++b" becomes "a,b" before the equality test.
                            value = ((String) value).replaceAll("\\+\\+", ",");
                        }
                        super.eq(field, value);
                        return true;
                    case NE://不等于
                        if (checker.isMultiValue) {
                            return applySubQuery(rule, queryItem, checker);
                        }
                        super.ne(field, value);
                        // A single-value not-equal also matches data that has no row for this
                        // field.
                        appendExclusion(queryItem);
                        return true;
                    case GT://大于
                        super.gt(field, value);
                        return true;
                    case GE://大于等于
                        super.ge(field, value);
                        return true;
                    case LT://小于
                        // For the time widget, null and empty values are excluded first, so
                        // missing times do not satisfy a less-than test.
                        addNotNullForTime(queryItem, field);
                        super.lt(field, value);
                        return true;
                    case LE://小于等于
                        addNotNullForTime(queryItem, field);
                        super.le(field, value);
                        return true;
                    case LIKE://包含
                        // Only the first value is used. A list value ["a","b"] gives LIKE '%a%'.
                        super.like(field, checker.getFirstValue());
                        return true;
                    case NOT_LIKE://不包含
                        super.notLike(field, checker.getFirstValue());
                        return true;
                    case RIGHT_LIKE: //以XX开头
                        // 行政区域类型 + 多值 => 按区划代码前缀 OR 右模糊
                        if (WidgetTypes.AREA_LINKAGE.getType().equals(queryItem.getType())
                                && checker.getValueList().size() > 1) {
                            List<String> areaCodes = checker.getValueList();
                            log.info("【省市区属于-多选】SQL 按区划代码前缀 OR 右模糊匹配，字段:{}，条件值:{}", field, areaCodes);
                            super.and(wrapper -> {
                                for (int i = 0; i < areaCodes.size(); i++) {
                                    if (i > 0) {
                                        wrapper.or();
                                    }
                                    wrapper.likeRight(field, areaCodes.get(i));
                                }
                            });
                            return true;
                        }
                        super.likeRight(field, checker.getFirstValue());
                        return true;
                    case NOT_RIGHT_LIKE: //不以XX开头
                        super.notLikeRight(field, checker.getFirstValue());
                        return true;
                    case LEFT_LIKE: //以XX结尾
                        super.likeLeft(field, checker.getFirstValue());
                        return true;
                    case NOT_LEFT_LIKE: //不以XX结尾
                        super.notLikeLeft(field, checker.getFirstValue());
                        return true;
                    case LIKE_WITH_AND: //包含多个关键字-与
                        List<String> valList = checker.getValueList();
                        // Every keyword must appear. "a,b" becomes "(value LIKE '%a%' AND value
                        // LIKE '%b%')".
                        super.and(wrapper -> valList.forEach(v -> wrapper.like(field, v)));
                        return true;
                    case LIKE_WITH_OR: //包含多个关键字-或
                        List<String> orValList = checker.getValueList();
                        // The nested group is joined to earlier conditions of this builder with
                        // OR, and each keyword inside it is also joined by OR.
                        super.or(wrapper -> orValList.forEach(v -> wrapper.or().like(field, v)));
                        return true;
                    case IN: //在...中
                    case NOT_IN: //不在...中
                        return applyInRule(rule, queryItem, checker);
                    case ELE_MATCH: //元素匹配
                        List<String> valList2 = checker.getValueList();
                        // Each listed value becomes an equality joined by OR inside one nested
                        // group.
                        super.and(wrapper -> valList2.forEach(v -> wrapper.eq(field, v).or()));
                        return true;
                    case ELE_NOT_MATCH: //元素不匹配
                        List<String> valList3 = checker.getValueList();
                        // All listed values are combined with AND as not-equal tests, so the
                        // stored value must differ from every one of them.
                        super.and(wrapper -> valList3.forEach(v -> wrapper.ne(field, v)));
                        return true;
                    case RANGE://在之间
                        // 范围值需已拆分为列表
                        if (!(value instanceof List<?>)) {
                            return false;
                        }
                        List<?> rangeVal = (List<?>) value;
                        if (CollectionUtils.isEmpty(rangeVal)) {
                            return false;
                        }
                        // 1. only start
                        if (rangeVal.size() == 1) {
                            // A single non-empty bound means "at least start", so [10] gives "col
                            // >= 10". An empty single bound falls through to return false.
                            Object startVal = rangeVal.get(0);
                            if (oConvertUtils.isNotEmpty(startVal)) {
                                super.ge(field, startVal);
                                return true;
                            }
                        } else if (rangeVal.size() == 2) {
                            Object startVal = rangeVal.get(0);
                            Object endVal = rangeVal.get(1);
                            if (oConvertUtils.isEmpty(startVal) && oConvertUtils.isEmpty(endVal)) {
                                return false;
                            }
                            // 2. range
                            super.and(wrapper -> {
                                if (oConvertUtils.isNotEmpty(startVal) && oConvertUtils.isNotEmpty(endVal)) {
                                    wrapper.ge(field, startVal).le(field, endVal);
                                } else if (oConvertUtils.isNotEmpty(startVal)) {
                                    wrapper.ge(field, startVal);
                                } else {
                                    wrapper.le(field, endVal);
                                }
                            });
                            return true;
                        }
                        // 3. others, skip
                        return false;
                    // This is the complement of RANGE. [10,20] gives "(col < 10 OR col > 20)",
                    // [10] gives "col < 10", and [null,20] gives "(col > 20)".
                    case NOT_RANGE://不在之间
                        if (!(value instanceof List<?>)) {
                            return false;
                        }
                        List<?> notRangeVal = (List<?>) value;
                        if (CollectionUtils.isEmpty(notRangeVal)) {
                            return false;
                        }
                        // 1. only start
                        if (notRangeVal.size() == 1) {
                            Object startVal = notRangeVal.get(0);
                            if (oConvertUtils.isNotEmpty(startVal)) {
                                super.lt(field, startVal);
                                return true;
                            }
                        } else if (notRangeVal.size() == 2) {
                            Object startVal = notRangeVal.get(0);
                            Object endVal = notRangeVal.get(1);
                            if (oConvertUtils.isEmpty(startVal) && oConvertUtils.isEmpty(endVal)) {
                                return false;
                            }
                            // 2. range: 小于起始值或大于结束值
                            super.and(wrapper -> {
                                if (oConvertUtils.isNotEmpty(startVal) && oConvertUtils.isNotEmpty(endVal)) {
                                    wrapper.lt(field, startVal).or().gt(field, endVal);
                                } else if (oConvertUtils.isNotEmpty(startVal)) {
                                    wrapper.lt(field, startVal);
                                } else {
                                    wrapper.gt(field, endVal);
                                }
                            });
                            return true;
                        }
                        // 3. others, skip
                        return false;
                    // The base class returns false, so linkage items are ignored unless a subclass
                    // overrides applyLinkage.
                    case LINKAGE:
                        // 联动查询: 由子类处理
                        return applyLinkage(queryItem, checker);
                    // 其余规则不处理
                    default:
                        // Rules not listed here, such as SQL rules, add nothing, and the item is
                        // dropped.
                        return false;
                }

        }
    }

    /**
     * 时间控件: 小于/小于等于时排除空值
     * @param queryItem
     * @param field
     */
    private void addNotNullForTime(SuperQueryItem queryItem, String field) {
        // Applies only to the time widget. It adds IS NOT NULL and not-equal-empty on the same
        // column.
        if (WidgetTypes.TIME.getType().equals(queryItem.getType())) {
            super.isNotNull(field).ne(field, "");
        }
    }

    /**
     * 追加子句: 同时匹配未存储该字段的数据 (data_id NOT IN)
     */
    protected void appendExclusion(SuperQueryItem queryItem) {
        // For field x this appends " OR data_id NOT IN (SELECT data_id ... WHERE  desform_code =
        // 'f'  AND field_name = 'x' ) ". Repeated calls in one build append more clauses.
        extraClauses.append(" OR data_id NOT IN (")
                .append(fieldSqlWithWhere)
                .append(" AND field_name = '").append(escapeSql(queryItem.getField())).append("' ")
                .append(") ");
    }

    /**
     * 转义 SQL 字符串字面量中的反斜杠与单引号
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then quotes, so "O'N\a" becomes "O''N\\a". Null input is
        // returned as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 多值子查询: 与规则时要求匹配到的数量与条件值数量一致 (GROUP BY -> HAVING COUNT)
     * @return
     */
    protected boolean applySubQuery(QueryRuleEnum rule, SuperQueryItem queryItem, QueryItemValue checker) {
        // For EQ with values ["a","b"], the starting SQL selects data_ids having exactly 2 rows
        // for the field. Each value then wraps the previous SQL as "data_id IN (prev) AND (...
        // value = #{valueMap.VAL_k})". The result is data whose stored set equals the given set;
        // NE negates it with NOT IN.
        List<String> valueList = checker.getValueList();
        if (CollectionUtils.isEmpty(valueList)) {
            return false;
        }

        // 0. 使用新的构建器(共享参数映射)构建子SQL
        FormQueryBuilder subSqlGen = new FormQueryBuilder(designForm, this);
        // IN and NOT_IN start with no base SQL and chain the values in flat OR mode. EQ and NE
        // start from the GROUP BY ... HAVING COUNT base and chain with AND.
        boolean isIn = (rule == QueryRuleEnum.IN || rule == QueryRuleEnum.NOT_IN);
        // 子查询级联: 1.当前表中查询 2.与上一级合并 3.拼接新的子查询
        String lastItemSql;
        if (isIn) {
            lastItemSql = null; // 开启OR扁平化
        } else {
            StringBuilder sqlBuilder = new StringBuilder(fieldSqlWithWhere);
            sqlBuilder.append(" AND field_name = '").append(escapeSql(queryItem.getField()));
            sqlBuilder.append("' GROUP BY data_id HAVING COUNT(data_id) = ")
                    .append(valueList.size());
            lastItemSql = sqlBuilder.toString();
        }

        // IN / NOT_IN -> OR; 其余 -> AND
        MatchTypeEnum _matchType = isIn ? MatchTypeEnum.OR : MatchTypeEnum.AND;

        // Each value is rebuilt as a single INPUT equality, so QueryItemValue maps it to the value
        // column and does not recurse into another subquery.
        for (String val : valueList) {
            // 每个值作为单值等于条件
            SuperQueryItem val_query = new SuperQueryItem(WidgetTypes.INPUT.getType(), queryItem.getField(), val, QueryRuleEnum.EQ);
            String sql = subSqlGen.buildCondition(val_query, _matchType, lastItemSql);
            // An empty result leaves lastItemSql as it was, so one skipped value does not break
            // the chain.
            if (oConvertUtils.isEmpty(sql)) {
                continue;
            }
            lastItemSql = sql;
        }
        switch (rule) {
            case EQ:
            case IN:
                super.inSql("data_id", lastItemSql);
                return true;
            case NE:
            case NOT_IN:
                super.notInSql("data_id", lastItemSql);
                return true;
        }
        // Rules other than EQ, IN, NE and NOT_IN add nothing here.
        return false;
    }

    /**
     * in not in
     *
     * @param queryItem
     * @param checker
     * @return
     */
    protected boolean applyInRule(QueryRuleEnum rule, SuperQueryItem queryItem, QueryItemValue checker) {
        // IN compares the column with every listed value; the column name is emitted wrapped in
        // parentheses. Area widgets whose values carry a level prefix use prefix matching instead.
        if (rule == QueryRuleEnum.IN) {
            List<String> valueList = checker.getValueList();
            if (CollectionUtils.isEmpty(valueList)) {
                return false;
            }
            // 行政区域类型 => 按区划代码前缀 OR 右模糊
            if (WidgetTypes.AREA_LINKAGE.getType().equals(queryItem.getType())
                    && FormCodePrefixUtil.hasPrefix(valueList)) {
                applyPrefixLike(checker.columnName, valueList);
            } else {
                super.in("(" + checker.columnName + ")", valueList);
            }
        } else if (rule == QueryRuleEnum.NOT_IN) {
            // NOT IN: 对 IN 子查询取反
            FormQueryBuilder subSqlGen = new FormQueryBuilder(designForm, this);
            // NOT_IN builds the IN query on a child builder and wraps it in "data_id NOT IN
            // (...)". Data with any listed value is excluded, and data with no row for the field
            // still matches.
            SuperQueryItem _queryItem = new SuperQueryItem(queryItem.getType(), queryItem.getField(), queryItem.getVal(), QueryRuleEnum.IN);

            String sql = subSqlGen.buildCondition(_queryItem, MatchTypeEnum.AND, "");
            if (oConvertUtils.isEmpty(sql)) {
                return false;
            }
            super.notInSql("data_id", sql);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 区划代码分级 OR 右模糊 SQL
     *
     * @param field     字段
     * @param valueList 区划代码列表
     */
    protected void applyPrefixLike(String field, List<String> valueList) {
        // Each code becomes one alternative joined by OR. Codes with a detected prefix become a
        // right-like on the code with the prefix removed; other codes must match exactly.
        super.and(wrapper -> {
            for (int i = 0; i < valueList.size(); i++) {
                if (i > 0) {
                    wrapper.or();
                }
                String value = valueList.get(i);
                int level = FormCodePrefixUtil.detectPrefixLength(value);
                if (level > 0) {
                    wrapper.likeRight(field, FormCodePrefixUtil.stripPrefix(value));
                } else {
                    wrapper.eq(field, value);
                }
            }
        });
    }

    /**
     * 联动查询条件
     *
     * @param queryItem
     * @param item 已解析的条件值
     * @return
     */
    protected boolean applyLinkage(SuperQueryItem queryItem, QueryItemValue item) {
        //默认不支持 ->返回 false忽略该条件
        return false;
    }

    /**
     * 取查询规则, 子类可重写
     * @param queryItem
     * @return
     */
    protected QueryRuleEnum resolveRule(SuperQueryItem queryItem, QueryItemValue decoder) {
        return queryItem.getRule();
    }

    @Override
    protected void initNeed() {
        // extraClauses is replaced here because super.initNeed clears only the MyBatis-Plus state.
        // buildCondition calls this after every build.
        extraClauses = new StringBuilder();
        super.initNeed();
    }

    /**
     * 设置变量名前缀, 为空时不修改
     * @param prefix
     */
    public void setValueKeyPrefix(String prefix) {
        // An empty prefix keeps the current one. "sub" gives the prefix "subVAL_", so later keys
        // become subVAL_0, subVAL_1, and so on, and already issued keys are unchanged.
        if (oConvertUtils.isEmpty(prefix)) {
            return;
        }
        this.valueKeyPrefix = prefix + DEFAULT_VALUE_PREFIX;
    }


}
