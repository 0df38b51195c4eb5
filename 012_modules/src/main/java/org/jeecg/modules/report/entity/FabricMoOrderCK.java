/*
 * Carries one material-issue line of the fabric-loss report: document code, material code and
 * name, batch, quantity and three money-related values, all held as strings. The Swagger
 * annotations label each field in the generated API model description and have no effect on
 * storage or comparison. A caller fills a row through the chaining setters. equals, hashCode and
 * toString each walk all nine fields in declaration order.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 面料损耗-委外订单-材料出库-超链接
 */
@ApiModel(value="demo对象", description="面料损耗-委外订单-材料出库-超链接")
public class FabricMoOrderCK {

    @ApiModelProperty(value = "入库单号")
    private String ccode;

    @ApiModelProperty(value = "物料编码")
    private String cinvCode;

    @ApiModelProperty(value = "物料名称")
    private String cinvName;

    @ApiModelProperty(value = "批号")
    private String cbatch;

    @ApiModelProperty(value = "数量")
    private String iquantity;

    @ApiModelProperty(value = "单据")
    private String iunitcost;

    @ApiModelProperty(value = "供应商")
    private String cvenAbbName;

    @ApiModelProperty(value = "金额")
    private String price;

    @ApiModelProperty(value = "成本")
    private String iprice;

    /**
     * Getters return the stored String directly. Because String is immutable, callers cannot alter
     * the row through a returned value.
     */
    public String getCcode() {
        return ccode;
    }

    public String getCinvCode() {
        return cinvCode;
    }

    public String getCinvName() {
        return cinvName;
    }

    public String getCbatch() {
        return cbatch;
    }

    /**
     * Quantity and the money fields are plain text with no parsing or range check, so values such
     * as "-1" or "abc" are stored as given. Comparison is textual, so "2" and "2.0" differ.
     */
    public String getIquantity() {
        return iquantity;
    }

    public String getIunitcost() {
        return iunitcost;
    }

    public String getCvenAbbName() {
        return cvenAbbName;
    }

    public String getPrice() {
        return price;
    }

    public String getIprice() {
        return iprice;
    }

    /**
     * Each setter assigns its argument and returns this for chaining. null is stored unchanged,
     * and toString shows it as "null".
     */
    public FabricMoOrderCK setCcode(final String ccode) {
        this.ccode = ccode;
        return this;
    }

    public FabricMoOrderCK setCinvCode(final String cinvCode) {
        this.cinvCode = cinvCode;
        return this;
    }

    public FabricMoOrderCK setCinvName(final String cinvName) {
        this.cinvName = cinvName;
        return this;
    }

    public FabricMoOrderCK setCbatch(final String cbatch) {
        this.cbatch = cbatch;
        return this;
    }

    public FabricMoOrderCK setIquantity(final String iquantity) {
        this.iquantity = iquantity;
        return this;
    }

    public FabricMoOrderCK setIunitcost(final String iunitcost) {
        this.iunitcost = iunitcost;
        return this;
    }

    public FabricMoOrderCK setCvenAbbName(final String cvenAbbName) {
        this.cvenAbbName = cvenAbbName;
        return this;
    }

    public FabricMoOrderCK setPrice(final String price) {
        this.price = price;
        return this;
    }

