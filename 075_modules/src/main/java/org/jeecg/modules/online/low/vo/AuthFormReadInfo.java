/*
 * Holds a user's form read rights: a read-all flag, an admin flag and the granted form codes.
 */
package org.jeecg.modules.online.low.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AuthFormReadInfo {

    /**
     * 是否可读取全部表单
     */
    private boolean readAll = false;

    /**
     * 当前用户拥有的表单权限
     */
    private List<String> formCodeList;

    /**
     * 是否应用管理员
     */
    private boolean hasAdmin = false;

    /**
     * Starts with an empty, mutable code list so callers can add codes without a null check.
     */
    public AuthFormReadInfo() {
        this.formCodeList = new ArrayList<>();
    }

}
