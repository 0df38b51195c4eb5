/*
 * Holds one purchase-order line of a fabric loss report, together with the receipt rows beneath
 * it; the Swagger annotations label it "fabric loss – purchase order". Callers fill it through
 * setters that each return the same object, so a row can be built in one chained expression, and
 * read it back through matching getters. Value equality and hashing cover all eighteen fields,
 * including the nested list, which is compared element by element through FabricPoOrderIn.equals.
 * toString likewise prints each nested row through its own toString.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 面料损耗-采购订单
 */
@ApiModel(value = "面料损耗-采购订单", description = "面料损耗-采购订单")
public class FabricPoOrder {

  @ApiModelProperty(value = "采购订单号")
  private String cPOID;

  @ApiModelProperty(value = "存货编码")
  private String cInvCode;

  @ApiModelProperty(value = "存货名称")
  private String cInvName;

  @ApiModelProperty(value = "批号")
  private String cBatch;

  /**
   * Quantities are boxed Double, so each one stays null until it is set. equals and hashCode treat
   * null as its own value rather than as zero.
   */
  @ApiModelProperty(value = "计划数量")
  private Double iQuantity;

  @ApiModelProperty(value = "采购入库数量")
  private Double iQuantityIn;

  /**
   * The allocated quantity is stored separately from the received quantity; this class does not
   * check that it stays within the received amount.
   */
  @ApiModelProperty(value = "分配数量")
  private Double iQuantityOut;

  @ApiModelProperty(value = "采购供应商")
  private String cVenName;

  @ApiModelProperty(value = "采购供应商缩写")
  private String cVenAbbName;

  @ApiModelProperty(value = "委外供应商")
  private String omcVenAbbName;

  /**
   * The leftover value and the loss rate are stored as given; nothing here derives them from the
   * planned, received or allocated quantities.
   */
  @ApiModelProperty(value = "余纱")
  private Double iQuantityLeft;

  @ApiModelProperty(value = "采购损耗")
  private Double iQuantityLeftRate;

  @ApiModelProperty(value = "计划号")
  private String code;

  @ApiModelProperty(value = "颜色")
  private String cColor;

  @ApiModelProperty(value = "存货自定义项1")
  private String cfree1;

  @ApiModelProperty(value = "存货自定义项2")
  private String cfree2;

  @ApiModelProperty(value = "存货自定义项3")
  private String cfree3;

  /**
   * Receipt rows under this order. The field has no access modifier, so code in the same package
   * can assign it directly without the setter. It starts as null, not as an empty list.
   */
  List<FabricPoOrderIn> fabricPoOrderInList;

  /**
   * Each getter returns its field unchanged, and a field that was never set comes back as null.
   */
  public String getCPOID() {
    return cPOID;
  }

  public String getCInvCode() {
    return cInvCode;
  }

  public String getCInvName() {
    return cInvName;
  }

  public String getCBatch() {
    return cBatch;
  }

  public Double getIQuantity() {
    return iQuantity;
  }

  public Double getIQuantityIn() {
    return iQuantityIn;
  }

  public Double getIQuantityOut() {
    return iQuantityOut;
  }

  public String getCVenName() {
    return cVenName;
  }

  public String getCVenAbbName() {
    return cVenAbbName;
  }

  public String getOmcVenAbbName() {
    return omcVenAbbName;
  }

  public Double getIQuantityLeft() {
    return iQuantityLeft;
  }

  public Double getIQuantityLeftRate() {
    return iQuantityLeftRate;
  }

  public String getCode() {
    return code;
  }

  public String getCColor() {
    return cColor;
  }

  public String getCfree1() {
    return cfree1;
  }

  public String getCfree2() {
    return cfree2;
  }

  public String getCfree3() {
    return cfree3;
  }

  /**
   * Returns the held list itself, so adding or removing rows through it changes the results of
   * this object's equals and hashCode.
   */
  public List<FabricPoOrderIn> getFabricPoOrderInList() {
    return fabricPoOrderInList;
  }

  /**
   * Each setter assigns its field and returns this. For example, new
   * FabricPoOrder().setCPOID(id).setIQuantity(100.0) yields one object with both fields set.
   */
  public FabricPoOrder setCPOID(final String cPOID) {
    this.cPOID = cPOID;
    return this;
  }

