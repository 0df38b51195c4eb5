package org.jeecg.modules.online.desform.vo.oa;

import java.util.Date;

import lombok.Data;

/**
 * One leave row of a user's OA leave form (a row of the form's leave sub-table), as the OA
 * sign-in module reads it.
 */
@Data
public class OaLeaveModel {
    /** 子表行 id */
    private String id;
    /** 请假单（表单设计器数据）id */
    private String desformDataId;
    private String username;
    private Date startTime;
    private String startTimeUnit;
    private Date endTime;
    private String endTimeUnit;
    /** 请假类型 */
    private String leaveType;
    /** 请假天数 */
    private String leaveDays;
    /** 预计销假日期 */
    private Date retWorkDate;
    private String bizStatus;
}
