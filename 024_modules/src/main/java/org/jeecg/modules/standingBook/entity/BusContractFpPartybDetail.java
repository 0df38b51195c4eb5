/*
 * Holds one detail row of a Party B contract progress confirmation and invoice application, mapped
 * by MyBatis-Plus to bus_contract_fp_partyb_detail. pid links the row to its parent application,
 * and the project ledger's queryFp endpoint returns these rows. Lombok generates the accessors,
 * and chained setters return the object itself. Excel annotations mark each field as an
 * import/export column. Invoice amount and date are kept as strings, so the class does no numeric
 * or date parsing.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * EqualsAndHashCode with callSuper false compares only the fields declared here, since the class
 * extends nothing but Object.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@TableName("bus_contract_fp_partyb_detail")
@ApiModel(value = "bus_contract_fp_partyb_detail对象", description = "乙方合同进度确认及发票申请单-明细")
public class BusContractFpPartybDetail implements Serializable{

    private static final long serialVersionUID = 1L;

	/**主键*/
	@TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private String id;
	/**乙方合同进度确认及发票申请单id*/
	@Excel(name = "乙方合同进度确认及发票申请单id", width = 15)
    @ApiModelProperty(value = "乙方合同进度确认及发票申请单id")
    private String pid;
	/**项目编号*/
	@Excel(name = "项目编号", width = 15)
    @ApiModelProperty(value = "项目编号")
    private String itemNo;
	/**项目节点*/
	@Excel(name = "项目节点", width = 15)
    @ApiModelProperty(value = "项目节点")
    private String projectNode;
	/**本次开票金额*/
	@Excel(name = "本次开票金额", width = 15)
    @ApiModelProperty(value = "本次开票金额")
    private String currentInvoicedAmount;
	/**本次开票日期*/
	@Excel(name = "本次开票日期", width = 15)
    @ApiModelProperty(value = "本次开票日期")
    private String invoiceDate;
	/**备注*/
	@Excel(name = "备注", width = 15)
    @ApiModelProperty(value = "备注")
    private String remarks;
	/**序号*/
	@Excel(name = "序号", width = 15)
    @ApiModelProperty(value = "序号")
    private Integer serialNumber;



}
