/*
 * Names the applicant-related fields that branch conditions can refer to, pairing each field name
 * with the process variable that carries it and a description. Lookups go by constant name through
 * fromName or by field name through fromFieldName.
 */
package org.jeecg.modules.extbpm.process.enums;

import lombok.Getter;

@Getter
public enum ApplyInfoField {
    APPLY_USER_ID("applyUserId", "applyUserId", "申请人ID"),
    /**
     * These entries carry no variable name, so getVariableName returns null for them.
     */
    APPLY_USER_POST_LEVEL("applyUserPostLevel", null, "申请人职级"),
    APPLY_USER_DEP("applyUserDept", "sys_org_code", "申请人部门编码"),
    CREATE_TIME("applyDate", "create_time", "创建时间"),
    LAST_ASSIGNEE("lastAssignee", null, "上个节点处理人"),
    APPLY_USER_DEPT_MANAGER("applyUserDeptManager", null, "发起部门负责人"),
    APPLY_USER_PARENT_DEPT_MANAGER("applyUserParentDeptManager", null, "发起上级部门负责人"),
    APPLY_USER_APPROVAL_ROLE("applyUserApprovalRole", null, "发起人审核角色");

    public static ApplyInfoField[] getAll() {
        return (ApplyInfoField[]) ApplyInfoField.class.getEnumConstants().clone();
    }

    public static ApplyInfoField fromName(String name) {
        return Enum.valueOf(ApplyInfoField.class, name);
    }

    private final String fieldName;
    private final String variableName;
    private final String description;

    ApplyInfoField(String fieldName, String variableName, String description) {
        this.fieldName = fieldName;
        this.variableName = variableName;
        this.description = description;
    }

    /**
     * 根据字段名获取枚举值
     */
    public static ApplyInfoField fromFieldName(String fieldName) {
        // Matching is exact and case-sensitive; a null or unknown field name gives null instead of
        // the exception fromName throws.
        if (fieldName == null) {
            return null;
        }
        for (ApplyInfoField fieldEnum : getAll()) {
            if (fieldEnum.getFieldName().equals(fieldName)) {
                return fieldEnum;
            }
        }
        return null;
    }
}
