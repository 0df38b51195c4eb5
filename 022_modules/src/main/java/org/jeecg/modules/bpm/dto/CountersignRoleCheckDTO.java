/*
 * Both constructors ensure usernames is non-null on creation, though the Lombok-generated setter
 * can still assign null later.
 */
package org.jeecg.modules.bpm.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 会签节点系统角色检查结果 DTO
 * 用于判断会签节点配置的节点角色是否为系统角色，并返回对应的用户名列表
 */
@Data
@Schema(description = "会签节点系统角色检查结果")
public class CountersignRoleCheckDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否是系统角色类型的会签节点
     */
    @Schema(description = "是否是系统角色类型的会签节点")
    private Boolean isCountersignRole;

    /**
     * 系统角色对应的用户名列表
     */
    @Schema(description = "系统角色对应的用户名列表")
    private List<String> usernames;

    /**
     * Default result is not a system-role countersign node, with an empty mutable username list.
     */
    public CountersignRoleCheckDTO() {
        this.isCountersignRole = false;
        this.usernames = new ArrayList<>();
    }

    public CountersignRoleCheckDTO(Boolean isCountersignRole, List<String> usernames) {
        this.isCountersignRole = isCountersignRole;
        // A null list becomes a new empty list, so callers can iterate without a null check.
        this.usernames = usernames != null ? usernames : new ArrayList<>();
    }
}
