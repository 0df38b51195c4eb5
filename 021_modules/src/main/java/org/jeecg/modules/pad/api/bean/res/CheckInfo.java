/*
 * Response bean with a Long id, an order number and a status string; entity ids are Strings.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/** 盘点单信息 */
@Data
public class CheckInfo {
    private Long id;
    private String orderNo;
    private String status;
}
