package org.jeecg.job.req;

/** A page of a list. */
public class PageReqInteger extends PageReq {
}
