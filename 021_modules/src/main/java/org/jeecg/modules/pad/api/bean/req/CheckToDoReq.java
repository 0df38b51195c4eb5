/*
 * Request bean carrying only a user identifier as a plain string.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 盘点待办查询 */
@Data
public class CheckToDoReq {
    private String user;
}
