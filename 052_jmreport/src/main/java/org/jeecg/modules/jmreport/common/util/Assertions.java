/*
 * Static guard helpers that stop the current operation by throwing JimuAlertException with code
 * 1001 when a check fails. The String-based checks raise their message through fail. The array and
 * collection checks take a Result and raise its message through failWithResult. What counts as
 * empty is decided by OkConvertUtils, CommonUtils and Spring's CollectionUtils, not here. The
 * private constructor keeps the class from being instantiated.
 */
package org.jeecg.modules.jmreport.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.util.CollectionUtils;

/**
 * 专门写一些Assertions来抛异常，立即停止目前进程
 * <p>
 */
public class Assertions {
    /**
     * 两者相等
     *
     * @param first
     * @param second
     */
    public static void assertEquals(String info, Object first, Object second) {
        // Objects.equals treats two nulls as equal and one null as unequal, so null against null
        // passes and null against a value fails.
        if (!Objects.equals(first, second)) {
            Assertions.fail(info);
        }
    }

    /**
     * 断言是真的
     *
     * @param isReady
     */
    public static void assertTrue(String info, boolean isReady) {
        if (!isReady) {
            Assertions.fail(info);
        }
    }

    /**
     * 断言是假的
     *
     * @param isNotReady
     */
    public static void assertFalse(String info, boolean isNotReady) {
        if (isNotReady) {
            Assertions.fail(info);
        }
    }

    /**
     * 整数要为大于零的,一般用这跟数字不相等这来判断是对象的长度或数量
     *
     * @param count
     */
    public static void assertPositive(String info, int count) {
        // Zero fails as well as negatives: count 0 gives 0 > 0 false, so fail is called.
        assertTrue(info, count > 0);
    }

    public static void assertNotPositive(String info, int count) {
        // The reverse of assertPositive: count 3 fails, while 0 and -1 pass.
        assertFalse(info, count > 0);
    }

    /**
     * 必须大于零
     *
     * @param number
     */
    public static void assertNotZero(String info, BigDecimal number) {
        // Fails when CommonUtils.isLessThanOrEqual reports true for the number against zero, so
        // the check is "greater than zero" rather than only "not zero".
        assertFalse(info, CommonUtils.isLessThanOrEqual(number, new BigDecimal(0)));
    }

    public static void assertNotEqualsZero(String info, BigDecimal number) {
        // Same check as assertNotZero under a second name.
        assertNotZero(info, number);
    }

    /**
     * 断言为空
     */
    public static void assertEmpty(String info, Object object) {
        if (OkConvertUtils.isNotEmpty(object)) {
            Assertions.fail(info);
        }
    }

    /**
     * 不能为空
     */
    public static void assertNotEmpty(String info, Object object) {
        if (OkConvertUtils.isEmpty(object)) {
            Assertions.fail(info);
        }
    }

    /**
     * 所有条件都不为空时抛出异常
     *
     * @param condition
     */
    public static void assertConditionsHold(String info, Object... condition) {
        // Fails only when every argument is non-empty. Mixed or all-empty arguments pass.
        if (CommonUtils.isAllNotEmpty(condition)) {
            Assertions.fail(info);
        }
    }

    /**
     * 所有条件都为空时抛出异常
     *
     * @param condition
     */
    public static void assertConditionsFail(String info, Object... condition) {
        // Fails only when every argument is empty. A single non-empty argument lets the call pass.
        if (CommonUtils.isAllEmpty(condition)) {
            Assertions.fail(info);
        }
    }

    /**
     * 任一条件为空时抛出异常
     *
     * @param condition
     */
    public static void assertConditionsMet(String info, Object... condition) {
        // Fails as soon as one argument is empty, so passing requires every argument to be
        // non-empty.
        if (CommonUtils.isAnyEmpty(condition)) {
            Assertions.fail(info);
        }
    }

    private static void failWithResult(Result result) {
        // Uses the same code 1001 as fail, so callers cannot tell the two paths apart by code,
        // only by message.
        throw new JimuAlertException(1001, result.getMessage());
    }

    public static void fail(String info) {
        throw new JimuAlertException(1001, info);
    }

    /**
     * 检查数组不为空，不包含由长度检查的逻辑
     *
     * @param result
     * @param array
     */
    public static void assertArrayNotEmpty(Result result, Object[] array) {
        // Only emptiness is tested. A non-empty array that holds null elements still passes.
        if(OkConvertUtils.isEmpty(array)){
            failWithResult(result);
        }
    }

    /**
     * 检查数组中没有空对象
     *
     * @param result
     * @param array
     */
    public static void assertNoNullElements(Result result, Object[] array) {
        // A null array passes here. Pair with assertArrayNotEmpty when null must be rejected.
        if (array != null) {
            for (Object element : array) {
                if (element == null) {
                    // Stops at the first null element found, because failWithResult always throws.
                    failWithResult(result);
                }
            }
        }

    }

    /**
     * 检查集合不为空，不包括长度具体多大这样的逻辑
     *
     * @param result
     * @param collection
     */
    public static void assertCollectionNotEmpty(Result result, Collection<?> collection) {
        // Spring's CollectionUtils.isEmpty is true for both null and a collection with no
        // elements, so either fails.
        if(CollectionUtils.isEmpty(collection)){
            failWithResult(result);
        }
    }

    /**
     * 使用静态方法
     */
    private Assertions() {

    }

}
