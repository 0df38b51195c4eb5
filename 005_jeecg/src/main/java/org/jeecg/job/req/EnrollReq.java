package org.jeecg.job.req;

import lombok.Data;

/** An enrolment in an activity; with enrollId it corrects an earlier one. */
@Data
public class EnrollReq {
    private String activityId;
    private String enrollId;
    private Integer payType;
    private String name;
    private String phone;
    private String companyName;
    private String companyPost;
}
