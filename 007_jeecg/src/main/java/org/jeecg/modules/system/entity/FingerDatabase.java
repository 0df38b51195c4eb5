/*
 * Maps one row of the finger_database table to a serializable object: an ID key, a feature value,
 * a finger number, a version, a delete flag, and the creator and updater with their times.
 * MyBatis-Plus pairs each field with its upper-case column through the TableId and TableField
 * annotations. Jackson writes and reads the two dates as "yyyy-MM-dd HH:mm:ss" in GMT+8, and
 * Spring binds the same pattern from request parameters. The setters return the object so calls
 * can be chained. equals and hashCode check the three numeric fields first and then the six
 * others.
 */
package org.jeecg.modules.system.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * <p>
 * 指纹对比数据库 对象实体
 * </p>
 */
@TableName("finger_database")
@ApiModel(value="指纹对比数据库", description="指纹对比数据库 对象实体")
public class FingerDatabase implements Serializable{

    /**
     * Primary key stored in the ID column; this class leaves it to the caller to set.
     */
    @ApiModelProperty(value = "主键")
    @TableId(value = "ID")
    private String sid;

    @ApiModelProperty(value = "特征值")
    @TableField(value = "FEATURE_VALUE")
    private String featureValue;

    /**
     * The setter does not check this range, so any Integer, including null or values outside 1 to
     * 10, is stored as given.
     */
    @ApiModelProperty(value = "手指编号（左手小拇指到右手小拇指1-10）")
    @TableField(value = "FINGER_NUM")
    private Integer fingerNum;

    /**
     * Only TableField is on this field, so MyBatis-Plus treats it as an ordinary column; nothing
     * in this class changes it.
     */
    @ApiModelProperty(value = "版本")
    @TableField(value = "VERSION")
    private Long version;

    /**
     * Without a logical-delete annotation this is a plain column, so queries through MyBatis-Plus
     * do not filter on it automatically.
     */
    @ApiModelProperty(value = "是否删除")
    @TableField(value = "IS_DELETE")
    private Integer isDelete;

