/*
 * One condition of a saved query; valText is @Transient, so Spring Data does not persist it.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;
import org.springframework.data.annotation.Transient;

@Data
public class SuperQueryCondition {

    private String field;

    private String rule;

    private Object val;

    private String type;

    @Transient
    private String valText;
}
