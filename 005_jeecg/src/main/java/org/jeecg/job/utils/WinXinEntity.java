package org.jeecg.job.utils;

import lombok.Data;

/** A WeChat QR-code ticket. */
@Data
public class WinXinEntity {
    private String ticket;
}