  public FabricPoOrder setCInvCode(final String cInvCode) {
    this.cInvCode = cInvCode;
    return this;
  }

  public FabricPoOrder setCInvName(final String cInvName) {
    this.cInvName = cInvName;
    return this;
  }

  public FabricPoOrder setCBatch(final String cBatch) {
    this.cBatch = cBatch;
    return this;
  }

  public FabricPoOrder setIQuantity(final Double iQuantity) {
    this.iQuantity = iQuantity;
    return this;
  }

  public FabricPoOrder setIQuantityIn(final Double iQuantityIn) {
    this.iQuantityIn = iQuantityIn;
    return this;
  }

  public FabricPoOrder setIQuantityOut(final Double iQuantityOut) {
    this.iQuantityOut = iQuantityOut;
    return this;
  }

  public FabricPoOrder setCVenName(final String cVenName) {
    this.cVenName = cVenName;
    return this;
  }

  public FabricPoOrder setCVenAbbName(final String cVenAbbName) {
    this.cVenAbbName = cVenAbbName;
    return this;
  }

  public FabricPoOrder setOmcVenAbbName(final String omcVenAbbName) {
    this.omcVenAbbName = omcVenAbbName;
    return this;
  }

  public FabricPoOrder setIQuantityLeft(final Double iQuantityLeft) {
    this.iQuantityLeft = iQuantityLeft;
    return this;
  }

  public FabricPoOrder setIQuantityLeftRate(final Double iQuantityLeftRate) {
    this.iQuantityLeftRate = iQuantityLeftRate;
    return this;
  }

  public FabricPoOrder setCode(final String code) {
    this.code = code;
    return this;
  }

  public FabricPoOrder setCColor(final String cColor) {
    this.cColor = cColor;
    return this;
  }

  public FabricPoOrder setCfree1(final String cfree1) {
    this.cfree1 = cfree1;
    return this;
  }

  public FabricPoOrder setCfree2(final String cfree2) {
    this.cfree2 = cfree2;
    return this;
  }

  public FabricPoOrder setCfree3(final String cfree3) {
    this.cfree3 = cfree3;
    return this;
  }

  /**
   * Keeps the caller's list reference, so later changes the caller makes to that list show up here
   * too. A null argument is stored as null.
   */
  public FabricPoOrder setFabricPoOrderInList(final List<FabricPoOrderIn> fabricPoOrderInList) {
    this.fabricPoOrderInList = fabricPoOrderInList;
    return this;
  }

  @Override
  public String toString() {
    // Builds the text through the getters. Null fields print as "null", and the nested list prints
    // each receipt row through FabricPoOrderIn.toString.
    return "FabricPoOrder(cPOID=" + this.getCPOID() + ", cInvCode=" + this.getCInvCode()
        + ", cInvName=" + this.getCInvName() + ", cBatch=" + this.getCBatch() + ", iQuantity="
        + this.getIQuantity() + ", iQuantityIn=" + this.getIQuantityIn() + ", iQuantityOut="
        + this.getIQuantityOut() + ", cVenName=" + this.getCVenName() + ", cVenAbbName="
        + this.getCVenAbbName() + ", omcVenAbbName=" + this.getOmcVenAbbName() + ", iQuantityLeft="
        + this.getIQuantityLeft() + ", iQuantityLeftRate=" + this.getIQuantityLeftRate()
        + ", code=" + this.getCode() + ", cColor=" + this.getCColor() + ", cfree1="
        + this.getCfree1() + ", cfree2=" + this.getCfree2() + ", cfree3=" + this.getCfree3()
        + ", fabricPoOrderInList=" + this.getFabricPoOrderInList() + ")";
  }

