/*
 * Holds one form widget's configuration, either mapped from JSON by parse or built directly for
 * system fields. Lombok supplies accessors, equals and toString; type has two setters, one taking
 * the enum and one resolving a string through WidgetTypes. parse maps the bean, sets the type
 * again from the raw string and copies the options' isRange flag.
 */
package org.jeecg.modules.online.desform.vo.widget;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.advanced.DesformAdvSetting;

/**
 * 表单组件配置基类
 *
 */
@Data
@EqualsAndHashCode()
@ToString
@NoArgsConstructor
public class DesformWidget {
    /**
     * 组件类型
     */
    private WidgetTypes type;
    /**
     * 组件名称
     */
    private String name;
    /**
     * 是否隐藏label
     */
    private boolean hideTitle = false;
    /**
     * 是否为子组件
     */
    private boolean isSubItem = false;
    /**
     * 是否为子表
     */
    private boolean isSubTable = false;
    /**
     * 是否是容器
     */
    private boolean isContainer = false;
    /**
     * 是否汇总
     */
    private boolean isSummary = false;
    /**
     * 唯一标识
     */
    private String key;
    /**
     * 字段名
     */
    private String model;
    /**
     * 校验规则配置
     */
    private List<DesformCheckRule> rules;
    /**
     * 远程接口配置
     */
    private DesformRemoteApi remoteAPI;
    /**
     * 选项配置
     */
    private DesformOptions options;
    /**
     * 高级设置
     */
    private DesformAdvSetting advancedSetting;
    /**
     * the kind of a bundled widget's child (a calculation: "calc")
     */
    private String bundleChildType;

    public void setType(String type) {
        this.type = WidgetTypes.getByValue(type);
    }

    public void setType(WidgetTypes type) {
        this.type = type;
    }

    public DesformWidget(String name, String field, WidgetTypes type) {
        this.name = name;
        this.type = type;
        // Key and model both take the field name; create_by/update_by get options returning
        // username, create_time/update_time get datetime options, and any other field keeps null
        // options.
        this.key = this.model = field;
        if ("create_by".equals(field) || "update_by".equals(field)) {
            DesformOptions options = new DesformOptions();
            options.setCustomReturnField("username");
            this.options = options;
        } else if ("create_time".equals(field) || "update_time".equals(field)) {
            DesformOptions options = new DesformOptions();
            options.setType("datetime");
            options.setFormat("yyyy-MM-dd HH:mm:ss");
            this.options = options;
        }
    }

    /**
     * 获取jeecg默认标识id表单控件
     *
     * @return id组件
     */
    public static DesformWidget getIdWidget() {
        // The _id field is neither a user nor a time field, so this input widget has null options.
        return new DesformWidget("记录ID", "_id", WidgetTypes.INPUT);
    }

    public static DesformWidget parse(JSONObject oWidget) {
        if (oWidget == null) {
            return null;
        }
        DesformWidget widget = oWidget.toJavaObject(DesformWidget.class);
        JSONObject options = oWidget.getJSONObject("options");
        // Sets the type from the raw string through the String setter, so it is resolved by
        // WidgetTypes.getByValue whatever the bean mapping produced.
        widget.setType(oWidget.getString("type"));
        if (options != null) {
            // Reads the JSON key isRange into range; a missing key gives false.
            widget.getOptions().setRange(options.getBooleanValue("isRange"));
        }
        return widget;
    }
}
