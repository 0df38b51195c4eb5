/*
 * Maps each query operator name to its SQL operator text (value) and a key used in query
 * expressions (expression); getValueByName and getExpressionByName look up by constant name and
 * return null instead of throwing.
 */
package org.jeecg.modules.drag.enums;

import org.jeecg.modules.drag.util.DragCommonUtil;

public enum QueryOperator {

  common_eq("=", "$eq"),
  common_ne("!=", "$ne"),
  common_gt(">", "$gt"),
  common_lt("<", "$lt"),
  common_gte(">=", "$gte"),
  common_lte("<=", "$lte"),
  common_exists_false("IS NULL", "$exists_false"),
  common_exists_true("IS NOT NULL", "$exists_true"),
  common_between("BETWEEN", "between"),
  common_nbetween("NOT BETWEEN", "nbetween"),
  common_in("IN", "$in"),
  common_nin("NOT IN", "$nin"),
  /**
   * The three LIKE constants share the same SQL text, so only their expression keys ("like",
   * "like_begin", "like_end") tell them apart.
   */
  text_like("LIKE", "like"),
  text_like_begin("LIKE", "like_begin"),
  text_like_end("LIKE", "like_end"),
  /**
   * The select_ constants repeat the SQL text and expression keys of the matching common_ ones, so
   * a search by expression alone could not tell them apart; the lookups here go by constant name.
   */
  select_in("IN", "$in"),
  select_nin("NOT IN", "$nin"),
  select_eq("=", "$eq"),
  select_ne("!=", "$ne")

  ;

  private String value;
  private String expression;

  public static QueryOperator[] getAll() {
    return values().clone();
  }

  /**
   * Unlike the lookups below, an unknown name throws IllegalArgumentException and a null name
   * throws NullPointerException.
   */
  public static QueryOperator fromName(final String name) {
    return Enum.valueOf(QueryOperator.class, name);
  }

  private QueryOperator(final String value, final String expression) {
    this.value = value;
    this.expression = expression;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  public String getExpression() {
    return this.expression;
  }

  public void setExpression(final String expression) {
    this.expression = expression;
  }

  /**
   * Compares the exact, case-sensitive name, so "text_like_begin" gives "LIKE", while "TEXT_LIKE"
   * or an empty name gives null.
   */
  public static String getValueByName(final String name) {
    if (DragCommonUtil.isEmpty((Object) name)) return null;
    for (QueryOperator queryOperator : getAll()) {
      if (queryOperator.name().equals(name)) {
        return queryOperator.getValue();
      }
    }
    return null;
  }

  /**
   * Same scan as getValueByName but returns the expression key, so "common_in" and "select_in"
   * both give "$in".
   */
  public static String getExpressionByName(final String name) {
    if (DragCommonUtil.isEmpty((Object) name)) return null;
    for (QueryOperator queryOperator : getAll()) {
      if (queryOperator.name().equals(name)) {
        return queryOperator.getExpression();
      }
    }
    return null;
  }

}
