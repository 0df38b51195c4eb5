/*
 * Maps aggregate function codes "1" to "5" to lowercase function names; fromType and
 * getValueByType look up by code and give null for empty or unmatched input, while
 * getValueWithUnderscore looks up by name and gives an empty string instead.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.DragCommonUtil;

public enum AggregateFunction {

  SUM("1", "sum"),
  MAX("2", "max"),
  MIN("3", "min"),
  AVG("4", "avg"),
  COUNT("5", "count"),

  ;

  /**
   * The code is a string compared with equals, so "01" does not match SUM.
   */
  private String type;
  private String value;
  
  public static AggregateFunction[] getAll() {
    return values().clone();
  }

  public static AggregateFunction fromName(final String name) {
    return Enum.valueOf(AggregateFunction.class, name);
  }
  
  private AggregateFunction(final String type, final String value) {
    this.type = type;
    this.value = value;
  }

  /**
   * 获取聚合函数的value加下划线
   * @param value value
   * @return value加下划线，未匹配时返回空串
   */
  public static String getValueWithUnderscore(String value) {
    // Matching is case-sensitive against the lowercase name: "max" gives "max_", while "MAX",
    // "median" or an empty value give "".
    if (DragCommonUtil.isNotEmpty((Object) value)) {
      for (AggregateFunction function : getAll()) {
        if (function.getValue().equals(value)) {
          return function.getValue() + "_";
        }
      }
    }
    return "";
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * For example "3" gives MIN, while "6" or an empty type gives null.
   */
  public static AggregateFunction fromType(String type) {
    if (DragCommonUtil.isEmptyObject(type)) return null;
    for (AggregateFunction val : getAll()) {
      if (val.getType().equals(type)) {
        return val;
      }
    }
    return null;
  }

  /**
   * Same scan as fromType but returns only the name, for example "5" gives "count".
   */
  public static String getValueByType(String type) {
    if (DragCommonUtil.isEmptyObject(type)) return null;
    for (AggregateFunction function : getAll()) {
      if (function.getType().equals(type)) {
        return function.getValue();
      }
    }
    return null;
  }
  
}
