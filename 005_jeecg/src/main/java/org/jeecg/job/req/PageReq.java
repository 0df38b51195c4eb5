package org.jeecg.job.req;

import lombok.Data;

/** A page of a list (pageNo from 1) and the label class that some lists filter by. */
@Data
public class PageReq {
    private Integer pageNo = 1;
    private Integer pageSize = 10;
    private String labelClass;
}
