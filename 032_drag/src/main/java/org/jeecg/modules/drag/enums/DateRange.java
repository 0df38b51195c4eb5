/*
 * Names relative date ranges as plain constants with no attached data; fromName resolves an exact
 * constant name and throws on an unknown one.
 */
package org.jeecg.modules.drag.enums;

public enum DateRange {

  TODAY,
  YESTERDAY,
  TOMORROW,
  THIS_WEEK,
  LAST_WEEK,
  NEXT_WEEK,
  LAST_7_DAYS,
  THIS_MONTH,
  LAST_MONTH,
  NEXT_MONTH,

  ;
  
  public static DateRange[] getAll() {
    return values().clone();
  }

  public static DateRange fromName(final String name) {
    return Enum.valueOf(DateRange.class, name);
  }

}
