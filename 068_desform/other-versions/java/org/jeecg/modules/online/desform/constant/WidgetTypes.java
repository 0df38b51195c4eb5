package org.jeecg.modules.online.desform.constant;

import java.util.List;

import lombok.Generated;

import org.jeecg.common.util.oConvertUtils;

/**
 * 表单组件类型枚举
 * <p>定义了表单设计器支持的所有组件类型。每个组件类型包含：
 * <ul>
 *   <li>type: 组件类型标识符</li>
 *   <li>name: 组件显示名称</li>
 *   <li>alias: 类型别名列表</li>
 * </ul></p>
 *
 * <p>组件分为以下几类：
 * <ul>
 *   <li>OA 内置组件：OA_SIGN_PATCH_SELECT、OA_APPROVAL_COMMENTS、OA_SIGN_HOLIDAY_SELECT</li>
 *   <li>基础输入组件：INPUT、TEXTAREA、MONEY、INTEGER、NUMBER、EMAIL、PHONE</li>
 *   <li>选择组件：RADIO、CHECKBOX、SELECT</li>
 *   <li>日期时间组件：TIME、DATE</li>
 *   <li>布局组件：GRID、CARD、TABS、DIVIDER、TEXT</li>
 *   <li>上传组件：IMGUPLOAD、FILE_UPLOAD</li>
 *   <li>特殊组件：RATE、AUTO_NUMBER、SUMMARY、MAP</li>
 * </ul></p>
 *
 */
public enum WidgetTypes {
    /**
     * 考勤补卡选择
     */
    OA_SIGN_PATCH_SELECT("oa-sign-patch-select", "考勤补卡"),
    /**
     * 审批意见组件
     */
    OA_APPROVAL_COMMENTS("oa-approval-comments", "审批意见"),
    /**
     * 假期类型组件
     */
    OA_SIGN_HOLIDAY_SELECT("oa-sign-holiday-select", "假期类型"),
    /**
     * 单行文本输入框
     */
    INPUT("input", "单行文本", AliasHolder.EXTRA_ALIASES),
    /**
     * 多行文本输入框
     */
    TEXTAREA("textarea", "多行文本"),
    /**
     * 金额输入框
     */
    MONEY("money", "金额"),
    /**
     * 整数输入框
     */
    INTEGER("integer", "整数"),
    /**
     * 数字输入框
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
    DATE("date", "日期选择器", AliasHolder.DEFAULT_ALIASES),
    /**
     * 评分组件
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
     * 开关组件
     */
    SWITCH("switch", "开关"),
    /**
     * 滑块组件
     */
    SLIDER("slider", "滑块"),
    /**
     * 自定义组件
     */
    BLANK("blank", "自定义"),
    /**
     * 图片上传组件
     */
    IMGUPLOAD("imgupload", "图片上传"),
    /**
     * 文件上传组件
     */
    FILE_UPLOAD("file-upload", "文件上传"),
    /**
     * 富文本编辑器
     */
    EDITOR("editor", "编辑器"),
    /**
     * Markdown 编辑器
     */
    MARKDOWN("markdown", "Markdown编辑器"),
    /**
     * 级联选择器
     */
    CASCADER("cascader", "级联选择器"),
    /**
     * 按钮组件
     */
    BUTTON("button", "按钮"),
    /**
     * 按钮组组件
     */
    BUTTONS("buttons", "按钮组"),
    /**
     * 文本组件
     */
    TEXT("text", "文本"),
    /**
     * 分隔符组件
     */
    DIVIDER("divider", "分隔符"),
    /**
     * 省市级联动组件
     */
    AREA_LINKAGE("area-linkage", "省市级联动"),
    /**
     * 栅格布局组件
     */
    GRID("grid", "栅格布局"),
    /**
     * 卡片组件
     */
    CARD("card", "卡片"),
    /**
     * 标签页组件
     */
    TABS("tabs", "Tabs"),
    /**
     * 子表组件（设计子表）
     */
    SUB_TABLE_DESIGN("sub-table-design", "设计子表"),
    /**
     * 选择用户组件
     */
    SELECT_USER("select-user", "用户组件"),
    /**
     * 选择部门组件
     */
    SELECT_DEPART("select-depart", "部门组件"),
    /**
     * 选择岗位组件
     */
    SELECT_DEPART_POST("select-depart-post", "岗位组件"),
    /**
     * 组织角色组件
     */
    ORG_ROLE("org-role", "组织角色组件"),
    /**
     * 表字典选择组件
     */
    TABLE_DICT("table-dict", "表字典"),
    /**
     * 下拉树组件
     */
    SELECT_TREE("select-tree", "下拉树"),
    /**
     * 邮箱组件
     */
    EMAIL("email", "邮箱"),
    /**
     * 手机组件
     */
    PHONE("phone", "手机"),
    /**
     * 关联记录组件
     */
    LINK_RECORD("link-record", "关联字段"),
    /**
     * 他表字段组件
     */
    LINK_FIELD("link-field", "他表字段"),
    /**
     * 汇总组件
     */
    SUMMARY("summary", "汇总"),
    /**
     * 自动编号组件
     */
    AUTO_NUMBER("auto-number", "自动编号"),
    /**
     * 公式组件
     */
    FORMULA("formula", "公式"),
    /**
     * 大写金额组件
     */
    CAPITAL_MONEY("capital-money", "大写金额"),
    /**
     * 条码组件
     */
    BARCODE("barcode", "条码"),
    /**
     * 文本组合组件
     */
    TEXT_COMPOSE("text-compose", "文本组合"),
    /**
     * 文本识别组件
     */
    OCR("ocr", "文本识别"),
    /**
     * 签名组件
     */
    HAND_SIGN("hand-sign", "手写签名"),
    /**
     * 定位组件
     */
    LOCATION("location", "定位"),
    /**
     * 地图组件
     */
    MAP("map", "地图");

