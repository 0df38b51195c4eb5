/*
 * Names the system columns of online form records and gathers the core ones into FIELD_NAMES, a
 * read-only set to test a column name against; entries are exact strings, so matching is
 * case-sensitive and "ID" is not found while "id" is.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 在线表单系统字段和常量
 *
 */
public interface ColumnConstants {
    // ========== 字段名常量 ==========

    /** 下划线前缀主键字段 */
    String ID_COLUMN_UNDERSCORE = "_id";

    /** 主键字段 */
    String ID_COLUMN = "id";

    /** 表单ID字段 */
    String DESFORM_ID_COLUMN = "desform_id";

    /** 表单名称字段 */
    String DESFORM_NAME_COLUMN = "desform_name";

    /** 表单编码字段 */
    String DESFORM_CODE_COLUMN = "desform_code";

    /** 表单版本字段 */
    String DESFORM_VERSION_COLUMN = "desform_version";

    /** 在线表单编码字段 */
    String ONLINE_FORM_CODE_COLUMN = "online_form_code";

    /** 在线表单ID字段 */
    String ONLINE_FORM_ID_COLUMN = "online_form_id";

    /** 流程状态字段 */
    String BPM_STATUS_COLUMN = "bpm_status";

    /** OA超时日期字段 */
    String OA_TIMEOUT_DATE_COLUMN = "x_oa_timeout_date";

    /** OA归档状态字段 */
    String OA_ARCHIVE_STATUS_COLUMN = "x_oa_archive_status";

    /** 创建人字段 */
    String CREATE_BY_COLUMN = "create_by";

    /** 创建时间字段 */
    String CREATE_TIME_COLUMN = "create_time";

    /** 更新人字段 */
    String UPDATE_BY_COLUMN = "update_by";

    /** 更新时间字段 */
    String UPDATE_TIME_COLUMN = "update_time";

    /** 组织编码字段 */
    String SYS_ORG_CODE_COLUMN = "sys_org_code";

    /** 删除标志字段 */
    String DEL_FLAG_COLUMN = "del_flag";

    /** 创建人字段（别名） */
    String CREATE_BY_ALT_COLUMN = "create_by";

    /** 删除人字段 */
    String DELETE_BY_COLUMN = "delete_by";

    /** 删除人字典文本字段 */
    String DELETE_BY_DICT_TEXT_COLUMN = "delete_by_dictText";

    /** 删除时间字段 */
    String DELETE_TIME_COLUMN = "delete_time";

    /** 配置部分编辑字段 */
    String CFG_PART_EDIT_COLUMN = "__CFG_PART_EDIT";

    /** 排序字段 */
    String ORDER_NUM_COLUMN = "order_num";

    /** 子节点标记字段 */
    String HAS_CHILD_COLUMN = "__HAS_CHILD";

    // ========== 字段集合常量 ==========

    /**
     * 系统字段名称集合（只读）
     */
    Set<String> FIELD_NAMES = Collections.unmodifiableSet(new HashSet<>() {
        {
            // The anonymous HashSet is filled by its instance initializer and then wrapped by
            // Collections.unmodifiableSet, so any add or remove on FIELD_NAMES throws
            // UnsupportedOperationException.
            add(ID_COLUMN_UNDERSCORE);
            add(ID_COLUMN);
            add(DESFORM_ID_COLUMN);
            add(DESFORM_NAME_COLUMN);
            add(DESFORM_CODE_COLUMN);
            add(ONLINE_FORM_CODE_COLUMN);
            add(ONLINE_FORM_ID_COLUMN);
            add(BPM_STATUS_COLUMN);
            add(OA_TIMEOUT_DATE_COLUMN);
            add(OA_ARCHIVE_STATUS_COLUMN);
            // CREATE_BY_ALT_COLUMN has this same text, so it is covered here; adding it as well
            // would leave the set unchanged.
            add(CREATE_BY_COLUMN);
            add(CREATE_TIME_COLUMN);
            add(UPDATE_BY_COLUMN);
            add(UPDATE_TIME_COLUMN);
            add(DEL_FLAG_COLUMN);
            add(DELETE_BY_COLUMN);
            add(DELETE_TIME_COLUMN);
            add(SYS_ORG_CODE_COLUMN);
            // DESFORM_VERSION_COLUMN, DELETE_BY_DICT_TEXT_COLUMN, CFG_PART_EDIT_COLUMN and
            // ORDER_NUM_COLUMN are not added, so contains returns false for them.
            add(HAS_CHILD_COLUMN);
        }
    });
}
