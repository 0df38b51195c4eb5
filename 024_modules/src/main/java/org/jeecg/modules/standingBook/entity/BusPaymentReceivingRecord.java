/*
 * Maps one row of bus_payment_receiving_record, carrying only an id, a department code and
 * creation audit fields; only departmentCode is exported.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_payment_receiving_record")
public class BusPaymentReceivingRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createUser;
    private String createTime;
}
