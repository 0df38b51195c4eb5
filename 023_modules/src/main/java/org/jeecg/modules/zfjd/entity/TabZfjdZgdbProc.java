package org.jeecg.modules.zfjd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 整改督办: a rectification case run through a process; the columns its mapper's SQL, its submit route
 * (ZgdbProcApiImpl) and its process listener (ZgdbProcListener) name
 */
@Data
@TableName("tab_zfjd_zgdb_proc")
public class TabZfjdZgdbProc implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 (the online form's row id) */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 通知时间 */
    private Date tzsj;
    /** 督办时间 */
    private Date dbsj;
    /** 核查反馈时间 */
    private Date hcfksj;
    /** 整改反馈时间 */
    private Date zgfksj;
    /** 反馈时间 */
    private Date fksj;
    /** 当前任务ID */
    private String curTaskId;
    /** 当前任务名称 */
    private String curTaskName;
    /** 当前任务状态 (the task event) */
    private String curTaskState;
    /** 当前任务办理人 */
    private String curTaskAssignee;
    /** 案件编号, 案件类型, 案件内容 */
    private String asjbh;
    private String asjlx;
    private String asjnr;
    /** 督办类型 */
    private String dblx;
    /** 问题编号, 名称, 描述, 违规依据, 颜色 */
    private String wtbh;
    private String wtmc;
    private String wtms;
    private String wgyj;
    private String color;
    /** 下发类型 */
    private String xflx;
    /** 责任单位: 编码, 名称, 层级 */
    private String zrdwbh;
    private String zrdwmc;
    private Integer zrdwcj;
    /** 下发单位 */
    private String xfdwbh;
    private String xfdwmc;
    private Integer xfdwcj;
    /** 审核单位 */
    private String shdwbh;
    private String shdwmc;
    private Integer shdwcj;
    /** 督办单编号, 整改通知书编号 */
    private String dbdbh;
    private String tzsbh;
    /** 反馈期限, 整改期限 (hours), 期限时间, 是否发起整改, 下发时间 */
    private Integer fkqx;
    private Integer zgqx;
    private Date fkqxsj;
    private Integer sffqzg;
    private Date xfsj;
    /** 流程实例ID */
    private String processInstId;
    private String createBy;
}
