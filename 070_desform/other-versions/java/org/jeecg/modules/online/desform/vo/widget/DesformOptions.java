package org.jeecg.modules.online.desform.vo.widget;

import lombok.Data;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConf;

/**
 * 值约束
 */
@Data
public class DesformOptions {
    /**宽度 */
    private String width;
    /**默认值 */
    private String defaultValue;
    /**
     * Has no default, so it stays null when not set, unlike the boolean flags here.
     */
    private String placeholder;
    /**填值规则编码 */
    private String fillRuleCode;
    /**是否必填 */
    private boolean required;
    /**是否隐藏 */
    private boolean hidden;
    /**是否获取当前登陆人变量的值 */
    private boolean defaultLogin = false;
    /**
     * Starts false, so options that never set it are treated as single-value.
     */
    private boolean multiple = false;
    /**自定义返回字段  */
    private String customReturnField;
    /**
     * 控件宽度
     */
    private String style;
    /**
     * 字典关联表
     */
    private String dictTable;
    /**
     * 字典的编码
     */
    private String dictCode;
    /**
     * 字典的文本
     */
    private String dictText;
    /** 远程接口地址 */
    private String remote;
    /**
     * 数据来源
     */
    private String dataFrom;
    /** 子表formBean */
    private DesformConf conf;

    /** 查询范围 0：全部列表；1：我创建的 */
    private String queryScope;

    // ============日期系列属性============
    /** 日期格式 */
    private String format;
    /** 是否转时间戳 */
    private Boolean timestamp;

    /** 我的部门 审批 能审批的部门 */
    private String sourceCode;

    /**
     * 标题字段
     */
    private String titleField;
    /**
     * 数据权限
     */
    private String dataAuthType;

}
