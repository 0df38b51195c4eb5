/*
 * Translates between stored codes and display texts of a database-table dictionary by building an
 * SQL filter for each lookup and asking the system base API for matching rows. The table, code
 * column and text column are set through the constructor or setters before toText or toValue is
 * called. Both directions share the same table-splitting and quoting steps. They differ only in
 * which column is filtered and which field of the first returned row is handed back.
 */
package org.jeecg.modules.online.desform.converter.dict;

import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.Converter;

/**
 * <p>
 * 转换工具
 * </p>
 */
public class DictConverter implements Converter {
    /**
     * Fetched from the Spring context when the instance is created, so a converter built before
     * the context is ready cannot perform lookups.
     */
    protected  ISysBaseAPI sysBaseApi = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
    /**
     * Held only for its getter and setter; neither lookup reads it.
     */
    protected String field;
    /**
     * 字典表名
     */
    protected String table;
    /**
     * 字典code
     */
    protected String code;
    /**
     * 字典Text
     */
    protected String text;

    public DictConverter(){

    }

    public DictConverter(String table,String code,String text){
        this();
        this.table = table;
        this.code=code;
        this.text=text;
    }


    public String getField() {
        return this.field;
    }

    public void setField(String field) {
        this.field = field;
    }
    /**
     * 字典表名
     * @return
     */
    public String getTable() {
        return table;
    }
    /**
     *字典表名
     * @param table
     */
    public void setTable(String table) {
        this.table = table;
    }
    /**
     * 字典code
     * @return
     */
    public String getCode() {
        return code;
    }
    /**
     * 字典code
     * @param code
     */
    public void setCode(String code) {
        this.code = code;
    }
    /**
     * 字典Text
     * @return
     */
    public String getText() {
        return text;
    }
    /**
     * 字典Text
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * No configuration or value filtering is offered; both of these methods return null.
     */
    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object filterValues(String txt) {
        return null;
    }

    /**
     * 通过字典的 code 取得text值
     * @param val
     * @return
     */
    @Override
    public Object toText(String val) {
        return lookupText(val);
    }

    @Override
    public Object toValue(String txt) throws JeecgBootException {
        return lookupValue(txt);
    }

    /**
     * 通过字典的text 取得 code值
     * @param txt
     * @return
     */
    public String lookupValue(String txt){
        // Returns null for null or empty text and when no row matches. Otherwise it returns the
        // value of the first returned row, so duplicate texts resolve to whichever row comes
        // first.
        String val = null;
        if(oConvertUtils.isNotEmpty(txt)) {
            // Single quotes are doubled to keep the input inside the SQL literal; for example,
            // text column realname and input a'b give realname= 'a''b'.
            String filterSql = this.text + "= '" + txt.replace("'", "''") + "'";
            String tableName = null;
            // The table string may carry its own condition after a lowercase "where" that is not
            // at position 0. For example, "sys_user where del_flag=0" queries sys_user and appends
            // " and  del_flag=0", skipping the five keyword characters. An uppercase WHERE is not
            // split, and table must be non-null here.
            int index = table.indexOf("where");
            if(index>0){
                tableName = table.substring(0,index).trim();
                filterSql =  filterSql + " and " + table.substring(index+5);
            }else{
                tableName = table;
            }
            List<DictModel> dictList = sysBaseApi.queryFilterTableDictInfo(tableName,this.text,this.code,filterSql);
            if(dictList != null && dictList.size()>0){
                val = dictList.get(0).getValue();
            }
        }
        return val;
    }

    /**
     * 通过字典的 code 取得text值
     * @param val
     * @return
     */
    public String lookupText(String val) {
        String txt = null;
        if(oConvertUtils.isNotEmpty(val)) {
            // Mirrors lookupValue, but filters on the code column and returns the first row's
            // text.
            String filterSql = this.code + "= '" + val.replace("'", "''") + "'";
            String tableName = null;
            int index = table.indexOf("where");
            if(index>0){
                tableName = table.substring(0,index).trim();
                filterSql =  filterSql + " and " + table.substring(index+5);
            }else{
                tableName = table;
            }
            List<DictModel> dictList = sysBaseApi.queryFilterTableDictInfo(tableName,this.text,this.code,filterSql);
            if(dictList != null && dictList.size()>0){
                txt = dictList.get(0).getText();
            }
        }
        return txt;
    }


}
