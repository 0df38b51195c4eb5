/*
 * Holds the settings of one form control as a plain data bean, with no behavior of its own.
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for every field.
 * Primitive boolean fields get is-prefixed getters such as isRequired and can never be null.
 * Boolean wrapper fields get get-prefixed getters such as getTimestamp and may be null. Nested
 * settings live in the DesformConf object and in the fastjson JSONArray of options.
 */
package org.jeecg.modules.online.desform.vo.widget;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConf;

/**
 * <p>
 * 控件组件属性
 * </p>
 */
@Data
public class DesformOptions {
    /**
     * 控件中的真实宽度
     */
    private String width;
    /**
     * 控件初始化的默认值
     */
    private String defaultValue;
    /**
     * 控件里为空时的提示
     */
    private String placeholder;
    /**
     * 默认值填充为指定值，例：流水号
     */
    private String fillRuleCode;
    /**
     * 是否必填(true/false)
     */
    private boolean required;
    /**
     * 表单验证的正则表达式
     */
    private String pattern;
    /**
     * 是否隐藏(true/false) 隐藏后表单不显示，但数据一起提交修改
     */
    private boolean hidden;
    /**
     * 默认填充当前登陆用户
     */
    private boolean defaultLogin = false;
    /**
     * 多选下拉框，数据存储如：1,2
     */
    private boolean multiple = false;
    /**
     * 级联下拉框，自定义返回字段
     */
    private String customReturnField;
    /**
     * 组件样式
     */
    private String style;
    /**
     * 字典表
     */
    private String dictTable;
    /**
     * 字典code
     */
    private String dictCode;
    /**
     * 字典文本字段
     */
    private String dictText;
    /**
     * 远程数据源
     */
    private String remote;
    /**
     * 数据来源
     */
    private String dataFrom;
    /**
     * 子表单相关配置
     */
    private DesformConf conf;
    /**
     * 要查询的范围
     */
    private String queryScope;
    /**
     * Declared as Object, so any value can be stored here; readers must check the runtime type
     * before casting it.
     */
    private Object type;

    /**
     * 选取日期的格式
     */
    private String format;
    /**
     * 是否为时间戳
     */
    private Boolean timestamp;
    /**
     * 引用表单code
     */
    private String sourceCode;
    /**
     * 引用表单显示的字段
     */
    private String titleField;
    /**
     * 显示方式
     */
    private String showType;
    /**
     * 显示文本
     */
    private Boolean showLabel;
    /**
     * 启用自定染色
     */
    private Boolean useColor;
    /**
     * 选项列表
     */
    private JSONArray options;

    /** 数据授权类型 */
    private String dataAuthType;
    /** 子表单主表主键关联key */
    private String linkRecordKey;
    /**
     * 显示的字段
     */
    private String showField;
    /**
     * 显示模式
     */
    private String showMode;
    /**
     * 关联表
     */
    private String linkTable;
    /**
     * 运算字段
     */
    private String field;
    /**
     * 运算字段类型
     */
    private String fieldType;
    /**
     * 显示运算结果
     */
    private String summary;
    /**
     * 保存数据类型
     */
    private String saveType;

    /**
     * 公式
     */
    private String expression;

    /**
     * 数据来源方式（数据库字段和变量标识）
     */
    private String mode;

    /**
     * 小数点后位数
     */
    private Integer decimal;

    /**
     * These date range and print settings are kept as raw strings and an Integer, and nothing here
     * parses or checks them, so unset values stay null.
     */
    private String dateBegin;
    private String dateEnd;
    private Integer dateFormatMethod;
    private String datePrintUnit;
    private String datePrintFormat;
    private String dateAddExp;
    /**
     * Unlike timestamp, showLabel and useColor, these Boolean fields start as false, so their
     * getters return false rather than null unless a setter is passed null.
     */
    private Boolean groupTitle = false;
    private Boolean linkId = false;
    private String showFields;
    private String twoWayModel;
    private String activeValue;
    private String inactiveValue;
    private Boolean controls = false;
    private Boolean showPercent = false;
    /**
     * Plain strings with no initial value; they stay null until set.
     */
    private String unitText;
    private String unitPosition;
}
