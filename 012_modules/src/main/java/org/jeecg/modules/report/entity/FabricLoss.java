/*
 * Holds one row of a fabric-loss report: order and scheduling identifiers, people, two cost
 * figures kept as text, a date, and three lists of linked purchase and outsourced order records.
 * The fluent setters return the same instance, so a caller can fill a row in one chained
 * expression. Getters hand back the stored references, including the Date and the lists, without
 * copying them. equals, hashCode and toString cover all fifteen fields in declaration order, with
 * null treated as an ordinary value. The date's annotations fix its JSON and request-binding text
 * to yyyy-MM-dd.
 */
package org.jeecg.modules.report.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 获取面料损耗
 */
public class FabricLoss {
    /**
     * 销售订单号
     */
    private String csoCode;
    /**
     * 排产单号
     */
    private String cDefine22;
    /**
     * 团队
     */
    private String cPersonName;
    /**
     * 跟单员
     */
    private String planner;
    /**
     * 服饰编码
     */
    private String number;
    /**
     * 服饰名称
     */
    private String outboundNumber;
    /**
     * 制单人
     */
    private String makingPeople;
    /**
     * 实际成本
     */
    private String actualPrice;
    /**
     * 标准成本
     */
    private String price;
    /**
     * 合同号
     */
    private String contractNo;
    /**
     * 采购单号
     */
    private String orderCode;
    /**
     * 日期
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private Date dateTime;

    /**
     * 采购单超链接数据
     */
    List<FabricPoOrder> fabricPoOrderList;

    /**
     * 委外订单超链接数据 (红色)
     */
    List<FabricOMOrder> fabricOMOrderList1;

    /**
     * 委外订单超链接数据 (非红色)
     */
    List<FabricOMOrder> fabricOMOrderList2;

    /**
     * Getters return the field itself. A caller holding the returned List or Date shares state
     * with this row, and changes made through it show up in this row's equals, hashCode and
     * toString.
     */
    public String getCsoCode() {
        return csoCode;
    }

    public String getCDefine22() {
        return cDefine22;
    }

    public String getCPersonName() {
        return cPersonName;
    }

    public String getPlanner() {
        return planner;
    }

    public String getNumber() {
        return number;
    }

    public String getOutboundNumber() {
        return outboundNumber;
    }

    public String getMakingPeople() {
        return makingPeople;
    }

