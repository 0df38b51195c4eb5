/*
 * Holds the settings and running state of one level in a multi-level grouping: the grouped column,
 * a merge value, a direction, a sort order that starts as "asc", a row JSON with its key, and two
 * growing lists filled by addChildSize and addValue. Callers append to these lists as they go and
 * read them back through getters that return the live lists, not copies. getNoSuffixColumn gives
 * the column name without an optional trailing suffix. equals, hashCode and toString cover all
 * nine fields, so two levels are equal only when their collected lists and rows match as well.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;

/**
 * 多层级分组对象
 */
public class GroupColumn {
    /**
     * 分组列
     */
    private String column;

    private Integer merge;

    /**
     * 方向
     */
    private String direction;

    /**
     * childSize and values start as empty lists so addChildSize and addValue work without setup;
     * the setters can replace them, and after setting null the add methods throw.
     */
    private List<Integer> childSize = new LinkedList<>();

    /**
     * Holds the values in the order addValue was called; getValues returns this same list, so a
     * caller's changes to it also change equals and hashCode.
     */
    private List<String> values = new LinkedList<>();

    private JSONObject row;

    private String rowKey;

    /**
     * 排序方式
     */
    private String sort = "asc";

    /**
     * Read only by getNoSuffixColumn; when oConvertUtils.isNotEmpty rejects it, the column comes
     * back unchanged.
     */
    private String suffixText;

    /**
     * Appends at the end, so the list keeps the order of the calls; a null entry is stored as is
     * and is printed and compared like any other element.
     */
    public void addChildSize(Integer childSize) {
        this.childSize.add(childSize);
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    /**
     * suffixText is read as literal text and removed only where it ends the column name.
     */
    public String getNoSuffixColumn() {
        // Example: column "amount_sum" with suffixText "_sum" gives "amount", while column
        // "sum_amount" stays as it is because the suffix is not at the end. A null column is
        // returned as is only when the suffix check fails first; with a non-empty suffixText and a
        // null column, endsWith throws.
        if (oConvertUtils.isNotEmpty(suffixText) && column.endsWith(suffixText)) {
            return column.substring(0, column.length() - suffixText.length());
        }
        return column;
    }

    public String getColumn() {
        return this.column;
    }

    public Integer getMerge() {
        return this.merge;
    }

    public String getDirection() {
        return this.direction;
    }

    /**
     * Returns the stored list itself, so adding through this reference has the same effect as
     * addChildSize.
     */
    public List<Integer> getChildSize() {
        return this.childSize;
    }

    public List<String> getValues() {
        return this.values;
    }

    public JSONObject getRow() {
        return this.row;
    }

    public String getRowKey() {
        return this.rowKey;
    }

    public String getSort() {
        return this.sort;
    }

    public String getSuffixText() {
        return this.suffixText;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setMerge(Integer merge) {
        this.merge = merge;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Stores the given list without copying it, so later addChildSize calls also change the
     * caller's list.
     */
    public void setChildSize(List<Integer> childSize) {
        this.childSize = childSize;
    }

    /**
     * Like setChildSize, keeps the caller's list, and later addValue calls write into it.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setRow(JSONObject row) {
        this.row = row;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
    }

    /**
     * Compares all nine fields, including the mutable lists and row. Changing any of them changes
     * equality and hashCode, so an instance used as a hash key must not be mutated.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GroupColumn)) {
            return false;
        }
        GroupColumn other = (GroupColumn) o;
        // The canEqual check keeps equals symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        // Each field is compared null-safely: two nulls match, and a null never matches a non-null
        // value.
        Integer this$merge = getMerge();
        Integer other$merge = other.getMerge();
        if (this$merge == null ? other$merge != null : !this$merge.equals(other$merge)) {
            return false;
        }
        String this$column = getColumn();
        String other$column = other.getColumn();
        if (this$column == null ? other$column != null : !this$column.equals(other$column)) {
            return false;
        }
        String this$direction = getDirection();
        String other$direction = other.getDirection();
        if (this$direction == null ? other$direction != null : !this$direction.equals(other$direction)) {
            return false;
        }
        List<Integer> this$childSize = getChildSize();
        List<Integer> other$childSize = other.getChildSize();
        // List.equals compares elements in order, so child sizes [1, 2] and [2, 1] make two
        // objects unequal.
        if (this$childSize == null ? other$childSize != null : !this$childSize.equals(other$childSize)) {
            return false;
        }
        List<String> this$values = getValues();
        List<String> other$values = other.getValues();
        if (this$values == null ? other$values != null : !this$values.equals(other$values)) {
            return false;
        }
        JSONObject this$row = getRow();
        JSONObject other$row = other.getRow();
        if (this$row == null ? other$row != null : !this$row.equals(other$row)) {
            return false;
        }
        String this$rowKey = getRowKey();
        String other$rowKey = other.getRowKey();
        if (this$rowKey == null ? other$rowKey != null : !this$rowKey.equals(other$rowKey)) {
            return false;
        }
        String this$sort = getSort();
        String other$sort = other.getSort();
        if (this$sort == null ? other$sort != null : !this$sort.equals(other$sort)) {
            return false;
        }
        String this$suffixText = getSuffixText();
        String other$suffixText = other.getSuffixText();
        if (this$suffixText == null ? other$suffixText != null : !this$suffixText.equals(other$suffixText)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for any GroupColumn, subclasses included; a subclass that overrides this to
     * accept only its own type stops a plain GroupColumn from equalling it in either direction.
     */
    protected boolean canEqual(Object other) {
        return other instanceof GroupColumn;
    }

    /**
     * Uses the same fields as equals. Null fields add 43 so that null and zero hash differently.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Integer $merge = getMerge();
        // Worked start: with merge null the result is 1 * 59 + 43 = 102; if column is also null it
        // becomes 102 * 59 + 43 = 6061. Int overflow wraps silently, which hashing allows.
        result = result * 59 + ($merge == null ? 43 : $merge.hashCode());
        String $column = getColumn();
        result = result * 59 + ($column == null ? 43 : $column.hashCode());
        String $direction = getDirection();
        result = result * 59 + ($direction == null ? 43 : $direction.hashCode());
        List<Integer> $childSize = getChildSize();
        result = result * 59 + ($childSize == null ? 43 : $childSize.hashCode());
        List<String> $values = getValues();
        result = result * 59 + ($values == null ? 43 : $values.hashCode());
        JSONObject $row = getRow();
        result = result * 59 + ($row == null ? 43 : $row.hashCode());
        String $rowKey = getRowKey();
        result = result * 59 + ($rowKey == null ? 43 : $rowKey.hashCode());
        String $sort = getSort();
        result = result * 59 + ($sort == null ? 43 : $sort.hashCode());
        String $suffixText = getSuffixText();
        return result * 59 + ($suffixText == null ? 43 : $suffixText.hashCode());
    }

    @Override
    public String toString() {
        // Prints the whole row JSON as well, which can be large.
        return "GroupColumn(column=" + getColumn() + ", merge=" + getMerge() + ", direction=" + getDirection() + ", childSize=" + getChildSize() + ", values=" + getValues() + ", row=" + getRow() + ", rowKey=" + getRowKey() + ", sort=" + getSort() + ", suffixText=" + getSuffixText() + ")";
    }
}
