package org.jeecg.modules.jmreport.common.util;

import java.util.Date;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * Every check throws JimuReportException carrying only the caller's message, so callers that share
 * one message cannot tell which condition failed.
 */
public class AssertUtil {

	/**
	 * 不为空抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param o
	 *            Object对象
	 */
	public static void assertEmpty(String msg, Object o) {
		// Passes only when o is empty; any content at all is the failure case here.
		if (OkConvertUtils.isNotEmpty(o)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 判空为空抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param o
	 *            Object对象
	 */
	public static void assertNotEmpty(String msg, Object o) {
		if (OkConvertUtils.isEmpty(o)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 不相等抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param expected
	 *            期待对象
	 * @param actual
	 *            判断的实际对象
	 */
	public static void assertEquals(String msg, Object expected, Object actual) {
		if (!OkConvertUtils.isEqualsRegardingNull(expected, actual)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 相等抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param expected
	 *            期待对象
	 * @param actual
	 *            判断的实际对象
	 */
	public static void assertNotEquals(String msg, Object expected, Object actual) {
		if (OkConvertUtils.isEqualsRegardingNull(expected, actual)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 不是同一对象时抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param expected
	 *            期待对象
	 * @param actual
	 *            判断的实际对象
	 */
	public static void assertSame(String msg, Object expected, Object actual) {
		// Compares references, not equals(): two equal but distinct String instances still throw.
		if (expected != actual) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 是同一对象时抛出异常
	 * 
	 * @param msg
	 *            异常信息
	 * @param expected
	 *            期待对象
	 * @param actual
	 *            判断的实际对象
	 */
	public static void assertNotSame(String msg, Object expected, Object actual) {
		if (expected == actual) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 不为true时抛出
	 * 
	 * @param msg
	 * @param expected
	 */
	public static void assertTrue(String msg, boolean expected) {
		if (!expected) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 为true时抛出
	 * 
	 * @param msg
	 * @param expected
	 */
	public static void assertFalse(String msg, boolean expected) {
		// Delegates with the flag negated, so the throwing path stays in one place.
		assertTrue(msg, !expected);
	}

	/**
	 * 判定模式为包含
	 * 
	 * @param msg
	 *            异常信息
	 * @param actual
	 *            判断的实际对象
	 * @param expected
	 *            期待包含的对象
	 */
	public static <T> void assertIn(String msg, T actual, T... expected) {
		// A null or empty actual, or no candidates at all, fails with the same message before
		// membership is tested.
		assertNotEmpty(msg, actual);
		assertNotEmpty(msg, expected);
		if (!OkConvertUtils.isIn(actual, expected)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * 判定模式为不包含
	 * 
	 * @param msg
	 *            异常信息
	 * @param actual
	 *            判断的实际对象
	 * @param expected
	 *            期待不包含的对象
	 */
	public static <T> void assertNotIn(String msg, T actual, T... expected) {
		assertNotEmpty(msg, actual);
		assertNotEmpty(msg, expected);
		if (OkConvertUtils.isIn(actual, expected)) {
			throw new JimuReportException(msg);
		}
	}

	/**
	 * Passes only on a true isGt result; every other outcome, including one the helper cannot
	 * compare, throws.
	 */
	public static void assertGreaterThan(String msg, Number left, Number right) {
		if (OkConvertUtils.isGt(left, right)) {
			return;
		}
		throw new JimuReportException(msg);
	}

	public static void assertGreaterThan(String msg, Date left, Date right) {
		if (OkConvertUtils.isGt(left, right)) {
			return;
		}
		throw new JimuReportException(msg);
	}

	public static void assertGreaterOrEqual(String msg, Number left, Number right) {
		if (OkConvertUtils.isGe(left, right)) {
			return;
		}
		throw new JimuReportException(msg);
	}

	public static void assertGreaterOrEqual(String msg, Date left, Date right) {
		if (OkConvertUtils.isGe(left, right)) {
			return;
		}
		throw new JimuReportException(msg);
	}

	/**
	 * Written as the negation of isGe, so it passes exactly when isGe reports false.
	 */
	public static void assertLessThan(String msg, Number left, Number right) {
		if (OkConvertUtils.isGe(left, right)) {
			throw new JimuReportException(msg);
		}
	}

	public static void assertLessThan(String msg, Date left, Date right) {
		if (OkConvertUtils.isGe(left, right)) {
			throw new JimuReportException(msg);
		}
	}

	public static void assertLessOrEqual(String msg, Number left, Number right) {
		if (OkConvertUtils.isGt(left, right)) {
			throw new JimuReportException(msg);
		}
	}

	public static void assertLessOrEqual(String msg, Date left, Date right) {
		if (OkConvertUtils.isGt(left, right)) {
			throw new JimuReportException(msg);
		}
	}
}
