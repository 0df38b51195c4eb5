/*
 * Query holding one scanned code; an empty value asks for all goods.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class GoodsDetailReq {
    /** 为空查所有,托盘码,箱号码,箱货码 */
    private String qrCode;
}
