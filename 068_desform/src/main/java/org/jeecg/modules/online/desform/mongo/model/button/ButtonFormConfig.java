/*
 * Groups a button's form settings: form table and type, linked record field and table, the form to
 * create, and a list of field updates.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import java.util.List;

import lombok.Data;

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
