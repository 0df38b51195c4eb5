/*
 * Models one row of the dye-loss report. The @Excel annotations from the jeecg POI library turn
 * each annotated field into a spreadsheet column with the given header and width. A row holds the
 * material code, name and color, the supplier, the order number, the ordered, purchase-receipt,
 * material-issue and write-off quantities, and the dye-loss rate. equals, hashCode and toString
 * read all eleven fields through the getters, so equality also covers cInvNameColor, which is not
 * exported.
 */
package org.jeecg.modules.scas.entity;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;

import org.jeecgframework.poi.excel.annotation.Excel;

@ApiModel(description = "染损报表")
public class DyeLoss {
    //存货编码
    @Excel(name = "物料编码", width = 15)
    private String cInvCode;
    //存货名称
    @Excel(name = "物料名称", width = 35)
    private String cInvName;
    @Excel(name = "颜色", width = 25)
    private String color;
    //供应商
    @Excel(name = "供应商", width = 25)
    private String cVenName;
    //订单号
    @Excel(name = "订单号", width = 25)
    private String cCode;
    //订货数量
    @Excel(name = "订单数量", width = 15)
    private BigDecimal iQuantity;
    //采购入库数量
    @Excel(name = "采购入库数", width = 20)
    private BigDecimal iQuantity2;
    //材料出库数量
    @Excel(name = "材料出库数", width = 20)
    private BigDecimal iQuantity3;
    //核销数量
    @Excel(name = "核销数量", width = 15)
    private BigDecimal iMSQuantity;

    //染损
    @Excel(name = "染损", width = 15, suffix = "%")
    private BigDecimal dyeLossRate;
    private String cInvNameColor;

    public String getCInvCode() {
        return cInvCode;
    }

    public String getCInvName() {
        return cInvName;
    }

    public String getColor() {
        return color;
    }

    public String getCVenName() {
        return cVenName;
    }

    public String getCCode() {
        return cCode;
    }

    public BigDecimal getIQuantity() {
        return iQuantity;
    }

    public BigDecimal getIQuantity2() {
        return iQuantity2;
    }

    public BigDecimal getIQuantity3() {
        return iQuantity3;
    }

    public BigDecimal getIMSQuantity() {
        return iMSQuantity;
    }

    /**
     * The export appends % to this value exactly as stored, so the value is shown in percent form:
     * 2.5 exports as 2.5%, while 0.025 would show as 0.025%.
     */
    public BigDecimal getDyeLossRate() {
        return dyeLossRate;
    }

    public String getCInvNameColor() {
        return cInvNameColor;
    }

    public void setCInvCode(final String cInvCode) {
        this.cInvCode = cInvCode;
    }

