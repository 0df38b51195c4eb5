/*
 * Request bean giving a box, its source location and the user, with no destination.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 入库任务 */
@Data
public class CreatePutTaskReq {
    private String box;
    private String fromLoc;
    private String user;
}
