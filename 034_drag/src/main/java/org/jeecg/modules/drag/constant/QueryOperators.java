/*
 * Short operator codes for query conditions, such as eq, ne, gt, in, range and like variants, all
 * lowercase with underscores.
 */
package org.jeecg.modules.drag.constant;

public interface QueryOperators {

    String likeOp = "like";

    String eqOp = "eq";

    String rightLikeOp = "right_like";

    String leftLikeOp = "left_like";

    String inOp = "in";

    String rangeOp = "range";

    String notInOp = "not_in";

    String neOp = "ne";

    String gtOp = "gt";

    String geOp = "ge";

    String ltOp = "lt";

    String leOp = "le";

    String likeWithAndOp = "like_with_and";

    String emptyOp = "empty";

    String notEmptyOp = "not_empty";
}