    public void setCInvName(final String cInvName) {
        this.cInvName = cInvName;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setCVenName(final String cVenName) {
        this.cVenName = cVenName;
    }

    public void setCCode(final String cCode) {
        this.cCode = cCode;
    }

    public void setIQuantity(final BigDecimal iQuantity) {
        this.iQuantity = iQuantity;
    }

    public void setIQuantity2(final BigDecimal iQuantity2) {
        this.iQuantity2 = iQuantity2;
    }

    public void setIQuantity3(final BigDecimal iQuantity3) {
        this.iQuantity3 = iQuantity3;
    }

    public void setIMSQuantity(final BigDecimal iMSQuantity) {
        this.iMSQuantity = iMSQuantity;
    }

    /**
     * Stores the rate as given; this class never computes it from the quantity fields, so it stays
     * unchanged if those fields change afterwards.
     */
    public void setDyeLossRate(final BigDecimal dyeLossRate) {
        this.dyeLossRate = dyeLossRate;
    }

    public void setCInvNameColor(final String cInvNameColor) {
        this.cInvNameColor = cInvNameColor;
    }

    /**
     * Compares another DyeLoss field by field in declaration order, with null equal only to null,
     * and returns false at the first difference. For example, two rows that differ only in
     * cInvNameColor are unequal even though their exported sheets would look identical.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DyeLoss)) return false;
        final DyeLoss other = (DyeLoss) o;
        // Letting the other object's canEqual veto the match keeps the result the same whichever
        // side calls equals, even when one side is a subclass.
        if (!other.canEqual((Object) this)) return false;
        final Object this$cInvCode = this.getCInvCode();
        final Object other$cInvCode = other.getCInvCode();
        if (this$cInvCode == null ? other$cInvCode != null : !this$cInvCode.equals((Object) other$cInvCode))
            return false;
        final Object this$cInvName = this.getCInvName();
        final Object other$cInvName = other.getCInvName();
        if (this$cInvName == null ? other$cInvName != null : !this$cInvName.equals((Object) other$cInvName))
            return false;
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        if (this$color == null ? other$color != null : !this$color.equals((Object) other$color)) return false;
        final Object this$cVenName = this.getCVenName();
        final Object other$cVenName = other.getCVenName();
        if (this$cVenName == null ? other$cVenName != null : !this$cVenName.equals((Object) other$cVenName))
            return false;
        final Object this$cCode = this.getCCode();
        final Object other$cCode = other.getCCode();
        if (this$cCode == null ? other$cCode != null : !this$cCode.equals((Object) other$cCode)) return false;
        final Object this$iQuantity = this.getIQuantity();
        final Object other$iQuantity = other.getIQuantity();
        if (this$iQuantity == null ? other$iQuantity != null : !this$iQuantity.equals((Object) other$iQuantity))
            return false;
        final Object this$iQuantity2 = this.getIQuantity2();
        final Object other$iQuantity2 = other.getIQuantity2();
        if (this$iQuantity2 == null ? other$iQuantity2 != null : !this$iQuantity2.equals((Object) other$iQuantity2))
            return false;
        final Object this$iQuantity3 = this.getIQuantity3();
        final Object other$iQuantity3 = other.getIQuantity3();
        if (this$iQuantity3 == null ? other$iQuantity3 != null : !this$iQuantity3.equals((Object) other$iQuantity3))
            return false;
        final Object this$iMSQuantity = this.getIMSQuantity();
        final Object other$iMSQuantity = other.getIMSQuantity();
        if (this$iMSQuantity == null ? other$iMSQuantity != null : !this$iMSQuantity.equals((Object) other$iMSQuantity))
            return false;
        final Object this$dyeLossRate = this.getDyeLossRate();
        final Object other$dyeLossRate = other.getDyeLossRate();
        if (this$dyeLossRate == null ? other$dyeLossRate != null : !this$dyeLossRate.equals((Object) other$dyeLossRate))
            return false;
        final Object this$cInvNameColor = this.getCInvNameColor();
        final Object other$cInvNameColor = other.getCInvNameColor();
        if (this$cInvNameColor == null ? other$cInvNameColor != null : !this$cInvNameColor.equals((Object) other$cInvNameColor))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DyeLoss;
    }

    /**
     * Uses the same scheme, multiplying by 59 and adding 43 for a null, over the same eleven
     * fields that equals checks, so equal rows hash alike. Suppose only cInvCode is set, to "A"
     * (String hash 65), and the other ten fields are null. Step one gives 1*59+65 = 124 and step
     * two gives 124*59+43 = 7359, and the value wraps once it overflows. Changing any field
     * through a setter changes the hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $cInvCode = this.getCInvCode();
        result = result * PRIME + ($cInvCode == null ? 43 : $cInvCode.hashCode());
        final Object $cInvName = this.getCInvName();
        result = result * PRIME + ($cInvName == null ? 43 : $cInvName.hashCode());
        final Object $color = this.getColor();
        result = result * PRIME + ($color == null ? 43 : $color.hashCode());
        final Object $cVenName = this.getCVenName();
        result = result * PRIME + ($cVenName == null ? 43 : $cVenName.hashCode());
        final Object $cCode = this.getCCode();
        result = result * PRIME + ($cCode == null ? 43 : $cCode.hashCode());
        final Object $iQuantity = this.getIQuantity();
        result = result * PRIME + ($iQuantity == null ? 43 : $iQuantity.hashCode());
        final Object $iQuantity2 = this.getIQuantity2();
        result = result * PRIME + ($iQuantity2 == null ? 43 : $iQuantity2.hashCode());
        final Object $iQuantity3 = this.getIQuantity3();
        result = result * PRIME + ($iQuantity3 == null ? 43 : $iQuantity3.hashCode());
        final Object $iMSQuantity = this.getIMSQuantity();
        result = result * PRIME + ($iMSQuantity == null ? 43 : $iMSQuantity.hashCode());
        final Object $dyeLossRate = this.getDyeLossRate();
        result = result * PRIME + ($dyeLossRate == null ? 43 : $dyeLossRate.hashCode());
        final Object $cInvNameColor = this.getCInvNameColor();
        result = result * PRIME + ($cInvNameColor == null ? 43 : $cInvNameColor.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw field values in declaration order, without the % suffix or the header
        // names used by the export, so dyeLossRate appears exactly as stored.
        return "DyeLoss(cInvCode=" + this.getCInvCode() + ", cInvName=" + this.getCInvName() + ", color=" + this.getColor() + ", cVenName=" + this.getCVenName() + ", cCode=" + this.getCCode() + ", iQuantity=" + this.getIQuantity() + ", iQuantity2=" + this.getIQuantity2() + ", iQuantity3=" + this.getIQuantity3() + ", iMSQuantity=" + this.getIMSQuantity() + ", dyeLossRate=" + this.getDyeLossRate() + ", cInvNameColor=" + this.getCInvNameColor() + ")";
    }
}