    public FabricMoOrderCK setIprice(final String iprice) {
        this.iprice = iprice;
        return this;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Concatenates the getters in declaration order, so the output shows exactly the strings
        // as stored, with no number formatting.
        return "FabricMoOrderCK(" +
                "ccode=" + this.getCcode() +
                ", cinvCode=" + this.getCinvCode() +
                ", cinvName=" + this.getCinvName() +
                ", cbatch=" + this.getCbatch() +
                ", iquantity=" + this.getIquantity() +
                ", iunitcost=" + this.getIunitcost() +
                ", cvenAbbName=" + this.getCvenAbbName() +
                ", price=" + this.getPrice() +
                ", iprice=" + this.getIprice() +
                ")";
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof FabricMoOrderCK)) return false;
        final FabricMoOrderCK other = (FabricMoOrderCK) o;
        // The other object's canEqual decides whether it accepts this one. A subclass that narrows
        // canEqual keeps the comparison symmetric.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$ccode = this.getCcode();
        final java.lang.Object other$ccode = other.getCcode();
        // Each field check treats two nulls as equal and a null against a non-null as unequal. The
        // method stops with false at the first field that differs.
        if (this$ccode == null ? other$ccode != null : !this$ccode.equals(other$ccode)) return false;
        final java.lang.Object this$cinvCode = this.getCinvCode();
        final java.lang.Object other$cinvCode = other.getCinvCode();
        if (this$cinvCode == null ? other$cinvCode != null : !this$cinvCode.equals(other$cinvCode)) return false;
        final java.lang.Object this$cinvName = this.getCinvName();
        final java.lang.Object other$cinvName = other.getCinvName();
        if (this$cinvName == null ? other$cinvName != null : !this$cinvName.equals(other$cinvName)) return false;
        final java.lang.Object this$cbatch = this.getCbatch();
        final java.lang.Object other$cbatch = other.getCbatch();
        if (this$cbatch == null ? other$cbatch != null : !this$cbatch.equals(other$cbatch)) return false;
        final java.lang.Object this$iquantity = this.getIquantity();
        final java.lang.Object other$iquantity = other.getIquantity();
        if (this$iquantity == null ? other$iquantity != null : !this$iquantity.equals(other$iquantity)) return false;
        final java.lang.Object this$iunitcost = this.getIunitcost();
        final java.lang.Object other$iunitcost = other.getIunitcost();
        if (this$iunitcost == null ? other$iunitcost != null : !this$iunitcost.equals(other$iunitcost)) return false;
        final java.lang.Object this$cvenAbbName = this.getCvenAbbName();
        final java.lang.Object other$cvenAbbName = other.getCvenAbbName();
        if (this$cvenAbbName == null ? other$cvenAbbName != null : !this$cvenAbbName.equals(other$cvenAbbName))
            return false;
        final java.lang.Object this$price = this.getPrice();
        final java.lang.Object other$price = other.getPrice();
        if (this$price == null ? other$price != null : !this$price.equals(other$price)) return false;
        final java.lang.Object this$iprice = this.getIprice();
        final java.lang.Object other$iprice = other.getIprice();
        if (this$iprice == null ? other$iprice != null : !this$iprice.equals(other$iprice)) return false;
        return true;
    }

    /**
     * Returns true for any FabricMoOrderCK or subclass instance. It is called on the other object
     * from equals.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof FabricMoOrderCK;
    }

    @java.lang.Override
    public int hashCode() {
        // The hash is folded as result*59 plus the field's hash, with 43 standing in for null. For
        // example, ccode "A" (hash 65) gives 1*59+65=124, and a null cinvCode then gives
        // 124*59+43=7359. int overflow wraps.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $ccode = this.getCcode();
        result = result * PRIME + ($ccode == null ? 43 : $ccode.hashCode());
        final java.lang.Object $cinvCode = this.getCinvCode();
        result = result * PRIME + ($cinvCode == null ? 43 : $cinvCode.hashCode());
        final java.lang.Object $cinvName = this.getCinvName();
        result = result * PRIME + ($cinvName == null ? 43 : $cinvName.hashCode());
        final java.lang.Object $cbatch = this.getCbatch();
        result = result * PRIME + ($cbatch == null ? 43 : $cbatch.hashCode());
        final java.lang.Object $iquantity = this.getIquantity();
        result = result * PRIME + ($iquantity == null ? 43 : $iquantity.hashCode());
        final java.lang.Object $iunitcost = this.getIunitcost();
        result = result * PRIME + ($iunitcost == null ? 43 : $iunitcost.hashCode());
        final java.lang.Object $cvenAbbName = this.getCvenAbbName();
        result = result * PRIME + ($cvenAbbName == null ? 43 : $cvenAbbName.hashCode());
        final java.lang.Object $price = this.getPrice();
        result = result * PRIME + ($price == null ? 43 : $price.hashCode());
        final java.lang.Object $iprice = this.getIprice();
        result = result * PRIME + ($iprice == null ? 43 : $iprice.hashCode());
        // The hash covers the same nine fields as equals, so equal rows hash alike. Changing a
        // field while the row sits in a hash-based collection leaves it under its old bucket.
        return result;
    }
}
