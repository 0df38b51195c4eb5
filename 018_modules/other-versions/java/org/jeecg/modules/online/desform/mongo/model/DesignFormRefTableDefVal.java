/*
 * Maps one stored document in the collection named by DESIGN_FORM_REF_TABLE_DEF_VAL. It is a
 * default-value entry tied to a design form code and to filter and widget keys, and it carries a
 * type, a query configuration and a list of fixed values.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.desform.mongo.constant.DesformConstants;
import org.jeecg.modules.online.desform.mongo.model.reftable.DefValQueryConfig;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@Document(DesformConstants.DESIGN_FORM_REF_TABLE_DEF_VAL)
public class DesignFormRefTableDefVal {
    /**
     * Stored as the document's _id rather than as a separate id field.
     */
    @MongoId
    private String id;
    /**
     * 设计表code
     */
    private String desformCode;

    /**
     * filterKey
     */
    private String filterKey;

    /**
     * widgetKey
     */
    private String widgetKey;

    /**
     * type
     */
    private String type;

    /**
     * 配置信息
     */
    private DefValQueryConfig queryConfig;

    /**
     * 固定值
     */
    private List<Object> fixedData;
}
