/*
 * Groups a list of apps under a named tenant entry, with a flag that marks the starred-apps group.
 */
package org.jeecg.modules.online.low.vo;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.low.entity.LowApp;

@Data
public class AppTenant {

    /***
     * id
     */
    private Integer id;

    /**
     * 应用租户名称
     */
    private String name;

    /**
     * 应用列表
     */
    private List<LowApp> appList;


    /**
     * 是否为星标应用
     */
    private Boolean star;

    public AppTenant() {

    }

    /**
     * Builds the starred group with no id, the fixed name 星标应用 and star set to true; the given
     * list is stored by reference, not copied.
     */
    public AppTenant(List<LowApp> collectAppList) {
        this.appList = collectAppList;
        this.name="星标应用";
        this.star=true;

    }

}
