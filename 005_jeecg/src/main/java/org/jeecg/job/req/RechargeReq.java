package org.jeecg.job.req;

import lombok.Data;

/** A payment: of the order id, or without one the real-name check of name and card. */
@Data
public class RechargeReq {
    private String id;
    private String name;
    private String card;
}
