package org.jeecg.common.util;

import org.jeecg.common.system.util.JwtUtil;

/**
 * How long a log-in token lives.
 */
public class TokenExpireUtils {

    /** The token's lifetime in seconds. */
    public static long queryTokenExpire() {
        return JwtUtil.EXPIRE_TIME / 1000;
    }
}
