/*
 * Sort orders for a data-selection box; each constant pairs a sort column with a direction, and
 * parseValue turns a constant name into its value.
 */
package org.jeecg.modules.online.desform.constant;

import org.jeecg.common.util.oConvertUtils;

/**
 * <p>排序类型：关联其他表-填写方式-数据选择框。</p>
 *
 */
public enum LinkGetOptSortType {

    /** 按列表顺序升序 */
    OPT_ASC(null, true),
    /** 按列表顺序降序 */
    OPT_DESC(null, false),
    /** 按创建时间升序 */
    CT_ASC(DesformFields.CREATE_TIME, true),
    /** 按创建时间降序 */
    CT_DESC(DesformFields.CREATE_TIME, false),
    /** 按更新时间升序 */
    UT_ASC(DesformFields.UPDATE_TIME, true),
    /** 按更新时间降序 */
    UT_DESC(DesformFields.UPDATE_TIME, false);

    /**
     * Null for the two OPT_ constants, which follow list order rather than a column, so callers
     * must handle a null field.
     */
    private final String field;
    private final boolean isAsc;

    LinkGetOptSortType(String field, boolean isAsc) {
        this.field = field;
        this.isAsc = isAsc;
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return isAsc;
    }

    public static LinkGetOptSortType parseValue(String name){
        if (oConvertUtils.isEmpty(name)) {
            return null;
        }
        try {
            // valueOf needs the exact constant name, so CT_DESC parses but ct_desc or create_time
            // does not; the IllegalArgumentException for an unknown name is caught and returned as
            // null.
            return LinkGetOptSortType.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }

}
