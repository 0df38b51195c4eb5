/*
 * Data holder pairing table, field and form-code strings with a list of ButtonFormField entries;
 * Lombok's @Data generates its accessors.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

import java.util.List;

@Data
public class ButtonFormConfig {

    private String formTable;

    private String linkRecordField;

    private String linkRecordTable;

    private String formType;

    private String createFormField;

    private String createFormCode;

    private List<ButtonFormField> updateFieldList;

}
