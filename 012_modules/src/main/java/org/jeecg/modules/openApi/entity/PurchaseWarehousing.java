/*
 * Maps the purchase_warehousing table for MyBatis-Plus. Only the id is declared, so entity-based
 * queries through this class read and write no other column.
 */
package org.jeecg.modules.openApi.entity;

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
 * purchase_warehousing: 采购入库 (purchase warehousing) records (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("purchase_warehousing")
public class PurchaseWarehousing implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates the id on insert when it is null and keeps any id
     * that was already set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
