/*
 * Request bean carrying a single order number as its only field.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 出货单查询 */
@Data
public class DeliveryOrderReq {
    private String orderNo;
}
