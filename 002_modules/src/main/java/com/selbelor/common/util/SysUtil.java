package com.selbelor.common.util;

import org.springframework.beans.BeanUtils;

/** Small helpers of this module. */
public class SysUtil {

    /** Copies the same-named properties of source into target. */
    public static void copyProperties(Object source, Object target) {
        BeanUtils.copyProperties(source, target);
    }
}
