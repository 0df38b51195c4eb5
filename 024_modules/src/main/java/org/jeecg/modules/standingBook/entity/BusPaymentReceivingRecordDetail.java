/*
 * Holds one detail row of a payment-received record, mapped by MyBatis-Plus to
 * bus_payment_receiving_record_detail. pid links the row to its parent record, and the project
 * ledger's queryDk endpoint returns these rows. Lombok supplies accessors and chained setters, and
 * the Excel annotations expose every field except id as an import/export column. The amount
 * received and its time are plain strings, so this class does no parsing or arithmetic on them.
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
 * callSuper false keeps equality and hash codes based only on the fields declared in this class.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@TableName("bus_payment_receiving_record_detail")
@ApiModel(value = "bus_payment_receiving_record_detail对象", description = "到款记录-明细")
public class BusPaymentReceivingRecordDetail implements Serializable{

    private static final long serialVersionUID = 1L;

	/**主键*/
	@TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private String id;
	/**到款记录id*/
	@Excel(name = "到款记录id", width = 15)
    @ApiModelProperty(value = "到款记录id")
    private String pid;
	/**部门code*/
	@Excel(name = "部门code", width = 15)
    @ApiModelProperty(value = "部门code")
    private String departmentCode;
	/**项目名称*/
	@Excel(name = "项目名称", width = 15)
    @ApiModelProperty(value = "项目名称")
    private String entryName;
	/**项目节点*/
	@Excel(name = "项目节点", width = 15)
    @ApiModelProperty(value = "项目节点")
    private String projectNode;
	/**项目编码*/
	@Excel(name = "项目编码", width = 15)
    @ApiModelProperty(value = "项目编码")
    private String itemCode;
	/**到款金额*/
	@Excel(name = "到款金额", width = 15)
    @ApiModelProperty(value = "到款金额")
    private String amountReceived;
	/**到款时间*/
	@Excel(name = "到款时间", width = 15)
    @ApiModelProperty(value = "到款时间")
    private String paymentArrivalTime;



}
