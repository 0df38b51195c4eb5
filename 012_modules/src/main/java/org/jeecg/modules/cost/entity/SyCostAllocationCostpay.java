package org.jeecg.modules.cost.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * sy_cost_allocation_costpay: 成本分配子表_费用支出, a line of a cost allocation (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_cost_allocation_costpay")
public class SyCostAllocationCostpay implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syCostAllocationId;
    private String delFlag;
}
