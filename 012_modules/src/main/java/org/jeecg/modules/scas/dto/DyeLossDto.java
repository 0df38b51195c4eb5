/*
 * Holds five nullable string values, each with a plain getter and setter and a Swagger label from
 * @ApiModelProperty. Two instances are equal when all five values match, and two nulls count as a
 * match. hashCode folds the same five values in the same order, so equal objects always hash
 * alike. canEqual is asked of the other object, which lets a subclass refuse equality and keep
 * equals symmetric. The object is mutable, so changing a value after it goes into a hash-based
 * collection changes its hash and can make it unfindable there.
 */
package org.jeecg.modules.scas.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * 染布损耗报表
 */
public class DyeLossDto
{
    /**
     * 订单号
     */
    @ApiModelProperty("订单号")
    private String code;
    /**
     * 供应商名称
     */
    @ApiModelProperty("供应商名称")
    private String venName;
    /**
     * 计划单号
     */
    @ApiModelProperty("计划单号")
    private String planLotNumber;
    /**
     * 物料编码
     */
    @ApiModelProperty("物料编码")
    private String cinvcode;
    /**
     * 颜色
     */
    @ApiModelProperty("颜色")
    private String color;
    /**
     * Each getter returns the stored reference directly. equals, hashCode and toString read the
     * values only through these getters, so a subclass that overrides a getter changes all three.
     */
    public String getCode() {
        return this.code;
    }

    public String getVenName() {
        return this.venName;
    }

    public String getPlanLotNumber() {
        return this.planLotNumber;
    }

    public String getCinvcode() {
        return this.cinvcode;
    }

    public String getColor() {
        return this.color;
    }

    /**
     * Setters do no checks. Null is stored as given and counts as matching another null in equals.
     */
    public void setCode(final String code) {
        this.code = code;
    }

    public void setVenName(final String venName) {
        this.venName = venName;
    }

    public void setPlanLotNumber(final String planLotNumber) {
        this.planLotNumber = planLotNumber;
    }

    public void setCinvcode(final String cinvcode) {
        this.cinvcode = cinvcode;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    /**
     * Checks run cheapest first: identity, then type, then canEqual, then each value in
     * declaration order. The method returns false at the first mismatch.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DyeLossDto)) {
            return false;
        }
        final DyeLossDto other = (DyeLossDto) o;
        // Asking the other object, not this one, lets a subclass that overrides canEqual reject a
        // plain DyeLossDto, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        // The labelled block is left early by break when both values are null or both are equal.
        // Reaching its last statement means exactly one side is null or the strings differ, so the
        // method returns false.
        compareCode: {
            if (this$code == null) {
                if (other$code == null) {
                    break compareCode;
                }
            }
            else if (this$code.equals(other$code)) {
                break compareCode;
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
        final Object this$cinvcode = this.getCinvcode();
        final Object other$cinvcode = other.getCinvcode();
        compareCinvcode: {
            if (this$cinvcode == null) {
                if (other$cinvcode == null) {
                    break compareCinvcode;
                }
            }
            else if (this$cinvcode.equals(other$cinvcode)) {
                break compareCinvcode;
            }
            return false;
        }
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        // The last value needs no label, because its outcome is the method's result.
        if (this$color == null) {
            if (other$color == null) {
                return true;
            }
        }
        else if (this$color.equals(other$color)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for this class and for any subclass that does not override it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DyeLossDto;
    }

    @Override
    public int hashCode() {
        // Each value is folded in as result*59 plus its hash, or 43 for null. With all five null
        // the steps give 102, 6061, 357642, 21100921 and finally 1244954382.
        final int PRIME = 59;
        int result = 1;
        final Object $code = this.getCode();
        result = result * PRIME + (($code == null) ? 43 : $code.hashCode());
        final Object $venName = this.getVenName();
        result = result * PRIME + (($venName == null) ? 43 : $venName.hashCode());
        final Object $planLotNumber = this.getPlanLotNumber();
        result = result * PRIME + (($planLotNumber == null) ? 43 : $planLotNumber.hashCode());
        final Object $cinvcode = this.getCinvcode();
        result = result * PRIME + (($cinvcode == null) ? 43 : $cinvcode.hashCode());
        final Object $color = this.getColor();
        result = result * PRIME + (($color == null) ? 43 : $color.hashCode());
        return result;
    }

    /**
     * String concatenation prints a null value as the text null.
     */
    @Override
    public String toString() {
        return "DyeLossDto(code=" + this.getCode() + ", venName=" + this.getVenName() + ", planLotNumber=" + this.getPlanLotNumber() + ", cinvcode=" + this.getCinvcode() + ", color=" + this.getColor() + ")";
    }
}
