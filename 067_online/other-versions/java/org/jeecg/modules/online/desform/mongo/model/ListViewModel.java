/*
 * Holds the settings of one list view as a mutable bean. Lombok @Data generates its getters,
 * setters, equals, hashCode and toString. No field is checked or given a default except
 * showColumnIsDiy, which starts false.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;

@Data
public class ListViewModel {

    /*显示字段*/
    private String titleField;
    /**
     * Two separate query objects of the same type: one is used as the filter and one is held for
     * grouping. Both stay null until set.
     */
    private DesformSuperQuery superQuery;
    private DesformSuperQuery groupQuery;
    /**
     * This list stays null, not empty, until it is set.
     */
    private List<OrderItem> orderList;
    private List<SummaryModel> summaryList;
    // 自定义查询条件
    private List<Map<String,Object>> queryList;
    //是否使用查询按钮
    private boolean queryButton;
    // 是否等待查询
    private boolean waitQuery;

    // 字典分组
    private List<DictCount> dictCountList;
    // 数据条数
    private long total;

    // 左侧关联树字段
    private String leftFilterField;
    // 左侧树模型
    private TreeModel treeModel;

    // 列表字段
    private List<BaseColumn> columnList;
    // 当前字段
    private String showColumn;
    // 自定义字段
    private boolean showColumnIsDiy = false;
    // 当前字段
    private List<BaseColumn> showColumnList;
    // 系统字段
    private List<BaseColumn> systemColumnList;
    // 日历字段
    private List<CalendarColumn> calendarColumnList;

    // 视图类型
    private String type;
    // 自定义分区字段
    private List<FieldOption> fieldList;
    // 按钮列表
    private List<String> buttonList;
    // 卡片分组字段
    private String cardGroupField;
    // 卡片列
    private List<CardColumn> cardColumnList;
}
