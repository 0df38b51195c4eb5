/*
 * Holds six nullable string values, with a getter, a setter and a Swagger label for each. The
 * start and end values are plain text too. Equality and hashing both cover all six values in
 * declaration order, read them through the getters, and treat two nulls as a match. canEqual is
 * consulted on the other object so that subclasses can keep equals symmetric. Because the start
 * and end are strings, they are compared character by character and never parsed, so two spellings
 * of the same moment count as different.
 */
package org.jeecg.modules.scas.dto;

import io.swagger.annotations.ApiModelProperty;

public class SupplierCapacityDto
{
    /**
     * 订单号
     */
    @ApiModelProperty("订单号")
    private String csrccode;
    /**
     * 计划单号
     */
    @ApiModelProperty("计划单号")
    private String planLotNumber;
    /**
     * 供应商
     */
    @ApiModelProperty("供应商")
    private String venName;
    /**
     * 订单类型(委外订单、采购订单)
     */
    @ApiModelProperty("订单类型(委外订单、采购订单)")
    private String orderType;
    /**
     * 开始日期
     */
    @ApiModelProperty("开始日期")
    private String startDate;
    /**
     * 结束日期
     */
    @ApiModelProperty("结束日期")
    private String endDate;

    public String getCsrccode() {
        return this.csrccode;
    }

    public String getPlanLotNumber() {
        return this.planLotNumber;
    }

    public String getVenName() {
        return this.venName;
    }

    public String getOrderType() {
        return this.orderType;
    }

    /**
     * Returns the stored text unchanged. Nothing here checks its format, or that it comes before
     * the end value.
     */
    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setCsrccode(final String csrccode) {
        this.csrccode = csrccode;
    }

    public void setPlanLotNumber(final String planLotNumber) {
        this.planLotNumber = planLotNumber;
    }

    public void setVenName(final String venName) {
        this.venName = venName;
    }

    public void setOrderType(final String orderType) {
        this.orderType = orderType;
    }

    /**
     * Any string is accepted as is, including null or an empty one.
     */
    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }

    /**
     * Lists all six values in declaration order. A null value appears as the word null, so a null
     * and the literal text "null" print the same way.
     */
    @Override
    public String toString() {
        return "SupplierCapacityDto(csrccode=" + this.getCsrccode() + ", planLotNumber=" + this.getPlanLotNumber() + ", venName=" + this.getVenName() + ", orderType=" + this.getOrderType() + ", startDate=" + this.getStartDate() + ", endDate=" + this.getEndDate() + ")";
    }

    /**
     * Every value must match under String.equals, which is case-sensitive. Checks go identity,
     * then type, then canEqual, then each value, and the method returns false at the first
     * mismatch.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SupplierCapacityDto)) {
            return false;
        }
        final SupplierCapacityDto other = (SupplierCapacityDto) o;
        // Calling canEqual on the other object lets a subclass that narrows canEqual refuse this
        // class, so equality stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$csrccode = this.getCsrccode();
        final Object other$csrccode = other.getCsrccode();
        // The block breaks out when both values are null or equal. Reaching its last statement
        // means exactly one side is null or the text differs.
        compareCsrccode: {
            if (this$csrccode == null) {
                if (other$csrccode == null) {
                    break compareCsrccode;
                }
            }
            else if (this$csrccode.equals(other$csrccode)) {
                break compareCsrccode;
            }
            return false;
        }
        final Object this$planLotNumber = this.getPlanLotNumber();
        final Object other$planLotNumber = other.getPlanLotNumber();
        comparePlanLotNumber: {
            if (this$planLotNumber == null) {
                if (other$planLotNumber == null) {
                    break comparePlanLotNumber;
                }
            }
            else if (this$planLotNumber.equals(other$planLotNumber)) {
                break comparePlanLotNumber;
            }
            return false;
        }
        final Object this$venName = this.getVenName();
        final Object other$venName = other.getVenName();
        compareVenName: {
            if (this$venName == null) {
                if (other$venName == null) {
                    break compareVenName;
                }
            }
            else if (this$venName.equals(other$venName)) {
                break compareVenName;
            }
            return false;
        }
        final Object this$orderType = this.getOrderType();
        final Object other$orderType = other.getOrderType();
        compareOrderType: {
            if (this$orderType == null) {
                if (other$orderType == null) {
                    break compareOrderType;
                }
            }
            else if (this$orderType.equals(other$orderType)) {
                break compareOrderType;
            }
            return false;
        }
        final Object this$startDate = this.getStartDate();
        final Object other$startDate = other.getStartDate();
        compareStartDate: {
            if (this$startDate == null) {
                if (other$startDate == null) {
                    break compareStartDate;
                }
            }
            else if (this$startDate.equals(other$startDate)) {
                break compareStartDate;
            }
            return false;
        }
        final Object this$endDate = this.getEndDate();
        final Object other$endDate = other.getEndDate();
        // No value is left after this one, so this comparison decides the whole result directly.
        if (this$endDate == null) {
            if (other$endDate == null) {
                return true;
            }
        }
        else if (this$endDate.equals(other$endDate)) {
            return true;
        }
        return false;
    }

    /**
     * A subclass that adds its own values should override this to accept only its own type.
     * Otherwise a base instance could equal it while ignoring those values.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SupplierCapacityDto;
    }

    /**
     * Folding starts at 1 and, for each value, multiplies by 59 and adds the value's hash, or 43
     * for null, in int arithmetic that wraps on overflow. With all six values null, the fifth step
     * reaches 1244954382. The sixth step gives 73452308581, which wraps modulo 2^32 to 437864549.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $csrccode = this.getCsrccode();
        result = result * PRIME + (($csrccode == null) ? 43 : $csrccode.hashCode());
        final Object $planLotNumber = this.getPlanLotNumber();
        result = result * PRIME + (($planLotNumber == null) ? 43 : $planLotNumber.hashCode());
        final Object $venName = this.getVenName();
        result = result * PRIME + (($venName == null) ? 43 : $venName.hashCode());
        final Object $orderType = this.getOrderType();
        result = result * PRIME + (($orderType == null) ? 43 : $orderType.hashCode());
        final Object $startDate = this.getStartDate();
        result = result * PRIME + (($startDate == null) ? 43 : $startDate.hashCode());
        final Object $endDate = this.getEndDate();
        result = result * PRIME + (($endDate == null) ? 43 : $endDate.hashCode());
        return result;
    }
}
