package org.jeecg.modules.online.desform.constant;

/**
 * The form designer's state values that `util/DesignFormAuthUtil` sets (a right not yet saved is off).
 */
public class DesignFormConstants {

    public static final Integer STATE_ZERO = 0;
}
