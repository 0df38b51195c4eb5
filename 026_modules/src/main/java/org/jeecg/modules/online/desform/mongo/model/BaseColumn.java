/*
 * Holds one column's key, bound field, visibility flag and sequence number.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

@Data
public class BaseColumn {
    private String key;
    private String field;

    private Boolean show;

    private Integer seq;
}
