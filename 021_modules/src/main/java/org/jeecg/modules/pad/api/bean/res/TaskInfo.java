/*
 * Flat Lombok data bean for one task: box, pallet, locations, identifiers, status and type.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/**
 * 到达拣货站响应实体内部类
 */
@Data
public class TaskInfo {
    private String boxCode;
    private String fromLoc;
    private String palletCode;
    /**
     * Primitive long, so it reads zero when unset.
     */
    private long taskId;
    private String wcsTaskNo;
    private String taskStatus;
    private String taskType;
    private String toLoc;
    private String updateTime;
}
