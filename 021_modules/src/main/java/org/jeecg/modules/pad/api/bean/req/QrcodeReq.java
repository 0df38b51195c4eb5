/*
 * Request bean holding a single raw QR code string and nothing else.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 二维码解析 */
@Data
public class QrcodeReq {
    private String qrcode;
}
