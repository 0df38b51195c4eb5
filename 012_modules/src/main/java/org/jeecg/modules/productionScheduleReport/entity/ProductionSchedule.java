/*
 * Holds one row of a production progress report: order, customer, item, quantity, price and
 * invoicing values kept as text, an optional picture as raw bytes with its id, and two lists of
 * child rows for outsourced-order and purchase-order data. Callers fill the row through setters
 * and read it through getters, and the object does no parsing or checking of any value. equals,
 * hashCode and toString all read every field through the getters in the same fixed order, so the
 * three stay consistent with each other. The picture array and the two lists are held by
 * reference, so changes a caller makes to them later show up in the row.
 */
package org.jeecg.modules.productionScheduleReport.entity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

/**
 * 生产进度报表
 */
public class ProductionSchedule {

    @ApiModelProperty(value = "部门")
    private String cDepName;

    @ApiModelProperty(value = "业务员")
    private String cPersonName;

    @ApiModelProperty(value = "销售订单号")
    private String cSOCode;

    @ApiModelProperty(value = "计划单号")
    private String planCode;

    @ApiModelProperty(value = "客户")
    private String cCusName;

    @ApiModelProperty(value = "成衣加工厂")
    private String cDefine12;

    @ApiModelProperty(value = "存货编码")
    private String cInvCode;

    @ApiModelProperty(value = "存货名称")
    private String cInvName;

    @ApiModelProperty(value = "款号")
    private String itemNumber;

    @ApiModelProperty(value = "颜色")
    private String color;

    /**
     * Both dates are kept as plain strings, so no format is enforced and any comparison or sorting
     * by date elsewhere is done on text unless the caller parses it first.
     */
    @ApiModelProperty(value = "交期")
    private String dPreDateBT;

    @ApiModelProperty(value = "订单日期")
    private String dDate;

    /**
     * Quantities, prices and totals are stored as strings rather than numbers, so equals and
     * hashCode treat them as text: "10" and "10.0" count as different values even though they are
     * numerically equal.
     */
    @ApiModelProperty(value = "订单数量")
    private String iQuantity;

    @ApiModelProperty(value = "原币含税单价")
    private String iTaxUnitPrice;

    @ApiModelProperty(value = "总额（原币）")
    private String totalSum;

    @ApiModelProperty(value = "单价（本币）")
    private String bbPrice;

    @ApiModelProperty(value = "总额（本币）")
    private String iNatSum;

    @ApiModelProperty(value = "实际发票成本")
    private String icostsum;

    @ApiModelProperty(value = "已出库数量")
    private String foutquantity;

    @ApiModelProperty(value = "累计开票数量")
    private String iKPQuantity;

    @ApiModelProperty(value = "累计开票金额")
    private String iKPMoney;

    /**
     * The id and the byte array are independent fields; nothing here requires one to be set when
     * the other is, so either may be null on its own.
     */
    @ApiModelProperty(value = "图片id")
    private  String pictureId;

    /**
     * Raw image bytes; equals, hashCode and toString treat this field by array content through
     * java.util.Arrays rather than by reference.
     */
    @ApiModelProperty(value = "图片流")
    private byte[] picture;

    /**
     * Child rows from outsourcing orders; null and an empty list are distinct states, and equals
     * treats them as unequal.
     */
    @ApiModelProperty(value = "生产进度报表（委外订单数据）")
    private List<ProductionScheduleWeiWai> productionScheduleWeiWai;

    /**
     * Child rows from purchase orders; the field name starts with a capital letter, and toString
     * prints it that way, unlike the other field names.
     */
    @ApiModelProperty(value = "生产进度报表（采购订单数据）")
    private List<ProductionScheduleCaiGou> ProductionScheduleCaiGou;

    /**
     * Getters return the stored value directly with no defaulting, so any field never set comes
     * back as null.
     */
    public String getCDepName() {
        return this.cDepName;
    }

    public String getCPersonName() {
        return this.cPersonName;
    }

    public String getCSOCode() {
        return this.cSOCode;
    }

    public String getPlanCode() {
        return this.planCode;
    }

    public String getCCusName() {
        return this.cCusName;
    }

    public String getCDefine12() {
        return this.cDefine12;
    }

    public String getCInvCode() {
        return this.cInvCode;
    }

    public String getCInvName() {
        return this.cInvName;
    }

