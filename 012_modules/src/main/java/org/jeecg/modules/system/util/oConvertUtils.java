package org.jeecg.modules.system.util;

/**
 * The modules' conversion helpers: those of org.jeecg.common.util.oConvertUtils, plus a new id for
 * document numbers and group keys.
 */
public class oConvertUtils extends org.jeecg.common.util.oConvertUtils {

    /** A new unique id (the same kind as the records' ids). */
    public static String getId() {
        return id();
    }
}
