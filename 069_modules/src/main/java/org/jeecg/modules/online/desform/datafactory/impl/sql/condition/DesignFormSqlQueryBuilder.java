/*
 * Turns super-query items for one design form into nested SQL over the column-data table, where
 * each record is found through its data_id. Each buildCondition call takes the SQL built from the
 * earlier items and returns a larger string. OR items add another alternative to the same WHERE.
 * Other match types wrap the earlier SQL as a data_id IN subquery. Every value goes into the
 * shared valueMap under a fresh key, and the SQL refers to it by name, so the final string must
 * run through a mapper method that binds valueMap. initNeed runs after every item, so exclusions
 * never carry over to the next item.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.condition;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;

@Slf4j
public class DesignFormSqlQueryBuilder extends SqlQueryBuilder {
    /**
     * Form code of the form being queried; every generated condition is limited to it.
     */
    private final String desformCode;
    /**
     * Restricts column-data rows to this form; the code is pasted into the SQL as a quoted
     * literal.
     */
    private final String desformCondition;
    /**
     * Base subquery yielding the data_id of every column row of this form.
     */
    private final String columnDataSql;
    /**
     * OR NOT IN clauses gathered while one item is parsed; initNeed clears them after each item.
     */
    private StringBuilder extraConditions = new StringBuilder();


    public DesignFormSqlQueryBuilder(DesignForm designForm) {
        super(designForm, null);
        this.desformCode = designForm.getDesformCode();

        this.desformCondition = " desform_code = '"+desformCode+"' ";

        columnDataSql = "SELECT data_id FROM "+DesignFormColumnDataMapper.TABLE_NAME+" WHERE "+desformCondition;
    }

    public DesignFormSqlQueryBuilder(DesignForm designForm, SqlQueryBuilder parent) {
        super(designForm, parent);
        this.desformCode = designForm.getDesformCode();

        this.desformCondition = " desform_code = '"+desformCode+"' ";

        columnDataSql = "SELECT data_id FROM "+DesignFormColumnDataMapper.TABLE_NAME+" WHERE "+desformCondition;
    }

    /**
     * Also matches records that have no stored row for this field, e.g. OR data_id NOT IN (form
     * rows where field_name = #{valueMap.k}).
     */
    @Override
    protected void appendExcludeCondition(SuperQueryItem queryItem){
        extraConditions.append(" OR data_id NOT IN (").append(columnDataSql).append(" AND field_name = ").append(bindValue(queryItem.getField())).append(" ) ");
    }

    /**
     * The counter gives each value its own key, so repeated fields never overwrite each other.
     */
    private String bindValue(Object value) {
        String valueKey = valueKeyPrefix + valueKeyIndex.getAndIncrement();
        valueMap.put(valueKey, value);
        return "#{valueMap." + valueKey + "}";
    }

    @Override
    protected void initNeed() {
        this.extraConditions = new StringBuilder();
        super.initNeed();
    }

    @Override
    public String buildCondition(SuperQueryItem queryItem, MatchTypeEnum matchType, String lastItemSql) {
        String field = queryItem.getField();
        // id fields are not stored as column data
        if("_id".equals(field) || "id".equals(field)){
            return lastItemSql!=null?lastItemSql:"";
        }

        try {
            boolean pass = parseQueryItem(queryItem);
            if(!pass){
                return "";
            }

            // move wrapper parameters into the shared value map
            String segment = this.expression.getSqlSegment();
            // Rewrites each #{ew.paramNameValuePairs.X} as #{valueMap.K}, so values survive once
            // the wrapper is reset.
            for (Map.Entry<String, Object> entry : this.paramNameValuePairs.entrySet()) {
                String replaceField = "{ew.paramNameValuePairs." + entry.getKey() + "}";
                String valueKey = valueKeyPrefix + valueKeyIndex.getAndIncrement();
                segment = segment.replace(replaceField, "{valueMap."+valueKey+"}");
                valueMap.put(valueKey, entry.getValue());
            }

            StringBuilder sqlBuilder = new StringBuilder();
            // OR keeps the same SELECT: earlier SQL + OR ( form condition ... ).
            if(MatchTypeEnum.OR.equals(matchType)){
                if(oConvertUtils.isNotEmpty(lastItemSql)) {
                    sqlBuilder.append(lastItemSql);
                    sqlBuilder.append(" OR (");
                    sqlBuilder.append(desformCondition);
                }else {
                    sqlBuilder.append(this.getSqlPrefix());
                    sqlBuilder.append(" WHERE (");
                    sqlBuilder.append(desformCondition);
                }
            }else {
                // Later AND-style items become prefix WHERE data_id IN (earlier SQL) <matchType> (
                // ... ), so a record must satisfy both.
                if(oConvertUtils.isNotEmpty(lastItemSql)) {
                    sqlBuilder.append(this.getSqlPrefix());
                    sqlBuilder.append(" WHERE data_id IN (");
                    sqlBuilder.append(lastItemSql);
                    sqlBuilder.append(") ");
                    sqlBuilder.append(matchType);
                    sqlBuilder.append(" (").append(desformCondition);
                }else {
                    // The first item becomes the plain form subquery, and later items nest it.
                    sqlBuilder.append(columnDataSql);
                }
            }

            sqlBuilder.append(" AND field_name = ").append(bindValue(field)).append(" ");
            sqlBuilder.append(" AND ").append(segment);

            if(extraConditions.length()>0){
                sqlBuilder.append(extraConditions);
            }

            // Closes the parenthesis opened above; the first non-OR item opened none.
            if(MatchTypeEnum.OR.equals(matchType)){
                sqlBuilder.append(")");
            }else {
                if(oConvertUtils.isNotEmpty(lastItemSql)) {
                    sqlBuilder.append(")");
                    sqlBuilder.append(" ");
                }
            }

            return sqlBuilder.toString();
        } finally {
            // Runs on every exit, including an early empty return, so state from this item cannot
            // reach the next.
            initNeed();
        }

    }

}
