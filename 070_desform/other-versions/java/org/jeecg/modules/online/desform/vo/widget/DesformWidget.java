/*
 * Describes one form widget by its type, key, model, validation rules, remote API and options,
 * with the other accessors generated by Lombok.
 */
package org.jeecg.modules.online.desform.vo.widget;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * 组件
 */
@Data
public class DesformWidget {
    /** 类型 */
    private WidgetTypes type;
    /**
     * Text values are mapped to a WidgetTypes constant through getByValue, so both overloads end
     * up storing the enum.
     */
    public void setType(String type){
        this.type = WidgetTypes.getByValue(type);
    }
    public void setType(WidgetTypes type){
        this.type = type;
    }
    /** 组件名称 */
    private String name;
    /** 是否隐藏标题 */
    private boolean hideTitle = false;
    /** 是否是子表字段 */
    private boolean isSubItem = false;
    /** 是否容器 */
    private boolean isContainer = false;
    /** key唯一 */
    private String key;
    /** 模型 */
    private String model;
    /** 校验信息 */
    private List<DesformCheckRule> rules;
    /** 远程url */
    private DesformRemoteApi remoteAPI;
    /** 填值规则、默认值、是否必填等等 */
    private DesformOptions options;

}
