package org.jeecg.job.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A page of the orders in one state. */
@Data
@EqualsAndHashCode(callSuper = true)
public class PageReqOrder extends PageReq {
    private String state;
}
