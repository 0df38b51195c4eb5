package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 审批附件: a file attached to a process log entry (ext_act_bpm_log)
 */
@Data
@TableName("ext_act_bpm_file")
public class ExtActBpmFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程日志ID (ext_act_bpm_log.id) */
    private String bpmLogId;
    /** 文件名 */
    private String fileName;
    /** 文件路径 */
    private String filePath;
    /** 文件大小 */
    private String fileSize;
}