    public interface AliasHolder {
        AliasSource.DefaultAliasSource DEFAULT_ALIASES = new AliasSource.DefaultAliasSource();
        AliasSource.ExtraAliasSource EXTRA_ALIASES = new AliasSource.ExtraAliasSource();
    }

    private final String type;
    private final String name;
    private List<String> alias = null;

    WidgetTypes(String type, String name) {
        this.type = type;
        this.name = name;
    }

    WidgetTypes(String type, String name, AliasSource alias) {
        this(type, name);
        if (alias != null) {
            this.alias = alias.getAliasList();
        }
    }


    public boolean compare(Object value) {
        if (value instanceof WidgetTypes) {
            var t = (WidgetTypes) value;
            return t == this;
        } else {
            var type = WidgetTypes.getByValue(value);
            return type == this;
        }
    }

    /**
     * 比较字符串值与枚举别名（如果别名设置为 null 则会抛错）
     *
     * @param value      字符串值
     * @param aliasIndex 别名索引
     * @return 是否相等
     */
    public boolean compareAlias(String value, AliasSource.AliasIndex aliasIndex) {
        var index = aliasIndex != null ? aliasIndex.index() : -1;
        return alias.get(index).equals(value);
    }

    /**
     * 根据类型值获取对应的枚举
     *
     * @param value 类型值
     * @return 对应的枚举
     */
    public static WidgetTypes getByValue(Object value) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        return getByValue(value.toString());
    }

    /**
     * 根据类型值获取对应的枚举
     *
     * @param value 类型值
     * @return 对应的枚举
     */
    public static WidgetTypes getByValue(String value) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        for (var _enum : WidgetTypes.values()) {
            if (_enum.getType().equalsIgnoreCase(value)) {
                return _enum;
            }
            if (_enum.getAlias() != null && _enum.getAlias().stream().anyMatch(v -> v.equalsIgnoreCase(value))) {
                return _enum;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getType();
    }

    @Generated
    public String getType() {
        return this.type;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    @Generated
    public List<String> getAlias() {
        return this.alias;
    }
}
