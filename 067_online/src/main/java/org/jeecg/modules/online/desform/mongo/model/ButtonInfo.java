/*
 * Describes one custom button on a form list view, stored as a document in the button collection
 * named in DesignFormMongoConstant. Lombok's @Data generates the accessors, equals, hashCode and
 * toString over every field. The id is the Mongo primary key and designFormCode ties the button to
 * its form. viewId is @Transient, so it is never written to MongoDB and is null after a load. The
 * condition list, condition groups and conditionType describe when the button applies, while
 * clickThen, confirmText and buttonFormConfig describe what a click does.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.jeecg.modules.online.desform.mongo.constant.DesignFormMongoConstant;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonConfirmText;
import org.jeecg.modules.online.desform.mongo.model.button.ButtonFormConfig;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * @Description: 按钮信息
 */
@Data
@Document(DesignFormMongoConstant.DESIGN_FORM_LIST_VIEW_BUTTON_COLLECTION)
public class ButtonInfo {

    /**
     * 主键
     */
    @MongoId
    private String id;

    /**
     * designFormCode
     */
    private String designFormCode;

    /**
     * 视图ID
     */
    @Transient
    private String viewId;

    /**
     * LABEL
     */
    private String label;

    /**
     * 序号
     */
    private Integer seq;

    /**
     * showStatus
     */
    private String showStatus;

    /**
     * 条件 SuperQueryCondition
     */
    private List<SuperQueryCondition> conditionList;

    /**
     * 条件分组 SuperQueryConditionsGroup
     */
    private List<SuperQueryConditionsGroup> conditionsGroup;

    /**
     * conditionType
     */
    private String conditionType;

    /**
     * 触发事件
     */
    private String clickThen;

    /**
     * 触发事件 确认话术
     */
    private ButtonConfirmText confirmText;

    /**
     * 触发事件 触发表单设置
     */
    private ButtonFormConfig buttonFormConfig;

    /**
     * flowStatus
     */
    private Boolean flowStatus;

    /**
     * icon
     */
    private String icon;

    /**
     * color
     */
    private String color;

    /**
     * note
     */
    private String note;

    /**
     * createBy
     */
    private String createBy;

    /**
     * processId
     */
    private String processId;

    /**
     * allView
     */
    private Boolean allView;

    /**
     * createTime
     */
    private Date createTime;

    /**
     * updateBy
     */
    private String updateBy;

    /**
     * updateTime
     */
    private Date updateTime;

    /**
     * Declaring the one-argument constructor removes Java's implicit default, so this one keeps
     * no-argument creation available; Spring Data mapping prefers it when several constructors
     * exist.
     */
    public ButtonInfo (){

    }


    /**
     * Sets only the form code; every other field stays null, including id, seq and both condition
     * lists.
     */
    public ButtonInfo(String designFormCode){
        this.designFormCode = designFormCode;
    }

}
