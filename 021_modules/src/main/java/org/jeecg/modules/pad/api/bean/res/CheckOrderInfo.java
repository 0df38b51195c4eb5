/*
 * Response bean with the same three fields as CheckInfo: id, order number and status.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/** 盘点待办 */
@Data
public class CheckOrderInfo {
    private Long id;
    private String orderNo;
    private String status;
}
