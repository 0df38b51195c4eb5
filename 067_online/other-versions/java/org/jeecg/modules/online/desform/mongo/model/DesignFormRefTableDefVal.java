/*
 * Mongo document holding the default values of one linked-table widget in a form, found by form
 * code plus widget key, with either a query configuration or a fixed list of values depending on
 * its type.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.online.desform.mongo.model.reftable.DefValQueryConfig;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * @Description: 联动表格默认值
 */
@Document("design_form_ref_table_def_val")
@Data
public class DesignFormRefTableDefVal {

    /**
     * Mapped as the Mongo _id of the design_form_ref_table_def_val document.
     */
    @MongoId
    private String id;

    /**
     * 设计器key
     */
    private String desformCode;

    /**
     * 组件唯一标识
     */
    private String widgetKey;

    /**
     * 默认值配置类型
     */
    private String type;

    /**
     * queryConfig
     */
    private DefValQueryConfig queryConfig;

    /**
     * 固定模式 值
     */
    private List<Object> fixedData;
}