  @Override
  public boolean equals(final Object o) {
    // When both references point to the same object, the identity check returns early without
    // comparing every field.
    if (o == this) {
      return true;
    }
    // Null, or any argument that is not a FabricPoOrder, is unequal, because instanceof is false
    // for null.
    if (!(o instanceof FabricPoOrder)) {
      return false;
    }
    final FabricPoOrder other = (FabricPoOrder) o;
    // Asking the other object's canEqual keeps equality symmetric if a subclass overrides canEqual
    // to accept only its own type.
    if (!other.canEqual(this)) {
      return false;
    }
    // Each field is compared null-safely: two nulls match, and a single null does not. Otherwise
    // Double.equals decides, which treats NaN as equal to NaN but 0.0 as unequal to -0.0.
    final Object this$iQuantity = this.getIQuantity();
    final Object other$iQuantity = other.getIQuantity();
    if (this$iQuantity == null ? other$iQuantity != null
        : !this$iQuantity.equals(other$iQuantity)) {
      return false;
    }
    final Object this$iQuantityIn = this.getIQuantityIn();
    final Object other$iQuantityIn = other.getIQuantityIn();
    if (this$iQuantityIn == null ? other$iQuantityIn != null
        : !this$iQuantityIn.equals(other$iQuantityIn)) {
      return false;
    }
    final Object this$iQuantityOut = this.getIQuantityOut();
    final Object other$iQuantityOut = other.getIQuantityOut();
    if (this$iQuantityOut == null ? other$iQuantityOut != null
        : !this$iQuantityOut.equals(other$iQuantityOut)) {
      return false;
    }
    final Object this$iQuantityLeft = this.getIQuantityLeft();
    final Object other$iQuantityLeft = other.getIQuantityLeft();
    if (this$iQuantityLeft == null ? other$iQuantityLeft != null
        : !this$iQuantityLeft.equals(other$iQuantityLeft)) {
      return false;
    }
    final Object this$iQuantityLeftRate = this.getIQuantityLeftRate();
    final Object other$iQuantityLeftRate = other.getIQuantityLeftRate();
    if (this$iQuantityLeftRate == null ? other$iQuantityLeftRate != null
        : !this$iQuantityLeftRate.equals(other$iQuantityLeftRate)) {
      return false;
    }
    // String fields compare by exact content, so a difference in case or in trailing spaces makes
    // two orders unequal.
    final Object this$cPOID = this.getCPOID();
    final Object other$cPOID = other.getCPOID();
    if (this$cPOID == null ? other$cPOID != null : !this$cPOID.equals(other$cPOID)) {
      return false;
    }
    final Object this$cInvCode = this.getCInvCode();
    final Object other$cInvCode = other.getCInvCode();
    if (this$cInvCode == null ? other$cInvCode != null
        : !this$cInvCode.equals(other$cInvCode)) {
      return false;
    }
    final Object this$cInvName = this.getCInvName();
    final Object other$cInvName = other.getCInvName();
    if (this$cInvName == null ? other$cInvName != null
        : !this$cInvName.equals(other$cInvName)) {
      return false;
    }
    final Object this$cBatch = this.getCBatch();
    final Object other$cBatch = other.getCBatch();
    if (this$cBatch == null ? other$cBatch != null
        : !this$cBatch.equals(other$cBatch)) {
      return false;
    }
    final Object this$cVenName = this.getCVenName();
    final Object other$cVenName = other.getCVenName();
    if (this$cVenName == null ? other$cVenName != null
        : !this$cVenName.equals(other$cVenName)) {
      return false;
    }
    final Object this$cVenAbbName = this.getCVenAbbName();
    final Object other$cVenAbbName = other.getCVenAbbName();
    if (this$cVenAbbName == null ? other$cVenAbbName != null
        : !this$cVenAbbName.equals(other$cVenAbbName)) {
      return false;
    }
    final Object this$omcVenAbbName = this.getOmcVenAbbName();
    final Object other$omcVenAbbName = other.getOmcVenAbbName();
    if (this$omcVenAbbName == null ? other$omcVenAbbName != null
        : !this$omcVenAbbName.equals(other$omcVenAbbName)) {
      return false;
    }
    final Object this$code = this.getCode();
    final Object other$code = other.getCode();
    if (this$code == null ? other$code != null : !this$code.equals(other$code)) {
      return false;
    }
    final Object this$cColor = this.getCColor();
    final Object other$cColor = other.getCColor();
    if (this$cColor == null ? other$cColor != null : !this$cColor.equals(other$cColor)) {
      return false;
    }
    final Object this$cfree1 = this.getCfree1();
    final Object other$cfree1 = other.getCfree1();
    if (this$cfree1 == null ? other$cfree1 != null : !this$cfree1.equals(other$cfree1)) {
      return false;
    }
    final Object this$cfree2 = this.getCfree2();
    final Object other$cfree2 = other.getCfree2();
    if (this$cfree2 == null ? other$cfree2 != null : !this$cfree2.equals(other$cfree2)) {
      return false;
    }
    final Object this$cfree3 = this.getCfree3();
    final Object other$cfree3 = other.getCfree3();
    if (this$cfree3 == null ? other$cfree3 != null : !this$cfree3.equals(other$cfree3)) {
      return false;
    }
    // List.equals requires the same size and equal elements in the same order, so the same
    // receipts in a different order make two orders unequal.
    final Object this$fabricPoOrderInList = this.getFabricPoOrderInList();
    final Object other$fabricPoOrderInList = other.getFabricPoOrderInList();
    if (this$fabricPoOrderInList == null ? other$fabricPoOrderInList != null
        : !this$fabricPoOrderInList.equals(other$fabricPoOrderInList)) {
      return false;
    }
    // Reached only when every field has matched.
    return true;
  }

