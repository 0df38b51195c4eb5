/*
 * Maps date granularity codes "1" to "5" to percent-style format patterns, each adding one finer
 * unit from year down to minute; fromType and getValueByType look up by code and give null for
 * empty or unknown codes.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.DragCommonUtil;

public enum DateFormatType {

  /**
   * In the usual percent conventions %Y is year, %m month, %d day, %H hour and %M minute.
   */
  YEAR("1", "%Y"),
  MONTH("2", "%Y-%m"),
  DAY("3", "%Y-%m-%d"),
  HOUR("4", "%Y-%m-%d %H"),
  MINUTE("5", "%Y-%m-%d %H:%M"),

  ;
  
  private String type;
  private String value;
  
  public static DateFormatType[] getAll() {
    return values().clone();
  }

  public static DateFormatType fromName(final String name) {
    return Enum.valueOf(DateFormatType.class, name);
  }
  
  DateFormatType(final String type, final String value) {
    this.type = type;
    this.value = value;
  }

  public String getType() {
    return this.type;
  }
  
  public void setType(final String type) {
    this.type = type;
  }
  
  public String getValue() {
    return this.value;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  /**
   * 根据类型获取枚举对象
   * @param type 类型
   * @return 枚举对象
   */
  public static DateFormatType fromType(String type) {
    // For example "4" gives HOUR, while "0", "6" or an empty type give null.
    if (DragCommonUtil.isEmptyObject(type)) return null;
    for (DateFormatType val : getAll()) {
      if (val.getType().equals(type)) {
        return val;
      }
    }
    return null;
  }
  
  /**
   * Same scan as fromType but returns the pattern, so "3" gives "%Y-%m-%d".
   */
  public static String getValueByType(final String type) {
    if (DragCommonUtil.isEmptyObject(type)) return null;
    for (DateFormatType dateFormatType : getAll()) {
      if (dateFormatType.getType().equals(type)) {
        return dateFormatType.getValue();
      }
    }
    return null;
  }
}
