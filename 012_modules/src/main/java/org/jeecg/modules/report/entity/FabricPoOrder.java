/*
 * Holds one row of the fabric purchase-order loss report as plain text values, with Swagger
 * annotations that describe each field in the API documentation. A row is filled through setters
 * that return the same object, so it can be built in one chained expression, and it is read back
 * through the matching getters. Equality, hashing and the text form all go through the getters and
 * cover all fourteen fields. Two rows therefore match only when every field holds the same string
 * or both hold null.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 采购订单：面料
 */
@ApiModel(value = "demo对象", description = "面料损耗-采购订单")
public class FabricPoOrder {
	/**存货编码*/
	@ApiModelProperty(value = "存货编码")
	private String cInvCode;
	/**存货名称*/
	@ApiModelProperty(value = "存货名称")
	private String cInvName;
	/**批号*/
	@ApiModelProperty(value = "批号")
	private String cBatch;
	/**计划数量*/
	@ApiModelProperty(value = "计划数量")
	private String iquantity;
	/**采购数量*/
	@ApiModelProperty(value = "采购数量")
	private String poiQuantity;
	/**分配数量*/
	@ApiModelProperty(value = "分配数量")
	private String iquantitys;
	/**采购供应商*/
	@ApiModelProperty(value = "采购供应商")
	private String cVenAbbName;
	/**委外供应商*/
	@ApiModelProperty(value = "委外供应商")
	private String omcVenAbbName;
	/**余纱*/
	@ApiModelProperty(value = "余纱")
	private String sum;
	/**采购损耗*/
	@ApiModelProperty(value = "采购损耗")
	private String isum;

	/**计划号*/
	@ApiModelProperty(value = "计划号")
	private String code;
	/**存货自定义项1*/
	@ApiModelProperty(value = "存货自定义项1")
	private String cfree1;
	/**存货自定义项2*/
	@ApiModelProperty(value = "存货自定义项2")
	private String cfree2;
	/**存货自定义项3*/
	@ApiModelProperty(value = "存货自定义项3")
	private String cfree3;

	/**
	 * Getters return the stored reference as it is, null included. No default value, trimming or
	 * formatting is applied.
	 */
	public String getCInvCode() {
		return this.cInvCode;
	}

	public String getCInvName() {
		return this.cInvName;
	}

	public String getCBatch() {
		return this.cBatch;
	}

	/**
	 * The planned quantity comes back as text, and so do the purchase, allocated, leftover and
	 * loss values below. Any arithmetic on them needs parsing by the caller, and an empty or
	 * non-numeric string passes through unchanged.
	 */
	public String getIquantity() {
		return this.iquantity;
	}

	public String getPoiQuantity() {
		return this.poiQuantity;
	}

	public String getIquantitys() {
		return this.iquantitys;
	}

	public String getCVenAbbName() {
		return this.cVenAbbName;
	}

	public String getOmcVenAbbName() {
		return this.omcVenAbbName;
	}

	public String getSum() {
		return this.sum;
	}

	public String getIsum() {
		return this.isum;
	}

	public String getCode() {
		return this.code;
	}

	public String getCfree1() {
		return this.cfree1;
	}

	public String getCfree2() {
		return this.cfree2;
	}

	public String getCfree3() {
		return this.cfree3;
	}

	/**
	 * Each setter stores its argument without checks and returns this, so calls can be chained,
	 * e.g. new FabricPoOrder().setCode(a).setCBatch(b). Passing null clears the field.
	 */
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

	public FabricPoOrder setIquantity(final String iquantity) {
		this.iquantity = iquantity;
		return this;
	}

	public FabricPoOrder setPoiQuantity(final String poiQuantity) {
		this.poiQuantity = poiQuantity;
		return this;
	}

