package org.jeecg.modules.zfjd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 整改督办责任人: a responsible person of a rectification case (procId, the case's id)
 */
@Data
@TableName("tab_zfjd_zgdb_zrr")
public class TabZfjdZgdbZrr implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 督办流程ID */
    private String procId;
}
