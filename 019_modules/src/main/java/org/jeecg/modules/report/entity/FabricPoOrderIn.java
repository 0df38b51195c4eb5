/*
 * Holds one receipt document row under a FabricPoOrder; the Swagger annotations label it as the
 * warehouse-entry record of a fabric-loss purchase order. Values go in through chainable setters
 * and come out through plain getters. equals, hashCode and toString cover all ten fields, and
 * FabricPoOrder's comparison, hashing and printing of its list depend on them.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 面料损耗-采购订单-入库
 */
@ApiModel(value = "面料损耗-采购订单-入库", description = "面料损耗-采购订单-入库")
public class FabricPoOrderIn {

  @ApiModelProperty(value = "单据号")
  private String cCode;

  @ApiModelProperty(value = "单据类型")
  private String cBusType;

  @ApiModelProperty(value = "存货编码")
  private String cInvCode;

  @ApiModelProperty(value = "颜色")
  private String cColor;

  /**
   * Quantities and price are nullable Double. The invoiced and not-invoiced pair, and the settled
   * and not-settled pair, are each stored independently, so nothing here keeps them summing to
   * iQuantity.
   */
  @ApiModelProperty(value = "入库数量")
  private Double iQuantity;

  @ApiModelProperty(value = "含税单价")
  private Double iPrice;

  @ApiModelProperty(value = "开票数量")
  private Double iQuantityInvoice;

  @ApiModelProperty(value = "未开票数量")
  private Double iQuantityNInvoice;

  @ApiModelProperty(value = "结算数量")
  private Double iQuantitySettle;

  @ApiModelProperty(value = "未结算数量")
  private Double iQuantityNSettle;

  /**
   * Each getter returns its stored value as set, or null if it was never set.
   */
  public String getCCode() {
    return cCode;
  }

  public String getCBusType() {
    return cBusType;
  }

  public String getCInvCode() {
    return cInvCode;
  }

  public String getCColor() {
    return cColor;
  }

  public Double getIQuantity() {
    return iQuantity;
  }

  public Double getIPrice() {
    return iPrice;
  }

  public Double getIQuantityInvoice() {
    return iQuantityInvoice;
  }

  public Double getIQuantityNInvoice() {
    return iQuantityNInvoice;
  }

  public Double getIQuantitySettle() {
    return iQuantitySettle;
  }

  public Double getIQuantityNSettle() {
    return iQuantityNSettle;
  }

  /**
   * Each setter returns this for chaining, for example new
   * FabricPoOrderIn().setCCode(code).setIQuantity(20.0).
   */
  public FabricPoOrderIn setCCode(final String cCode) {
    this.cCode = cCode;
    return this;
  }

  public FabricPoOrderIn setCBusType(final String cBusType) {
    this.cBusType = cBusType;
    return this;
  }

  public FabricPoOrderIn setCInvCode(final String cInvCode) {
    this.cInvCode = cInvCode;
    return this;
  }

  public FabricPoOrderIn setCColor(final String cColor) {
    this.cColor = cColor;
    return this;
  }

  public FabricPoOrderIn setIQuantity(final Double iQuantity) {
    this.iQuantity = iQuantity;
    return this;
  }

  public FabricPoOrderIn setIPrice(final Double iPrice) {
    this.iPrice = iPrice;
    return this;
  }

  public FabricPoOrderIn setIQuantityInvoice(final Double iQuantityInvoice) {
    this.iQuantityInvoice = iQuantityInvoice;
    return this;
  }

  public FabricPoOrderIn setIQuantityNInvoice(final Double iQuantityNInvoice) {
    this.iQuantityNInvoice = iQuantityNInvoice;
    return this;
  }

  public FabricPoOrderIn setIQuantitySettle(final Double iQuantitySettle) {
    this.iQuantitySettle = iQuantitySettle;
    return this;
  }

  public FabricPoOrderIn setIQuantityNSettle(final Double iQuantityNSettle) {
    this.iQuantityNSettle = iQuantityNSettle;
    return this;
  }

  @Override
  public String toString() {
    // Called for each element when the parent FabricPoOrder prints its list. Null fields print as
    // "null".
    return "FabricPoOrderIn(cCode=" + this.getCCode() + ", cBusType=" + this.getCBusType()
        + ", cInvCode=" + this.getCInvCode() + ", cColor=" + this.getCColor() + ", iQuantity="
        + this.getIQuantity() + ", iPrice=" + this.getIPrice() + ", iQuantityInvoice="
        + this.getIQuantityInvoice() + ", iQuantityNInvoice=" + this.getIQuantityNInvoice()
        + ", iQuantitySettle=" + this.getIQuantitySettle() + ", iQuantityNSettle="
        + this.getIQuantityNSettle() + ")";
  }

