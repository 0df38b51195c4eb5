/*
 * Holds an Elasticsearch field type. The String setter maps text through EsTypes.getByValue, so
 * the type can be set from either the enum or its text value.
 */
package org.jeecg.modules.online.desform.es.model;

import lombok.Data;

import org.jeecg.modules.online.desform.es.constant.EsTypes;

@Data
public class EsProperties {
    private EsTypes type;

    public void setType(String type) {
        this.type = EsTypes.getByValue(type);
    }

    public void setType(EsTypes type) {
        this.type = type;
    }

    public EsTypes getType() {
        return type;
    }

}
