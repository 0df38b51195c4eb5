/*
 * Enumerates the form widget kinds, each with a lowercase type code, a display name and, for DATE
 * only, extra alias codes. getByValue maps a code, or any object's string form, back to a constant
 * by case-insensitive match on type first and then on alias, in declaration order. toString
 * returns the type code, so a constant round-trips through getByValue.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.Arrays;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;

/**
 * 字段类型
 */
public enum WidgetTypes {

    /**
     * 单行文本
     */
    INPUT("input", "单行文本"),
    /**
     * 多行文本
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
     * 单选框组
     */
    RADIO("radio", "单选框组"),
    /**
     * 多选框组
     */
    CHECKBOX("checkbox", "多选框组"),
    /**
     * 时间选择器
     */
    TIME("time", "时间选择器"),
    /**
     * 日期选择器
     */
    DATE("date", "日期选择器", "datetime,datetime_s,datetime_sf"),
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
     * 文本识别
     */
    OCR("ocr", "文本识别"),
    /**
     * 手写签名
     */
    HAND_SIGN("hand-sign", "手写签名"),
    /**
     * 定位
     */
    LOCATION("location", "定位"),
    /**
     * 地图
     */
    MAP("map", "地图");

    private final String type, name;
    /**
     * This stays null for every constant built with the two-argument constructor, which is why
     * getByValue checks it before streaming.
     */
    private List<String> alias = null;

    WidgetTypes(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * The comma list is split without trimming, so DATE gets the aliases datetime, datetime_s and
     * datetime_sf. A null alias leaves the field null.
     */
    WidgetTypes(String type, String name, String alias) {
        this(type, name);
        if (alias != null) {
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
     * The value is resolved first, so compare("DATETIME_S") is true for DATE. An empty or unknown
     * value resolves to null and gives false.
     */
    public boolean compare(Object typeValue) {
        return getByValue(typeValue) == this;
    }

    /**
     * An empty object returns null before toString is called. Anything else is matched by its
     * string form, so passing a constant itself returns that same constant through its toString.
     */
    public static WidgetTypes getByValue(Object typeValue) {
        if (oConvertUtils.isEmpty(typeValue)) {
            return null;
        }
        return getByValue(typeValue.toString());
    }

    public static WidgetTypes getByValue(String typeValue) {
        if (oConvertUtils.isEmpty(typeValue)) {
            return null;
        }

        // Each constant checks its type before its aliases, and the first constant that matches
        // wins. If nothing matches, the loop ends and null is returned.
        for (WidgetTypes db : WidgetTypes.values()) {
            // 比较type字段
            if (db.getType().equalsIgnoreCase(typeValue)) {
                return db;
            }

            // 比较alias列表
            if (db.getAlias() != null && db.getAlias().stream().anyMatch(alias ->
                    alias.equalsIgnoreCase(typeValue))) {
                return db;
            }
        }
        return null;
    }

    /**
     * This returns the type code rather than the constant name, so concatenating FILE_UPLOAD into
     * a string gives file-upload, which getByValue maps back.
     */
    @Override
    public String toString() {
        return getType();
    }
}
