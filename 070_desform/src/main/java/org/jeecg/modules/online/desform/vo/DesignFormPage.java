/*
 * Describes one form design record for list pages, for Excel export and import through the @Excel
 * annotations, and for JSON responses. The class keeps plain fields with hand-written getters and
 * setters. equals, hashCode and toString walk the same seventeen fields, while the linked-table
 * defaults held in refTableDefaultValDbSync take part in none of them. Dates travel as "yyyy-MM-dd
 * HH:mm:ss" text in GMT+8, both into and out of JSON.
 */
package org.jeecg.modules.online.desform.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import org.jeecg.common.aspect.annotation.Dict;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.jeecgframework.poi.excel.annotation.ExcelIgnore;
import org.springframework.data.annotation.Transient;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Mutable bean with a public no-argument constructor and a setter for every field, so mappers can
 * fill it one field at a time.
 */
public class DesignFormPage {
    private java.lang.String id;
    /**
     * 表单编码
     */
    @Excel(name = "表单编码", width = 15)
    private java.lang.String desformCode;
    /**
     * 表单名称
     */
    @Excel(name = "表单名称", width = 15)
    private java.lang.String desformName;
    /**
     * 表单图标
     */
    @Excel(name = "表单图标", width = 15)
    private java.lang.String desformIcon;
    /**
     * 表单设计JSON
     */
    @Excel(name = "表单设计JSON", width = 15)
    private java.lang.String desformDesignJson;
    /**
     * CgformCode
     */
    @Excel(name = "CgformCode", width = 15)
    private java.lang.String cgformCode;
    /**
     * 父表单id
     */
    @Excel(name = "父表单id", width = 15)
    private java.lang.String parentId;
    /**
     * 父表单Code
     */
    @Excel(name = "父表单Code", width = 15)
    private java.lang.String parentCode;
    /**
     * 表单类型
     */
    @Excel(name = "表单类型", width = 15)
    private java.lang.Integer desformType;
    /**
     * 是否移动视图
     */
    @Dict(dicCode = "yn")
    @Excel(name = "是移动视图", width = 15, dicCode = "yn")
    private java.lang.Integer izMobileView;
    /**
     * 关联的应用ID
     */
    @Excel(name = "关联的应用ID", width = 15)
    private java.lang.String lowAppId;
    /**
     * 创建人
     */
    @Excel(name = "创建人", width = 15)
    private java.lang.String createBy;
    /**
     * 创建时间
     */
    @Excel(name = "创建时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private java.util.Date createTime;
    /**
     * 修改人
     */
    @Excel(name = "修改人", width = 15)
    private java.lang.String updateBy;
    /**
     * 修改时间
     */
    @Excel(name = "修改时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private java.util.Date updateTime;
    /**
     *是否为父节点
     */
    @ExcelIgnore
    private Boolean hasChildren;
    /**
     * 关联的分组id
     */
    @Transient
    private String appMenuGroupId;

    /**
     * Leaves every field null, the Boolean and Integer wrappers included, so callers must allow
     * for null from each getter.
     */
    public DesignFormPage() {
    }

    public java.lang.String getId() {
        return this.id;
    }

    public java.lang.String getDesformCode() {
        return this.desformCode;
    }

    public java.lang.String getDesformName() {
        return this.desformName;
    }

    public java.lang.String getDesformIcon() {
        return this.desformIcon;
    }

    /**
     * Returns the whole design JSON as one string; nothing here parses or checks it.
     */
    public java.lang.String getDesformDesignJson() {
        return this.desformDesignJson;
    }

    public java.lang.String getCgformCode() {
        return this.cgformCode;
    }

    public java.lang.String getParentId() {
        return this.parentId;
    }

    public java.lang.String getParentCode() {
        return this.parentCode;
    }

    /**
     * Integer wrapper, so an unset type reads as null rather than 0.
     */
    public java.lang.Integer getDesformType() {
        return this.desformType;
    }

    public java.lang.Integer getIzMobileView() {
        return this.izMobileView;
    }

    public java.lang.String getLowAppId() {
        return this.lowAppId;
    }

    public java.lang.String getCreateBy() {
        return this.createBy;
    }

    /**
     * Returns the stored Date itself, so a caller who changes it also changes this object and its
     * hash code.
     */
    public java.util.Date getCreateTime() {
        return this.createTime;
    }

    public java.lang.String getUpdateBy() {
        return this.updateBy;
    }

    public java.util.Date getUpdateTime() {
        return this.updateTime;
    }

    public Boolean getHasChildren() {
        return this.hasChildren;
    }

    public String getAppMenuGroupId() {
        return appMenuGroupId;
    }

    public void setId(java.lang.String id) {
        this.id = id;
    }

    public void setDesformCode(java.lang.String desformCode) {
        this.desformCode = desformCode;
    }

    public void setDesformName(java.lang.String desformName) {
        this.desformName = desformName;
    }

    public void setDesformIcon(java.lang.String desformIcon) {
        this.desformIcon = desformIcon;
    }

    public void setDesformDesignJson(java.lang.String desformDesignJson) {
        this.desformDesignJson = desformDesignJson;
    }

    public void setCgformCode(java.lang.String cgformCode) {
        this.cgformCode = cgformCode;
    }

    public void setParentId(java.lang.String parentId) {
        this.parentId = parentId;
    }

    public void setParentCode(java.lang.String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * No range check is made; any Integer, null included, is stored.
     */
    public void setDesformType(java.lang.Integer desformType) {
        this.desformType = desformType;
    }

    public void setIzMobileView(java.lang.Integer izMobileView) {
        this.izMobileView = izMobileView;
    }

    public void setLowAppId(java.lang.String lowAppId) {
        this.lowAppId = lowAppId;
    }

    public void setCreateBy(java.lang.String createBy) {
        this.createBy = createBy;
    }

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateBy(java.lang.String updateBy) {
        this.updateBy = updateBy;
    }

    /**
     * Read with the same pattern and GMT+8 zone as createTime, so both timestamps round-trip
     * through JSON alike.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public void setUpdateTime(java.util.Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setHasChildren(Boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * Any group id is stored as given; here it affects only equals, hashCode and toString.
     */
    public void setAppMenuGroupId(String appMenuGroupId) {
        this.appMenuGroupId = appMenuGroupId;
    }

    /**
     * Two instances are equal when all seventeen listed fields match, with null equal only to
     * null; refTableDefaultValDbSync is not compared, so designs that differ only there count as
     * equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DesignFormPage)) return false;
        final DesignFormPage other = (DesignFormPage) o;
        // Asking the other object's canEqual keeps the result symmetric when a subclass narrows
        // what it will compare with.
        if (!other.canEqual(this)) return false;
        // The three wrapper fields are checked first and the strings after; the order only changes
        // which mismatch ends the method, not the result.
        final Object thisDesformType = this.getDesformType();
        final Object otherDesformType = other.getDesformType();
        if (thisDesformType == null ? otherDesformType != null : !thisDesformType.equals(otherDesformType))
            return false;
        final Object thisIzMobileView = this.getIzMobileView();
        final Object otherIzMobileView = other.getIzMobileView();
        if (thisIzMobileView == null ? otherIzMobileView != null : !thisIzMobileView.equals(otherIzMobileView))
            return false;
        final Object thisHasChildren = this.getHasChildren();
        final Object otherHasChildren = other.getHasChildren();
        if (thisHasChildren == null ? otherHasChildren != null : !thisHasChildren.equals(otherHasChildren))
            return false;
        final Object thisId = this.getId();
        final Object otherId = other.getId();
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) return false;
        final Object thisDesformCode = this.getDesformCode();
        final Object otherDesformCode = other.getDesformCode();
        if (thisDesformCode == null ? otherDesformCode != null : !thisDesformCode.equals(otherDesformCode))
            return false;
        final Object thisDesformName = this.getDesformName();
        final Object otherDesformName = other.getDesformName();
        if (thisDesformName == null ? otherDesformName != null : !thisDesformName.equals(otherDesformName))
            return false;
        final Object thisDesformIcon = this.getDesformIcon();
        final Object otherDesformIcon = other.getDesformIcon();
        if (thisDesformIcon == null ? otherDesformIcon != null : !thisDesformIcon.equals(otherDesformIcon))
            return false;
        // The full design JSON is compared character by character, so two designs whose JSON
        // differs only in key order or spacing are unequal.
        final Object thisDesformDesignJson = this.getDesformDesignJson();
        final Object otherDesformDesignJson = other.getDesformDesignJson();
        if (thisDesformDesignJson == null ? otherDesformDesignJson != null : !thisDesformDesignJson.equals(otherDesformDesignJson))
            return false;
        final Object thisCgformCode = this.getCgformCode();
        final Object otherCgformCode = other.getCgformCode();
        if (thisCgformCode == null ? otherCgformCode != null : !thisCgformCode.equals(otherCgformCode))
            return false;
        final Object thisParentId = this.getParentId();
        final Object otherParentId = other.getParentId();
        if (thisParentId == null ? otherParentId != null : !thisParentId.equals(otherParentId)) return false;
        final Object thisParentCode = this.getParentCode();
        final Object otherParentCode = other.getParentCode();
        if (thisParentCode == null ? otherParentCode != null : !thisParentCode.equals(otherParentCode))
            return false;
        final Object thisLowAppId = this.getLowAppId();
        final Object otherLowAppId = other.getLowAppId();
        if (thisLowAppId == null ? otherLowAppId != null : !thisLowAppId.equals(otherLowAppId)) return false;
        final Object thisCreateBy = this.getCreateBy();
        final Object otherCreateBy = other.getCreateBy();
        if (thisCreateBy == null ? otherCreateBy != null : !thisCreateBy.equals(otherCreateBy)) return false;
        // Date.equals compares milliseconds, so two times that print the same in the yyyy-MM-dd
        // HH:mm:ss pattern but differ in milliseconds are unequal.
        final Object thisCreateTime = this.getCreateTime();
        final Object otherCreateTime = other.getCreateTime();
        if (thisCreateTime == null ? otherCreateTime != null : !thisCreateTime.equals(otherCreateTime))
            return false;
        final Object thisUpdateBy = this.getUpdateBy();
        final Object otherUpdateBy = other.getUpdateBy();
        if (thisUpdateBy == null ? otherUpdateBy != null : !thisUpdateBy.equals(otherUpdateBy)) return false;
        final Object thisUpdateTime = this.getUpdateTime();
        final Object otherUpdateTime = other.getUpdateTime();
        if (thisUpdateTime == null ? otherUpdateTime != null : !thisUpdateTime.equals(otherUpdateTime))
            return false;
        final Object thisAppMenuGroupId = this.getAppMenuGroupId();
        final Object otherAppMenuGroupId = other.getAppMenuGroupId();
        if (thisAppMenuGroupId == null ? otherAppMenuGroupId != null : !thisAppMenuGroupId.equals(otherAppMenuGroupId))
            return false;
        // Reached only when every compared field matched.
        return true;
    }

    /**
     * A subclass can override this to stop equality with plain DesignFormPage objects.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DesignFormPage;
    }

    /**
     * Folds the same seventeen fields as equals, in the same order, so equal objects hash alike;
     * each step multiplies by 59 and adds the field's hash, or 43 for null.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // For example, desformType 1 gives 1 * 59 + 1 = 60, and a null izMobileView then gives 60
        // * 59 + 43 = 3583; later steps may overflow int and wrap, which still yields a valid
        // hash.
        final Object desformType = this.getDesformType();
        result = result * PRIME + (desformType == null ? 43 : desformType.hashCode());
        final Object izMobileView = this.getIzMobileView();
        result = result * PRIME + (izMobileView == null ? 43 : izMobileView.hashCode());
        final Object hasChildren = this.getHasChildren();
        result = result * PRIME + (hasChildren == null ? 43 : hasChildren.hashCode());
        final Object id = this.getId();
        result = result * PRIME + (id == null ? 43 : id.hashCode());
        final Object desformCode = this.getDesformCode();
        result = result * PRIME + (desformCode == null ? 43 : desformCode.hashCode());
        final Object desformName = this.getDesformName();
        result = result * PRIME + (desformName == null ? 43 : desformName.hashCode());
        final Object desformIcon = this.getDesformIcon();
        result = result * PRIME + (desformIcon == null ? 43 : desformIcon.hashCode());
        final Object desformDesignJson = this.getDesformDesignJson();
        result = result * PRIME + (desformDesignJson == null ? 43 : desformDesignJson.hashCode());
        final Object cgformCode = this.getCgformCode();
        result = result * PRIME + (cgformCode == null ? 43 : cgformCode.hashCode());
        final Object parentId = this.getParentId();
        result = result * PRIME + (parentId == null ? 43 : parentId.hashCode());
        final Object parentCode = this.getParentCode();
        result = result * PRIME + (parentCode == null ? 43 : parentCode.hashCode());
        final Object lowAppId = this.getLowAppId();
        result = result * PRIME + (lowAppId == null ? 43 : lowAppId.hashCode());
        final Object createBy = this.getCreateBy();
        result = result * PRIME + (createBy == null ? 43 : createBy.hashCode());
        final Object createTime = this.getCreateTime();
        result = result * PRIME + (createTime == null ? 43 : createTime.hashCode());
        final Object updateBy = this.getUpdateBy();
        result = result * PRIME + (updateBy == null ? 43 : updateBy.hashCode());
        final Object updateTime = this.getUpdateTime();
        result = result * PRIME + (updateTime == null ? 43 : updateTime.hashCode());
        // appMenuGroupId ends the chain; refTableDefaultValDbSync is left out, matching equals.
        final Object appMenuGroupId = this.getAppMenuGroupId();
        result = result * PRIME + (appMenuGroupId == null ? 43 : appMenuGroupId.hashCode());
        return result;
    }

    /**
     * Prints every compared field, the full desformDesignJson string included, but not
     * refTableDefaultValDbSync.
     */
    public String toString() {
        return "DesignFormPage(id=" + this.getId() + ", desformCode=" + this.getDesformCode() + ", desformName=" + this.getDesformName() + ", desformIcon=" + this.getDesformIcon() + ", desformDesignJson=" + this.getDesformDesignJson() + ", cgformCode=" + this.getCgformCode() + ", parentId=" + this.getParentId() + ", parentCode=" + this.getParentCode() + ", desformType=" + this.getDesformType() + ", izMobileView=" + this.getIzMobileView() + ", lowAppId=" + this.getLowAppId() + ", createBy=" + this.getCreateBy() + ", createTime=" + this.getCreateTime() + ", updateBy=" + this.getUpdateBy() + ", updateTime=" + this.getUpdateTime() + ", hasChildren=" + this.getHasChildren() + ", appMenuGroupId=" + this.getAppMenuGroupId() + ")";
    }

    /** the linked tables' default values of the design (kept in step when the design is saved) */
    private com.alibaba.fastjson.JSONObject refTableDefaultValDbSync;

    /**
     * Kept outside equals, hashCode and toString, so setting it changes neither equality nor the
     * printed form.
     */
    public com.alibaba.fastjson.JSONObject getRefTableDefaultValDbSync() {
        return this.refTableDefaultValDbSync;
    }

    /**
     * Stores the given object itself, so later changes the caller makes to that JSONObject show
     * through the getter.
     */
    public void setRefTableDefaultValDbSync(com.alibaba.fastjson.JSONObject refTableDefaultValDbSync) {
        this.refTableDefaultValDbSync = refTableDefaultValDbSync;
    }
}
