/*
 * Holds one row of a supply-chain capacity report. The row has order, plan, department,
 * salesperson and supplier codes, the order type, the scheduled and received quantities, a unit,
 * an arrival month and date, and a conversion coefficient. Values go in through plain setters with
 * no validation and come out through the matching getters. equals and hashCode cover the same
 * thirteen fields, so two rows that compare equal always produce the same hash. The class holds no
 * state beyond its fields and needs no particular order of calls.
 */
package org.jeecg.modules.scas.entity;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;
import java.util.Date;

@ApiModel(description = "供应链产能报表")
public class SupplierCapacity {

    private String csrccode;           // 订单号
    private String cPlanLotNumber;     // 计划号
    private String cDepCode;           // 部门编码
    private String cPersonCode;        // 业务员编码
    private String cVenCode;           // 供应商编码
    private String cVenCodeType;       // 供应商（制造商）编码
    private String iOrderType;         // 订单类型
    private BigDecimal iQuantity;             // 排产数量
    private BigDecimal iReceivedQTY;          // 已入库数量
    private String unit;               // 单位
    /**
     * arriveMonth is kept apart from dArriveDate, and nothing here derives one from the other, so
     * a caller that sets one must also set the other if they are to agree.
     */
    private Integer arriveMonth;       // 到货月份
    private Date dArriveDate;          // 到货日期
    private BigDecimal coefficient;           // 换算系数

    /**
     * Each accessor only reads or writes its backing field. Because equals, hashCode and toString
     * read values through these getters rather than the fields, a subclass that overrides a getter
     * changes what those three methods see.
     */
    public String getCsrccode() {
        return csrccode;
    }

    public String getCPlanLotNumber() {
        return cPlanLotNumber;
    }

    public String getCDepCode() {
        return cDepCode;
    }

    public String getCPersonCode() {
        return cPersonCode;
    }

    public String getCVenCode() {
        return cVenCode;
    }

    public String getCVenCodeType() {
        return cVenCodeType;
    }

    public String getIOrderType() {
        return iOrderType;
    }

    public BigDecimal getIQuantity() {
        return iQuantity;
    }

    public BigDecimal getIReceivedQTY() {
        return iReceivedQTY;
    }

    public String getUnit() {
        return unit;
    }

    public Integer getArriveMonth() {
        return arriveMonth;
    }

