/*
 * Lombok bean holding a button's form settings as strings: the target form code and type, a linked
 * record field and table, and the code and field of a form to create. It also holds a list of
 * ButtonFormField entries to update.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import java.util.List;

import lombok.Data;

@Data
public class ButtonFormConfig {

    /**
     * 表单编码
     */
    private String formTable;

    /**
     * 关联的主表记录数据字段
     */
    private String linkRecordField;

    /**
     * 外链表名
     */
    private String linkRecordTable;

    /**
     * 表单类型
     */
    private String formType;

    /**
     * 创建单据的表单字段
     */
    private String createFormField;

    /**
     * 创建单据的表单编码
     */
    private String createFormCode;

    /**
     * 修改的字段
     */
    private List<ButtonFormField> updateFieldList;

}