  /**
   * equals calls this on its argument. A subclass can override it to refuse equality with plain
   * FabricPoOrder instances.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof FabricPoOrder;
  }

  @Override
  public int hashCode() {
    // The hash folds in the fields in the same order as equals compares them, multiplying by 59 at
    // each step and adding 43 for a null field; int overflow simply wraps. With every field null,
    // the first two steps give 1*59+43=102 and then 102*59+43=6061.
    final int PRIME = 59;
    int result = 1;
    final Object $iQuantity = this.getIQuantity();
    result = result * PRIME + ($iQuantity == null ? 43 : $iQuantity.hashCode());
    final Object $iQuantityIn = this.getIQuantityIn();
    result = result * PRIME + ($iQuantityIn == null ? 43 : $iQuantityIn.hashCode());
    final Object $iQuantityOut = this.getIQuantityOut();
    result = result * PRIME + ($iQuantityOut == null ? 43 : $iQuantityOut.hashCode());
    final Object $iQuantityLeft = this.getIQuantityLeft();
    result = result * PRIME + ($iQuantityLeft == null ? 43 : $iQuantityLeft.hashCode());
    final Object $iQuantityLeftRate = this.getIQuantityLeftRate();
    result =
        result * PRIME + ($iQuantityLeftRate == null ? 43 : $iQuantityLeftRate.hashCode());
    final Object $cPOID = this.getCPOID();
    result = result * PRIME + ($cPOID == null ? 43 : $cPOID.hashCode());
    final Object $cInvCode = this.getCInvCode();
    result = result * PRIME + ($cInvCode == null ? 43 : $cInvCode.hashCode());
    final Object $cInvName = this.getCInvName();
    result = result * PRIME + ($cInvName == null ? 43 : $cInvName.hashCode());
    final Object $cBatch = this.getCBatch();
    result = result * PRIME + ($cBatch == null ? 43 : $cBatch.hashCode());
    final Object $cVenName = this.getCVenName();
    result = result * PRIME + ($cVenName == null ? 43 : $cVenName.hashCode());
    final Object $cVenAbbName = this.getCVenAbbName();
    result = result * PRIME + ($cVenAbbName == null ? 43 : $cVenAbbName.hashCode());
    final Object $omcVenAbbName = this.getOmcVenAbbName();
    result = result * PRIME + ($omcVenAbbName == null ? 43 : $omcVenAbbName.hashCode());
    final Object $code = this.getCode();
    result = result * PRIME + ($code == null ? 43 : $code.hashCode());
    final Object $cColor = this.getCColor();
    result = result * PRIME + ($cColor == null ? 43 : $cColor.hashCode());
    final Object $cfree1 = this.getCfree1();
    result = result * PRIME + ($cfree1 == null ? 43 : $cfree1.hashCode());
    final Object $cfree2 = this.getCfree2();
    result = result * PRIME + ($cfree2 == null ? 43 : $cfree2.hashCode());
    final Object $cfree3 = this.getCfree3();
    result = result * PRIME + ($cfree3 == null ? 43 : $cfree3.hashCode());
    final Object $fabricPoOrderInList = this.getFabricPoOrderInList();
    result =
        result * PRIME + ($fabricPoOrderInList == null ? 43 : $fabricPoOrderInList.hashCode());
    // Equal objects get equal hashes because both methods read exactly the same fields. Changing
    // any field after the object is stored in a hash-based collection leaves it filed under the
    // old hash.
    return result;
  }
}