    @ApiModelProperty(value = "更新人")
    @TableField(value = "UPDATE_USER")
    private String sUpdateUser;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "更新时间")
    @TableField(value = "UPDATE_TIME")
    private Date dtUpdateTime;

    @ApiModelProperty(value = "创建人")
    @TableField(value = "CREATE_USER")
    private String sCreateUser;

    /**
     * The creation time uses the same JSON and form-binding pattern as the update time, so both
     * dates round-trip in the same format.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    @TableField(value = "CREATE_TIME")
    private Date dtCreateTime;

    public String getSid() {
        return sid;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public Integer getFingerNum() {
        return fingerNum;
    }

    public Long getVersion() {
        return version;
    }

    public Integer getIsDelete() {
        return isDelete;
    }

    public String getSUpdateUser() {
        return sUpdateUser;
    }

    public Date getDtUpdateTime() {
        return dtUpdateTime;
    }

    public String getSCreateUser() {
        return sCreateUser;
    }

    public Date getDtCreateTime() {
        return dtCreateTime;
    }

    /**
     * Each setter returns this, so several fields can be set in one chained expression.
     */
    public FingerDatabase setSid(final String sid) {
        this.sid = sid;
        return this;
    }

    public FingerDatabase setFeatureValue(final String featureValue) {
        this.featureValue = featureValue;
        return this;
    }

    /**
     * No validation happens here; the value goes straight into the field.
     */
    public FingerDatabase setFingerNum(final Integer fingerNum) {
        this.fingerNum = fingerNum;
        return this;
    }

    public FingerDatabase setVersion(final Long version) {
        this.version = version;
        return this;
    }

    public FingerDatabase setIsDelete(final Integer isDelete) {
        this.isDelete = isDelete;
        return this;
    }

    public FingerDatabase setSUpdateUser(final String sUpdateUser) {
        this.sUpdateUser = sUpdateUser;
        return this;
    }

    /**
     * The setter carries the same JSON format as the field, so a date read through the setter is
     * parsed in GMT+8 with the same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public FingerDatabase setDtUpdateTime(final Date dtUpdateTime) {
        this.dtUpdateTime = dtUpdateTime;
        return this;
    }

    public FingerDatabase setSCreateUser(final String sCreateUser) {
        this.sCreateUser = sCreateUser;
        return this;
    }

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public FingerDatabase setDtCreateTime(final Date dtCreateTime) {
        this.dtCreateTime = dtCreateTime;
        return this;
    }

    /**
     * Every field is printed, including the full feature value.
     */
    @Override
    public String toString() {
        return "FingerDatabase(sid=" + this.getSid() + ", featureValue=" + this.getFeatureValue() + ", fingerNum=" + this.getFingerNum() + ", version=" + this.getVersion() + ", isDelete=" + this.getIsDelete() + ", sUpdateUser=" + this.getSUpdateUser() + ", dtUpdateTime=" + this.getDtUpdateTime() + ", sCreateUser=" + this.getSCreateUser() + ", dtCreateTime=" + this.getDtCreateTime() + ")";
    }

    /**
     * Two objects are equal only when all nine fields match, with two nulls counting as a match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FingerDatabase)) return false;
        final FingerDatabase other = (FingerDatabase) o;
        if (!other.canEqual((Object) this)) return false;
        // The numeric wrapper fields are compared first; because Integer and Long equals also
        // check the type, an Integer and a Long holding the same number never match.
        final Object this$fingerNum = this.getFingerNum();
        final Object other$fingerNum = other.getFingerNum();
        if (this$fingerNum == null ? other$fingerNum != null : !this$fingerNum.equals(other$fingerNum)) return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$isDelete = this.getIsDelete();
        final Object other$isDelete = other.getIsDelete();
        if (this$isDelete == null ? other$isDelete != null : !this$isDelete.equals(other$isDelete)) return false;
        // The string and date fields follow, using the same null-safe rule.
        final Object this$sid = this.getSid();
        final Object other$sid = other.getSid();
        if (this$sid == null ? other$sid != null : !this$sid.equals(other$sid)) return false;
        final Object this$featureValue = this.getFeatureValue();
        final Object other$featureValue = other.getFeatureValue();
        if (this$featureValue == null ? other$featureValue != null : !this$featureValue.equals(other$featureValue))
            return false;
        final Object this$sUpdateUser = this.getSUpdateUser();
        final Object other$sUpdateUser = other.getSUpdateUser();
        if (this$sUpdateUser == null ? other$sUpdateUser != null : !this$sUpdateUser.equals(other$sUpdateUser))
            return false;
        final Object this$dtUpdateTime = this.getDtUpdateTime();
        final Object other$dtUpdateTime = other.getDtUpdateTime();
        if (this$dtUpdateTime == null ? other$dtUpdateTime != null : !this$dtUpdateTime.equals(other$dtUpdateTime))
            return false;
        final Object this$sCreateUser = this.getSCreateUser();
        final Object other$sCreateUser = other.getSCreateUser();
        if (this$sCreateUser == null ? other$sCreateUser != null : !this$sCreateUser.equals(other$sCreateUser))
            return false;
        final Object this$dtCreateTime = this.getDtCreateTime();
        final Object other$dtCreateTime = other.getDtCreateTime();
        if (this$dtCreateTime == null ? other$dtCreateTime != null : !this$dtCreateTime.equals(other$dtCreateTime))
            return false;
        return true;
    }

    /**
     * A subclass can override this to return false, which keeps equals symmetric because the check
     * runs on the other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FingerDatabase;
    }

    /**
     * Hashes the same nine fields in the same order as equals, so equal objects always get the
     * same hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fingerNum = this.getFingerNum();
        // Each step computes result * 59 + the field's hash, using 43 for null; with fingerNum 3
        // and version null, the steps give 1 * 59 + 3 = 62 and then 62 * 59 + 43 = 3701.
        result = result * PRIME + ($fingerNum == null ? 43 : $fingerNum.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $isDelete = this.getIsDelete();
        result = result * PRIME + ($isDelete == null ? 43 : $isDelete.hashCode());
        final Object $sid = this.getSid();
        result = result * PRIME + ($sid == null ? 43 : $sid.hashCode());
        final Object $featureValue = this.getFeatureValue();
        result = result * PRIME + ($featureValue == null ? 43 : $featureValue.hashCode());
        final Object $sUpdateUser = this.getSUpdateUser();
        result = result * PRIME + ($sUpdateUser == null ? 43 : $sUpdateUser.hashCode());
        final Object $dtUpdateTime = this.getDtUpdateTime();
        result = result * PRIME + ($dtUpdateTime == null ? 43 : $dtUpdateTime.hashCode());
        final Object $sCreateUser = this.getSCreateUser();
        result = result * PRIME + ($sCreateUser == null ? 43 : $sCreateUser.hashCode());
        final Object $dtCreateTime = this.getDtCreateTime();
        result = result * PRIME + ($dtCreateTime == null ? 43 : $dtCreateTime.hashCode());
        // Overflow during these multiplications wraps silently, which does not affect how the hash
        // is used.
        return result;
    }
}
