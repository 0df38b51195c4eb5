package org.jeecg.modules.jmreport.common.util;

/**
 * The name under which part of the report module calls its conversions and empty checks; they
 * are the members of {@link OkConvertUtils}.
 */
public class oConvertUtils extends OkConvertUtils {
}
