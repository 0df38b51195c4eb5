/*
 * Carries one row of the yarn detail behind a fabric purchase order link, as five text values
 * described for Swagger. Setters return the object for chaining. The equals, hashCode and toString
 * methods read the same five fields through the getters.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 面料损耗-采购订单-纱
 * 采购订单超链接: Yarn
 */
@ApiModel(value = "demo对象", description = "面料损耗-采购订单-纱-超链接")
public class FabricYarn {

	/**委外订单号*/
	@ApiModelProperty(value = "委外订单号")
	private String comcode;

	/**计划号*/
	@ApiModelProperty(value = "计划号")
	private String csocode;

	/**纱批*/
	@ApiModelProperty(value = "纱批")
	private String cbatch;

	/**采购单价*/
	@ApiModelProperty(value = "采购单价")
	private String price;

	/**使用数量*/
	@ApiModelProperty(value = "使用数量")
	private String iquantity;

	public String getComcode() {
		return this.comcode;
	}

	public String getCsocode() {
		return this.csocode;
	}

	public String getCbatch() {
		return this.cbatch;
	}

	public String getPrice() {
		return this.price;
	}

	public String getIquantity() {
		return this.iquantity;
	}

	/**
	 * Stores the argument unchecked and returns this; the other setters behave the same way, and
	 * null simply clears the field.
	 */
	public FabricYarn setComcode(final String comcode) {
		this.comcode = comcode;
		return this;
	}

	public FabricYarn setCsocode(final String csocode) {
		this.csocode = csocode;
		return this;
	}

	public FabricYarn setCbatch(final String cbatch) {
		this.cbatch = cbatch;
		return this;
	}

	/**
	 * The price is held as a string, like the quantity, so it is not parsed or rounded here and
	 * any text is stored as given.
	 */
	public FabricYarn setPrice(final String price) {
		this.price = price;
		return this;
	}

	public FabricYarn setIquantity(final String iquantity) {
		this.iquantity = iquantity;
		return this;
	}

	public String toString() {
		return "FabricYarn(comcode=" + this.getComcode() + ", csocode=" + this.getCsocode() + ", cbatch=" + this.getCbatch() + ", price=" + this.getPrice() + ", iquantity=" + this.getIquantity() + ")";
	}

	/**
	 * Uses the same null-safe, field-by-field test as the other report rows: two nulls match, and
	 * strings must match exactly, so 1.5 and 1.50 differ.
	 */
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof FabricYarn)) {
			return false;
		} else {
			FabricYarn other = (FabricYarn)o;
			// Delegating to the other object's canEqual keeps equals symmetric if a subclass
			// narrows what it accepts.
			if (!other.canEqual(this)) {
				return false;
			} else {
				Object this$comcode = this.getComcode();
				Object other$comcode = other.getComcode();
				if (this$comcode == null) {
					if (other$comcode != null) {
						return false;
					}
				} else if (!this$comcode.equals(other$comcode)) {
					return false;
				}

				Object this$csocode = this.getCsocode();
				Object other$csocode = other.getCsocode();
				if (this$csocode == null) {
					if (other$csocode != null) {
						return false;
					}
				} else if (!this$csocode.equals(other$csocode)) {
					return false;
				}

				Object this$cbatch = this.getCbatch();
				Object other$cbatch = other.getCbatch();
				if (this$cbatch == null) {
					if (other$cbatch != null) {
						return false;
					}
				} else if (!this$cbatch.equals(other$cbatch)) {
					return false;
				}

				Object this$price = this.getPrice();
				Object other$price = other.getPrice();
				if (this$price == null) {
					if (other$price != null) {
						return false;
					}
				} else if (!this$price.equals(other$price)) {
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

				return true;
			}
		}
	}

	protected boolean canEqual(final Object other) {
		return other instanceof FabricYarn;
	}

	/**
	 * Each step computes result * 59 plus the field hash, or plus 43 for null. With every field
	 * null the value runs 1, 102, 6061, 357642, 21100921 and ends at 1244954382. Real strings add
	 * their own hashes, and the int may wrap on overflow.
	 */
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $comcode = this.getComcode();
		result = result * PRIME + ($comcode == null ? 43 : $comcode.hashCode());
		Object $csocode = this.getCsocode();
		result = result * PRIME + ($csocode == null ? 43 : $csocode.hashCode());
		Object $cbatch = this.getCbatch();
		result = result * PRIME + ($cbatch == null ? 43 : $cbatch.hashCode());
		Object $price = this.getPrice();
		result = result * PRIME + ($price == null ? 43 : $price.hashCode());
		Object $iquantity = this.getIquantity();
		result = result * PRIME + ($iquantity == null ? 43 : $iquantity.hashCode());
		return result;
	}
}
