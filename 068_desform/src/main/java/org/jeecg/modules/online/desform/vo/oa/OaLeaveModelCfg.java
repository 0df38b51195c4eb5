/*
 * Holds the field names that a designed form uses for a leave request, so they can be read from
 * submitted data, and checks whether the set is usable. The full constructor takes the start and
 * end time names and derives from each a timestamp name and a unit-value name. The validity check
 * logs a warning when the username flag is false or a required name is empty.
 */
package org.jeecg.modules.online.desform.vo.oa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;

/**
 * OA请假单特殊优化配置类
 *
 */
@Data
@Slf4j
public class OaLeaveModelCfg {

    /**
     * 是否有 username 字段
     */
    private boolean hasUsername;

    /**
     * 关联 desformCode
     */
    private String desformCode;

    /**
     * 请假详情子表 model 名称
     */
    private String subTableModel;

    /** 请假类型 model 名称 */
    private String leaveTypeModel;

    /** 开始时间 model 名称 */
    private String startTimeModel;
    /** 开始时间解析结果时间戳 model 名称 */
    private String startTimeTsModel;
    /**
     * This derived name and the timestamp name above are set only by the full constructor.
     */
    private String startTimeUVModel;

    /**
     * 结束时间 model 名称
     */
    private String endTimeModel;
    /** 结束时间解析结果时间戳 model 名称 */
    private String endTimeTsModel;
    private String endTimeUVModel;

    /**
     * 请假天数 model 名称
     */
    private String leaveDaysModel;

    /**
     * An instance built this way has every name null and the username flag false, so it reports
     * itself invalid until the fields are set.
     */
    public OaLeaveModelCfg(){}

    public OaLeaveModelCfg(Boolean hasUsername,
                           String desformCode,
                           String subTableModel,
                           String leaveTypeModel,
                           String startTimeModel,
                           String endTimeModel,
                           String leaveDaysModel) {
        // A null argument counts as false, so the check below then reports the configuration
        // invalid.
        this.hasUsername = Boolean.TRUE.equals(hasUsername);
        this.desformCode = desformCode;
        this.subTableModel = subTableModel;
        this.leaveTypeModel = leaveTypeModel;
        this.startTimeModel = startTimeModel;
        // For example, a start time name of "start_time" yields "start_time_ts" and
        // "start_time_unitValue".
        this.startTimeTsModel = startTimeModel + "_ts";
        this.startTimeUVModel = startTimeModel + "_unitValue";
        this.endTimeModel = endTimeModel;
        this.endTimeTsModel = endTimeModel + "_ts";
        this.endTimeUVModel = endTimeModel + "_unitValue";
        this.leaveDaysModel = leaveDaysModel;
    }

    /**
     * The annotation keeps the computed check from being serialized by Jackson as an "invalid"
     * property.
     */
    @JsonIgnore
    public boolean isInvalid() {
        // An empty sub-table name makes the configuration invalid without a log entry, unlike the
        // two later cases.
        if (oConvertUtils.isEmpty(this.subTableModel)) {
            return true;
        }
        if (!hasUsername) {
            log.warn("[OA请假单查询] 无法解析请假单相关字段配置，desformCode={}，主表内缺少 username 字段", desformCode);
            return true;
        }
        // Only the four base names are checked here. The derived timestamp and unit-value names
        // are not checked.
        if (oConvertUtils.isEmpty(this.leaveTypeModel)
                || oConvertUtils.isEmpty(this.startTimeModel)
                || oConvertUtils.isEmpty(this.endTimeModel)
                || oConvertUtils.isEmpty(this.leaveDaysModel)
        ) {
            log.warn("[OA请假单查询] 无法解析请假单相关字段配置，desformCode={}, leaveTypeModel={}, " +
                            "startTimeModel={}, endTimeModel={}, leaveDaysModel={}",
                    desformCode, leaveTypeModel, startTimeModel, endTimeModel, leaveDaysModel);
            return true;
        }
        return false;
    }
}
