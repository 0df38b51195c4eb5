/*
 * Holds the membership levels as constants, each with a code, title, price, discount and a fixed
 * set of resource limits read through plain getters. valueOfType turns a stored code back into its
 * level by scanning the constants. The limits are plain numbers; this enum does not check them
 * against anything.
 */
package org.jeecg.common.constant.enums.vip;

import java.math.BigDecimal;

/**
 * Membership levels: the price of a year, its discount (0 or 1 for none) and the resource limits
 * a tenant of that level has (upload size in MB).
 */
public enum PayVipResourceEnum {

    /**
     * The values are positional and follow the constructor's parameter order. Here 3 is
     * maxAppCount, 20 is maxTableCount and 50 is maxTableControlCount, running on to the last
     * value, 500, which is maxUploadSize.
     */
    DEFAULT("default", "免费版", BigDecimal.ZERO, 0d, 3, 20, 50, 5, 5, 3, 5, 3, 2, 10, 100, 100, 500),
    /**
     * The price is built from the string "999", so the BigDecimal holds that value exactly. The
     * last value, 10240, is maxUploadSize.
     */
    NORMAL_VIP("normal_vip", "VIP会员", new BigDecimal("999"), 0d, 100, 500, 1000, 100, 100, 100, 100, 50, 50, 500, 1000, 1000, 10240);

    private final String code;
    private final String title;
    private final BigDecimal price;
    private final double discount;
    private final int maxAppCount;
    private final int maxTableCount;
    private final int maxTableControlCount;
    private final int maxDragPageCount;
    private final int maxBigScreenCount;
    private final int maxWorkFlowCount;
    private final int maxJmReportCount;
    private final int maxJmReportSourceCount;
    private final int maxBigScreenSourceCount;
    private final int maxTenantCount;
    private final int maxTenantUserCount;
    private final int maxSmsCount;
    private final int maxUploadSize;

    /**
     * Every limit is an int, so two swapped arguments still compile and silently assign the wrong
     * limits. A new limit must be added at the same position in both constants and in this
     * parameter list.
     */
    PayVipResourceEnum(String code, String title, BigDecimal price, double discount, int maxAppCount, int maxTableCount,
                       int maxTableControlCount, int maxDragPageCount, int maxBigScreenCount, int maxWorkFlowCount,
                       int maxJmReportCount, int maxJmReportSourceCount, int maxBigScreenSourceCount, int maxTenantCount,
                       int maxTenantUserCount, int maxSmsCount, int maxUploadSize) {
        this.code = code;
        this.title = title;
        this.price = price;
        this.discount = discount;
        this.maxAppCount = maxAppCount;
        this.maxTableCount = maxTableCount;
        this.maxTableControlCount = maxTableControlCount;
        this.maxDragPageCount = maxDragPageCount;
        this.maxBigScreenCount = maxBigScreenCount;
        this.maxWorkFlowCount = maxWorkFlowCount;
        this.maxJmReportCount = maxJmReportCount;
        this.maxJmReportSourceCount = maxJmReportSourceCount;
        this.maxBigScreenSourceCount = maxBigScreenSourceCount;
        this.maxTenantCount = maxTenantCount;
        this.maxTenantUserCount = maxTenantUserCount;
        this.maxSmsCount = maxSmsCount;
        this.maxUploadSize = maxUploadSize;
    }

    /** The level of a stored member type, or null when no level has that code. */
    public static PayVipResourceEnum valueOfType(String code) {
        // This is a linear scan over values() that returns the first level whose code matches. The
        // two codes differ, so at most one level can match.
        for (PayVipResourceEnum e : values()) {
            // The constant's code is never null, so a null argument makes equals return false
            // instead of throwing, and the scan falls through to null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        // An unknown code, or null, ends here, so callers must handle a null level.
        return null;
    }

    public String getCode() { return code; }
    public String getTitle() { return title; }
    public BigDecimal getPrice() { return price; }
    public double getDiscount() { return discount; }
    public int getMaxAppCount() { return maxAppCount; }
    public int getMaxTableCount() { return maxTableCount; }
    public int getMaxTableControlCount() { return maxTableControlCount; }
    public int getMaxDragPageCount() { return maxDragPageCount; }
    public int getMaxBigScreenCount() { return maxBigScreenCount; }
    public int getMaxWorkFlowCount() { return maxWorkFlowCount; }
    public int getMaxJmReportCount() { return maxJmReportCount; }
    public int getMaxJmReportSourceCount() { return maxJmReportSourceCount; }
    public int getMaxBigScreenSourceCount() { return maxBigScreenSourceCount; }
    public int getMaxTenantCount() { return maxTenantCount; }
    public int getMaxTenantUserCount() { return maxTenantUserCount; }
    public int getMaxSmsCount() { return maxSmsCount; }
    public int getMaxUploadSize() { return maxUploadSize; }
}
