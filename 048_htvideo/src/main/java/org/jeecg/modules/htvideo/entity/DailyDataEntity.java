/*
 * Holds one day's counts of new and active users as a whole-package total plus H5, Android and iOS
 * figures, with the day kept as a string in statDate. Setters return the same instance so a caller
 * can fill a row in one chained expression. equals, hashCode and toString all read the nine fields
 * through the getters, so the three stay in step. Nothing ties the per-platform counts to the
 * totals; each field is stored exactly as given, including null.
 */
package org.jeecg.modules.htvideo.entity;

import java.io.Serializable;

/**
 * Every field is a boxed Integer or String, so an unset count stays null rather than zero, and
 * equals treats null as matching only another null.
 */
public class DailyDataEntity implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID=1L;

    /**全包新增*/
    private Integer allNewCount;
    /**H5新增*/
    private Integer h5NewCount;
    /**安卓新增*/
    private Integer androidNewCount;
    /**IOS新增*/
    private Integer iosNewCount;
    /**全包活跃*/
    private Integer allActiveCount;
    /**H5活跃*/
    private Integer h5ActiveCount;
    /**安卓活跃*/
    private Integer androidActiveCount;
    /**IOS活跃*/
    private Integer iosActiveCount;
    /**日期*/
    private String statDate;

    /**
     * Getters return the stored field directly with no defaulting, so callers doing arithmetic on
     * a count must handle null before unboxing.
     */
    public Integer getAllNewCount() {
        return allNewCount;
    }

    public Integer getH5NewCount() {
        return h5NewCount;
    }

    public Integer getAndroidNewCount() {
        return androidNewCount;
    }

    public Integer getIosNewCount() {
        return iosNewCount;
    }

    public Integer getAllActiveCount() {
        return allActiveCount;
    }

    public Integer getH5ActiveCount() {
        return h5ActiveCount;
    }

    public Integer getAndroidActiveCount() {
        return androidActiveCount;
    }

    public Integer getIosActiveCount() {
        return iosActiveCount;
    }

    public String getStatDate() {
        return statDate;
    }

    /**
     * Each setter stores its argument with no null or range check and returns this; for example
     * new DailyDataEntity().setStatDate(d).setAllNewCount(10) builds a row in one expression.
     */
    public DailyDataEntity setAllNewCount(Integer allNewCount) {
        this.allNewCount = allNewCount;
        return this;
    }

    public DailyDataEntity setH5NewCount(Integer h5NewCount) {
        this.h5NewCount = h5NewCount;
        return this;
    }

    public DailyDataEntity setAndroidNewCount(Integer androidNewCount) {
        this.androidNewCount = androidNewCount;
        return this;
    }

    public DailyDataEntity setIosNewCount(Integer iosNewCount) {
        this.iosNewCount = iosNewCount;
        return this;
    }

    public DailyDataEntity setAllActiveCount(Integer allActiveCount) {
        this.allActiveCount = allActiveCount;
        return this;
    }

    public DailyDataEntity setH5ActiveCount(Integer h5ActiveCount) {
        this.h5ActiveCount = h5ActiveCount;
        return this;
    }

    public DailyDataEntity setAndroidActiveCount(Integer androidActiveCount) {
        this.androidActiveCount = androidActiveCount;
        return this;
    }

    public DailyDataEntity setIosActiveCount(Integer iosActiveCount) {
        this.iosActiveCount = iosActiveCount;
        return this;
    }

    public DailyDataEntity setStatDate(String statDate) {
        this.statDate = statDate;
        return this;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as the word null, so a partly filled row still
        // renders.
        return "DailyDataEntity(allNewCount=" + this.getAllNewCount() + ", h5NewCount=" + this.getH5NewCount() + ", androidNewCount=" + this.getAndroidNewCount() + ", iosNewCount=" + this.getIosNewCount() + ", allActiveCount=" + this.getAllActiveCount() + ", h5ActiveCount=" + this.getH5ActiveCount() + ", androidActiveCount=" + this.getAndroidActiveCount() + ", iosActiveCount=" + this.getIosActiveCount() + ", statDate=" + this.getStatDate() + ")";
    }

    /**
     * Two rows are equal only when all nine fields match, using Integer.equals and String.equals
     * with two nulls counting as a match; it returns false at the first differing field.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DailyDataEntity)) return false;
        final DailyDataEntity other = (DailyDataEntity) o;
        // Asking other whether it accepts this keeps equals symmetric if a subclass overrides
        // canEqual to reject plain DailyDataEntity instances.
        if (!other.canEqual(this)) return false;
        final Object this$allNewCount = this.getAllNewCount();
        final Object other$allNewCount = other.getAllNewCount();
        if (this$allNewCount == null ? other$allNewCount != null : !this$allNewCount.equals(other$allNewCount))
            return false;
        final Object this$h5NewCount = this.getH5NewCount();
        final Object other$h5NewCount = other.getH5NewCount();
        if (this$h5NewCount == null ? other$h5NewCount != null : !this$h5NewCount.equals(other$h5NewCount))
            return false;
        final Object this$androidNewCount = this.getAndroidNewCount();
        final Object other$androidNewCount = other.getAndroidNewCount();
        if (this$androidNewCount == null ? other$androidNewCount != null : !this$androidNewCount.equals(other$androidNewCount))
            return false;
        final Object this$iosNewCount = this.getIosNewCount();
        final Object other$iosNewCount = other.getIosNewCount();
        if (this$iosNewCount == null ? other$iosNewCount != null : !this$iosNewCount.equals(other$iosNewCount))
            return false;
        final Object this$allActiveCount = this.getAllActiveCount();
        final Object other$allActiveCount = other.getAllActiveCount();
        if (this$allActiveCount == null ? other$allActiveCount != null : !this$allActiveCount.equals(other$allActiveCount))
            return false;
        final Object this$h5ActiveCount = this.getH5ActiveCount();
        final Object other$h5ActiveCount = other.getH5ActiveCount();
        if (this$h5ActiveCount == null ? other$h5ActiveCount != null : !this$h5ActiveCount.equals(other$h5ActiveCount))
            return false;
        final Object this$androidActiveCount = this.getAndroidActiveCount();
        final Object other$androidActiveCount = other.getAndroidActiveCount();
        if (this$androidActiveCount == null ? other$androidActiveCount != null : !this$androidActiveCount.equals(other$androidActiveCount))
            return false;
        final Object this$iosActiveCount = this.getIosActiveCount();
        final Object other$iosActiveCount = other.getIosActiveCount();
        if (this$iosActiveCount == null ? other$iosActiveCount != null : !this$iosActiveCount.equals(other$iosActiveCount))
            return false;
        final Object this$statDate = this.getStatDate();
        final Object other$statDate = other.getStatDate();
        if (this$statDate == null ? other$statDate != null : !this$statDate.equals(other$statDate)) return false;
        return true;
    }

    /**
     * Hook used by equals; a subclass that adds fields should override it to accept only its own
     * type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DailyDataEntity;
    }

    /**
     * Folds the same nine fields equals compares, in the same order, so equal rows always hash
     * alike; because every field feeds the hash, changing one after the row is stored as a hash
     * key strands it under the old hash.
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 59 and adds the field's hash, or 43 for null. Starting from 1, a
        // null allNewCount gives 1*59+43 = 102, then an h5NewCount of 5 gives 102*59+5 = 6023; int
        // overflow just wraps.
        final int PRIME = 59;
        int result = 1;
        final Object $allNewCount = this.getAllNewCount();
        result = result * PRIME + ($allNewCount == null ? 43 : $allNewCount.hashCode());
        final Object $h5NewCount = this.getH5NewCount();
        result = result * PRIME + ($h5NewCount == null ? 43 : $h5NewCount.hashCode());
        final Object $androidNewCount = this.getAndroidNewCount();
        result = result * PRIME + ($androidNewCount == null ? 43 : $androidNewCount.hashCode());
        final Object $iosNewCount = this.getIosNewCount();
        result = result * PRIME + ($iosNewCount == null ? 43 : $iosNewCount.hashCode());
        final Object $allActiveCount = this.getAllActiveCount();
        result = result * PRIME + ($allActiveCount == null ? 43 : $allActiveCount.hashCode());
        final Object $h5ActiveCount = this.getH5ActiveCount();
        result = result * PRIME + ($h5ActiveCount == null ? 43 : $h5ActiveCount.hashCode());
        final Object $androidActiveCount = this.getAndroidActiveCount();
        result = result * PRIME + ($androidActiveCount == null ? 43 : $androidActiveCount.hashCode());
        final Object $iosActiveCount = this.getIosActiveCount();
        result = result * PRIME + ($iosActiveCount == null ? 43 : $iosActiveCount.hashCode());
        final Object $statDate = this.getStatDate();
        result = result * PRIME + ($statDate == null ? 43 : $statDate.hashCode());
        return result;
    }
}
