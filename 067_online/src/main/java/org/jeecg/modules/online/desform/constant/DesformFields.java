/*
 * String keys for the system fields of a design-form record: ids, owning form, workflow status,
 * audit columns, soft-delete markers and ordering.
 */
package org.jeecg.modules.online.desform.constant;

public interface DesformFields {

    /**
     * ID carries a leading underscore while ID_SQL is the plain id, so the two keys are not
     * interchangeable.
     */
    String ID = "_id";
    String ID_SQL = "id";

    /**
     * 表单配置id
     */
    String DESFORM_ID = "desform_id";

    /**
     * 表单名
     */
    String DESFORM_NAME = "desform_name";

    /**
     * 表单编码
     */
    String ONLINE_FORM_CODE = "online_form_code";
    /**
     * 表单ID
     */
    String ONLINE_FORM_ID = "online_form_id";

    /**
     * 流程运行状态
     */
    String BPM_STATUS = "bpm_status";

    /**
     * 创建人
     */
    String CREATE_BY = "create_by";

    /**
     * 创建时间
     */
    String CREATE_TIME = "create_time";

    /**
     * 更新人
     */
    String UPDATE_BY = "update_by";

    /**
     * 更新时间
     */
    String UPDATE_TIME = "update_time";

    /**
     * 删除标记
     */
    String DELETE_FLAG = "del_flag";

    /**
     * 所属字段，相当于sql的create_by
     */
    String OWNER_FIELD_NAME = "create_by";

    /**
     * 删除人
     */
    String DELETE_BY = "delete_by";

    /**
     * 删除人文本
     */
    String DELETE_BY_TEXT = "delete_by_dictText";

    /**
     * 删除时间
     */
    String DELETE_TIME = "delete_time";

    String CFG_PART_EDIT = "__CFG_PART_EDIT";

    /**
     * 排序码
     */
    String ORDER_NUM = "order_num";
}
