package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.desform.mongo.model.reftable.DefValQueryConfig;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * 引用表默认值配置
 */
@Data
@Document("design_form_ref_table_def_val")
public class DesignFormRefTableDefVal {

    /**
     * 主键
     */
    @MongoId
    private String id;

    /**
     * 表单编码
     */
    private String desformCode;

    /**
     * 控件编码
     */
    private String widgetKey;

    /**
     * 默认值类型
     */
    private String type;

    /**
     * 查询条件配置
     */
    private DefValQueryConfig queryConfig;

    /**
     * 固定默认值
     */
    private List<Object> fixedData;
}
