/*
 * Holds a record of thirteen nullable values, each with a getter, a setter and a Swagger label.
 * Seven are text codes and types plus a unit, three are BigDecimal amounts, one is an Integer
 * month and one is a Date. equals and hashCode both walk all thirteen values, starting with the
 * month and then following declaration order, and both read through the getters. toString instead
 * lists the values in plain declaration order. The decimal and date values are compared with their
 * own equals, so numeric scale and exact millisecond time both matter to equality. Nothing relates
 * the values to each other: no method here derives one from another or checks that they agree.
 */
package org.jeecg.modules.scas.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 供应链产能报表
 */
@ApiModel(description = "供应链产能报表")
public class SupplierCapacity {
    /**
     * 订单号
     */
    @ApiModelProperty(value = "订单号")
    private String csrccode;
    /**
     * 计划单号
     */
    @ApiModelProperty(value = "计划单号")
    private String cPlanLotNumber;
    /**
     * 部门
     */
    @ApiModelProperty(value = "部门")
    private String cDepCode;
    /**
     * 业务员
     */
    @ApiModelProperty(value = "业务员")
    private String cPersonCode;
    /**
     * 供应商
     */
    @ApiModelProperty(value = "供应商")
    private String cVenCode;
    /**
     * 供应商类型
     */
    @ApiModelProperty(value = "供应商类型")
    private String cVenCodeType;
    /**
     * 订单类型
     */
    @ApiModelProperty(value = "订单类型")
    private String iOrderType;
    /**
     * 数量
     */
    @ApiModelProperty(value = "数量")
    private BigDecimal iQuantity;
    /**
     * 累计入库数量
     */
    @ApiModelProperty(value = "累计入库数量")
    private BigDecimal iReceivedQTY;
    /**
     * 单位
     */
    @ApiModelProperty(value = "单位")
    private String unit;
    /**
     * 计划到货月份
     */
    @ApiModelProperty(value = "计划到货月份")
    private Integer arriveMonth;
    /**
     * 计划到货日期
     */
    @ApiModelProperty(value = "计划到货日期")
    private Date dArriveDate;
    /**
     * 系数
     */
    @ApiModelProperty(value = "系数")
    private BigDecimal coefficient;

    /**
     * Getters hand back the stored reference itself. For the arrival date that reference is a
     * mutable Date, so a caller who changes it changes this record, its equality and its hash.
     */
    public String getCsrccode() {
        return this.csrccode;
    }

    /**
     * Under the JavaBeans naming rule, a getter whose name starts with two capitals, like this
     * one, yields the property name CPlanLotNumber rather than the field name cPlanLotNumber.
     * Tools that rely on JavaBeans introspection see that name.
     */
    public String getCPlanLotNumber() {
        return this.cPlanLotNumber;
    }

    public String getCDepCode() {
        return this.cDepCode;
    }

    public String getCPersonCode() {
        return this.cPersonCode;
    }

    public String getCVenCode() {
        return this.cVenCode;
    }

    public String getCVenCodeType() {
        return this.cVenCodeType;
    }

    public String getIOrderType() {
        return this.iOrderType;
    }

    /**
     * Amounts are BigDecimal and keep the scale they were set with. A value set as 5 and one set
     * as 5.00 remain distinct here.
     */
    public BigDecimal getIQuantity() {
        return this.iQuantity;
    }

