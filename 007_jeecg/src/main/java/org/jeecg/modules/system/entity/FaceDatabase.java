/*
 * Maps one row of the face_database table to a serializable object: an ID key, a DZ address, a
 * feature value, and the creator and updater with their times. MyBatis-Plus uses the TableId and
 * TableField annotations to pair each field with its upper-case column. Jackson writes and reads
 * the two dates as "yyyy-MM-dd HH:mm:ss" in GMT+8, and Spring binds the same pattern from request
 * parameters. The setters return the object so calls can be chained. equals and hashCode compare
 * and hash all seven fields.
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
 * 人脸对比数据库 对象实体
 * </p>
 */
@TableName("face_database")
@ApiModel(value="人脸对比数据库", description="人脸对比数据库 对象实体")
public class FaceDatabase implements Serializable {

    /**
     * Primary key stored in the ID column; nothing in this class generates it, so it holds
     * whatever a caller sets.
     */
    @ApiModelProperty(value = "主键")
    @TableId(value = "ID")
    private String sid;

    @ApiModelProperty(value = "地址")
    @TableField(value = "DZ")
    private String dz;

    /**
     * Feature data is kept as a string, so equality and hashing compare it character by character.
     */
    @ApiModelProperty(value = "特征值")
    @TableField(value = "FEATURE_VALUE")
    private String featureValue;

    @ApiModelProperty(value = "更新人")
    @TableField(value = "UPDATE_USER")
    private String sUpdateUser;

    /**
     * JsonFormat controls JSON output and input in the GMT+8 zone, while DateTimeFormat only
     * affects binding from form and query parameters; both must keep the same pattern or the two
     * paths will parse dates differently.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "更新时间")
    @TableField(value = "UPDATE_TIME")
    private Date dtUpdateTime;

    @ApiModelProperty(value = "创建人")
    @TableField(value = "CREATE_USER")
    private String sCreateUser;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    @TableField(value = "CREATE_TIME")
    private Date dtCreateTime;

    public String getSid() {
        return sid;
    }

    public String getDz() {
        return dz;
    }

    public String getFeatureValue() {
        return featureValue;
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
     * Each setter returns this, so a call such as new FaceDatabase().setSid(id).setDz(dz) builds
     * an object in one expression.
     */
    public FaceDatabase setSid(final String sid) {
        this.sid = sid;
        return this;
    }

    public FaceDatabase setDz(final String dz) {
        this.dz = dz;
        return this;
    }

    public FaceDatabase setFeatureValue(final String featureValue) {
        this.featureValue = featureValue;
        return this;
    }

    public FaceDatabase setSUpdateUser(final String sUpdateUser) {
        this.sUpdateUser = sUpdateUser;
        return this;
    }

    /**
     * The annotation repeats the field's JSON format on the setter, so deserialization through the
     * setter uses the same pattern and zone.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public FaceDatabase setDtUpdateTime(final Date dtUpdateTime) {
        this.dtUpdateTime = dtUpdateTime;
        return this;
    }

    public FaceDatabase setSCreateUser(final String sCreateUser) {
        this.sCreateUser = sCreateUser;
        return this;
    }

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public FaceDatabase setDtCreateTime(final Date dtCreateTime) {
        this.dtCreateTime = dtCreateTime;
        return this;
    }

    /**
     * The output includes the full feature value, so logging this object writes that string in
     * full.
     */
    @Override
    public String toString() {
        return "FaceDatabase(sid=" + this.getSid() + ", dz=" + this.getDz() + ", featureValue=" + this.getFeatureValue() + ", sUpdateUser=" + this.getSUpdateUser() + ", dtUpdateTime=" + this.getDtUpdateTime() + ", sCreateUser=" + this.getSCreateUser() + ", dtCreateTime=" + this.getDtCreateTime() + ")";
    }

    /**
     * Two objects are equal only when all seven fields match, with two nulls counting as a match;
     * the key alone is not enough.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FaceDatabase)) return false;
        final FaceDatabase other = (FaceDatabase) o;
        // Asking the other object's canEqual keeps equals symmetric if a subclass overrides
        // canEqual to refuse plain FaceDatabase instances.
        if (!other.canEqual((Object) this)) return false;
        final Object this$sid = this.getSid();
        final Object other$sid = other.getSid();
        // The null check comes first so that a null field never has equals called on it.
        if (this$sid == null ? other$sid != null : !this$sid.equals(other$sid)) return false;
        final Object this$dz = this.getDz();
        final Object other$dz = other.getDz();
        if (this$dz == null ? other$dz != null : !this$dz.equals(other$dz)) return false;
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
     * Subclasses that add state can override this to return false for objects that are not their
     * own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FaceDatabase;
    }

    /**
     * The fields are hashed in the same set that equals compares, so equal objects always get the
     * same hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Each step computes result * 59 + the field's hash, using 43 for null; with every field
        // null, sid gives 1 * 59 + 43 = 102 and dz then gives 102 * 59 + 43 = 6061.
        int result = 1;
        final Object $sid = this.getSid();
        // int arithmetic wraps on overflow, which is harmless for a hash.
        result = result * PRIME + ($sid == null ? 43 : $sid.hashCode());
        final Object $dz = this.getDz();
        result = result * PRIME + ($dz == null ? 43 : $dz.hashCode());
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
        return result;
    }
}
