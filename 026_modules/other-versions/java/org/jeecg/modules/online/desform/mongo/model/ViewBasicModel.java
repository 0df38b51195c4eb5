/*
 * Holds one view's settings as a mutable bean: a code and a type string, three field-name strings,
 * a list of calendar columns and a Gantt field set. Values go in through the setters and come out
 * through the getters, with no checks in between. equals and hashCode both use all seven
 * properties by value, and toString prints each one. Two instances built from equal values
 * therefore work as the same key in sets and maps, provided neither is changed while it is stored
 * there.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

/**
 * @Description: 视角基础信息存储
 */
public class ViewBasicModel {
    private String code;
    private String type;
    private String groupField;
    private String filterGroupType;
    private String titleField;
    /**
     * The list is stored and returned as the same reference the caller passed. Editing it from
     * outside changes this model's equality and hash code.
     */
    private List<CalendarColumn> calendarColumnList;
    private GanttFields ganttFields;

    /**
     * Getters return the stored values, so any property never set reads as null.
     */
    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getGroupField() {
        return groupField;
    }

    public String getFilterGroupType() {
        return filterGroupType;
    }

    public String getTitleField() {
        return titleField;
    }

    public List<CalendarColumn> getCalendarColumnList() {
        return calendarColumnList;
    }

    public GanttFields getGanttFields() {
        return ganttFields;
    }

    /**
     * Setters assign without null or empty checks, and passing null clears the property.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public void setFilterGroupType(String filterGroupType) {
        this.filterGroupType = filterGroupType;
    }

    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    public void setCalendarColumnList(List<CalendarColumn> calendarColumnList) {
        this.calendarColumnList = calendarColumnList;
    }

    public void setGanttFields(GanttFields ganttFields) {
        this.ganttFields = ganttFields;
    }

    /**
     * Checks identity, then type, then asks the other object's canEqual before comparing fields.
     * After that, each property must match, with null equal only to null, and the first mismatch
     * returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ViewBasicModel)) return false;
        final ViewBasicModel other = (ViewBasicModel) o;
        // This reverse check keeps equals symmetric. A subclass whose canEqual rejects plain
        // instances is then unequal to them in both directions, not just one.
        if (!other.canEqual((Object) this)) return false;
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$groupField = this.getGroupField();
        final Object other$groupField = other.getGroupField();
        if (this$groupField == null ? other$groupField != null : !this$groupField.equals(other$groupField))
            return false;
        final Object this$filterGroupType = this.getFilterGroupType();
        final Object other$filterGroupType = other.getFilterGroupType();
        if (this$filterGroupType == null ? other$filterGroupType != null : !this$filterGroupType.equals(other$filterGroupType))
            return false;
        final Object this$titleField = this.getTitleField();
        final Object other$titleField = other.getTitleField();
        if (this$titleField == null ? other$titleField != null : !this$titleField.equals(other$titleField))
            return false;
        final Object this$calendarColumnList = this.getCalendarColumnList();
        final Object other$calendarColumnList = other.getCalendarColumnList();
        if (this$calendarColumnList == null ? other$calendarColumnList != null : !this$calendarColumnList.equals(other$calendarColumnList))
            return false;
        final Object this$ganttFields = this.getGanttFields();
        final Object other$ganttFields = other.getGanttFields();
        if (this$ganttFields == null ? other$ganttFields != null : !this$ganttFields.equals(other$ganttFields))
            return false;
        return true;
    }

    /**
     * Accepts any ViewBasicModel or subclass. A subclass that overrides this to accept only its
     * own type stops comparing equal to base instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ViewBasicModel;
    }

    /**
     * Folds the seven properties in the same order as equals, each step being result * 59 plus the
     * property's hash, with 43 used for null. An all-null model goes 1 → 102 after code → 6061
     * after type. From the sixth property on the product passes int range and wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $code = this.getCode();
        // Equal models must reach this point with equal hashes, so any property added to equals
        // must be added here in the same place.
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $groupField = this.getGroupField();
        result = result * PRIME + ($groupField == null ? 43 : $groupField.hashCode());
        final Object $filterGroupType = this.getFilterGroupType();
        result = result * PRIME + ($filterGroupType == null ? 43 : $filterGroupType.hashCode());
        final Object $titleField = this.getTitleField();
        result = result * PRIME + ($titleField == null ? 43 : $titleField.hashCode());
        final Object $calendarColumnList = this.getCalendarColumnList();
        result = result * PRIME + ($calendarColumnList == null ? 43 : $calendarColumnList.hashCode());
        final Object $ganttFields = this.getGanttFields();
        result = result * PRIME + ($ganttFields == null ? 43 : $ganttFields.hashCode());
        return result;
    }

    /**
     * Joins every property into one string, printing null for unset ones and using the list's and
     * Gantt object's own toString.
     */
    @Override
    public String toString() {
        return "ViewBasicModel(code=" + this.getCode() + ", type=" + this.getType() + ", groupField=" + this.getGroupField() + ", filterGroupType=" + this.getFilterGroupType() + ", titleField=" + this.getTitleField() + ", calendarColumnList=" + this.getCalendarColumnList() + ", ganttFields=" + this.getGanttFields() + ")";
    }

}
