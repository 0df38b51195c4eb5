/*
 * Names the approver, department, role, new executor and copy-to ID and name lists held as JSON
 * arrays. Each constant pairs its JSON key with a regex that finds that key's array in raw JSON
 * text, and with the same key written with an empty array. All three values are fixed per constant
 * and read only through getters.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 审批人信息属性
 */
public enum ApproverField {
    /**
     * 办理人id列表
     */
    APPROVER_IDS("approverIds", "approverIds\":\\s*\\[.*?\\]", "approverIds\":[]"),
    /**
     * 办理人名称列表
     */
    APPROVER_NAMES("approverNames", "approverNames\":\\s*\\[.*?\\]", "approverNames\":[]"),
    /**
     * 部门id列表
     */
    DEPT_IDS("deptIds", "deptIds\":\\s*\\[.*?\\]", "deptIds\":[]"),
    /**
     * 部门名称列表
     */
    DEPT_NAMES("deptNames", "deptNames\":\\s*\\[.*?\\]", "deptNames\":[]"),
    /**
     * 角色id列表
     */
    ROLE_IDS("roleIds", "roleIds\":\\s*\\[.*?\\]", "roleIds\":[]"),
    /**
     * 角色名称列表
     */
    ROLE_NAMES("roleNames", "roleNames\":\\s*\\[.*?\\]", "roleNames\":[]"),
    /**
     * 执行人（变更后的）id列表
     */
    TO_USER_IDS("toUserIds", "toUserIds\":\\s*\\[.*?\\]", "toUserIds\":[]"),
    /**
     * 执行人（变更后的）名称列表
     */
    TO_USER_NAMES("toUserNames", "toUserNames\":\\s*\\[.*?\\]", "toUserNames\":[]"),
    /**
     * cc人（变更后的）id列表
     */
    COPY_TO_USER_IDS("copyToUserIds", "copyToUserIds\":\\s*\\[.*?\\]", "copyToUserIds\":[]"),
    /**
     * cc人（变更后的）名称列表
     */
    COPY_TO_USER_NAMES("copyToUserNames", "copyToUserNames\":\\s*\\[.*?\\]", "copyToUserNames\":[]");

    private String key;
    /**
     * Regex text that matches the key's closing quote, the colon, optional whitespace and a
     * bracketed array; the lazy .*? stops at the first ']', so on approverIds":["a","b"] it
     * matches through "b"].
     */
    private String regexStr;
    /**
     * The key with an empty array, shaped like the text regexStr matches.
     */
    private String nullValue;

    ApproverField(String key, String regexStr, String nullValue) {
        this.key = key;
        this.regexStr = regexStr;
        this.nullValue = nullValue;
    }

    public String getKey() {
        return this.key;
    }

    public String getRegexStr() {
        return this.regexStr;
    }

    public String getNullValue() {
        return this.nullValue;
    }
}
