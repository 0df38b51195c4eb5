/*
 * Holds one line of the fabric purchase-quantity breakdown as text: a document code and type, plus
 * received, invoiced, settled and price figures. It follows the same pattern as the other report
 * rows, with chaining setters, plain getters, and equals, hashCode and toString over all eight
 * fields. Nothing here computes the figures or checks how they relate to each other.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;

/**
 * 采购数量：面料
 */
@Api(tags = "面料损耗-采购订单-采购数量")
public class PoOrderSum {

	/**
	 * The document code is compared and hashed like every other field, so it does not act as an
	 * identity key on its own.
	 */
	@ApiModelProperty(value = "单据号")
	private String cCode;

	/**
	 * Stored as free text; no fixed set of document types is enforced here.
	 */
	@ApiModelProperty(value = "单据类型")
	private String type;

	@ApiModelProperty(value = "入库数量")
	private String iquantity;

	/**
	 * The tax-inclusive unit price is kept as a string, so this class does no currency parsing or
	 * rounding.
	 */
	@ApiModelProperty(value = "含税单价")
	private String ioritaxcost;

	/**
	 * The invoiced and not-yet-invoiced values are stored separately. Nothing here checks that
	 * they add up to the received quantity.
	 */
	@ApiModelProperty(value = "开票数量")
	private String ipbvquantity;

	@ApiModelProperty(value = "未开票数量")
	private String ipbvquantitys;

	/**
	 * The settled and unsettled values work the same way as the invoice pair, with no cross-check.
	 */
	@ApiModelProperty(value = "结算数量")
	private String isvquantity;

	@ApiModelProperty(value = "未结算数量")
	private String isvquantitys;

	public String getCCode() {
		return this.cCode;
	}

	public String getType() {
		return this.type;
	}

	public String getIquantity() {
		return this.iquantity;
	}

	public String getIoritaxcost() {
		return this.ioritaxcost;
	}

	public String getIpbvquantity() {
		return this.ipbvquantity;
	}

	public String getIpbvquantitys() {
		return this.ipbvquantitys;
	}

	public String getIsvquantity() {
		return this.isvquantity;
	}

	public String getIsvquantitys() {
		return this.isvquantitys;
	}

	/**
	 * Stores the value without validation and returns this so that calls can be chained; the other
	 * setters behave the same way.
	 */
	public PoOrderSum setCCode(final String cCode) {
		this.cCode = cCode;
		return this;
	}

	public PoOrderSum setType(final String type) {
		this.type = type;
		return this;
	}

	public PoOrderSum setIquantity(final String iquantity) {
		this.iquantity = iquantity;
		return this;
	}

	public PoOrderSum setIoritaxcost(final String ioritaxcost) {
		this.ioritaxcost = ioritaxcost;
		return this;
	}

	public PoOrderSum setIpbvquantity(final String ipbvquantity) {
		this.ipbvquantity = ipbvquantity;
		return this;
	}

	public PoOrderSum setIpbvquantitys(final String ipbvquantitys) {
		this.ipbvquantitys = ipbvquantitys;
		return this;
	}

	public PoOrderSum setIsvquantity(final String isvquantity) {
		this.isvquantity = isvquantity;
		return this;
	}

	public PoOrderSum setIsvquantitys(final String isvquantitys) {
		this.isvquantitys = isvquantitys;
		return this;
	}

	/**
	 * Reads every field through its getter, so a null field prints as null, e.g.
	 * PoOrderSum(cCode=null, type=null, ...).
	 */
	public String toString() {
		return "PoOrderSum(cCode=" + this.getCCode() + ", type=" + this.getType() + ", iquantity=" + this.getIquantity() + ", ioritaxcost=" + this.getIoritaxcost() + ", ipbvquantity=" + this.getIpbvquantity() + ", ipbvquantitys=" + this.getIpbvquantitys() + ", isvquantity=" + this.getIsvquantity() + ", isvquantitys=" + this.getIsvquantitys() + ")";
	}

