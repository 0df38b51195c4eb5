/*
 * Maps branch-condition operator keys to String.format templates that build calls on a
 * branchExpressUtils object. findTemplate scans the constants for a matching key and returns that
 * constant's template.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 字段条件
 *
 */
public enum BranchExpressOperator {
	EQ("eq","branchExpressUtils.eq2(%s,%s,%s,%s)"),
		NE("ne","branchExpressUtils.ne2(%s,%s,%s,%s)"),
		GT("gt","branchExpressUtils.gt2(%s,%s,%s,%s)"),
		GE("ge","branchExpressUtils.ge2(%s,%s,%s,%s)"),
		LT("lt","branchExpressUtils.lt2(%s,%s,%s,%s)"),
		LE("le","branchExpressUtils.le2(%s,%s,%s,%s)"),
		EMPTY("empty","branchExpressUtils.empty2(%s,%s,%s,%s)"),
		NOT_EMPTY("not_empty","branchExpressUtils.notEmpty(%s,%s,%s,%s)"),
		RIGHT_LIKE("right_like","branchExpressUtils.rightLike(%s,%s,%s,%s)"),
		LEFT_LIKE("left_like","branchExpressUtils.leftLike(%s,%s,%s,%s)"),
		LIKE("like","branchExpressUtils.like(%s,%s,%s,%s)"),
		NOT_IN("not_in","branchExpressUtils.notIn(%s,%s,%s,%s)"),
		IN("in","branchExpressUtils.in2(%s,%s,%s,%s)"),
		/**
		 * RANGE has five placeholders while every other template has four, so callers must supply
		 * one more argument for it.
		 */
		RANGE("range","branchExpressUtils.range(%s,%s,%s,%s,%s)"),
		;

	public static BranchExpressOperator[] copyValues() {
		return values().clone();
	}
	public static BranchExpressOperator fromName(String name) {
		return Enum.valueOf(BranchExpressOperator.class, name);
	}

	BranchExpressOperator(String key, String template) {
		this.key = key;
		this.template = template;
	}

	/**
	 * Searches linearly and compares keys case-sensitively: "not_in" yields the notIn template,
	 * while an unknown or null key falls through and returns null.
	 */
	public static String findTemplate(String key) {
		for (BranchExpressOperator enums : copyValues()) {
			if(enums.key.equals(key)) {
				return enums.template;
			}
		}
		return null;
	}

	String key;
	String template;
}