  @Override
  public boolean equals(final Object o) {
    // The same object counts as equal without any field being checked.
    if (o == this) {
      return true;
    }
    // Rejects null and objects of other types, because instanceof is false for null.
    if (!(o instanceof FabricPoOrderIn)) {
      return false;
    }
    final FabricPoOrderIn other = (FabricPoOrderIn) o;
    // The reverse canEqual check keeps equality symmetric with subclasses that narrow canEqual.
    if (!other.canEqual(this)) {
      return false;
    }
    // Fields are compared null-safely. Double.equals counts NaN as equal to NaN and 0.0 as unequal
    // to -0.0, and floating-point results such as 0.1+0.2 versus 0.3 also make two rows unequal.
    final Object this$iQuantity = this.getIQuantity();
    final Object other$iQuantity = other.getIQuantity();
    if (this$iQuantity == null ? other$iQuantity != null
        : !this$iQuantity.equals(other$iQuantity)) {
      return false;
    }
    final Object this$iPrice = this.getIPrice();
    final Object other$iPrice = other.getIPrice();
    if (this$iPrice == null ? other$iPrice != null : !this$iPrice.equals(other$iPrice)) {
      return false;
    }
    final Object this$iQuantityInvoice = this.getIQuantityInvoice();
    final Object other$iQuantityInvoice = other.getIQuantityInvoice();
    if (this$iQuantityInvoice == null ? other$iQuantityInvoice != null
        : !this$iQuantityInvoice.equals(other$iQuantityInvoice)) {
      return false;
    }
    final Object this$iQuantityNInvoice = this.getIQuantityNInvoice();
    final Object other$iQuantityNInvoice = other.getIQuantityNInvoice();
    if (this$iQuantityNInvoice == null ? other$iQuantityNInvoice != null
        : !this$iQuantityNInvoice.equals(other$iQuantityNInvoice)) {
      return false;
    }
    final Object this$iQuantitySettle = this.getIQuantitySettle();
    final Object other$iQuantitySettle = other.getIQuantitySettle();
    if (this$iQuantitySettle == null ? other$iQuantitySettle != null
        : !this$iQuantitySettle.equals(other$iQuantitySettle)) {
      return false;
    }
    final Object this$iQuantityNSettle = this.getIQuantityNSettle();
    final Object other$iQuantityNSettle = other.getIQuantityNSettle();
    if (this$iQuantityNSettle == null ? other$iQuantityNSettle != null
        : !this$iQuantityNSettle.equals(other$iQuantityNSettle)) {
      return false;
    }
    // String fields compare by exact content, with a null matching only another null.
    final Object this$cCode = this.getCCode();
    final Object other$cCode = other.getCCode();
    if (this$cCode == null ? other$cCode != null : !this$cCode.equals(other$cCode)) {
      return false;
    }
    final Object this$cBusType = this.getCBusType();
    final Object other$cBusType = other.getCBusType();
    if (this$cBusType == null ? other$cBusType != null
        : !this$cBusType.equals(other$cBusType)) {
      return false;
    }
    final Object this$cInvCode = this.getCInvCode();
    final Object other$cInvCode = other.getCInvCode();
    if (this$cInvCode == null ? other$cInvCode != null
        : !this$cInvCode.equals(other$cInvCode)) {
      return false;
    }
    final Object this$cColor = this.getCColor();
    final Object other$cColor = other.getCColor();
    if (this$cColor == null ? other$cColor != null : !this$cColor.equals(other$cColor)) {
      return false;
    }
    // Reached only when all ten fields have matched.
    return true;
  }

  /**
   * equals invokes this on its argument. A subclass can override it to reject instances of the
   * base class.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof FabricPoOrderIn;
  }

  @Override
  public int hashCode() {
    // Folds in the fields in the order equals checks them, as result = result*59 + field hash,
    // using 43 for a null field and letting int overflow wrap. With all ten fields null, the
    // sequence starts 102, then 6061.
    final int PRIME = 59;
    int result = 1;
    final Object $iQuantity = this.getIQuantity();
    result = result * PRIME + ($iQuantity == null ? 43 : $iQuantity.hashCode());
    final Object $iPrice = this.getIPrice();
    result = result * PRIME + ($iPrice == null ? 43 : $iPrice.hashCode());
    final Object $iQuantityInvoice = this.getIQuantityInvoice();
    result = result * PRIME + ($iQuantityInvoice == null ? 43 : $iQuantityInvoice.hashCode());
    final Object $iQuantityNInvoice = this.getIQuantityNInvoice();
    result =
        result * PRIME + ($iQuantityNInvoice == null ? 43 : $iQuantityNInvoice.hashCode());
    final Object $iQuantitySettle = this.getIQuantitySettle();
    result = result * PRIME + ($iQuantitySettle == null ? 43 : $iQuantitySettle.hashCode());
    final Object $iQuantityNSettle = this.getIQuantityNSettle();
    result = result * PRIME + ($iQuantityNSettle == null ? 43 : $iQuantityNSettle.hashCode());
    final Object $cCode = this.getCCode();
    result = result * PRIME + ($cCode == null ? 43 : $cCode.hashCode());
    final Object $cBusType = this.getCBusType();
    result = result * PRIME + ($cBusType == null ? 43 : $cBusType.hashCode());
    final Object $cInvCode = this.getCInvCode();
    result = result * PRIME + ($cInvCode == null ? 43 : $cInvCode.hashCode());
    final Object $cColor = this.getCColor();
    result = result * PRIME + ($cColor == null ? 43 : $cColor.hashCode());
    // Reads exactly the fields equals compares, so rows that compare equal hash alike and the
    // parent's list hash stays consistent with its list equality.
    return result;
  }
}
