/*
 * Translates between text and code through a database table dictionary, using ISysBaseAPI taken
 * from the Spring context at construction. The table value may carry a trailing "where" condition,
 * which is split off and appended to the generated filter. The table name and both column names go
 * through SqlInjectionUtil before each query. The first returned row supplies the result, and null
 * is returned when the input is empty or nothing matches.
 */
package org.jeecg.modules.online.desform.dict;

import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.support.widget.WidgetHandler;

/**
 * <p>
 * DesForm和DB表字典转换工具类
 * </P>
 */
public class TableDictConverter implements WidgetHandler {
    /**
     * Fetched from the Spring context in the no-argument constructor, so the context must be
     * running before any instance is created.
     */
    protected ISysBaseAPI sysBaseApi;
    // 控件字段
    protected String field;
    // 数据库表名字
    protected String table;
    //数据库表code字段
    protected String code;
    //数据库表text字段
    protected String text;

    public TableDictConverter() {
        sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
    }

    public TableDictConverter(String table, String code, String text) {
        // Runs the no-argument constructor first so the API bean is in place before the fields are
        // set.
        this();
        this.table = table;
        this.code = code;
        this.text = text;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * 根据text 翻译为code
     * @param text
     * @return
     */
    public String codeFromText(String text){

        if (oConvertUtils.isNotEmpty(text)) {
            // Single quotes are doubled, so the input O'Neil becomes 'O''Neil' inside the literal;
            // this.text names the column being matched.
            String whereClause = this.text + "= '" + text.replace("'", "''") + "'";
            String groupBy = null;
            String realTable = table;
            // For a table value "sys_user where status=1", "where" sits at index 9, the name
            // becomes "sys_user" and " status=1" is appended after " and "; a match at index 0 is
            // not split.
            int index = realTable.indexOf("where");
            if (index > 0) {
                realTable = realTable.substring(0, index).trim();
                whereClause += " and " + table.substring(index + 5);
            }
            checkIdentifiers(realTable);
            List<DictModel> list = this.sysBaseApi.queryFilterTableDictInfo(realTable, this.text, this.code, whereClause);
            if(list != null && list.size() > 0){
                // Only the first row is used, so duplicate texts in the table resolve to whichever
                // row the query returns first.
                return list.get(0).getValue();
            }
        }
        return null;
    }

    /**
     * 根据code 翻译为name
     * @param codes
     * @return
     */
    public String textFromCode(String codes){

        if (oConvertUtils.isNotEmpty(codes)) {
            // Same filter building as codeFromText, but matching on the code column and returning
            // the text of the first row.
            String whereClause = this.code + "= '" + codes.replace("'", "''") + "'";
            String groupBy = null;
            String realTable = table;
            int index = realTable.indexOf("where");
            if (index > 0) {
                realTable = realTable.substring(0, index).trim();
                whereClause += " and " + table.substring(index + 5);
            }
            checkIdentifiers(realTable);
            List<DictModel> list = this.sysBaseApi.queryFilterTableDictInfo(realTable, this.text, this.code, whereClause);
            if(list != null && list.size() > 0){
                return list.get(0).getText();
            }
        }
        return null;

    }


    /**
     * Checks the table name and both column names, which are concatenated into the query.
     */
    private void checkIdentifiers(String realTable) {
        SqlInjectionUtil.filterContent(realTable);
        SqlInjectionUtil.filterContent(this.text);
        SqlInjectionUtil.filterContent(this.code);
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object resolveValue(String unresolvedVal) {
        return null;
    }

    @Override
    public Object getDisplayText(String val2) {
        // Display goes code to text; an empty or unmatched code yields null rather than the input.
        return textFromCode(val2);
    }

    @Override
    public Object getValue2(String val) throws JeecgBootException {
        // Import goes text to code; an empty or unmatched text yields null.
        return codeFromText(val);
    }
}
