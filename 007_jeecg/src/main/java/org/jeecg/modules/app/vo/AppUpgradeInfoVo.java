/*
 * Holds the result of an app upgrade check in eight string fields, each described for the Swagger
 * API docs by @ApiModelProperty. Fields are set and read only through plain setters and getters
 * that do no checking, so any field may be null or hold any text. equals, hashCode and toString
 * are each built from the same eight fields in the same order. A field added later must be added
 * to all three for equal objects to keep equal hashes.
 */
package org.jeecg.modules.app.vo;

import io.swagger.annotations.ApiModelProperty;

/**
 * app升级信息VO
 */
public class AppUpgradeInfoVo {

    /**
     * Described as "Y" or "N", but nothing in this class enforces those two values.
     */
    @ApiModelProperty(value = "是否有新版本更新 Y 是 N 否")
    private String upgrade;

    @ApiModelProperty(value = "平台")
    private String platform;

    @ApiModelProperty(value = "产品类型")
    private String product;

    @ApiModelProperty(value = "app类型")
    private String appType;


    @ApiModelProperty(value = "app名称")
    private String appName;

    @ApiModelProperty(value = "app版本")
    private String appVersion;

    /**
     * Described as a relative path, so a client needs a base address to form a full download link.
     */
    @ApiModelProperty(value = "apk下载地址，相对路径地址")
    private String apkUrl;

    /**
     * Also a "Y"/"N" text flag that is not checked here.
     */
    @ApiModelProperty(value = "是否强制升级 Y 是  N 否")
    private String forceUpgrade;

    public String getUpgrade() {
        return upgrade;
    }

    public String getPlatform() {
        return platform;
    }

    public String getProduct() {
        return product;
    }

    public String getAppType() {
        return appType;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getForceUpgrade() {
        return forceUpgrade;
    }

    public void setUpgrade(final String upgrade) {
        this.upgrade = upgrade;
    }

    public void setPlatform(final String platform) {
        this.platform = platform;
    }

    public void setProduct(final String product) {
        this.product = product;
    }

    public void setAppType(final String appType) {
        this.appType = appType;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public void setApkUrl(final String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setForceUpgrade(final String forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * Compares the eight fields one by one and returns false at the first that differs. Two nulls
     * count as equal, and a null never equals a non-null value.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AppUpgradeInfoVo)) return false;
        final AppUpgradeInfoVo other = (AppUpgradeInfoVo) o;
        // Asking the other object's canEqual lets a subclass that overrides canEqual refuse to
        // equal a plain instance, so a.equals(b) and b.equals(a) stay in agreement.
        if (!other.canEqual((Object) this)) return false;
        final Object this$upgrade = this.getUpgrade();
        final Object other$upgrade = other.getUpgrade();
        if (this$upgrade == null ? other$upgrade != null : !this$upgrade.equals(other$upgrade)) return false;
        final Object this$platform = this.getPlatform();
        final Object other$platform = other.getPlatform();
        if (this$platform == null ? other$platform != null : !this$platform.equals(other$platform)) return false;
        final Object this$product = this.getProduct();
        final Object other$product = other.getProduct();
        if (this$product == null ? other$product != null : !this$product.equals(other$product)) return false;
        final Object this$appType = this.getAppType();
        final Object other$appType = other.getAppType();
        if (this$appType == null ? other$appType != null : !this$appType.equals(other$appType)) return false;
        final Object this$appName = this.getAppName();
        final Object other$appName = other.getAppName();
        if (this$appName == null ? other$appName != null : !this$appName.equals(other$appName)) return false;
        final Object this$appVersion = this.getAppVersion();
        final Object other$appVersion = other.getAppVersion();
        if (this$appVersion == null ? other$appVersion != null : !this$appVersion.equals(other$appVersion))
            return false;
        final Object this$apkUrl = this.getApkUrl();
        final Object other$apkUrl = other.getApkUrl();
        if (this$apkUrl == null ? other$apkUrl != null : !this$apkUrl.equals(other$apkUrl)) return false;
        final Object this$forceUpgrade = this.getForceUpgrade();
        final Object other$forceUpgrade = other.getForceUpgrade();
        if (this$forceUpgrade == null ? other$forceUpgrade != null : !this$forceUpgrade.equals(other$forceUpgrade))
            return false;
        return true;
    }

    /**
     * A subclass with its own fields would override this to accept only its own type, which keeps
     * equals symmetric across the hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AppUpgradeInfoVo;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 plus the field's hash, with 43 standing for null.
        // For example, a null upgrade turns the starting 1 into 1 * 59 + 43 = 102 before platform
        // is added. The int arithmetic may wrap on overflow, which still gives a usable hash.
        final int PRIME = 59;
        int result = 1;
        final Object $upgrade = this.getUpgrade();
        result = result * PRIME + ($upgrade == null ? 43 : $upgrade.hashCode());
        final Object $platform = this.getPlatform();
        result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
        final Object $product = this.getProduct();
        result = result * PRIME + ($product == null ? 43 : $product.hashCode());
        final Object $appType = this.getAppType();
        result = result * PRIME + ($appType == null ? 43 : $appType.hashCode());
        final Object $appName = this.getAppName();
        result = result * PRIME + ($appName == null ? 43 : $appName.hashCode());
        final Object $appVersion = this.getAppVersion();
        result = result * PRIME + ($appVersion == null ? 43 : $appVersion.hashCode());
        final Object $apkUrl = this.getApkUrl();
        result = result * PRIME + ($apkUrl == null ? 43 : $apkUrl.hashCode());
        final Object $forceUpgrade = this.getForceUpgrade();
        result = result * PRIME + ($forceUpgrade == null ? 43 : $forceUpgrade.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field by name, showing null as "null". The apk URL and all other values
        // appear unmasked, so anything logged this way shows them in full.
        return "AppUpgradeInfoVo(upgrade=" + this.getUpgrade() + ", platform=" + this.getPlatform() + ", product=" + this.getProduct() + ", appType=" + this.getAppType() + ", appName=" + this.getAppName() + ", appVersion=" + this.getAppVersion() + ", apkUrl=" + this.getApkUrl() + ", forceUpgrade=" + this.getForceUpgrade() + ")";
    }
}
