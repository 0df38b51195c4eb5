/*
 * Pairs a field with a summary type plus a val slot, which the two-argument constructor leaves
 * null.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

@Data
public class SummaryModel {

    private String field;

    private String type;

    private String val;

    public SummaryModel() {
    }

    public SummaryModel(String field, String type) {
        this.field = field;
        this.type = type;
    }
}
