package org.jeecg.modules.cost.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * sy_cost_allocation_ingredient: 成本分配子表_辅料, a line of a cost allocation (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_cost_allocation_ingredient")
public class SyCostAllocationIngredient implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syCostAllocationId;
    private String processUnit;
    private String goodsName;
    private BigDecimal usageQuantity;
    private BigDecimal planQuantity;
    private String delFlag;
}
