/*
 * Catalogue of form widget types, each with a type code, a Chinese display name and, for some,
 * alias codes. getByValue resolves a code or an alias to its constant, ignoring case. toString
 * returns the code, so a constant prints or concatenates as its code. compare tests a value
 * against one constant through that same lookup.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.Arrays;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;

/**
 * 控件类型
 */
public enum WidgetTypes {

    /**
     * 考勤补卡
     */
    OA_SIGN_PATCH_SELECT("oa-sign-patch-select", "考勤补卡"),

    /**
     * 审批意见
     */
    OA_APPROVAL_COMMENTS("oa-approval-comments", "审批意见"),

    /**
     * 假期类型
     */
    OA_SIGN_HOLIDAY_SELECT("oa-sign-holiday-select", "假期类型"),

    /**
     * 假期日期选择
     */
    OA_LEAVE_DATE_SELECT("oa-leave-date-select", "假期日期选择"),

    /**
     * 文本框
     */
    INPUT("input", "单行文本"),

    /**
     * 文本域
     */
    TEXTAREA("textarea", "多行文本"),

    /**
     * 金额
     */
    MONEY("money", "金额"),

    /**
     * 整数
     */
    INTEGER("integer", "整数"),

    /**
     * 数字
     */
    NUMBER("number", "数字"),

    /**
     * 单选框
     */
    RADIO("radio", "单选框组"),

    /**
     * 多选框
     */
    CHECKBOX("checkbox", "多选框组"),

    /**
     * 时间选择器
     */
    TIME("time", "时间选择器"),

    /**
     * 日期选择器
     */
    DATE("date", "日期选择器", "datetime"),

    /**
     * 评分
     */
    RATE("rate", "评分"),

    /**
     * 颜色选择器
     */
    COLOR("color", "颜色选择器"),

    /**
     * 下拉选择框
     */
    SELECT("select", "下拉选择框"),

    /**
     * 开关
     */
    SWITCH("switch", "开关"),

    /**
     * 滑块
     */
    SLIDER("slider", "滑块"),

    /**
     * 自定义
     */
    BLANK("blank", "自定义"),

    /**
     * 图片上传
     */
    IMGUPLOAD("imgupload", "图片上传"),

    /**
     * 文件上传
     */
    FILE_UPLOAD("file-upload", "文件上传"),

    /**
     * 编辑器
     */
    EDITOR("editor", "编辑器"),

    /**
     * Markdown编辑器
     */
    MARKDOWN("markdown", "Markdown编辑器"),

    /**
     * 级联选择器
     */
    CASCADER("cascader", "级联选择器"),

    /**
     * 按钮
     */
    BUTTON("button", "按钮"),

    /**
     * 按钮组
     */
    BUTTONS("buttons", "按钮组"),

    /**
     * 文本
     */
    TEXT("text", "文本"),

    /**
     * 分隔符
     */
    DIVIDER("divider", "分隔符"),

    /**
     * 省市级联动
     */
    AREA_LINKAGE("area-linkage", "省市级联动"),

    /**
     * 栅格布局
     */
    GRID("grid", "栅格布局"),

    /**
     * 卡片
     */
    CARD("card", "卡片"),

    /**
     * Tabs
     */
    TABS("tabs", "Tabs"),

    /**
     * 设计子表
     */
    SUB_TABLE_DESIGN("sub-table-design", "设计子表"),

    /**
     * 用户组件
     */
    SELECT_USER("select-user", "用户组件"),

    /**
     * 部门组件
     */
    SELECT_DEPART("select-depart", "部门组件"),

    /**
     * 岗位组件
     */
    SELECT_DEPART_POST("select-depart-post", "岗位组件"),

    /**
     * 组织角色组件
     */
    ORG_ROLE("org-role", "组织角色组件"),

    /**
     * 表字典
     */
    TABLE_DICT("table-dict", "表字典"),

