/*
 * Holds one signer's part in a signing task as a mutable bean: MyBatis-Plus maps it to the
 * seal_sign_user table, the @Excel fields become export columns, and Jackson writes the Date
 * fields as "yyyy-MM-dd HH:mm:ss" in GMT+8. createTime and updateTime carry no @Excel, so they are
 * left out of exports. Every setter returns this, so calls can be chained. equals and hashCode
 * both cover all seventeen fields, id and timestamps included, so two instances are equal only
 * when every field matches.
 */
package org.jeecg.modules.signature.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 签章领域->印章签署流程记录表
 */
@TableName("seal_sign_user")
@ApiModel(value="seal_sign_user对象", description="seal_sign_user")
public class SealSignUser implements Serializable {
    /**
     * Fixed at 1L; changing it makes Java serialization reject instances written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;
	
	/**
	 * With ASSIGN_ID, MyBatis-Plus generates the id on insert when the field is null, rather than
	 * leaving it to the database; the value is held as a String.
	 */
	@TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "自增主键")
    private String id;
	
	/**签署人id*/
	@Excel(name = "签署人id", width = 15)
	@ApiModelProperty(value = "签署人id")
	private String userId;

	/**签署任务id*/
	@Excel(name = "签署任务id", width = 15)
	@ApiModelProperty(value = "签署任务id")
	private String sealSignId;

	/**签署角色*/
	@Excel(name = "签署角色", width = 15)
	@ApiModelProperty(value = "签署角色")
	private String signerRole;

	/**签署人查看文件时间*/
	@Excel(name = "签署人查看文件时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@ApiModelProperty(value = "签署人查看文件时间")
	private Date signerViewTime;

	/**签署人使用防伪电子印章id*/
	@Excel(name = "签署人使用防伪电子印章id", width = 15)
	@ApiModelProperty(value = "签署人使用防伪电子印章id")
	private String signerAntiFakeSealId;

	/**签署时间*/
	@Excel(name = "签署时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@ApiModelProperty(value = "签署时间")
	private Date signerSignTime;

	/**签署状态(0：未查看；1:待签署;2:已签署)*/
	@Excel(name = "签署状态(0：未查看；1:待签署;2:已签署)", width = 15)
	@ApiModelProperty(value = "签署状态(0：未查看；1:待签署;2:已签署)")
	private Integer signerSignStatus;

	/**创建时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@ApiModelProperty(value = "创建时间")
	private Date createTime;

	/**修改时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@ApiModelProperty(value = "修改时间")
	private Date updateTime;

	/**印章签署页面*/
    @Excel(name = "印章签署页面", width = 15)
    @ApiModelProperty(value = "印章签署页面")
	private Integer signerSignPage;

	/**印章放置x坐标*/
	@Excel(name = "印章放置x坐标", width = 15)
	@ApiModelProperty(value = "印章放置x坐标")
	private Double signerSignX;

	/**印章放置y坐标*/
	@Excel(name = "印章放置y坐标", width = 15)
	@ApiModelProperty(value = "印章放置y坐标")
	private Double signerSignY;

	/**签章宽度*/
	@Excel(name = "签章宽度", width = 15)
	@ApiModelProperty(value = "签章宽度")
	private Integer sealWidth;

	/**签章高度*/
	@Excel(name = "签章高度", width = 15)
	@ApiModelProperty(value = "签章高度")
	private Integer sealHeight;

	/**文件宽度*/
	@Excel(name = "文件宽度", width = 15)
	@ApiModelProperty(value = "文件宽度")
	private Integer contentWidth;

	/**文件高度*/
	@Excel(name = "文件高度", width = 15)
	@ApiModelProperty(value = "文件高度")
	private Integer contentHeight;

	/**得到自增主键*/
	public String getId() {
		return id;
	}

	/**得到签署人id*/
	public String getUserId() {
		return userId;
	}

	/**得到签署任务id*/
	public String getSealSignId() {
		return sealSignId;
	}

	/**得到签署角色*/
	public String getSignerRole() {
		return signerRole;
	}

	/**得到签署人查看文件时间*/
	public Date getSignerViewTime() {
		// Returns the stored Date object itself, so a caller who mutates it changes this entity's
		// view time too.
		return signerViewTime;
	}

	/**得到签署人使用防伪电子印章id*/
	public String getSignerAntiFakeSealId() {
		return signerAntiFakeSealId;
	}

	/**得到签署时间*/
	public Date getSignerSignTime() {
		return signerSignTime;
	}

	/**得到签署状态(0：未查看；1:待签署;2:已签署)*/
	public Integer getSignerSignStatus() {
		// May be null; the documented values are 0, 1 and 2, but nothing in this class enforces
		// that range.
		return signerSignStatus;
	}

	/**得到创建时间*/
	public Date getCreateTime() {
		return createTime;
	}

	/**得到修改时间*/
	public Date getUpdateTime() {
		return updateTime;
	}

	/**得到印章签署页面*/
	public Integer getSignerSignPage() {
		return signerSignPage;
	}

	/**得到印章放置x坐标*/
	public Double getSignerSignX() {
		// A boxed Double that may be null; equals compares it with Double.equals, so 0.0 and -0.0
		// count as different and NaN equals NaN.
		return signerSignX;
	}

	/**得到印章放置y坐标*/
	public Double getSignerSignY() {
		return signerSignY;
	}

	/**得到签章宽度*/
	public Integer getSealWidth() {
		return sealWidth;
	}

	/**得到签章高度*/
	public Integer getSealHeight() {
		return sealHeight;
	}

	/**得到文件宽度*/
	public Integer getContentWidth() {
		return contentWidth;
	}

	/**得到文件高度*/
	public Integer getContentHeight() {
		return contentHeight;
	}

	/**设置自增主键*/
	public SealSignUser setId(final String id) {
		// Returning this lets one expression fill a record, for example new
		// SealSignUser().setUserId(u).setSealSignId(s).setSignerSignStatus(0).
		this.id = id;
		return this;
	}

	/**设置签署人id*/
	public SealSignUser setUserId(final String userId) {
		this.userId = userId;
		return this;
	}

	/**设置签署任务id*/
	public SealSignUser setSealSignId(final String sealSignId) {
		this.sealSignId = sealSignId;
		return this;
	}

	/**设置签署角色*/
	public SealSignUser setSignerRole(final String signerRole) {
		this.signerRole = signerRole;
		return this;
	}

	/**设置签署人查看文件时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	public SealSignUser setSignerViewTime(final Date signerViewTime) {
		// The same @JsonFormat sits on this setter and on the field, so Jackson reads incoming
		// JSON with the same pattern and zone it uses for output.
		this.signerViewTime = signerViewTime;
		return this;
	}

	/**设置签署人使用防伪电子印章id*/
	public SealSignUser setSignerAntiFakeSealId(final String signerAntiFakeSealId) {
		this.signerAntiFakeSealId = signerAntiFakeSealId;
		return this;
	}

	/**设置签署时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	public SealSignUser setSignerSignTime(final Date signerSignTime) {
		this.signerSignTime = signerSignTime;
		return this;
	}

	/**设置签署状态(0：未查看；1:待签署;2:已签署)*/
	public SealSignUser setSignerSignStatus(final Integer signerSignStatus) {
		// Stores the value as given, null or outside 0 to 2 included; callers own keeping it
		// valid.
		this.signerSignStatus = signerSignStatus;
		return this;
	}

	/**设置创建时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	public SealSignUser setCreateTime(final Date createTime) {
		this.createTime = createTime;
		return this;
	}

	/**设置修改时间*/
	@JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	public SealSignUser setUpdateTime(final Date updateTime) {
		this.updateTime = updateTime;
		return this;
	}

	/**设置印章签署页面*/
	public SealSignUser setSignerSignPage(final Integer signerSignPage) {
		this.signerSignPage = signerSignPage;
		return this;
	}

	/**设置印章放置x坐标*/
	public SealSignUser setSignerSignX(final Double signerSignX) {
		this.signerSignX = signerSignX;
		return this;
	}

	/**设置印章放置y坐标*/
	public SealSignUser setSignerSignY(final Double signerSignY) {
		this.signerSignY = signerSignY;
		return this;
	}

	/**设置签章宽度*/
	public SealSignUser setSealWidth(final Integer sealWidth) {
		// Seal and content sizes are stored as given, with no check for zero or negative values.
		this.sealWidth = sealWidth;
		return this;
	}

	/**设置签章高度*/
	public SealSignUser setSealHeight(final Integer sealHeight) {
		this.sealHeight = sealHeight;
		return this;
	}

	/**设置文件宽度*/
	public SealSignUser setContentWidth(final Integer contentWidth) {
		this.contentWidth = contentWidth;
		return this;
	}

	/**设置文件高度*/
	public SealSignUser setContentHeight(final Integer contentHeight) {
		this.contentHeight = contentHeight;
		return this;
	}

	@Override
	public String toString() {
		// Builds the text from the getters in field order; null fields print as "null", and dates
		// use Date.toString rather than the JSON pattern.
		return "SealSignUser(id=" + this.getId() + ", userId=" + this.getUserId() + ", sealSignId=" + this.getSealSignId() + ", signerRole=" + this.getSignerRole() + ", signerViewTime=" + this.getSignerViewTime() + ", signerAntiFakeSealId=" + this.getSignerAntiFakeSealId() + ", signerSignTime=" + this.getSignerSignTime() + ", signerSignStatus=" + this.getSignerSignStatus() + ", createTime=" + this.getCreateTime() + ", updateTime=" + this.getUpdateTime() + ", signerSignPage=" + this.getSignerSignPage() + ", signerSignX=" + this.getSignerSignX() + ", signerSignY=" + this.getSignerSignY() + ", sealWidth=" + this.getSealWidth() + ", sealHeight=" + this.getSealHeight() + ", contentWidth=" + this.getContentWidth() + ", contentHeight=" + this.getContentHeight() + ")";
	}

	/**
	 * Compares the numeric fields first, then id, the strings and the dates, and returns false at
	 * the first field that differs.
	 */
	public boolean equals(final Object o) {
		// An object is always equal to itself, which also skips the field-by-field checks.
		if (o == this) return true;
		// instanceof is false for null, so equals(null) returns false without throwing.
		if (!(o instanceof SealSignUser)) return false;
		final SealSignUser other = (SealSignUser) o;
		// Asking the other object's canEqual keeps equality symmetric when a subclass overrides
		// canEqual to refuse plain SealSignUser instances.
		if (!other.canEqual(this)) return false;
		final Object thisSignerSignStatus = this.getSignerSignStatus();
		final Object otherSignerSignStatus = other.getSignerSignStatus();
		// Null-safe check: two nulls count as equal, one null against a value is a mismatch, and
		// otherwise the boxed value's equals decides.
		if (thisSignerSignStatus == null ? otherSignerSignStatus != null : !thisSignerSignStatus.equals(otherSignerSignStatus))
			return false;
		final Object thisSignerSignPage = this.getSignerSignPage();
		final Object otherSignerSignPage = other.getSignerSignPage();
		if (thisSignerSignPage == null ? otherSignerSignPage != null : !thisSignerSignPage.equals(otherSignerSignPage))
			return false;
		final Object thisSignerSignX = this.getSignerSignX();
		final Object otherSignerSignX = other.getSignerSignX();
		if (thisSignerSignX == null ? otherSignerSignX != null : !thisSignerSignX.equals(otherSignerSignX))
			return false;
		final Object thisSignerSignY = this.getSignerSignY();
		final Object otherSignerSignY = other.getSignerSignY();
		if (thisSignerSignY == null ? otherSignerSignY != null : !thisSignerSignY.equals(otherSignerSignY))
			return false;
		final Object thisSealWidth = this.getSealWidth();
		final Object otherSealWidth = other.getSealWidth();
		if (thisSealWidth == null ? otherSealWidth != null : !thisSealWidth.equals(otherSealWidth)) return false;
		final Object thisSealHeight = this.getSealHeight();
		final Object otherSealHeight = other.getSealHeight();
		if (thisSealHeight == null ? otherSealHeight != null : !thisSealHeight.equals(otherSealHeight))
			return false;
		final Object thisContentWidth = this.getContentWidth();
		final Object otherContentWidth = other.getContentWidth();
		if (thisContentWidth == null ? otherContentWidth != null : !thisContentWidth.equals(otherContentWidth))
			return false;
		final Object thisContentHeight = this.getContentHeight();
		final Object otherContentHeight = other.getContentHeight();
		if (thisContentHeight == null ? otherContentHeight != null : !thisContentHeight.equals(otherContentHeight))
			return false;
		// The id is compared like any other field, so two unsaved copies (both ids null) with the
		// same content are equal, while a saved copy and an unsaved copy of the same data are not.
		final Object thisId = this.getId();
		final Object otherId = other.getId();
		if (thisId == null ? otherId != null : !thisId.equals(otherId)) return false;
		final Object thisUserId = this.getUserId();
		final Object otherUserId = other.getUserId();
		if (thisUserId == null ? otherUserId != null : !thisUserId.equals(otherUserId)) return false;
		final Object thisSealSignId = this.getSealSignId();
		final Object otherSealSignId = other.getSealSignId();
		if (thisSealSignId == null ? otherSealSignId != null : !thisSealSignId.equals(otherSealSignId))
			return false;
		final Object thisSignerRole = this.getSignerRole();
		final Object otherSignerRole = other.getSignerRole();
		if (thisSignerRole == null ? otherSignerRole != null : !thisSignerRole.equals(otherSignerRole))
			return false;
		final Object thisSignerViewTime = this.getSignerViewTime();
		final Object otherSignerViewTime = other.getSignerViewTime();
		// Date.equals compares the millisecond instants, so two view times that print the same to
		// the second but differ in milliseconds are unequal.
		if (thisSignerViewTime == null ? otherSignerViewTime != null : !thisSignerViewTime.equals(otherSignerViewTime))
			return false;
		final Object thisSignerAntiFakeSealId = this.getSignerAntiFakeSealId();
		final Object otherSignerAntiFakeSealId = other.getSignerAntiFakeSealId();
		if (thisSignerAntiFakeSealId == null ? otherSignerAntiFakeSealId != null : !thisSignerAntiFakeSealId.equals(otherSignerAntiFakeSealId))
			return false;
		final Object thisSignerSignTime = this.getSignerSignTime();
		final Object otherSignerSignTime = other.getSignerSignTime();
		if (thisSignerSignTime == null ? otherSignerSignTime != null : !thisSignerSignTime.equals(otherSignerSignTime))
			return false;
		final Object thisCreateTime = this.getCreateTime();
		final Object otherCreateTime = other.getCreateTime();
		if (thisCreateTime == null ? otherCreateTime != null : !thisCreateTime.equals(otherCreateTime))
			return false;
		final Object thisUpdateTime = this.getUpdateTime();
		final Object otherUpdateTime = other.getUpdateTime();
		if (thisUpdateTime == null ? otherUpdateTime != null : !thisUpdateTime.equals(otherUpdateTime))
			return false;
		// Reached only when all seventeen fields matched.
		return true;
	}

	/**
	 * Subclasses can override this to narrow which objects they accept as equal; this version
	 * accepts any SealSignUser.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof SealSignUser;
	}

	public int hashCode() {
		// Each field folds in as result * 59 + its hash, with 43 standing in for null; with status
		// and page both null, 1 becomes 1*59+43 = 102, then 102*59+43 = 6061. Larger values wrap
		// around in int arithmetic, which is harmless for hashing.
		final int PRIME = 59;
		int result = 1;
		final Object signerSignStatus = this.getSignerSignStatus();
		result = result * PRIME + (signerSignStatus == null ? 43 : signerSignStatus.hashCode());
		final Object signerSignPage = this.getSignerSignPage();
		result = result * PRIME + (signerSignPage == null ? 43 : signerSignPage.hashCode());
		final Object signerSignX = this.getSignerSignX();
		result = result * PRIME + (signerSignX == null ? 43 : signerSignX.hashCode());
		final Object signerSignY = this.getSignerSignY();
		result = result * PRIME + (signerSignY == null ? 43 : signerSignY.hashCode());
		final Object sealWidth = this.getSealWidth();
		result = result * PRIME + (sealWidth == null ? 43 : sealWidth.hashCode());
		final Object sealHeight = this.getSealHeight();
		result = result * PRIME + (sealHeight == null ? 43 : sealHeight.hashCode());
		final Object contentWidth = this.getContentWidth();
		result = result * PRIME + (contentWidth == null ? 43 : contentWidth.hashCode());
		final Object contentHeight = this.getContentHeight();
		result = result * PRIME + (contentHeight == null ? 43 : contentHeight.hashCode());
		final Object id = this.getId();
		// Every field feeds the hash, so changing any field of an instance already stored in a
		// HashSet or used as a HashMap key moves it to another bucket, and lookups then miss it.
		result = result * PRIME + (id == null ? 43 : id.hashCode());
		final Object userId = this.getUserId();
		result = result * PRIME + (userId == null ? 43 : userId.hashCode());
		final Object sealSignId = this.getSealSignId();
		result = result * PRIME + (sealSignId == null ? 43 : sealSignId.hashCode());
		final Object signerRole = this.getSignerRole();
		result = result * PRIME + (signerRole == null ? 43 : signerRole.hashCode());
		final Object signerViewTime = this.getSignerViewTime();
		result = result * PRIME + (signerViewTime == null ? 43 : signerViewTime.hashCode());
		final Object signerAntiFakeSealId = this.getSignerAntiFakeSealId();
		result = result * PRIME + (signerAntiFakeSealId == null ? 43 : signerAntiFakeSealId.hashCode());
		final Object signerSignTime = this.getSignerSignTime();
		result = result * PRIME + (signerSignTime == null ? 43 : signerSignTime.hashCode());
		final Object createTime = this.getCreateTime();
		result = result * PRIME + (createTime == null ? 43 : createTime.hashCode());
		final Object updateTime = this.getUpdateTime();
		result = result * PRIME + (updateTime == null ? 43 : updateTime.hashCode());
		// Uses the same seventeen fields as equals, so equal objects always get equal hashes.
		return result;
	}
}
