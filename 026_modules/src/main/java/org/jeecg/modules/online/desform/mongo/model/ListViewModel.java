/*
 * Carries the state of one list view as a mutable bean: query conditions in three forms, sort
 * order, summary and dictionary-count lists, a result total, column sets for table, calendar and
 * card layouts, tree and Gantt settings, button names and custom rules. Every property is set and
 * read through plain accessors without validation, so null and empty lists pass through unchanged.
 * equals, hashCode and toString cover the first twenty-six fields only. The card cover field and
 * the process auto-submit flag at the end are read by none of them. Nested objects compare however
 * their own equals does.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.online.desform.mongo.model.custom.rule.CustomRules;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;

/**
 * @Description: 列表存储
 */
public class ListViewModel {
    private String titleField;
    /**
     * superQuery and groupQuery share the DesformSuperQuery type, while superQueryGroup uses
     * DesformSuperQueryGroup. All three are held independently, and nothing here keeps them
     * consistent with one another.
     */
    private DesformSuperQuery superQuery;
    private DesformSuperQueryGroup superQueryGroup;
    private DesformSuperQuery groupQuery;
    /**
     * MyBatis-Plus OrderItem entries, each a column name plus an ascending flag. The list is kept
     * by reference, so its order is whatever the caller built.
     */
    private List<OrderItem> orderList;
    private List<SummaryModel> summaryList;
    /**
     * Untyped key-value maps. equals compares them through each map's own equality, so two maps
     * with the same entries match regardless of insertion order.
     */
    private List<Map<String, Object>> queryList;
    /**
     * queryButton, waitQuery, total and the flags below are primitives. They start as false or 0
     * and can never be null, unlike every reference field here.
     */
    private boolean queryButton;
    private boolean waitQuery;
    private List<DictCount> dictCountList;
    /**
     * A long that starts at 0. Nothing here ties it to the size of any list in this model.
     */
    private long total;
    private String leftFilterField;
    private TreeModel treeModel;
    private List<BaseColumn> columnList;
    /**
     * A single String kept beside showColumnList. Neither value is derived from the other here, so
     * a caller changing one must update the other itself if both are used.
     */
    private String showColumn;
    /**
     * This is the one field with an explicit initializer. Its value equals the default anyway, so
     * the assignment only makes the starting state visible.
     */
    private boolean showColumnIsDiy = false;
    /**
     * columnList, showColumnList and systemColumnList share the BaseColumn type but are separate
     * lists. One column object can sit in several of them, and editing it shows in each.
     */
    private List<BaseColumn> showColumnList;
    private List<BaseColumn> systemColumnList;
    /**
     * Uses the same CalendarColumn and GanttFields types as ViewBasicModel. A list can be handed
     * between the two models without conversion, after which both hold the same reference.
     */
    private List<CalendarColumn> calendarColumnList;
    private String type;
    private List<FieldOption> fieldList;
    /**
     * Holds bare strings, so equality here compares the names themselves in order.
     */
    private List<String> buttonList;
    private String cardGroupField;
    private List<CardColumn> cardColumnList;
    private CustomRules customRules;
    private GanttFields ganttFields;
    /**
     * Getters return stored references, not copies. A caller that edits a returned list is editing
     * this view and changing its hash code.
     */
    public String getTitleField() {
        return titleField;
    }

    public DesformSuperQuery getSuperQuery() {
        return superQuery;
    }

    public DesformSuperQueryGroup getSuperQueryGroup() {
        return superQueryGroup;
    }

    public DesformSuperQuery getGroupQuery() {
        return groupQuery;
    }

    public List<OrderItem> getOrderList() {
        return orderList;
    }

    public List<SummaryModel> getSummaryList() {
        return summaryList;
    }

    public List<Map<String, Object>> getQueryList() {
        return queryList;
    }

    public boolean isQueryButton() {
        return queryButton;
    }

    public boolean isWaitQuery() {
        return waitQuery;
    }

    public List<DictCount> getDictCountList() {
        return dictCountList;
    }