    /**
     * 下拉树
     */
    SELECT_TREE("select-tree", "下拉树"),

    /**
     * 邮箱
     */
    EMAIL("email", "邮箱"),

    /**
     * 手机
     */
    PHONE("phone", "手机"),

    /**
     * 关联字段
     */
    LINK_RECORD("link-record", "关联字段"),

    /**
     * 他表字段
     */
    LINK_FIELD("link-field", "他表字段"),

    /**
     * 汇总
     */
    SUMMARY("summary", "汇总"),

    /**
     * 自动编号
     */
    AUTO_NUMBER("auto-number", "自动编号"),

    /**
     * 公式
     */
    FORMULA("formula", "公式"),

    /**
     * 大写金额
     */
    CAPITAL_MONEY("capital-money", "大写金额"),

    /**
     * 条码
     */
    BARCODE("barcode", "条码"),

    /**
     * 文本组合
     */
    TEXT_COMPOSE("text-compose", "文本组合"),

    /**
     * 定位
     */
    LOCATION("location", "定位"),

    /**
     * 地图
     */
    MAP("map", "地图"),

    /**
     * 联动组件
     */
    CATEGORY_LINKAGE("category-linkage", "联动组件");

    /**
     * The key getByValue matches on and the text that toString returns.
     */
    private final String type;
    private final String name;
    /**
     * Stays null unless the three-argument constructor receives a non-null alias, so getAlias
     * returns null for most constants; DATE is the only one given an alias here.
     */
    private List<String> alias = null;

    WidgetTypes(String type, String name){
        this.type = type;
        this.name = name;
    }

    /**
     * The alias string is split on commas, so a,b would give two aliases; DATE passes datetime and
     * ends up with the single-entry list [datetime]. Arrays.asList returns a fixed-size list.
     */
    WidgetTypes(String type, String name, String alias){
        this(type, name);
        if(alias != null){
            this.alias = Arrays.asList(alias.split(","));
        }
    }

    public String getType() {
        return type;
    }

    public List<String> getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    /**
     * 比较
     * @param value
     * @return
     */
    public boolean compare(Object value){
        // True only when the lookup lands on this exact constant, so DATE.compare("datetime") is
        // true and compare(null) is false.
        WidgetTypes type = getByValue(value);
        return type == this;
    }

    public boolean compareAlias(String value, AliasListProvider.AliasIndex aliasIndex) {
        int index = aliasIndex != null ? aliasIndex.getIndex() : -1;
        return this.alias.get(index).equals(value);
    }

    public static WidgetTypes getByValue(Object value) {
        if(oConvertUtils.isEmpty(value)){
            return null;
        }
        // Non-string values are matched by their toString.
        return WidgetTypes.getByValue(value.toString());
    }

    public static WidgetTypes getByValue(String value) {
        if(oConvertUtils.isEmpty(value)){
            return null;
        }
        // For each constant in declaration order, the code is checked first and then the aliases,
        // returning on the first hit. For example, DateTime resolves to DATE through its alias,
        // and an unknown code gives null.
        for (WidgetTypes type : values()) {
            if (type.getType().equalsIgnoreCase(value)) {
                return type;
            }
            // The null check is needed because constants built with two arguments keep alias null.
            if (type.getAlias() != null && type.getAlias().stream().anyMatch(v -> v.equalsIgnoreCase(value))) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returning the code rather than the constant name means concatenation and logging show
     * auto-number, not AUTO_NUMBER. valueOf cannot parse this output back, so getByValue has to be
     * used instead.
     */
    @Override
    public String toString() {
        return getType();
    }

    /**
     * As an interface field, DATE_ALIASES is implicitly public, static and final, and it is built
     * once when AliasSources is initialised.
     */
    public interface AliasSources {
        /**
         * 日期别名列表
         */
        AliasListProvider.DateAliasList DATE_ALIASES = new AliasListProvider.DateAliasList();
    }
}
