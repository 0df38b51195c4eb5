/*
 * Counts the widgets in a form design and returns -1 when there is no form or no design list, so 0
 * means only containers were found. Each widget that forEachWidget reports is counted unless its
 * type is GRID, CARD or TABS.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;

/**
 * 组件计数器
 */
public class WidgetCounter {

    /**
     * 统计控件个数
     */
    public static int countWidgets(DesignForm designForm) {
        if (designForm == null) {
            return -1;
        }
        return countWidgets(DesformWidgetUtil.getDesignList(designForm));
    }

    public static int countWidgets(JSONArray designList) {
        if (CollectionUtils.isEmpty(designList)) {
            return -1;
        }

        // AtomicInteger gives the lambda a counter it can change, since captured locals must be
        // effectively final.
        AtomicInteger count = new AtomicInteger();

        Set<WidgetTypes> filterSet = new HashSet<>();
        // 栅格不算控件
        filterSet.add(WidgetTypes.GRID);
        // 卡片容器不算控件
        filterSet.add(WidgetTypes.CARD);
        // 标签页容器不算控件
        filterSet.add(WidgetTypes.TABS);

        DesformWidgetUtil.forEachWidget(designList, (type, item, parent) -> {
            // 容器类组件不算控件
            if (!filterSet.contains(type)) {
                count.getAndIncrement();
            }
        });

        return count.get();
    }
}
