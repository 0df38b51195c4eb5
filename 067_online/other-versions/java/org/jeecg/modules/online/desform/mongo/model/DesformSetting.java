package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.online.desform.mongo.constant.DesformSettingCode;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * @Description: 设计器
 */
@Document("design_form_setting")
@Data
public class DesformSetting {

    /**
     * id
     */
    @MongoId
    private String _id;

    /**
     * 设置code
     */
    private DesformSettingCode code;

    /**
     * 表单编码
     */
    private String desformCode;

    /**
     * 是否启动
     */
    private Boolean enabled;

    /**
     * 员工管理-用户授权字段
     */
    private Integer userAuth;

    /**
     * 员工管理-视图授权字段
     */
    private Integer viewAuth;

    /**
     * 员工管理-视图列表
     */
    private List<String> viewIds;
}
