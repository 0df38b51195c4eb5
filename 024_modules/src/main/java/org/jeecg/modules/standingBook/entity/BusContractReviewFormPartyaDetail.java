/*
 * Maps one row of bus_contract_review_form_partya_detail, the element type of the detail list that
 * BusContractReviewFormPartyaMain carries; each row has its own generated id.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_review_form_partya_detail")
public class BusContractReviewFormPartyaDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "pid", width = 15)
    private String pid;
    /**
     * serialNumber and isUse are Integer wrappers and may be null, unlike primitive ints.
     */
    @Excel(name = "serialNumber", width = 15)
    private Integer serialNumber;
    @Excel(name = "isUse", width = 15)
    private Integer isUse;
    @Excel(name = "projectId", width = 15)
    private String projectId;
    @Excel(name = "itemNo", width = 15)
    private String itemNo;
    @Excel(name = "projectLeader", width = 15)
    private String projectLeader;
    @Excel(name = "nodeName", width = 15)
    private String nodeName;
    /**
     * projectAmount is a string, so any sum or comparison needs the caller to parse it first.
     */
    @Excel(name = "projectAmount", width = 15)
    private String projectAmount;
}
