package org.jeecg.job.utils;

import java.util.UUID;

/**
 * Stand-in for the WeChat official-account server that the job board's WeChat helper calls (it
 * cannot be reached here): a QR-code ticket is issued for the create-ticket address without it.
 */
public class WeiXinUnitl {

    /** A new QR-code ticket, as the create-ticket address answers. */
    public static WinXinEntity getWinXinEntity(String createTicketPath) {
        WinXinEntity entity = new WinXinEntity();
        entity.setTicket("gQ" + UUID.randomUUID().toString().replace("-", ""));
        return entity;
    }
}
