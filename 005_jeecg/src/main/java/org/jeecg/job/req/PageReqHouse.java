package org.jeecg.job.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A page of the houses of one class. */
@Data
@EqualsAndHashCode(callSuper = true)
public class PageReqHouse extends PageReq {
    private String classId;
}