    public String getItemNumber() {
        return this.itemNumber;
    }

    public String getColor() {
        return this.color;
    }

    public String getDPreDateBT() {
        return this.dPreDateBT;
    }

    public String getDDate() {
        return this.dDate;
    }

    public String getIQuantity() {
        return this.iQuantity;
    }

    public String getITaxUnitPrice() {
        return this.iTaxUnitPrice;
    }

    public String getTotalSum() {
        return this.totalSum;
    }

    public String getBbPrice() {
        return this.bbPrice;
    }

    public String getINatSum() {
        return this.iNatSum;
    }

    public String getIcostsum() {
        return this.icostsum;
    }

    public String getFoutquantity() {
        return this.foutquantity;
    }

    public String getIKPQuantity() {
        return this.iKPQuantity;
    }

    public String getIKPMoney() {
        return this.iKPMoney;
    }

    public String getPictureId() {
        return this.pictureId;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the returned bytes changes this
     * row and its hash code.
     */
    public byte[] getPicture() {
        return this.picture;
    }

    /**
     * Returns the live list reference; adding or removing elements through it alters this row's
     * equality and hash code.
     */
    public List<ProductionScheduleWeiWai> getProductionScheduleWeiWai() {
        return this.productionScheduleWeiWai;
    }

    public List<ProductionScheduleCaiGou> getProductionScheduleCaiGou() {
        return this.ProductionScheduleCaiGou;
    }

    /**
     * Setters store the argument as given, with no trimming, validation or null check.
     */
    public void setCDepName(final String cDepName) {
        this.cDepName = cDepName;
    }

    public void setCPersonName(final String cPersonName) {
        this.cPersonName = cPersonName;
    }

    public void setCSOCode(final String cSOCode) {
        this.cSOCode = cSOCode;
    }

    public void setPlanCode(final String planCode) {
        this.planCode = planCode;
    }

    public void setCCusName(final String cCusName) {
        this.cCusName = cCusName;
    }

    public void setCDefine12(final String cDefine12) {
        this.cDefine12 = cDefine12;
    }

    public void setCInvCode(final String cInvCode) {
        this.cInvCode = cInvCode;
    }

    public void setCInvName(final String cInvName) {
        this.cInvName = cInvName;
    }

    public void setItemNumber(final String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setDPreDateBT(final String dPreDateBT) {
        this.dPreDateBT = dPreDateBT;
    }

    public void setDDate(final String dDate) {
        this.dDate = dDate;
    }

    public void setIQuantity(final String iQuantity) {
        this.iQuantity = iQuantity;
    }

    public void setITaxUnitPrice(final String iTaxUnitPrice) {
        this.iTaxUnitPrice = iTaxUnitPrice;
    }

    public void setTotalSum(final String totalSum) {
        this.totalSum = totalSum;
    }

    public void setBbPrice(final String bbPrice) {
        this.bbPrice = bbPrice;
    }

    public void setINatSum(final String iNatSum) {
        this.iNatSum = iNatSum;
    }

    public void setIcostsum(final String icostsum) {
        this.icostsum = icostsum;
    }

    public void setFoutquantity(final String foutquantity) {
        this.foutquantity = foutquantity;
    }

    public void setIKPQuantity(final String iKPQuantity) {
        this.iKPQuantity = iKPQuantity;
    }

    public void setIKPMoney(final String iKPMoney) {
        this.iKPMoney = iKPMoney;
    }

    public void setPictureId(final String pictureId) {
        this.pictureId = pictureId;
    }

    /**
     * Keeps the caller's array reference, so later edits to that array by the caller are visible
     * through this row.
     */
    public void setPicture(final byte[] picture) {
        this.picture = picture;
    }

    /**
     * Stores the caller's list reference; a row placed in a hash-based collection must not have
     * this list changed afterwards, or its hash code will no longer match its bucket.
     */
    public void setProductionScheduleWeiWai(final List<ProductionScheduleWeiWai> productionScheduleWeiWai) {
        this.productionScheduleWeiWai = productionScheduleWeiWai;
    }

    public void setProductionScheduleCaiGou(final List<ProductionScheduleCaiGou> ProductionScheduleCaiGou) {
        this.ProductionScheduleCaiGou = ProductionScheduleCaiGou;
    }

    /**
     * Two rows are equal only when every one of the twenty-five fields matches; the method returns
     * false at the first field that differs, checking them in declaration order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductionSchedule)) return false;
        final ProductionSchedule other = (ProductionSchedule) o;
        // Asking the other object's canEqual about this one makes equality symmetric when a
        // subclass narrows canEqual: a subclass instance can refuse to equal a plain row even
        // though it passes the instanceof test above.
        if (!other.canEqual(this)) return false;
        final Object this$cDepName = this.getCDepName();
        final Object other$cDepName = other.getCDepName();
        // Null-safe pattern used for every object field: two nulls match, a null and a non-null
        // never match, and otherwise the value's own equals decides.
        if (this$cDepName == null ? other$cDepName != null : !this$cDepName.equals(other$cDepName)) return false;
        final Object this$cPersonName = this.getCPersonName();
        final Object other$cPersonName = other.getCPersonName();
        if (this$cPersonName == null ? other$cPersonName != null : !this$cPersonName.equals(other$cPersonName))
            return false;
        final Object this$cSOCode = this.getCSOCode();
        final Object other$cSOCode = other.getCSOCode();
        if (this$cSOCode == null ? other$cSOCode != null : !this$cSOCode.equals(other$cSOCode)) return false;
        final Object this$planCode = this.getPlanCode();
        final Object other$planCode = other.getPlanCode();
        if (this$planCode == null ? other$planCode != null : !this$planCode.equals(other$planCode)) return false;
        final Object this$cCusName = this.getCCusName();
        final Object other$cCusName = other.getCCusName();
        if (this$cCusName == null ? other$cCusName != null : !this$cCusName.equals(other$cCusName)) return false;
        final Object this$cDefine12 = this.getCDefine12();
        final Object other$cDefine12 = other.getCDefine12();
        if (this$cDefine12 == null ? other$cDefine12 != null : !this$cDefine12.equals(other$cDefine12)) return false;
        final Object this$cInvCode = this.getCInvCode();
        final Object other$cInvCode = other.getCInvCode();
        if (this$cInvCode == null ? other$cInvCode != null : !this$cInvCode.equals(other$cInvCode)) return false;
        final Object this$cInvName = this.getCInvName();
        final Object other$cInvName = other.getCInvName();
        if (this$cInvName == null ? other$cInvName != null : !this$cInvName.equals(other$cInvName)) return false;
        final Object this$itemNumber = this.getItemNumber();
        final Object other$itemNumber = other.getItemNumber();
        if (this$itemNumber == null ? other$itemNumber != null : !this$itemNumber.equals(other$itemNumber))
            return false;
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        if (this$color == null ? other$color != null : !this$color.equals(other$color)) return false;
        final Object this$dPreDateBT = this.getDPreDateBT();
        final Object other$dPreDateBT = other.getDPreDateBT();
        if (this$dPreDateBT == null ? other$dPreDateBT != null : !this$dPreDateBT.equals(other$dPreDateBT))
            return false;
        final Object this$dDate = this.getDDate();
        final Object other$dDate = other.getDDate();
        if (this$dDate == null ? other$dDate != null : !this$dDate.equals(other$dDate)) return false;
        final Object this$iQuantity = this.getIQuantity();
        final Object other$iQuantity = other.getIQuantity();
        // The numeric columns go through the same string comparison, so values differing only in
        // formatting, such as trailing zeros, make two rows unequal.
        if (this$iQuantity == null ? other$iQuantity != null : !this$iQuantity.equals(other$iQuantity)) return false;
        final Object this$iTaxUnitPrice = this.getITaxUnitPrice();
        final Object other$iTaxUnitPrice = other.getITaxUnitPrice();
        if (this$iTaxUnitPrice == null ? other$iTaxUnitPrice != null : !this$iTaxUnitPrice.equals(other$iTaxUnitPrice))
            return false;
        final Object this$totalSum = this.getTotalSum();
        final Object other$totalSum = other.getTotalSum();
        if (this$totalSum == null ? other$totalSum != null : !this$totalSum.equals(other$totalSum)) return false;
        final Object this$bbPrice = this.getBbPrice();
        final Object other$bbPrice = other.getBbPrice();
        if (this$bbPrice == null ? other$bbPrice != null : !this$bbPrice.equals(other$bbPrice)) return false;
        final Object this$iNatSum = this.getINatSum();
        final Object other$iNatSum = other.getINatSum();
        if (this$iNatSum == null ? other$iNatSum != null : !this$iNatSum.equals(other$iNatSum)) return false;
        final Object this$icostsum = this.getIcostsum();
        final Object other$icostsum = other.getIcostsum();
        if (this$icostsum == null ? other$icostsum != null : !this$icostsum.equals(other$icostsum)) return false;
        final Object this$foutquantity = this.getFoutquantity();
        final Object other$foutquantity = other.getFoutquantity();
        if (this$foutquantity == null ? other$foutquantity != null : !this$foutquantity.equals(other$foutquantity))
            return false;
        final Object this$iKPQuantity = this.getIKPQuantity();
        final Object other$iKPQuantity = other.getIKPQuantity();
        if (this$iKPQuantity == null ? other$iKPQuantity != null : !this$iKPQuantity.equals(other$iKPQuantity))
            return false;
        final Object this$iKPMoney = this.getIKPMoney();
        final Object other$iKPMoney = other.getIKPMoney();
        if (this$iKPMoney == null ? other$iKPMoney != null : !this$iKPMoney.equals(other$iKPMoney)) return false;
        final Object this$pictureId = this.getPictureId();
        final Object other$pictureId = other.getPictureId();
        if (this$pictureId == null ? other$pictureId != null : !this$pictureId.equals(other$pictureId)) return false;
        // Arrays.equals compares byte by byte and treats two null arrays as equal, so identical
        // images held in separate arrays still match.
        if (!Arrays.equals(this.getPicture(), other.getPicture())) return false;
        final Object this$productionScheduleWeiWai = this.getProductionScheduleWeiWai();
        final Object other$productionScheduleWeiWai = other.getProductionScheduleWeiWai();
        // List.equals compares element by element in order, so the result depends on the equals of
        // the child row type and on both lists having the same order.
        if (this$productionScheduleWeiWai == null ? other$productionScheduleWeiWai != null : !this$productionScheduleWeiWai.equals(other$productionScheduleWeiWai))
            return false;
        final Object this$ProductionScheduleCaiGou = this.getProductionScheduleCaiGou();
        final Object other$ProductionScheduleCaiGou = other.getProductionScheduleCaiGou();
        if (this$ProductionScheduleCaiGou == null ? other$ProductionScheduleCaiGou != null : !this$ProductionScheduleCaiGou.equals(other$ProductionScheduleCaiGou))
            return false;
        // Reached only when all fields have matched.
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass; a subclass that overrides it to
     * accept only its own type stops plain rows from being equal to it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ProductionSchedule;
    }

    /**
     * Folds every field that equals compares into one int, in the same order, so equal rows always
     * produce equal hash codes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 59 and adds the next field's hash, and int
        // overflow wraps silently. For example, if the first two fields are null: 1 * 59 + 43 =
        // 102, then 102 * 59 + 43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $cDepName = this.getCDepName();
        // A null field adds the constant 43 instead of calling hashCode, so rows with nulls still
        // hash without throwing.
        result = result * PRIME + ($cDepName == null ? 43 : $cDepName.hashCode());
        final Object $cPersonName = this.getCPersonName();
        result = result * PRIME + ($cPersonName == null ? 43 : $cPersonName.hashCode());
        final Object $cSOCode = this.getCSOCode();
        result = result * PRIME + ($cSOCode == null ? 43 : $cSOCode.hashCode());
        final Object $planCode = this.getPlanCode();
        result = result * PRIME + ($planCode == null ? 43 : $planCode.hashCode());
        final Object $cCusName = this.getCCusName();
        result = result * PRIME + ($cCusName == null ? 43 : $cCusName.hashCode());
        final Object $cDefine12 = this.getCDefine12();
        result = result * PRIME + ($cDefine12 == null ? 43 : $cDefine12.hashCode());
        final Object $cInvCode = this.getCInvCode();
        result = result * PRIME + ($cInvCode == null ? 43 : $cInvCode.hashCode());
        final Object $cInvName = this.getCInvName();
        result = result * PRIME + ($cInvName == null ? 43 : $cInvName.hashCode());
        final Object $itemNumber = this.getItemNumber();
        result = result * PRIME + ($itemNumber == null ? 43 : $itemNumber.hashCode());
        final Object $color = this.getColor();
        result = result * PRIME + ($color == null ? 43 : $color.hashCode());
        final Object $dPreDateBT = this.getDPreDateBT();
        result = result * PRIME + ($dPreDateBT == null ? 43 : $dPreDateBT.hashCode());
        final Object $dDate = this.getDDate();
        result = result * PRIME + ($dDate == null ? 43 : $dDate.hashCode());
        final Object $iQuantity = this.getIQuantity();
        result = result * PRIME + ($iQuantity == null ? 43 : $iQuantity.hashCode());
        final Object $iTaxUnitPrice = this.getITaxUnitPrice();
        result = result * PRIME + ($iTaxUnitPrice == null ? 43 : $iTaxUnitPrice.hashCode());
        final Object $totalSum = this.getTotalSum();
        result = result * PRIME + ($totalSum == null ? 43 : $totalSum.hashCode());
        final Object $bbPrice = this.getBbPrice();
        result = result * PRIME + ($bbPrice == null ? 43 : $bbPrice.hashCode());
        final Object $iNatSum = this.getINatSum();
        result = result * PRIME + ($iNatSum == null ? 43 : $iNatSum.hashCode());
        final Object $icostsum = this.getIcostsum();
        result = result * PRIME + ($icostsum == null ? 43 : $icostsum.hashCode());
        final Object $foutquantity = this.getFoutquantity();
        result = result * PRIME + ($foutquantity == null ? 43 : $foutquantity.hashCode());
        final Object $iKPQuantity = this.getIKPQuantity();
        result = result * PRIME + ($iKPQuantity == null ? 43 : $iKPQuantity.hashCode());
        final Object $iKPMoney = this.getIKPMoney();
        result = result * PRIME + ($iKPMoney == null ? 43 : $iKPMoney.hashCode());
        final Object $pictureId = this.getPictureId();
        result = result * PRIME + ($pictureId == null ? 43 : $pictureId.hashCode());
        // Arrays.hashCode hashes the byte content and returns 0 for a null array, so a missing
        // picture adds 0 here rather than the 43 used for other null fields.
        result = result * PRIME + Arrays.hashCode(this.getPicture());
        final Object $productionScheduleWeiWai = this.getProductionScheduleWeiWai();
        // The list hash is built from the element hashes in order, so reordering child rows
        // changes this row's hash code, just as it breaks equality.
        result = result * PRIME + ($productionScheduleWeiWai == null ? 43 : $productionScheduleWeiWai.hashCode());
        final Object $ProductionScheduleCaiGou = this.getProductionScheduleCaiGou();
        result = result * PRIME + ($ProductionScheduleCaiGou == null ? 43 : $ProductionScheduleCaiGou.hashCode());
        // The result can be negative after overflow; callers should not assume a non-negative
        // value.
        return result;
    }

    /**
     * Builds a one-line description listing every field in declaration order, with null fields
     * printed as "null".
     */
    @Override
    public String toString() {
        // Arrays.toString writes out every byte of the picture as a number, so a row with an image
        // gives a very long string, and the child lists are printed through their elements' own
        // toString.
        return "ProductionSchedule(cDepName=" + this.getCDepName() + ", cPersonName=" + this.getCPersonName() + ", cSOCode=" + this.getCSOCode() + ", planCode=" + this.getPlanCode() + ", cCusName=" + this.getCCusName() + ", cDefine12=" + this.getCDefine12() + ", cInvCode=" + this.getCInvCode() + ", cInvName=" + this.getCInvName() + ", itemNumber=" + this.getItemNumber() + ", color=" + this.getColor() + ", dPreDateBT=" + this.getDPreDateBT() + ", dDate=" + this.getDDate() + ", iQuantity=" + this.getIQuantity() + ", iTaxUnitPrice=" + this.getITaxUnitPrice() + ", totalSum=" + this.getTotalSum() + ", bbPrice=" + this.getBbPrice() + ", iNatSum=" + this.getINatSum() + ", icostsum=" + this.getIcostsum() + ", foutquantity=" + this.getFoutquantity() + ", iKPQuantity=" + this.getIKPQuantity() + ", iKPMoney=" + this.getIKPMoney() + ", pictureId=" + this.getPictureId() + ", picture=" + Arrays.toString(this.getPicture()) + ", productionScheduleWeiWai=" + this.getProductionScheduleWeiWai() + ", ProductionScheduleCaiGou=" + this.getProductionScheduleCaiGou() + ")";
    }
}
