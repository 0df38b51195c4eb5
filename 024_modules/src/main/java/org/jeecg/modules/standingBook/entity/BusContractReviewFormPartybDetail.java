/*
 * Maps one row of bus_contract_review_form_partyb_detail, the element type of
 * BusContractReviewFormPartybMain's detail list, with a name, an amount, pid and a serial number.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_review_form_partyb_detail")
public class BusContractReviewFormPartybDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "name", width = 15)
    private String name;
    /**
     * projectAmount is stored as text, so the caller parses it before any arithmetic.
     */
    @Excel(name = "projectAmount", width = 15)
    private String projectAmount;
    @Excel(name = "pid", width = 15)
    private String pid;
    @Excel(name = "serialNumber", width = 15)
    private Integer serialNumber;
}
