/*
 * Two source kinds, COMMON and ONLINE, which fromName resolves from their exact names.
 */
package org.jeecg.modules.drag.enums;

public enum SourceType {

  COMMON,

  ONLINE,

  ;
  
  public static SourceType[] getAll() {
    return values().clone();
  }

  public static SourceType fromName(final String name) {
    return Enum.valueOf(SourceType.class, name);
  }
  
}
