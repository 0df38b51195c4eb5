/*
 * Static check helpers that throw JeecgBootException carrying the caller's message when a
 * condition fails. Lombok generates a private no-argument constructor, so the class cannot be
 * instantiated.
 */
package org.jeecg.modules.bpm.cmd.assertion;

import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jeecg.common.exception.JeecgBootException;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Assertions {

    /**
     * Compares with Objects.equals, so two nulls count as equal and pass.
     */
    public static void assertEquals(String info, Object obj1, Object obj2) {
        if (!Objects.equals(obj1, obj2)) {
            fail(info);
        }
    }
    public static void assertTrue(String info, boolean condition) {
        if (!condition) {
            fail(info);
        }
    }

    public static void assertFalse(String info, boolean condition) {
        if (condition) {
            fail(info);
        }
    }

    /**
     * Emptiness is decided by the mybatis-plus ObjectUtils helper. assertNotEmpty below applies
     * the opposite test.
     */
    public static void assertEmpty(String info, Object obj) {
        if (ObjectUtils.isNotEmpty(obj)) {
            fail(info);
        }
    }

    public static void assertNotEmpty(String info, Object obj) {
        if (ObjectUtils.isEmpty(obj)) {
            fail(info);
        }
    }

    /**
     * Always throws, so it never returns normally. Every other check ends here when it fails.
     */
    public static void fail(String info) {
        throw new JeecgBootException(info);
    }

}
