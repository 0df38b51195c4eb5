/*
 * Describes one row of table bus_contract_management_detail through MyBatis-Plus. Lombok generates
 * getters, setters returning this for chaining, toString, and equals/hashCode over this class's
 * own fields. The id is generated on insert when left null. Fields marked @Excel become
 * spreadsheet columns for jeecg's Excel import and export. The node, billing and arrival times are
 * kept as plain strings, so nothing here parses or orders them.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: bus_contract_management_detail
 */
@Data
@ToString
@TableName("bus_contract_management_detail")
@ApiModel(value = "bus_contract_management_detail对象", description = "bus_contract_management_detail")
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class BusContractManagementDetail implements Serializable {
    /**
     * Fixed at 1L, so changing the field layout does not change this value; altering it would
     * break reading of instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private String id;

    /**
     * 合同管理id
     */
    @Excel(name = "合同管理id", width = 15)
    @ApiModelProperty(value = "合同管理id")
    private String contractManagementId;

    /**
     * 节点
     */
    @Excel(name = "节点", width = 15)
    @ApiModelProperty(value = "节点")
    private String nodeName;

    /**
     * 节点时间
     */
    @Excel(name = "节点时间", width = 15)
    @ApiModelProperty(value = "节点时间")
    private String nodeTime;

    /**
     * 开票时间
     */
    @Excel(name = "开票时间", width = 15)
    @ApiModelProperty(value = "开票时间")
    private String billingTime;

    /**
     * 到款时间
     */
    @Excel(name = "到款时间", width = 15)
    @ApiModelProperty(value = "到款时间")
    private String paymentArrivalTime;

    /**
     * 是否已付款
     */
    @Excel(name = "是否已付款", width = 15)
    @ApiModelProperty(value = "是否已付款")
    private Integer isPayment;

    /**
     * 付款金额
     */
    private String paymentAmount;


    /**
     * 未开票
     */
    private Integer invoiceNot;

    private String contractReviewFormPartybDetailId;

    /**
     * Also absent from Swagger docs and Excel, but persisted as a column by the default
     * MyBatis-Plus mapping.
     */
    private String contractReviewFormPartybId;

}
