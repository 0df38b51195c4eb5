/*
 * Carries one order line's goods, batch, quantity and status fields as strings and integers;
 * Lombok @Data generates getters, setters, equals, hashCode and toString.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

@Data
public class DeliveryOrderItemInfo {
    private String batchNo;
    private String deliveryTime;
    private String goodsCode;
    private String goodsName;
    private String itemStatus;
    private String itemStatusDesc;
    private Integer orderLine;
    private String orderNo;
    private Integer qty;
    private Integer realQty;
    private String status;
    private String statusDesc;
}