    public BigDecimal getIReceivedQTY() {
        return this.iReceivedQTY;
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * The month is a boxed Integer, so a missing month is null rather than 0.
     */
    public Integer getArriveMonth() {
        return this.arriveMonth;
    }

    /**
     * Returns the same Date instance that was set, with no copy made.
     */
    public Date getDArriveDate() {
        return this.dArriveDate;
    }

    public BigDecimal getCoefficient() {
        return this.coefficient;
    }

    public void setCsrccode(final String csrccode) {
        this.csrccode = csrccode;
    }

    public void setCPlanLotNumber(final String cPlanLotNumber) {
        this.cPlanLotNumber = cPlanLotNumber;
    }

    public void setCDepCode(final String cDepCode) {
        this.cDepCode = cDepCode;
    }

    public void setCPersonCode(final String cPersonCode) {
        this.cPersonCode = cPersonCode;
    }

    public void setCVenCode(final String cVenCode) {
        this.cVenCode = cVenCode;
    }

    public void setCVenCodeType(final String cVenCodeType) {
        this.cVenCodeType = cVenCodeType;
    }

    public void setIOrderType(final String iOrderType) {
        this.iOrderType = iOrderType;
    }

    /**
     * No setter checks sign, scale or range. Negative, zero or null amounts are stored exactly as
     * given, and nothing keeps the received amount at or below the quantity.
     */
    public void setIQuantity(final BigDecimal iQuantity) {
        this.iQuantity = iQuantity;
    }

    public void setIReceivedQTY(final BigDecimal iReceivedQTY) {
        this.iReceivedQTY = iReceivedQTY;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setArriveMonth(final Integer arriveMonth) {
        this.arriveMonth = arriveMonth;
    }

    /**
     * Stores the caller's Date reference. Later changes the caller makes to that object show up in
     * this record.
     */
    public void setDArriveDate(final Date dArriveDate) {
        this.dArriveDate = dArriveDate;
    }

    public void setCoefficient(final BigDecimal coefficient) {
        this.coefficient = coefficient;
    }

    /**
     * The month is compared first, then the remaining values in declaration order, stopping at the
     * first mismatch. The order only changes which value ends the check, not the result, but it
     * must match the order in hashCode for the hash values to stay as they are.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SupplierCapacity)) {
            return false;
        }
        final SupplierCapacity other = (SupplierCapacity) o;
        // Asking the other object's canEqual keeps the relation symmetric when a subclass
        // overrides canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$arriveMonth = this.getArriveMonth();
        final Object other$arriveMonth = other.getArriveMonth();
        // Integer.equals compares numeric values, so two separately boxed months holding the same
        // number match. Comparing with == instead would depend on boxing identity.
        compareArriveMonth: {
            if (this$arriveMonth == null) {
                if (other$arriveMonth == null) {
                    break compareArriveMonth;
                }
            }
            else if (this$arriveMonth.equals(other$arriveMonth)) {
                break compareArriveMonth;
            }
            return false;
        }
        final Object this$csrccode = this.getCsrccode();
        final Object other$csrccode = other.getCsrccode();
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
        final Object this$cPlanLotNumber = this.getCPlanLotNumber();
        final Object other$cPlanLotNumber = other.getCPlanLotNumber();
        comparePlanLotNumber: {
            if (this$cPlanLotNumber == null) {
                if (other$cPlanLotNumber == null) {
                    break comparePlanLotNumber;
                }
            }
            else if (this$cPlanLotNumber.equals(other$cPlanLotNumber)) {
                break comparePlanLotNumber;
            }
            return false;
        }
        final Object this$cDepCode = this.getCDepCode();
        final Object other$cDepCode = other.getCDepCode();
        compareDepCode: {
            if (this$cDepCode == null) {
                if (other$cDepCode == null) {
                    break compareDepCode;
                }
            }
            else if (this$cDepCode.equals(other$cDepCode)) {
                break compareDepCode;
            }
            return false;
        }
        final Object this$cPersonCode = this.getCPersonCode();
        final Object other$cPersonCode = other.getCPersonCode();
        comparePersonCode: {
            if (this$cPersonCode == null) {
                if (other$cPersonCode == null) {
                    break comparePersonCode;
                }
            }
            else if (this$cPersonCode.equals(other$cPersonCode)) {
                break comparePersonCode;
            }
            return false;
        }
        final Object this$cVenCode = this.getCVenCode();
        final Object other$cVenCode = other.getCVenCode();
        compareVenCode: {
            if (this$cVenCode == null) {
                if (other$cVenCode == null) {
                    break compareVenCode;
                }
            }
            else if (this$cVenCode.equals(other$cVenCode)) {
                break compareVenCode;
            }
            return false;
        }
        final Object this$cVenCodeType = this.getCVenCodeType();
        final Object other$cVenCodeType = other.getCVenCodeType();
        compareVenCodeType: {
            if (this$cVenCodeType == null) {
                if (other$cVenCodeType == null) {
                    break compareVenCodeType;
                }
            }
            else if (this$cVenCodeType.equals(other$cVenCodeType)) {
                break compareVenCodeType;
            }
            return false;
        }
        final Object this$iOrderType = this.getIOrderType();
        final Object other$iOrderType = other.getIOrderType();
        compareOrderType: {
            if (this$iOrderType == null) {
                if (other$iOrderType == null) {
                    break compareOrderType;
                }
            }
            else if (this$iOrderType.equals(other$iOrderType)) {
                break compareOrderType;
            }
            return false;
        }
        final Object this$iQuantity = this.getIQuantity();
        final Object other$iQuantity = other.getIQuantity();
        // BigDecimal.equals also compares scale. A quantity of 1.0 therefore does not equal one of
        // 1.00, even though compareTo would rank them equal.
        compareQuantity: {
            if (this$iQuantity == null) {
                if (other$iQuantity == null) {
                    break compareQuantity;
                }
            }
            else if (this$iQuantity.equals(other$iQuantity)) {
                break compareQuantity;
            }
            return false;
        }
        final Object this$iReceivedQTY = this.getIReceivedQTY();
        final Object other$iReceivedQTY = other.getIReceivedQTY();
        compareReceivedQty: {
            if (this$iReceivedQTY == null) {
                if (other$iReceivedQTY == null) {
                    break compareReceivedQty;
                }
            }
            else if (this$iReceivedQTY.equals(other$iReceivedQTY)) {
                break compareReceivedQty;
            }
            return false;
        }
        final Object this$unit = this.getUnit();
        final Object other$unit = other.getUnit();
        compareUnit: {
            if (this$unit == null) {
                if (other$unit == null) {
                    break compareUnit;
                }
            }
            else if (this$unit.equals(other$unit)) {
                break compareUnit;
            }
            return false;
        }
        final Object this$dArriveDate = this.getDArriveDate();
        final Object other$dArriveDate = other.getDArriveDate();
        // Date.equals compares millisecond timestamps. Two dates on the same calendar day but at
        // different times of day are unequal.
        compareArriveDate: {
            if (this$dArriveDate == null) {
                if (other$dArriveDate == null) {
                    break compareArriveDate;
                }
            }
            else if (this$dArriveDate.equals(other$dArriveDate)) {
                break compareArriveDate;
            }
            return false;
        }
        final Object this$coefficient = this.getCoefficient();
        final Object other$coefficient = other.getCoefficient();
        // The coefficient is the last value, so it decides the final result directly, with both
        // null counting as equal.
        if (this$coefficient == null) {
            if (other$coefficient == null) {
                return true;
            }
        }
        else if (this$coefficient.equals(other$coefficient)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for this class and any subclass. A subclass that adds values should narrow it
     * so that a base instance cannot equal it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SupplierCapacity;
    }

    /**
     * Uses the same value order as equals, starting with the month, so equal records give equal
     * hashes. BigDecimal's hash depends on scale, which agrees with its scale-sensitive equals.
     * Each step multiplies by 59 and adds the value's hash, or 43 for null, wrapping on int
     * overflow. With every value null, the first five steps reach 1244954382 and the sixth wraps
     * modulo 2^32 to 437864549.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $arriveMonth = this.getArriveMonth();
        result = result * PRIME + (($arriveMonth == null) ? 43 : $arriveMonth.hashCode());
        final Object $csrccode = this.getCsrccode();
        result = result * PRIME + (($csrccode == null) ? 43 : $csrccode.hashCode());
        final Object $cPlanLotNumber = this.getCPlanLotNumber();
        result = result * PRIME + (($cPlanLotNumber == null) ? 43 : $cPlanLotNumber.hashCode());
        final Object $cDepCode = this.getCDepCode();
        result = result * PRIME + (($cDepCode == null) ? 43 : $cDepCode.hashCode());
        final Object $cPersonCode = this.getCPersonCode();
        result = result * PRIME + (($cPersonCode == null) ? 43 : $cPersonCode.hashCode());
        final Object $cVenCode = this.getCVenCode();
        result = result * PRIME + (($cVenCode == null) ? 43 : $cVenCode.hashCode());
        final Object $cVenCodeType = this.getCVenCodeType();
        result = result * PRIME + (($cVenCodeType == null) ? 43 : $cVenCodeType.hashCode());
        final Object $iOrderType = this.getIOrderType();
        result = result * PRIME + (($iOrderType == null) ? 43 : $iOrderType.hashCode());
        final Object $iQuantity = this.getIQuantity();
        result = result * PRIME + (($iQuantity == null) ? 43 : $iQuantity.hashCode());
        final Object $iReceivedQTY = this.getIReceivedQTY();
        result = result * PRIME + (($iReceivedQTY == null) ? 43 : $iReceivedQTY.hashCode());
        final Object $unit = this.getUnit();
        result = result * PRIME + (($unit == null) ? 43 : $unit.hashCode());
        final Object $dArriveDate = this.getDArriveDate();
        result = result * PRIME + (($dArriveDate == null) ? 43 : $dArriveDate.hashCode());
        final Object $coefficient = this.getCoefficient();
        result = result * PRIME + (($coefficient == null) ? 43 : $coefficient.hashCode());
        return result;
    }

    /**
     * Lists the values in declaration order, which differs from the order used by equals and
     * hashCode. The Date prints in Date's default toString format, and null values print as null.
     */
    @Override
    public String toString() {
        return "SupplierCapacity(csrccode=" + this.getCsrccode() + ", cPlanLotNumber=" + this.getCPlanLotNumber() + ", cDepCode=" + this.getCDepCode() + ", cPersonCode=" + this.getCPersonCode() + ", cVenCode=" + this.getCVenCode() + ", cVenCodeType=" + this.getCVenCodeType() + ", iOrderType=" + this.getIOrderType() + ", iQuantity=" + this.getIQuantity() + ", iReceivedQTY=" + this.getIReceivedQTY() + ", unit=" + this.getUnit() + ", arriveMonth=" + this.getArriveMonth() + ", dArriveDate=" + this.getDArriveDate() + ", coefficient=" + this.getCoefficient() + ")";
    }
}
