/*
 * Request bean giving only a destination location and the requesting user.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 空托盘下架任务 */
@Data
public class CreateEmptyOutTaskReq {
    private String toLoc;
    private String user;
}
