package org.jeecg.modules.system.vo;

import java.util.List;

import lombok.Data;

/** The detail of a WeChat Work approval: its number, status, applicant and form contents. */
@Data
public class WeixinApproval {
    private String sp_no;
    private String sp_status;
    private Object applyer;
    private List<Object> apply_data;
}