	/**
	 * Null-safe, exact string comparison over all eight fields. It stops at the first differing
	 * field, so a quantity of 5 and one of 5.00 make the rows unequal.
	 */
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof PoOrderSum)) {
			return false;
		} else {
			PoOrderSum other = (PoOrderSum)o;
			// Checking the other side's canEqual keeps equality symmetric if a subclass tightens
			// it.
			if (!other.canEqual(this)) {
				return false;
			} else {
				Object this$cCode = this.getCCode();
				Object other$cCode = other.getCCode();
				if (this$cCode == null) {
					if (other$cCode != null) {
						return false;
					}
				} else if (!this$cCode.equals(other$cCode)) {
					return false;
				}

				Object this$type = this.getType();
				Object other$type = other.getType();
				if (this$type == null) {
					if (other$type != null) {
						return false;
					}
				} else if (!this$type.equals(other$type)) {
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

				Object this$ioritaxcost = this.getIoritaxcost();
				Object other$ioritaxcost = other.getIoritaxcost();
				if (this$ioritaxcost == null) {
					if (other$ioritaxcost != null) {
						return false;
					}
				} else if (!this$ioritaxcost.equals(other$ioritaxcost)) {
					return false;
				}

				Object this$ipbvquantity = this.getIpbvquantity();
				Object other$ipbvquantity = other.getIpbvquantity();
				if (this$ipbvquantity == null) {
					if (other$ipbvquantity != null) {
						return false;
					}
				} else if (!this$ipbvquantity.equals(other$ipbvquantity)) {
					return false;
				}

				Object this$ipbvquantitys = this.getIpbvquantitys();
				Object other$ipbvquantitys = other.getIpbvquantitys();
				if (this$ipbvquantitys == null) {
					if (other$ipbvquantitys != null) {
						return false;
					}
				} else if (!this$ipbvquantitys.equals(other$ipbvquantitys)) {
					return false;
				}

				Object this$isvquantity = this.getIsvquantity();
				Object other$isvquantity = other.getIsvquantity();
				if (this$isvquantity == null) {
					if (other$isvquantity != null) {
						return false;
					}
				} else if (!this$isvquantity.equals(other$isvquantity)) {
					return false;
				}

				Object this$isvquantitys = this.getIsvquantitys();
				Object other$isvquantitys = other.getIsvquantitys();
				if (this$isvquantitys == null) {
					if (other$isvquantitys != null) {
						return false;
					}
				} else if (!this$isvquantitys.equals(other$isvquantitys)) {
					return false;
				}

				return true;
			}
		}
	}

	protected boolean canEqual(final Object other) {
		return other instanceof PoOrderSum;
	}

	/**
	 * Starts at 1 and folds in the eight fields with multiplier 59, using 43 for null. An all-null
	 * row reaches 1244954382 after five steps, and the sixth step already exceeds the int range,
	 * so the value wraps silently. Because the same fields as equals are used, equal rows still
	 * get equal hashes.
	 */
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $cCode = this.getCCode();
		result = result * PRIME + ($cCode == null ? 43 : $cCode.hashCode());
		Object $type = this.getType();
		result = result * PRIME + ($type == null ? 43 : $type.hashCode());
		Object $iquantity = this.getIquantity();
		result = result * PRIME + ($iquantity == null ? 43 : $iquantity.hashCode());
		Object $ioritaxcost = this.getIoritaxcost();
		result = result * PRIME + ($ioritaxcost == null ? 43 : $ioritaxcost.hashCode());
		Object $ipbvquantity = this.getIpbvquantity();
		result = result * PRIME + ($ipbvquantity == null ? 43 : $ipbvquantity.hashCode());
		Object $ipbvquantitys = this.getIpbvquantitys();
		result = result * PRIME + ($ipbvquantitys == null ? 43 : $ipbvquantitys.hashCode());
		Object $isvquantity = this.getIsvquantity();
		result = result * PRIME + ($isvquantity == null ? 43 : $isvquantity.hashCode());
		Object $isvquantitys = this.getIsvquantitys();
		result = result * PRIME + ($isvquantitys == null ? 43 : $isvquantitys.hashCode());
		return result;
	}
}
