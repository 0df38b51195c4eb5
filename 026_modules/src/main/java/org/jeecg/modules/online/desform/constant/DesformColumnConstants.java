/*
 * Column and field names used in design-form data, including audit, deletion and ordering fields
 * plus double-underscore marker keys.
 */
package org.jeecg.modules.online.desform.constant;

/**
 * 字段常量类
 */
public interface DesformColumnConstants {

    String UNDERSCORE_ID_COLUMN = "_id";

    String ID_COLUMN = "id";
    String DESFORM_ID_COLUMN = "desform_id";
    String DESFORM_NAME_COLUMN = "desform_name";
    String DESFORM_CODE_COLUMN = "desform_code";
    String ONLINE_FORM_CODE_COLUMN = "online_form_code";
    String ONLINE_FORM_ID_COLUMN = "online_form_id";
    String BPM_STATUS_COLUMN = "bpm_status";

    String CREATE_BY_COLUMN = "create_by";
    String CREATE_TIME_COLUMN = "create_time";
    String UPDATE_BY_COLUMN = "update_by";
    String UPDATE_TIME_COLUMN = "update_time";
    String DEL_FLAG_COLUMN = "del_flag";
    /**
     * Holds the same string as CREATE_BY_COLUMN, so both names refer to one column.
     */
    String CREATE_BY_LEGACY_COLUMN = "create_by";
    String DELETE_BY_COLUMN = "delete_by";
    /**
     * Follows the _dictText suffix that DesformDictHelper appends to a key when it writes display
     * text.
     */
    String DELETE_BY_DICT_TEXT_COLUMN = "delete_by_dictText";
    String DELETE_TIME_COLUMN = "delete_time";

    /**
     * 部分编辑配置标识
     */
    String CFG_PART_EDIT_COLUMN = "__CFG_PART_EDIT";

    String ORDER_NUM_COLUMN = "order_num";

    /**
     * 是否有子节点标识
     */
    String HAS_CHILD_COLUMN = "__HAS_CHILD";
}
