/*
 * Describes a custom button of a list view, stored by Spring Data MongoDB in the
 * design_form_list_view_button collection and accessed through DesignFormListButtonDao. Lombok
 * @Data supplies accessors, equals and hashCode.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonConfirmText;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonFormConfig;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * 视图自定义按钮
 */
@Data
@Document("design_form_list_view_button")
public class ButtonInfo {
    /**
     * Stored as the document's _id as a String, with no conversion to ObjectId.
     */
    @MongoId
    private String id;
    private String designFormCode;
    /**
     * 不进行存储
     */
    @Transient
    private String viewId;
    private String label;
    private Integer seq;
    /**
     * 显示条件 showStatus
     */
    private String showStatus;
    /**
     * 通用的查询条件
     */
    private List<SuperQueryCondition> conditionList;

    /**
     * 条件关系 conditionType
     */
    private String conditionType;
    /**
     * 点击后操作 clickThen
     */
    private String clickThen;
    /**
     * 操作确认信息 confirmText ButtonConfirmText 对象
     */
    private ButtonConfirmText confirmText;

    /**
     * 表单配置 buttonFormConfig ButtonFormConfig 对象
     */
    private ButtonFormConfig buttonFormConfig;

    /**
     * 是否启用流程 flowStatus
     */
    private Boolean flowStatus;
    /**
     * 图标 icon
     */
    private String icon;
    /**
     * 颜色 color
     */
    private String color;

    private String note;

    private String createBy;

    private String processId;
    private Boolean allView;
}
