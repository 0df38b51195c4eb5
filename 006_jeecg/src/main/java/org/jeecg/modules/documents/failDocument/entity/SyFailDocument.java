/*
 * Plain data record for a row of the failed-document summary table. MyBatis-Plus maps it to
 * sy_fail_document, the Excel annotations mark the columns for spreadsheet import and export, and
 * Swagger describes it in the API docs. The setters return the instance, so a record can be built
 * in one chained expression. equals and hashCode both cover the same seven fields in the same
 * order, so two records that are equal always hash alike.
 */
package org.jeecg.modules.documents.failDocument.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 实体类
 * @Description: sy_fail_document 失败单据汇总表 SyFailDocument对象
 */
@TableName("sy_fail_document")
@ApiModel(value = "sy_fail_document对象", description = "失败单据汇总表")
public class SyFailDocument {

	public String getId() {
		return this.id;
	}

	public String getDocumentType() {
		return this.documentType;
	}

	public String getDocumentNo() {
		return this.documentNo;
	}

	public String getDocumentDate() {
		return this.documentDate;
	}

	public String getDocumentStatus() {
		return this.documentStatus;
	}

	/**
	 * The reason is typed as Object, so equals, hashCode and toString all rely on whatever runtime
	 * type is stored here.
	 */
	public Object getReason() {
		return this.reason;
	}

	public String getAccid() {
		return this.accid;
	}

	/**
	 * Each setter returns this, so calls chain, as in new
	 * SyFailDocument().setDocumentNo(no).setDocumentStatus("0").
	 */
	public SyFailDocument setId(final String id) {
		this.id = id;
		return this;
	}

	public SyFailDocument setDocumentType(final String documentType) {
		this.documentType = documentType;
		return this;
	}

	public SyFailDocument setDocumentNo(final String documentNo) {
		this.documentNo = documentNo;
		return this;
	}

	public SyFailDocument setDocumentDate(final String documentDate) {
		this.documentDate = documentDate;
		return this;
	}

	public SyFailDocument setDocumentStatus(final String documentStatus) {
		this.documentStatus = documentStatus;
		return this;
	}

	public SyFailDocument setReason(final Object reason) {
		this.reason = reason;
		return this;
	}

	public SyFailDocument setAccid(final String accid) {
		this.accid = accid;
		return this;
	}

	@Override
	public String toString() {
		// Builds the text from the getters, so a null field prints as "null" and reason prints
		// through its own toString.
		return "SyFailDocument(id=" + this.getId() + ", documentType=" + this.getDocumentType() + ", documentNo=" + this.getDocumentNo() + ", documentDate=" + this.getDocumentDate() + ", documentStatus=" + this.getDocumentStatus() + ", reason=" + this.getReason() + ", accid=" + this.getAccid() + ")";
	}

	/**
	 * Two records are equal only when every field matches; two nulls count as a match, and a null
	 * never matches a non-null value.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof SyFailDocument)) return false;
		final SyFailDocument other = (SyFailDocument) o;
		// Asks the other object whether it accepts this one, so a subclass that narrows canEqual
		// cannot be equal to a plain SyFailDocument in one direction only.
		if (!other.canEqual((Object) this)) return false;
		final Object this$id = this.getId();
		final Object other$id = other.getId();
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		final Object this$documentType = this.getDocumentType();
		final Object other$documentType = other.getDocumentType();
		if (this$documentType == null ? other$documentType != null : !this$documentType.equals(other$documentType))
			return false;
		final Object this$documentNo = this.getDocumentNo();
		final Object other$documentNo = other.getDocumentNo();
		if (this$documentNo == null ? other$documentNo != null : !this$documentNo.equals(other$documentNo))
			return false;
		final Object this$documentDate = this.getDocumentDate();
		final Object other$documentDate = other.getDocumentDate();
		if (this$documentDate == null ? other$documentDate != null : !this$documentDate.equals(other$documentDate))
			return false;
		final Object this$documentStatus = this.getDocumentStatus();
		final Object other$documentStatus = other.getDocumentStatus();
		if (this$documentStatus == null ? other$documentStatus != null : !this$documentStatus.equals(other$documentStatus))
			return false;
		final Object this$reason = this.getReason();
		final Object other$reason = other.getReason();
		if (this$reason == null ? other$reason != null : !this$reason.equals(other$reason)) return false;
		final Object this$accid = this.getAccid();
		final Object other$accid = other.getAccid();
		if (this$accid == null ? other$accid != null : !this$accid.equals(other$accid)) return false;
		return true;
	}

	/**
	 * Subclasses that add fields override this to refuse equality with instances of the parent
	 * type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof SyFailDocument;
	}

	@Override
	public int hashCode() {
		// Folds each field into the running result as result*59 plus the field hash, using 43 for
		// null. With every field null, the trace starts 1 → 102 → 6061 → 357642. Int overflow
		// simply wraps.
		final int PRIME = 59;
		int result = 1;
		final Object $id = this.getId();
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		final Object $documentType = this.getDocumentType();
		result = result * PRIME + ($documentType == null ? 43 : $documentType.hashCode());
		final Object $documentNo = this.getDocumentNo();
		result = result * PRIME + ($documentNo == null ? 43 : $documentNo.hashCode());
		final Object $documentDate = this.getDocumentDate();
		result = result * PRIME + ($documentDate == null ? 43 : $documentDate.hashCode());
		final Object $documentStatus = this.getDocumentStatus();
		result = result * PRIME + ($documentStatus == null ? 43 : $documentStatus.hashCode());
		final Object $reason = this.getReason();
		result = result * PRIME + ($reason == null ? 43 : $reason.hashCode());
		final Object $accid = this.getAccid();
		result = result * PRIME + ($accid == null ? 43 : $accid.hashCode());
		return result;
	}

	/**
	 * 主键
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@ApiModelProperty(value = "主键")
	private String id;
	/**
	 * Column width 15 applies to the exported spreadsheet; the name is the header text matched on
	 * import.
	 */
	@Excel(name = "单据类型", width = 15)
	/**单据类型*/
	@ApiModelProperty(value = "单据类型")
	private String documentType;
	@Excel(name = "单据号", width = 15)
	/**单据号*/
	@ApiModelProperty(value = "单据号")
	private String documentNo;
	@Excel(name = "单据日期", width = 15)
	/**单据日期*/
	@ApiModelProperty(value = "单据日期")
	private String documentDate;
	/**
	 * The status is stored as text, so a check must compare against the strings "0" (failed) and
	 * "1" (succeeded), not against numbers.
	 */
	@Excel(name = "单据状态（0失败，1成功）", width = 15)
	/**单据状态（0失败，1成功）*/
	@ApiModelProperty(value = "单据状态（0失败，1成功）")
	private String documentStatus;
	@Excel(name = "原因", width = 15)
	/**原因*/
	@ApiModelProperty(value = "原因")
	private Object reason;
	/**
	 * The account set is kept as a plain string and takes part in equality like every other field.
	 */
	@Excel(name = "账套", width = 15)
	/**账套*/
	@ApiModelProperty(value = "账套")
	private String accid;
}