    /**
     * Returns whatever was last set, or 0 if setTotal was never called.
     */
    public long getTotal() {
        return total;
    }

    public String getLeftFilterField() {
        return leftFilterField;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public List<BaseColumn> getColumnList() {
        return columnList;
    }

    public String getShowColumn() {
        return showColumn;
    }

    /**
     * The getter name keeps the field name after the is prefix. Java Beans introspection therefore
     * reports the property as showColumnIsDiy.
     */
    public boolean isShowColumnIsDiy() {
        return showColumnIsDiy;
    }

    public List<BaseColumn> getShowColumnList() {
        return showColumnList;
    }

    public List<BaseColumn> getSystemColumnList() {
        return systemColumnList;
    }

    public List<CalendarColumn> getCalendarColumnList() {
        return calendarColumnList;
    }

    public String getType() {
        return type;
    }

    public List<FieldOption> getFieldList() {
        return fieldList;
    }

    public List<String> getButtonList() {
        return buttonList;
    }

    public String getCardGroupField() {
        return cardGroupField;
    }

    public List<CardColumn> getCardColumnList() {
        return cardColumnList;
    }

    public CustomRules getCustomRules() {
        return customRules;
    }

    public GanttFields getGanttFields(){
        return ganttFields;
    }

    /**
     * Setters keep the caller's reference and do no checks. Passing null clears a property, and
     * passing an empty list stores it as an empty list.
     */
    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    public void setSuperQuery(DesformSuperQuery superQuery) {
        this.superQuery = superQuery;
    }

    public void setSuperQueryGroup(DesformSuperQueryGroup superQueryGroup) {
        this.superQueryGroup = superQueryGroup;
    }

    public void setGroupQuery(DesformSuperQuery groupQuery) {
        this.groupQuery = groupQuery;
    }

    public void setOrderList(List<OrderItem> orderList) {
        this.orderList = orderList;
    }

    public void setSummaryList(List<SummaryModel> summaryList) {
        this.summaryList = summaryList;
    }

    public void setQueryList(List<Map<String, Object>> queryList) {
        this.queryList = queryList;
    }

    public void setQueryButton(boolean queryButton) {
        this.queryButton = queryButton;
    }

    public void setWaitQuery(boolean waitQuery) {
        this.waitQuery = waitQuery;
    }

    public void setDictCountList(List<DictCount> dictCountList) {
        this.dictCountList = dictCountList;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setLeftFilterField(String leftFilterField) {
        this.leftFilterField = leftFilterField;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void setColumnList(List<BaseColumn> columnList) {
        this.columnList = columnList;
    }

    public void setShowColumn(String showColumn) {
        this.showColumn = showColumn;
    }

    public void setShowColumnIsDiy(boolean showColumnIsDiy) {
        this.showColumnIsDiy = showColumnIsDiy;
    }

    public void setShowColumnList(List<BaseColumn> showColumnList) {
        this.showColumnList = showColumnList;
    }

    public void setSystemColumnList(List<BaseColumn> systemColumnList) {
        this.systemColumnList = systemColumnList;
    }

    public void setCalendarColumnList(List<CalendarColumn> calendarColumnList) {
        this.calendarColumnList = calendarColumnList;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFieldList(List<FieldOption> fieldList) {
        this.fieldList = fieldList;
    }

    public void setButtonList(List<String> buttonList) {
        this.buttonList = buttonList;
    }

    public void setCardGroupField(String cardGroupField) {
        this.cardGroupField = cardGroupField;
    }

    public void setCardColumnList(List<CardColumn> cardColumnList) {
        this.cardColumnList = cardColumnList;
    }

    public void setCustomRules(CustomRules customRules) {
        this.customRules = customRules;
    }

    public void setGanttFields(GanttFields ganttFields) {
        this.ganttFields = ganttFields;
    }

    /**
     * Checks identity, type and the other side's canEqual first. It then compares the four
     * primitive fields before any object field, so a cheap mismatch such as a different total
     * returns before any list is walked. Each object field counts null as equal only to null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ListViewModel)) return false;
        final ListViewModel other = (ListViewModel) o;
        // Without asking the other side, a subclass instance whose canEqual rejects plain
        // ListViewModel objects could be equal in one direction and unequal in the other.
        if (!other.canEqual((Object) this)) return false;
        if (this.isQueryButton() != other.isQueryButton()) return false;
        if (this.isWaitQuery() != other.isWaitQuery()) return false;
        if (this.getTotal() != other.getTotal()) return false;
        if (this.isShowColumnIsDiy() != other.isShowColumnIsDiy()) return false;
        final Object this$titleField = this.getTitleField();
        final Object other$titleField = other.getTitleField();
        if (this$titleField == null ? other$titleField != null : !this$titleField.equals(other$titleField))
            return false;
        final Object this$superQuery = this.getSuperQuery();
        final Object other$superQuery = other.getSuperQuery();
        if (this$superQuery == null ? other$superQuery != null : !this$superQuery.equals(other$superQuery))
            return false;
        final Object this$superQueryGroup = this.getSuperQueryGroup();
        final Object other$superQueryGroup = other.getSuperQueryGroup();
        if (this$superQueryGroup == null ? other$superQueryGroup != null : !this$superQueryGroup.equals(other$superQueryGroup))
            return false;
        final Object this$groupQuery = this.getGroupQuery();
        final Object other$groupQuery = other.getGroupQuery();
        if (this$groupQuery == null ? other$groupQuery != null : !this$groupQuery.equals(other$groupQuery))
            return false;
        final Object this$orderList = this.getOrderList();
        final Object other$orderList = other.getOrderList();
        // List.equals compares elements pairwise in order. The same sort items in a different
        // order make two views unequal.
        if (this$orderList == null ? other$orderList != null : !this$orderList.equals(other$orderList)) return false;
        final Object this$summaryList = this.getSummaryList();
        final Object other$summaryList = other.getSummaryList();
        if (this$summaryList == null ? other$summaryList != null : !this$summaryList.equals(other$summaryList))
            return false;
        final Object this$queryList = this.getQueryList();
        final Object other$queryList = other.getQueryList();
        if (this$queryList == null ? other$queryList != null : !this$queryList.equals(other$queryList)) return false;
        final Object this$dictCountList = this.getDictCountList();
        final Object other$dictCountList = other.getDictCountList();
        if (this$dictCountList == null ? other$dictCountList != null : !this$dictCountList.equals(other$dictCountList))
            return false;
        final Object this$leftFilterField = this.getLeftFilterField();
        final Object other$leftFilterField = other.getLeftFilterField();
        if (this$leftFilterField == null ? other$leftFilterField != null : !this$leftFilterField.equals(other$leftFilterField))
            return false;
        final Object this$treeModel = this.getTreeModel();
        final Object other$treeModel = other.getTreeModel();
        if (this$treeModel == null ? other$treeModel != null : !this$treeModel.equals(other$treeModel)) return false;
        final Object this$columnList = this.getColumnList();
        final Object other$columnList = other.getColumnList();
        if (this$columnList == null ? other$columnList != null : !this$columnList.equals(other$columnList))
            return false;
        final Object this$showColumn = this.getShowColumn();
        final Object other$showColumn = other.getShowColumn();
        if (this$showColumn == null ? other$showColumn != null : !this$showColumn.equals(other$showColumn))
            return false;
        final Object this$showColumnList = this.getShowColumnList();
        final Object other$showColumnList = other.getShowColumnList();
        if (this$showColumnList == null ? other$showColumnList != null : !this$showColumnList.equals(other$showColumnList))
            return false;
        final Object this$systemColumnList = this.getSystemColumnList();
        final Object other$systemColumnList = other.getSystemColumnList();
        if (this$systemColumnList == null ? other$systemColumnList != null : !this$systemColumnList.equals(other$systemColumnList))
            return false;
        final Object this$calendarColumnList = this.getCalendarColumnList();
        final Object other$calendarColumnList = other.getCalendarColumnList();
        if (this$calendarColumnList == null ? other$calendarColumnList != null : !this$calendarColumnList.equals(other$calendarColumnList))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$fieldList = this.getFieldList();
        final Object other$fieldList = other.getFieldList();
        if (this$fieldList == null ? other$fieldList != null : !this$fieldList.equals(other$fieldList)) return false;
        final Object this$buttonList = this.getButtonList();
        final Object other$buttonList = other.getButtonList();
        if (this$buttonList == null ? other$buttonList != null : !this$buttonList.equals(other$buttonList))
            return false;
        final Object this$cardGroupField = this.getCardGroupField();
        final Object other$cardGroupField = other.getCardGroupField();
        if (this$cardGroupField == null ? other$cardGroupField != null : !this$cardGroupField.equals(other$cardGroupField))
            return false;
        final Object this$cardColumnList = this.getCardColumnList();
        final Object other$cardColumnList = other.getCardColumnList();
        if (this$cardColumnList == null ? other$cardColumnList != null : !this$cardColumnList.equals(other$cardColumnList))
            return false;
        final Object this$customRules = this.getCustomRules();
        final Object other$customRules = other.getCustomRules();
        if (this$customRules == null ? other$customRules != null : !this$customRules.equals(other$customRules))
            return false;
        final Object this$ganttFields = this.getGanttFields();
        final Object other$ganttFields = other.getGanttFields();
        if (this$ganttFields == null ? other$ganttFields != null : !this$ganttFields.equals(other$ganttFields))
            return false;
        // Reached only after all twenty-six fields match. Views that differ only in coverField or
        // autoSubmitBpm compare as equal.
        return true;
    }

    /**
     * Accepts any ListViewModel or subclass. Overriding it to accept only a subclass's own type
     * makes such instances unequal to base instances from both sides.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ListViewModel;
    }
    /**
     * Folds the same twenty-six fields in the same order as equals, each step being result * 59
     * plus the field's hash. Booleans give 79 for true and 97 for false, and null gives 43. A
     * fresh model goes 1 → 156 after queryButton → 9301 after waitQuery.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isQueryButton() ? 79 : 97);
        result = result * PRIME + (this.isWaitQuery() ? 79 : 97);
        final long $total = this.getTotal();
        // Shift binds tighter than XOR, so this folds the long's high and low 32 bits into one
        // int. A total of 5 gives 5, while 4294967297 (high 1, low 1) gives 0.
        result = result * PRIME + (int) ($total >>> 32 ^ $total);
        result = result * PRIME + (this.isShowColumnIsDiy() ? 79 : 97);
        final Object $titleField = this.getTitleField();
        result = result * PRIME + ($titleField == null ? 43 : $titleField.hashCode());
        final Object $superQuery = this.getSuperQuery();
        result = result * PRIME + ($superQuery == null ? 43 : $superQuery.hashCode());
        final Object $superQueryGroup = this.getSuperQueryGroup();
        result = result * PRIME + ($superQueryGroup == null ? 43 : $superQueryGroup.hashCode());
        final Object $groupQuery = this.getGroupQuery();
        result = result * PRIME + ($groupQuery == null ? 43 : $groupQuery.hashCode());
        final Object $orderList = this.getOrderList();
        result = result * PRIME + ($orderList == null ? 43 : $orderList.hashCode());
        final Object $summaryList = this.getSummaryList();
        result = result * PRIME + ($summaryList == null ? 43 : $summaryList.hashCode());
        final Object $queryList = this.getQueryList();
        result = result * PRIME + ($queryList == null ? 43 : $queryList.hashCode());
        final Object $dictCountList = this.getDictCountList();
        result = result * PRIME + ($dictCountList == null ? 43 : $dictCountList.hashCode());
        final Object $leftFilterField = this.getLeftFilterField();
        result = result * PRIME + ($leftFilterField == null ? 43 : $leftFilterField.hashCode());
        final Object $treeModel = this.getTreeModel();
        result = result * PRIME + ($treeModel == null ? 43 : $treeModel.hashCode());
        final Object $columnList = this.getColumnList();
        result = result * PRIME + ($columnList == null ? 43 : $columnList.hashCode());
        final Object $showColumn = this.getShowColumn();
        result = result * PRIME + ($showColumn == null ? 43 : $showColumn.hashCode());
        final Object $showColumnList = this.getShowColumnList();
        result = result * PRIME + ($showColumnList == null ? 43 : $showColumnList.hashCode());
        final Object $systemColumnList = this.getSystemColumnList();
        result = result * PRIME + ($systemColumnList == null ? 43 : $systemColumnList.hashCode());
        final Object $calendarColumnList = this.getCalendarColumnList();
        result = result * PRIME + ($calendarColumnList == null ? 43 : $calendarColumnList.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $fieldList = this.getFieldList();
        result = result * PRIME + ($fieldList == null ? 43 : $fieldList.hashCode());
        final Object $buttonList = this.getButtonList();
        result = result * PRIME + ($buttonList == null ? 43 : $buttonList.hashCode());
        final Object $cardGroupField = this.getCardGroupField();
        result = result * PRIME + ($cardGroupField == null ? 43 : $cardGroupField.hashCode());
        final Object $cardColumnList = this.getCardColumnList();
        result = result * PRIME + ($cardColumnList == null ? 43 : $cardColumnList.hashCode());
        final Object $customRules = this.getCustomRules();
        result = result * PRIME + ($customRules == null ? 43 : $customRules.hashCode());
        final Object $ganttFields = this.getGanttFields();
        result = result * PRIME + ($ganttFields == null ? 43 : $ganttFields.hashCode());
        // The result depends on mutable lists and setters. Changing any of them after the model is
        // put in a HashSet or used as a HashMap key leaves it in a bucket that lookups no longer
        // reach.
        return result;
    }

    /**
     * Prints the twenty-six fields, with booleans through their is-getters and every list through
     * its own toString. Logging a view prints every element of every list it holds.
     */
    @Override
    public String toString() {
        return "ListViewModel(titleField=" + this.getTitleField() + ", superQuery=" + this.getSuperQuery() + ", superQueryGroup=" + this.getSuperQueryGroup() + ", groupQuery=" + this.getGroupQuery() + ", orderList=" + this.getOrderList() + ", summaryList=" + this.getSummaryList() + ", queryList=" + this.getQueryList() + ", queryButton=" + this.isQueryButton() + ", waitQuery=" + this.isWaitQuery() + ", dictCountList=" + this.getDictCountList() + ", total=" + this.getTotal() + ", leftFilterField=" + this.getLeftFilterField() + ", treeModel=" + this.getTreeModel() + ", columnList=" + this.getColumnList() + ", showColumn=" + this.getShowColumn() + ", showColumnIsDiy=" + this.isShowColumnIsDiy() + ", showColumnList=" + this.getShowColumnList() + ", systemColumnList=" + this.getSystemColumnList() + ", calendarColumnList=" + this.getCalendarColumnList() + ", type=" + this.getType() + ", fieldList=" + this.getFieldList() + ", buttonList=" + this.getButtonList() + ", cardGroupField=" + this.getCardGroupField() + ", cardColumnList=" + this.getCardColumnList() + ", customRules=" + this.getCustomRules() + ", ganttFields=" + this.getGanttFields() + ")";
    }


    /** the field whose image covers a card (card views) */
    private String coverField;
    /** whether a record added through the view submits its process at once */
    private boolean autoSubmitBpm;

    /**
     * A plain accessor. Setting a cover field changes neither the hash code nor the toString
     * output.
     */
    public String getCoverField() {
        return coverField;
    }

    public void setCoverField(String coverField) {
        this.coverField = coverField;
    }

    /**
     * Returns false until setAutoSubmitBpm(true) is called, since the field has no initializer.
     */
    public boolean isAutoSubmitBpm() {
        return autoSubmitBpm;
    }

    /**
     * Stores the flag without touching any other field. equals and hashCode ignore it, so flipping
     * it is safe while the model sits in a hash-based collection.
     */
    public void setAutoSubmitBpm(boolean autoSubmitBpm) {
        this.autoSubmitBpm = autoSubmitBpm;
    }
}
