package org.jeecg.modules.scas.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * sy_cost_allocation_summary: 成本分配汇总 (cost allocation summary), audited by checkState (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("sy_cost_allocation_summary")
public class SyCostAllocationSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 计划号 */
    private String planNum;
    /** 审核状态 */
    private String auditState;
}
