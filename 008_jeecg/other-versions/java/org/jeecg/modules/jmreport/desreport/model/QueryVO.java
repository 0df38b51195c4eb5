/*
 * Describes one query field of a report, with its label, types, mode, default value and dictionary
 * entries. Lombok's @Data supplies all accessors except the two setters written here.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;

@Data
public class QueryVO implements Serializable, Comparable<QueryVO> {
    private static final long serialVersionUID = 1595756015382100119L;
    private String title;
    private String name;
    private String dbCode;
    private String dbText;
    private Boolean duplicate;
    private String type;
    // 获取真实的字段类型，用于控制输入控件的类型与日期格式化
    private String realType;
    private Integer mode;
    private String defaultValue;
    private Boolean paramSearch;
    private List<JmDictModel> dictList;
    //排序后，字段应当放的位置
    private Integer sort;
    //日期格式
    private String format;
    //字典变量
    private String dictCode;
    private String loadTree;
    private String loadTreeByValue;

    /**
     * A null position becomes 999, so the field sorts after any field numbered below 999.
     */
    public void setSort(Integer num){
        if(num==null){
            this.sort = 999;
        }else{
            this.sort = num;
        }
    }

    public void setRealType(String realType) {
        this.realType = realType;
        // Only "time" also overwrites type, so the input control follows the real type.
        if("time".equals(realType)){
            this.type = realType;
        }
    }

    // 是否必填
    private Boolean required=false;

    public QueryVO() {
    }

    public QueryVO(String name, String title, String type, Integer mode, String dbCode, String dbText) {
        this.name = name;
        // A null or empty title falls back to the name: name "age" with title "" gives title
        // "age".
        if (title != null && !"".equals(title)) {
            this.title = title;
        } else {
            this.title = name;
        }
        this.type = type;
        this.mode = mode;
        this.dbCode = dbCode;
        this.dbText = dbText;
        this.paramSearch = false;
    }

    @Override
    public int compareTo(QueryVO o) {
        int a = this.sort == null ? 999 : this.sort;
        int b = o.getSort() == null ? 999 : o.getSort();
        // With sorts 2 and null, this gives 2 - 999 = -997, so the numbered field comes first.
        return a - b;
    }
}