    public Date getDArriveDate() {
        return dArriveDate;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    /**
     * Setters assign the argument directly with no null or range check. A null is allowed and is
     * treated as a distinct value by equals, hashCode and toString.
     */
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

    public void setDArriveDate(final Date dArriveDate) {
        this.dArriveDate = dArriveDate;
    }

    public void setCoefficient(final BigDecimal coefficient) {
        this.coefficient = coefficient;
    }

    /**
     * Returns true only when o is a SupplierCapacity whose canEqual accepts this and whose
     * thirteen fields all match. Two nulls match, a null against a non-null fails, and otherwise
     * the field's own equals decides. The comparison stops at the first mismatch. For example,
     * rows differing only in iQuantity 10 versus 10.0 are unequal, because BigDecimal.equals also
     * compares scale.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SupplierCapacity)) return false;
        final SupplierCapacity other = (SupplierCapacity) o;
        // Asking the other object's canEqual keeps equals symmetric: if a subclass overrides
        // canEqual to reject plain SupplierCapacity instances, the comparison returns false in
        // both directions.
        if (!other.canEqual((Object) this)) return false;
        // arriveMonth is compared first, through Integer.equals, so two separately boxed 7s still
        // match.
        final Object this$arriveMonth = this.getArriveMonth();
        final Object other$arriveMonth = other.getArriveMonth();
        if (this$arriveMonth == null ? other$arriveMonth != null : !this$arriveMonth.equals((Object) other$arriveMonth))
            return false;
        final Object this$csrccode = this.getCsrccode();
        final Object other$csrccode = other.getCsrccode();
        if (this$csrccode == null ? other$csrccode != null : !this$csrccode.equals((Object) other$csrccode))
            return false;
        final Object this$cPlanLotNumber = this.getCPlanLotNumber();
        final Object other$cPlanLotNumber = other.getCPlanLotNumber();
        if (this$cPlanLotNumber == null ? other$cPlanLotNumber != null : !this$cPlanLotNumber.equals((Object) other$cPlanLotNumber))
            return false;
        final Object this$cDepCode = this.getCDepCode();
        final Object other$cDepCode = other.getCDepCode();
        if (this$cDepCode == null ? other$cDepCode != null : !this$cDepCode.equals((Object) other$cDepCode))
            return false;
        final Object this$cPersonCode = this.getCPersonCode();
        final Object other$cPersonCode = other.getCPersonCode();
        if (this$cPersonCode == null ? other$cPersonCode != null : !this$cPersonCode.equals((Object) other$cPersonCode))
            return false;
        final Object this$cVenCode = this.getCVenCode();
        final Object other$cVenCode = other.getCVenCode();
        if (this$cVenCode == null ? other$cVenCode != null : !this$cVenCode.equals((Object) other$cVenCode))
            return false;
        final Object this$cVenCodeType = this.getCVenCodeType();
        final Object other$cVenCodeType = other.getCVenCodeType();
        if (this$cVenCodeType == null ? other$cVenCodeType != null : !this$cVenCodeType.equals((Object) other$cVenCodeType))
            return false;
        final Object this$iOrderType = this.getIOrderType();
        final Object other$iOrderType = other.getIOrderType();
        if (this$iOrderType == null ? other$iOrderType != null : !this$iOrderType.equals((Object) other$iOrderType))
            return false;
        final Object this$iQuantity = this.getIQuantity();
        final Object other$iQuantity = other.getIQuantity();
        if (this$iQuantity == null ? other$iQuantity != null : !this$iQuantity.equals((Object) other$iQuantity))
            return false;
        final Object this$iReceivedQTY = this.getIReceivedQTY();
        final Object other$iReceivedQTY = other.getIReceivedQTY();
        if (this$iReceivedQTY == null ? other$iReceivedQTY != null : !this$iReceivedQTY.equals((Object) other$iReceivedQTY))
            return false;
        final Object this$unit = this.getUnit();
        final Object other$unit = other.getUnit();
        if (this$unit == null ? other$unit != null : !this$unit.equals((Object) other$unit)) return false;
        // Date.equals compares millisecond timestamps, so two dates on the same day but with
        // different times do not match.
        final Object this$dArriveDate = this.getDArriveDate();
        final Object other$dArriveDate = other.getDArriveDate();
        if (this$dArriveDate == null ? other$dArriveDate != null : !this$dArriveDate.equals((Object) other$dArriveDate))
            return false;
        final Object this$coefficient = this.getCoefficient();
        final Object other$coefficient = other.getCoefficient();
        if (this$coefficient == null ? other$coefficient != null : !this$coefficient.equals((Object) other$coefficient))
            return false;
        return true;
    }

    /**
     * A subclass that overrides this to accept only its own type can add fields to equality
     * without breaking symmetry with SupplierCapacity.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SupplierCapacity;
    }

    /**
     * Folds the same thirteen fields that equals checks into an int. The result starts at 1, and
     * for each field result = result * 59 + (the field's hashCode, or 43 when it is null). With
     * every field null, step one gives 1*59+43 = 102 and step two gives 102*59+43 = 6061. Later
     * steps overflow and wrap silently. Because the setters change these fields, a row mutated
     * after being added to a HashSet, or used as a HashMap key, will no longer be found there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $arriveMonth = this.getArriveMonth();
        result = result * PRIME + ($arriveMonth == null ? 43 : $arriveMonth.hashCode());
        final Object $csrccode = this.getCsrccode();
        result = result * PRIME + ($csrccode == null ? 43 : $csrccode.hashCode());
        final Object $cPlanLotNumber = this.getCPlanLotNumber();
        result = result * PRIME + ($cPlanLotNumber == null ? 43 : $cPlanLotNumber.hashCode());
        final Object $cDepCode = this.getCDepCode();
        result = result * PRIME + ($cDepCode == null ? 43 : $cDepCode.hashCode());
        final Object $cPersonCode = this.getCPersonCode();
        result = result * PRIME + ($cPersonCode == null ? 43 : $cPersonCode.hashCode());
        final Object $cVenCode = this.getCVenCode();
        result = result * PRIME + ($cVenCode == null ? 43 : $cVenCode.hashCode());
        final Object $cVenCodeType = this.getCVenCodeType();
        result = result * PRIME + ($cVenCodeType == null ? 43 : $cVenCodeType.hashCode());
        final Object $iOrderType = this.getIOrderType();
        result = result * PRIME + ($iOrderType == null ? 43 : $iOrderType.hashCode());
        final Object $iQuantity = this.getIQuantity();
        result = result * PRIME + ($iQuantity == null ? 43 : $iQuantity.hashCode());
        final Object $iReceivedQTY = this.getIReceivedQTY();
        result = result * PRIME + ($iReceivedQTY == null ? 43 : $iReceivedQTY.hashCode());
        final Object $unit = this.getUnit();
        result = result * PRIME + ($unit == null ? 43 : $unit.hashCode());
        final Object $dArriveDate = this.getDArriveDate();
        result = result * PRIME + ($dArriveDate == null ? 43 : $dArriveDate.hashCode());
        final Object $coefficient = this.getCoefficient();
        result = result * PRIME + ($coefficient == null ? 43 : $coefficient.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists fields in declaration order, which differs from the order equals and hashCode use.
        // Null fields print as the text null, the Date uses Date.toString, and each BigDecimal
        // uses its own toString, which can give exponent notation for some scales.
        return "SupplierCapacity(csrccode=" + this.getCsrccode() + ", cPlanLotNumber=" + this.getCPlanLotNumber() + ", cDepCode=" + this.getCDepCode() + ", cPersonCode=" + this.getCPersonCode() + ", cVenCode=" + this.getCVenCode() + ", cVenCodeType=" + this.getCVenCodeType() + ", iOrderType=" + this.getIOrderType() + ", iQuantity=" + this.getIQuantity() + ", iReceivedQTY=" + this.getIReceivedQTY() + ", unit=" + this.getUnit() + ", arriveMonth=" + this.getArriveMonth() + ", dArriveDate=" + this.getDArriveDate() + ", coefficient=" + this.getCoefficient() + ")";
    }
}