    /**
     * actualPrice and price are strings, so any arithmetic on them must parse them first. equals
     * compares them as text, so "12.5" and "12.50" count as different values.
     */
    public String getActualPrice() {
        return actualPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public List<FabricPoOrder> getFabricPoOrderList() {
        return fabricPoOrderList;
    }

    public List<FabricOMOrder> getFabricOMOrderList1() {
        return fabricOMOrderList1;
    }

    public List<FabricOMOrder> getFabricOMOrderList2() {
        return fabricOMOrderList2;
    }

    /**
     * Each setter assigns its argument and returns this, which allows chains such as new
     * FabricLoss().setCsoCode(a).setPrice(b). No setter validates or trims its argument, and null
     * is stored as given.
     */
    public FabricLoss setCsoCode(final String csoCode) {
        this.csoCode = csoCode;
        return this;
    }

    public FabricLoss setCDefine22(final String cDefine22) {
        this.cDefine22 = cDefine22;
        return this;
    }

    public FabricLoss setCPersonName(final String cPersonName) {
        this.cPersonName = cPersonName;
        return this;
    }

    public FabricLoss setPlanner(final String planner) {
        this.planner = planner;
        return this;
    }

    public FabricLoss setNumber(final String number) {
        this.number = number;
        return this;
    }

    public FabricLoss setOutboundNumber(final String outboundNumber) {
        this.outboundNumber = outboundNumber;
        return this;
    }

    public FabricLoss setMakingPeople(final String makingPeople) {
        this.makingPeople = makingPeople;
        return this;
    }

    public FabricLoss setActualPrice(final String actualPrice) {
        this.actualPrice = actualPrice;
        return this;
    }

    public FabricLoss setPrice(final String price) {
        this.price = price;
        return this;
    }

    public FabricLoss setContractNo(final String contractNo) {
        this.contractNo = contractNo;
        return this;
    }

    public FabricLoss setOrderCode(final String orderCode) {
        this.orderCode = orderCode;
        return this;
    }

    /**
     * Repeating the field's annotation here applies the same yyyy-MM-dd pattern and GMT+8 zone
     * when Jackson fills the date through this setter. The resulting Date is midnight of that day
     * in GMT+8.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    public FabricLoss setDateTime(final Date dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    /**
     * The list is stored by reference and not copied. The three list fields have no access
     * modifier, so code in the same package can also read or replace them without going through
     * these methods.
     */
    public FabricLoss setFabricPoOrderList(final List<FabricPoOrder> fabricPoOrderList) {
        this.fabricPoOrderList = fabricPoOrderList;
        return this;
    }

    public FabricLoss setFabricOMOrderList1(final List<FabricOMOrder> fabricOMOrderList1) {
        this.fabricOMOrderList1 = fabricOMOrderList1;
        return this;
    }

    public FabricLoss setFabricOMOrderList2(final List<FabricOMOrder> fabricOMOrderList2) {
        this.fabricOMOrderList2 = fabricOMOrderList2;
        return this;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Builds the text from the getters in declaration order. Null fields print as "null", and
        // each list prints through its own toString, so the output includes every linked order
        // record and grows with the lists.
        return "FabricLoss(" +
                "csoCode=" + this.getCsoCode() +
                ", cDefine22=" + this.getCDefine22() +
                ", cPersonName=" + this.getCPersonName() +
                ", planner=" + this.getPlanner() +
                ", number=" + this.getNumber() +
                ", outboundNumber=" + this.getOutboundNumber() +
                ", makingPeople=" + this.getMakingPeople() +
                ", actualPrice=" + this.getActualPrice() +
                ", price=" + this.getPrice() +
                ", contractNo=" + this.getContractNo() +
                ", orderCode=" + this.getOrderCode() +
                ", dateTime=" + this.getDateTime() +
                ", fabricPoOrderList=" + this.getFabricPoOrderList() +
                ", fabricOMOrderList1=" + this.getFabricOMOrderList1() +
                ", fabricOMOrderList2=" + this.getFabricOMOrderList2() +
                ")";
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        // instanceof is false for null as well as for other types, so equals(null) returns false
        // without a separate null check.
        if (!(o instanceof FabricLoss)) return false;
        final FabricLoss other = (FabricLoss) o;
        // Asks the other object whether it accepts this one. If a subclass overrides canEqual to
        // require its own type, a plain FabricLoss and that subclass compare unequal from either
        // side, which keeps equality symmetric.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$csoCode = this.getCsoCode();
        final java.lang.Object other$csoCode = other.getCsoCode();
        // Each field test treats two nulls as equal and a null against a non-null as unequal. The
        // method returns false at the first mismatch, checking fields in declaration order.
        if (this$csoCode == null ? other$csoCode != null : !this$csoCode.equals(other$csoCode)) return false;
        final java.lang.Object this$cDefine22 = this.getCDefine22();
        final java.lang.Object other$cDefine22 = other.getCDefine22();
        if (this$cDefine22 == null ? other$cDefine22 != null : !this$cDefine22.equals(other$cDefine22)) return false;
        final java.lang.Object this$cPersonName = this.getCPersonName();
        final java.lang.Object other$cPersonName = other.getCPersonName();
        if (this$cPersonName == null ? other$cPersonName != null : !this$cPersonName.equals(other$cPersonName))
            return false;
        final java.lang.Object this$planner = this.getPlanner();
        final java.lang.Object other$planner = other.getPlanner();
        if (this$planner == null ? other$planner != null : !this$planner.equals(other$planner)) return false;
        final java.lang.Object this$number = this.getNumber();
        final java.lang.Object other$number = other.getNumber();
        if (this$number == null ? other$number != null : !this$number.equals(other$number)) return false;
        final java.lang.Object this$outboundNumber = this.getOutboundNumber();
        final java.lang.Object other$outboundNumber = other.getOutboundNumber();
        if (this$outboundNumber == null ? other$outboundNumber != null : !this$outboundNumber.equals(other$outboundNumber))
            return false;
        final java.lang.Object this$makingPeople = this.getMakingPeople();
        final java.lang.Object other$makingPeople = other.getMakingPeople();
        if (this$makingPeople == null ? other$makingPeople != null : !this$makingPeople.equals(other$makingPeople))
            return false;
        final java.lang.Object this$actualPrice = this.getActualPrice();
        final java.lang.Object other$actualPrice = other.getActualPrice();
        if (this$actualPrice == null ? other$actualPrice != null : !this$actualPrice.equals(other$actualPrice))
            return false;
        final java.lang.Object this$price = this.getPrice();
        final java.lang.Object other$price = other.getPrice();
        if (this$price == null ? other$price != null : !this$price.equals(other$price)) return false;
        final java.lang.Object this$contractNo = this.getContractNo();
        final java.lang.Object other$contractNo = other.getContractNo();
        if (this$contractNo == null ? other$contractNo != null : !this$contractNo.equals(other$contractNo))
            return false;
        final java.lang.Object this$orderCode = this.getOrderCode();
        final java.lang.Object other$orderCode = other.getOrderCode();
        if (this$orderCode == null ? other$orderCode != null : !this$orderCode.equals(other$orderCode)) return false;
        final java.lang.Object this$dateTime = this.getDateTime();
        final java.lang.Object other$dateTime = other.getDateTime();
        // Date.equals compares millisecond instants. Two dates on the same calendar day but at
        // different times are therefore unequal, even though their yyyy-MM-dd JSON text is
        // identical.
        if (this$dateTime == null ? other$dateTime != null : !this$dateTime.equals(other$dateTime)) return false;
        final java.lang.Object this$fabricPoOrderList = this.getFabricPoOrderList();
        final java.lang.Object other$fabricPoOrderList = other.getFabricPoOrderList();
        // List.equals compares size and then elements pairwise in order, using the element
        // classes' own equals. The same orders held in a different sequence make two rows unequal.
        if (this$fabricPoOrderList == null ? other$fabricPoOrderList != null : !this$fabricPoOrderList.equals(other$fabricPoOrderList))
            return false;
        final java.lang.Object this$fabricOMOrderList1 = this.getFabricOMOrderList1();
        final java.lang.Object other$fabricOMOrderList1 = other.getFabricOMOrderList1();
        if (this$fabricOMOrderList1 == null ? other$fabricOMOrderList1 != null : !this$fabricOMOrderList1.equals(other$fabricOMOrderList1))
            return false;
        final java.lang.Object this$fabricOMOrderList2 = this.getFabricOMOrderList2();
        final java.lang.Object other$fabricOMOrderList2 = other.getFabricOMOrderList2();
        if (this$fabricOMOrderList2 == null ? other$fabricOMOrderList2 != null : !this$fabricOMOrderList2.equals(other$fabricOMOrderList2))
            return false;
        return true;
    }

    /**
     * Accepts any FabricLoss, including subclasses; equals calls it on the other object so that a
     * subclass can narrow it.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof FabricLoss;
    }

    @java.lang.Override
    public int hashCode() {
        // The hash starts at 1, and for each field in declaration order it becomes result*59 plus
        // the field's hash, or 43 when the field is null. For example, if csoCode and cDefine22
        // are null, the result is 1*59+43=102 and then 102*59+43=6061. int overflow wraps
        // silently.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $csoCode = this.getCsoCode();
        result = result * PRIME + ($csoCode == null ? 43 : $csoCode.hashCode());
        final java.lang.Object $cDefine22 = this.getCDefine22();
        result = result * PRIME + ($cDefine22 == null ? 43 : $cDefine22.hashCode());
        final java.lang.Object $cPersonName = this.getCPersonName();
        result = result * PRIME + ($cPersonName == null ? 43 : $cPersonName.hashCode());
        final java.lang.Object $planner = this.getPlanner();
        result = result * PRIME + ($planner == null ? 43 : $planner.hashCode());
        final java.lang.Object $number = this.getNumber();
        result = result * PRIME + ($number == null ? 43 : $number.hashCode());
        final java.lang.Object $outboundNumber = this.getOutboundNumber();
        result = result * PRIME + ($outboundNumber == null ? 43 : $outboundNumber.hashCode());
        final java.lang.Object $makingPeople = this.getMakingPeople();
        result = result * PRIME + ($makingPeople == null ? 43 : $makingPeople.hashCode());
        final java.lang.Object $actualPrice = this.getActualPrice();
        result = result * PRIME + ($actualPrice == null ? 43 : $actualPrice.hashCode());
        final java.lang.Object $price = this.getPrice();
        result = result * PRIME + ($price == null ? 43 : $price.hashCode());
        final java.lang.Object $contractNo = this.getContractNo();
        result = result * PRIME + ($contractNo == null ? 43 : $contractNo.hashCode());
        final java.lang.Object $orderCode = this.getOrderCode();
        result = result * PRIME + ($orderCode == null ? 43 : $orderCode.hashCode());
        final java.lang.Object $dateTime = this.getDateTime();
        result = result * PRIME + ($dateTime == null ? 43 : $dateTime.hashCode());
        final java.lang.Object $fabricPoOrderList = this.getFabricPoOrderList();
        result = result * PRIME + ($fabricPoOrderList == null ? 43 : $fabricPoOrderList.hashCode());
        final java.lang.Object $fabricOMOrderList1 = this.getFabricOMOrderList1();
        result = result * PRIME + ($fabricOMOrderList1 == null ? 43 : $fabricOMOrderList1.hashCode());
        final java.lang.Object $fabricOMOrderList2 = this.getFabricOMOrderList2();
        result = result * PRIME + ($fabricOMOrderList2 == null ? 43 : $fabricOMOrderList2.hashCode());
        // The same fields feed both equals and the hash, so equal rows hash alike. If any field,
        // or a returned list or Date, changes after the row is placed in a HashSet or used as a
        // HashMap key, the row stays filed under its old hash.
        return result;
    }
}