	public FabricPoOrder setIquantitys(final String iquantitys) {
		this.iquantitys = iquantitys;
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

	public FabricPoOrder setSum(final String sum) {
		this.sum = sum;
		return this;
	}

	public FabricPoOrder setIsum(final String isum) {
		this.isum = isum;
		return this;
	}

	public FabricPoOrder setCode(final String code) {
		this.code = code;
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
	 * Builds the text from the getters in declaration order. A null field appears as the word
	 * null, so a freshly created object prints FabricPoOrder(cInvCode=null, cInvName=null, ... ,
	 * cfree3=null).
	 */
	public String toString() {
		return "FabricPoOrder(cInvCode=" + this.getCInvCode() + ", cInvName=" + this.getCInvName() + ", cBatch=" + this.getCBatch() + ", iquantity=" + this.getIquantity() + ", poiQuantity=" + this.getPoiQuantity() + ", iquantitys=" + this.getIquantitys() + ", cVenAbbName=" + this.getCVenAbbName() + ", omcVenAbbName=" + this.getOmcVenAbbName() + ", sum=" + this.getSum() + ", isum=" + this.getIsum() + ", code=" + this.getCode() + ", cfree1=" + this.getCfree1() + ", cfree2=" + this.getCfree2() + ", cfree3=" + this.getCfree3() + ")";
	}

	/**
	 * Compares the fields one by one in declaration order and returns false at the first mismatch.
	 * An identical reference short-circuits to true, and null or any non-FabricPoOrder object
	 * gives false.
	 */
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof FabricPoOrder)) {
			return false;
		} else {
			FabricPoOrder other = (FabricPoOrder)o;
			// Asking the other object's canEqual keeps the comparison symmetric when a subclass
			// overrides canEqual to reject plain FabricPoOrder instances.
			if (!other.canEqual(this)) {
				return false;
			} else {
				Object this$cInvCode = this.getCInvCode();
				Object other$cInvCode = other.getCInvCode();
				// Null-safe comparison: two nulls count as equal, and a null against a value does
				// not. Otherwise String.equals decides, so numeric text such as 10 and 10.0 is
				// treated as different.
				if (this$cInvCode == null) {
					if (other$cInvCode != null) {
						return false;
					}
				} else if (!this$cInvCode.equals(other$cInvCode)) {
					return false;
				}

				Object this$cInvName = this.getCInvName();
				Object other$cInvName = other.getCInvName();
				if (this$cInvName == null) {
					if (other$cInvName != null) {
						return false;
					}
				} else if (!this$cInvName.equals(other$cInvName)) {
					return false;
				}

				Object this$cBatch = this.getCBatch();
				Object other$cBatch = other.getCBatch();
				if (this$cBatch == null) {
					if (other$cBatch != null) {
						return false;
					}
				} else if (!this$cBatch.equals(other$cBatch)) {
					return false;
				}

				Object this$iquantity = this.getIquantity();
				Object other$iquantity = other.getIquantity();
				if (this$iquantity == null) {
					if (other$iquantity != null) {
						return false;
					}
				} else if (!this$iquantity.equals(other$iquantity)) {
					return false;
				}

				Object this$poiQuantity = this.getPoiQuantity();
				Object other$poiQuantity = other.getPoiQuantity();
				if (this$poiQuantity == null) {
					if (other$poiQuantity != null) {
						return false;
					}
				} else if (!this$poiQuantity.equals(other$poiQuantity)) {
					return false;
				}

				Object this$iquantitys = this.getIquantitys();
				Object other$iquantitys = other.getIquantitys();
				if (this$iquantitys == null) {
					if (other$iquantitys != null) {
						return false;
					}
				} else if (!this$iquantitys.equals(other$iquantitys)) {
					return false;
				}

				Object this$cVenAbbName = this.getCVenAbbName();
				Object other$cVenAbbName = other.getCVenAbbName();
				if (this$cVenAbbName == null) {
					if (other$cVenAbbName != null) {
						return false;
					}
				} else if (!this$cVenAbbName.equals(other$cVenAbbName)) {
					return false;
				}

				Object this$omcVenAbbName = this.getOmcVenAbbName();
				Object other$omcVenAbbName = other.getOmcVenAbbName();
				if (this$omcVenAbbName == null) {
					if (other$omcVenAbbName != null) {
						return false;
					}
				} else if (!this$omcVenAbbName.equals(other$omcVenAbbName)) {
					return false;
				}

				Object this$sum = this.getSum();
				Object other$sum = other.getSum();
				if (this$sum == null) {
					if (other$sum != null) {
						return false;
					}
				} else if (!this$sum.equals(other$sum)) {
					return false;
				}

				Object this$isum = this.getIsum();
				Object other$isum = other.getIsum();
				if (this$isum == null) {
					if (other$isum != null) {
						return false;
					}
				} else if (!this$isum.equals(other$isum)) {
					return false;
				}

				Object this$code = this.getCode();
				Object other$code = other.getCode();
				if (this$code == null) {
					if (other$code != null) {
						return false;
					}
				} else if (!this$code.equals(other$code)) {
					return false;
				}

				Object this$cfree1 = this.getCfree1();
				Object other$cfree1 = other.getCfree1();
				if (this$cfree1 == null) {
					if (other$cfree1 != null) {
						return false;
					}
				} else if (!this$cfree1.equals(other$cfree1)) {
					return false;
				}

				Object this$cfree2 = this.getCfree2();
				Object other$cfree2 = other.getCfree2();
				if (this$cfree2 == null) {
					if (other$cfree2 != null) {
						return false;
					}
				} else if (!this$cfree2.equals(other$cfree2)) {
					return false;
				}

				Object this$cfree3 = this.getCfree3();
				Object other$cfree3 = other.getCfree3();
				if (this$cfree3 == null) {
					if (other$cfree3 != null) {
						return false;
					}
				} else if (!this$cfree3.equals(other$cfree3)) {
					return false;
				}

				// Reached only when all fourteen fields matched.
				return true;
			}
		}
	}

	/**
	 * Returns true for this class and any subclass. A subclass that adds its own fields can
	 * override this so that equals refuses mixed comparisons in both directions.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof FabricPoOrder;
	}

	/**
	 * Combines exactly the fields that equals checks, so equal objects always produce equal
	 * hashes, which hash-based sets and maps depend on.
	 */
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $cInvCode = this.getCInvCode();
		// Each step multiplies the running value by 59 and adds the field's hash, or 43 when the
		// field is null. With cInvCode null the first step gives 1 * 59 + 43 = 102. Across
		// fourteen fields the int arithmetic wraps around on overflow without error, so the result
		// may be negative.
		result = result * PRIME + ($cInvCode == null ? 43 : $cInvCode.hashCode());
		Object $cInvName = this.getCInvName();
		result = result * PRIME + ($cInvName == null ? 43 : $cInvName.hashCode());
		Object $cBatch = this.getCBatch();
		result = result * PRIME + ($cBatch == null ? 43 : $cBatch.hashCode());
		Object $iquantity = this.getIquantity();
		result = result * PRIME + ($iquantity == null ? 43 : $iquantity.hashCode());
		Object $poiQuantity = this.getPoiQuantity();
		result = result * PRIME + ($poiQuantity == null ? 43 : $poiQuantity.hashCode());
		Object $iquantitys = this.getIquantitys();
		result = result * PRIME + ($iquantitys == null ? 43 : $iquantitys.hashCode());
		Object $cVenAbbName = this.getCVenAbbName();
		result = result * PRIME + ($cVenAbbName == null ? 43 : $cVenAbbName.hashCode());
		Object $omcVenAbbName = this.getOmcVenAbbName();
		result = result * PRIME + ($omcVenAbbName == null ? 43 : $omcVenAbbName.hashCode());
		Object $sum = this.getSum();
		result = result * PRIME + ($sum == null ? 43 : $sum.hashCode());
		Object $isum = this.getIsum();
		result = result * PRIME + ($isum == null ? 43 : $isum.hashCode());
		Object $code = this.getCode();
		result = result * PRIME + ($code == null ? 43 : $code.hashCode());
		Object $cfree1 = this.getCfree1();
		result = result * PRIME + ($cfree1 == null ? 43 : $cfree1.hashCode());
		Object $cfree2 = this.getCfree2();
		result = result * PRIME + ($cfree2 == null ? 43 : $cfree2.hashCode());
		Object $cfree3 = this.getCfree3();
		result = result * PRIME + ($cfree3 == null ? 43 : $cfree3.hashCode());
		// Two rows that differ can still share a value, so callers must not treat the hash as a
		// key.
		return result;
	}
}
