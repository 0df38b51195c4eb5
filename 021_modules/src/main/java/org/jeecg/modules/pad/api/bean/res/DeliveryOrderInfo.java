/*
 * Response bean carrying just an order number string and nothing else.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/** 出货单 */
@Data
public class DeliveryOrderInfo {
    private String orderNo;
}
