/*
 * Looks up dictionary entries in a database table through ISysBaseAPI. table names the source
 * table, code names the value column and text names the label column. textToValue filters on the
 * label column and returns the value, valueToText does the opposite, and format and parse delegate
 * to them. The API bean is fetched from the Spring context when the instance is created, so
 * instances must be created after the context is ready.
 */
package org.jeecg.modules.online.desform.dict.base;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.dict.convert2.WidgetHandler;

/**
 * 表数据源提供者
 */
public class TableDictProvider implements WidgetHandler {
    /**
     * 系统需要字段名
     */
    protected String field;

    protected String table;

    protected String code;

    protected String text;

    /**
     * This initializer runs for both constructors, so every instance resolves the bean at
     * construction time.
     */
    protected ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);

    public TableDictProvider(){}

    public TableDictProvider(String table, String code, String text) {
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
     * 文本转值
     * @param text 字典显示文本
     * @return 字典值
     */
    public String textToValue(String text){
        if(StringUtils.isNotEmpty(text)){
            // 构建过滤条件：文本字段 = 文本值（值中的单引号需转义）
            String filter = this.text + "= '" + text.replace("'", "''") + "'";

            // 表名中带有where条件时，拆分出表名并把条件追加到过滤条件中
            int i = this.table.indexOf("where");
            String tableValue = null;
            // A table such as "t where f=1" gives table "t" and appends " and  f=1" to the filter.
            // Only the lower-case word "where" is found. A match at index 0 is not split.
            if (i > 0) {
                tableValue = table.substring(0, i).trim();
                filter += " and " + table.substring(i + 5);
            }else{
                tableValue = table;
            }
            // 查询对应的Dict元素
            List<DictModel> dictList = sysBaseApi.queryFilterTableDictInfo(tableValue, this.text, this.code, filter);
            // 如果查询到了Dict元素就返回字典值
            if (dictList != null && dictList.size() > 0) {
                // When several rows match, only the first row's value is used.
                return dictList.get(0).getValue();
            }
        }
        // 未查询到Dict元素或dic为空就返回空
        return null;
    }

    /**
     * 值转文本
     * @param value 字典值
     * @return 字典文本
     */
    public String valueToText(String value){
        if(StringUtils.isNotEmpty(value)){
            // 构建过滤条件：值字段 = 字典值（值中的单引号需转义）
            String filter = code + "= '" + value.replace("'", "''") + "'";

            // 表名中带有where条件时，拆分出表名并把条件追加到过滤条件中
            int i = this.table.indexOf("where");
            String tableValue = null;
            if (i > 0) {
                tableValue = table.substring(0, i).trim();
                filter += " and " + table.substring(i + 5);
            }else{
                tableValue = table;
            }
            // 查询对应的Dict元素
            List<DictModel> dictList = sysBaseApi.queryFilterTableDictInfo(tableValue, text, code, filter);
            // 如果查询到了Dict元素就返回字典文本
            if (dictList != null && dictList.size() > 0) {
                return dictList.get(0).getText();
            }
        }
        // 未查询到Dict元素或dic为空就返回空
        return null;
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object parse(String code) {
        return valueToText(code);
    }

    @Override
    public Object format(String text) {
        return textToValue(text);
    }
}
