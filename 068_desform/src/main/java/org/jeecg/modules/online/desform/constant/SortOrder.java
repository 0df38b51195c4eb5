/*
 * Each constant carries the column to order by and a direction flag; name lookup goes through
 * fromName, which is strict, or parseOrNull, which turns failures into null.
 */
package org.jeecg.modules.online.desform.constant;

import org.jeecg.common.util.oConvertUtils;

/**
 * 排序方式枚举
 * <p>定义了数据查询时支持的排序方式：</p>
 * <ul>
 *   <li>OPT_ASC/OPT_DESC：不指定排序字段</li>
 *   <li>CT_ASC/CT_DESC：按创建时间排序</li>
 *   <li>UT_ASC/UT_DESC：按更新时间排序</li>
 * </ul>
 *
 */
public enum SortOrder {
    /** 排序字段为 null */
    OPT_ASC(null, true),
    OPT_DESC(null, false),
    CT_ASC("create_time", true),
    CT_DESC("create_time", false),
    UT_ASC("update_time", true),
    UT_DESC("update_time", false);

    public static SortOrder[] all() {
        // values already returns a fresh array, and clone makes another, so callers may change the
        // result without affecting later calls.
        return values().clone();
    }

    /**
     * 根据名称获取 SortOrder 对象
     *
     * @param name 名称
     * @return SortOrder 对象
     */
    public static SortOrder fromName(String name) {
        // Enum.valueOf needs the exact constant name, so "ct_asc" throws IllegalArgumentException
        // and null throws NullPointerException.
        return Enum.valueOf(SortOrder.class, name);
    }

    private final String field;
    private final boolean ascending;

    SortOrder(String field, boolean isAsc) {
        this.field = field;
        this.ascending = isAsc;
    }

    public String getField() {
        return this.field;
    }

    public boolean isAsc() {
        return this.ascending;
    }

    /**
     * 根据字符串名称解析排序枚举，解析失败返回 null
     *
     * @param name 排序枚举名称（区分大小写）
     * @return 解析出的 SortOrder，解析失败返回 null
     */
    public static SortOrder parseOrNull(String name) {
        if (oConvertUtils.isEmpty(name)) {
            return null;
        }
        try {
            // "UT_ASC" gives update_time ascending, while "ut_asc" makes fromName throw and ends
            // below as null.
            return fromName(name);
        } catch (Exception e) {
            return null;
        }
    }
}
