/*
 * Lombok data holder for four string values used with WeChat QR codes.
 */
package org.jeecg.job.req;

import lombok.Data;

@Data
public class WeiXinQRCode {
    private String scene;
    private String action_name;
    private String action_info;
    private String ticket;
}
