/*
 * Request bean pairing an order number with a free-text remark.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 更新盘点单 */
@Data
public class CheckUpdateReq {
    private String orderNo;
    private String remark;
}
