/*
 * Request bean giving a pallet code, its source location and the user.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 空托盘上架任务 */
@Data
public class CreateEmptyPutTaskReq {
    private String palletCode;
    private String fromLoc;
    private String user;
}
