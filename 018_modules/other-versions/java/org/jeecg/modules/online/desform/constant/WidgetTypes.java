/*
 * Enumerates the widget kinds the form designer knows. Each kind pairs a lowercase type code with
 * a display label, and INPUT and DATE also take an alias list from the shared providers in
 * AliasSources. getByValue turns a raw value into a constant by matching its code or any alias
 * without regard to case. compare and toString build on it, so a constant and its string code can
 * be used interchangeably. Lombok's @Getter supplies getType, getName and getAlias, which the
 * lookup reads.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.List;

import lombok.Getter;

import org.jeecg.common.util.oConvertUtils;

/**
 * @Description: 控件类型常量
 */
@Getter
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
     * 单行文本
     */
    INPUT("input", "单行文本", AliasSources.INPUT_ALIASES),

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
    DATE("date", "日期选择器", AliasSources.DATE_ALIASES),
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
     * tabs
     */
    TABS("tabs", "Tabs"),
    /**
     * 子表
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
    MAP("map", "地图"),
    /**
     * 联动组件
     */
    CATEGORY_LINKAGE("category-linkage", "联动组件");

    /**
     * Code matched case-insensitively by getByValue and returned by toString, so a value such as
     * "file-upload" round-trips through both.
     */
    private final String type;

    private final String name;

    /**
     * Stays null for every constant built with the two-argument constructor or given a null
     * provider, which is why getByValue checks for null before streaming it.
     */
    private List<String> alias = null;

    WidgetTypes(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Reads the provider's list once, when the enum constant is created, and keeps that list for
     * the life of the constant.
     */
    WidgetTypes(String type, String name, AliasListProvider alias) {
        this(type, name);
        if (alias != null) {
            this.alias = alias.getAliasList();
        }
    }

    /**
     * Accepts either a WidgetTypes, compared by identity, or any other value resolved through
     * getByValue. So INPUT.compare("INPUT") is true, and an unknown string gives false because the
     * lookup returns null.
     */
    public boolean compare(Object value) {
        if (value instanceof WidgetTypes) {
            WidgetTypes t = (WidgetTypes) value;
            return t == this;
        }
        WidgetTypes type = WidgetTypes.getByValue(value);
        return type == this;
    }

    /**
     * Picks the alias at the position that aliasIndex reports and compares it with case-sensitive
     * equals, unlike the case-insensitive matching in getByValue.
     */
    public boolean compareAlias(String value, AliasListProvider.AliasIndex aliasIndex) {
        int index = aliasIndex != null ? aliasIndex.getIndex() : -1;
        return this.alias.get(index).equals(value);
    }

    /**
     * Empty values return null at once; anything else is matched through its toString form, so
     * passing a WidgetTypes constant resolves to itself through its type code.
     */
    public static WidgetTypes getByValue(Object value) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        return getByValue(value.toString());
    }

    public static WidgetTypes getByValue(String value) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        // Scans constants in declaration order and returns the first whose code or any alias
        // matches ignoring case, so if an alias ever equals another constant's code, whichever
        // constant is declared first wins.
        for (WidgetTypes type : WidgetTypes.values()) {
            if (type.getType().equalsIgnoreCase(value)) {
                return type;
            }
            if (type.getAlias() != null && type.getAlias().stream().anyMatch(v -> v.equalsIgnoreCase(value))) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the type code rather than the constant name, so string concatenation and
     * String.valueOf yield "sub-table-design", not "SUB_TABLE_DESIGN", while Enum.valueOf still
     * expects the constant name.
     */
    @Override
    public String toString() {
        return this.getType();
    }

    /**
     * Holds the single provider instances from which the INPUT and DATE constructors read their
     * alias lists.
     */
    public interface AliasSources {
        /**
         * 日期别名列表
         */
        AliasListProvider.DateAliasList DATE_ALIASES = new AliasListProvider.DateAliasList();
        /**
         * 单行文本别名列表
         */
        AliasListProvider.InputAliasList INPUT_ALIASES = new AliasListProvider.InputAliasList();
    }
}
