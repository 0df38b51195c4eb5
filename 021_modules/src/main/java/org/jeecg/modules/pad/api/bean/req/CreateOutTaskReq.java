/*
 * Request bean giving a box, source and destination locations, and the user.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 出库任务 */
@Data
public class CreateOutTaskReq {
    private String box;
    private String fromLoc;
    private String toLoc;
    private String user;
}
