package org.jeecg.modules.online.desform.mongo.code;

/**
 * @Description: DesignForm 枚举状态
 */

public interface ListViewFlags {
    /**
     * View types and sort orders share the values 1 and 2, so a bare number doesn't say which
     * group it belongs to.
     */
    Integer VIEW_TYPE_SINGLE = 1; // 单行列表样式
    Integer VIEW_TYPE_MULTI = 2; // 多行列表样式

    Integer ORDER_FIRST = 1; // 第一排序列
    Integer ORDER_SECOND = 2; // 第二排序列


}
