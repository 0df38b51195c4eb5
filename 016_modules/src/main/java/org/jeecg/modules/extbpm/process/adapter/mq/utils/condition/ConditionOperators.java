/*
 * Static predicates that test a runtime value (workValue) against a condition string
 * (conditionValue) and return a Boolean. The ordering operators parse both sides as BigDecimal.
 * When parsing fails they fall back to lexicographic string comparison. inRange splits a
 * comma-separated pair of bounds and delegates to greaterThanOrEqual and lessThanOrEqual. Equality
 * and membership normalize String[] values, fastjson JSONArray values and bracketed JSON condition
 * strings into comma-joined strings or lists before comparing. notEqual, isNotEmpty and notIn
 * simply invert their positive counterparts, and the only shared state is the logger.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 判断
 */
public class ConditionOperators {

    /**
     * Used only to warn when a value or condition cannot be parsed as a number and the string
     * fallback is taken.
     */
    private final static Logger log = LoggerFactory.getLogger(ConditionOperators.class);

    /**
     * 区间
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean inRange(Object workValue, String conditionValue) {
        if (workValue == null) {
            return false;
        } else if (oConvertUtils.isEmpty(conditionValue)) {
            return false;
        } else {
            // String.split drops trailing empty strings, so "5," gives ["5"] and a condition made
            // only of commas gives an empty array.
            String[] conditionSet = conditionValue.split(",");
            if (conditionSet.length == 0) {
                return false;
            } else if (conditionSet.length == 1) {
                // A single bound is treated as a lower bound: "5," with workValue 7 gives 7 >= 5,
                // true.
                return greaterThanOrEqual(workValue, conditionSet[0]);
            } else {
                String lowerBound = conditionSet[0];
                String upperBound = conditionSet[1];
                // Only the first two elements are read, so "5,,9" has an empty upper bound and
                // checks only >= 5.
                if (oConvertUtils.isNotEmpty(lowerBound) && oConvertUtils.isEmpty(upperBound)) {
                    return greaterThanOrEqual(workValue, lowerBound);
                } else if (oConvertUtils.isEmpty(lowerBound) && oConvertUtils.isNotEmpty(upperBound)) {
                    // A leading comma means an upper bound only: ",10" gives ["", "10"], so the
                    // test is workValue <= 10.
                    return lessThanOrEqual(workValue, upperBound);
                } else {
                    // Both bounds are inclusive: "1,10" with workValue 10 gives 10 <= 10 and 10 >=
                    // 1, true.
                    return lessThanOrEqual(workValue, upperBound) && greaterThanOrEqual(workValue, lowerBound);
                }
            }
        }
    }

    /**
     * 不为空
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean isNotEmpty(Object workValue, String conditionValue) {
        return !isEmpty(workValue, conditionValue);
    }

    /**
     * 为空
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean isEmpty(Object workValue, String conditionValue) {
        // conditionValue is ignored; emptiness is judged only on workValue and its toString form.
        if (workValue == null) {
            return true;
        } else if (workValue.toString().length() == 0) {
            return true;
        } else if ("[]".equals(workValue.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 小于等于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean lessThanOrEqual(Object workValue, String conditionValue) {
        if (oConvertUtils.isEmpty(workValue)) {
            return false;
        } else {
            String workFlag = workValue.toString();
            if (oConvertUtils.isEmpty(conditionValue)) {
                return false;
            } else {
                try {
                    // BigDecimal comparison ignores scale, so "2.0" and "2" compare as equal.
                    BigDecimal workFlagDecimal = new BigDecimal(workFlag);
                    BigDecimal conditionDecimal = new BigDecimal(conditionValue);
                    return workFlagDecimal.compareTo(conditionDecimal) <= 0;
                } catch (Exception e) {
                    log.warn("大小比较转换数值报错,{},{}", workFlag, conditionValue);
                    // The fallback is lexicographic, so it orders "b" after "a", but a
                    // numeric-looking pair never reaches it because both parse.
                    return workFlag.compareTo(conditionValue) <= 0;
                }
            }
        }
    }

    /**
     * 小于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean lessThan(Object workValue, String conditionValue) {
        if (oConvertUtils.isEmpty(workValue)) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (oConvertUtils.isEmpty(conditionValue)) {
                return false;
            } else {
                try {
                    // Same parse-then-fallback scheme as lessThanOrEqual, with a strict check. "3"
                    // vs "3.00" is false.
                    BigDecimal workFlagDecimal = new BigDecimal(workFlag);
                    BigDecimal conditionDecimal = new BigDecimal(conditionValue);
                    return workFlagDecimal.compareTo(conditionDecimal) < 0;
                } catch (Exception e) {
                    log.warn("大小比较转换数值报错,{},{}", workFlag, conditionValue);
                    return workFlag.compareTo(conditionValue) < 0;
                }
            }
        }
    }

    /**
     * 大于等于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean greaterThanOrEqual(Object workValue, String conditionValue) {
        if (oConvertUtils.isEmpty(workValue)) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (oConvertUtils.isEmpty(conditionValue)) {
                return false;
            } else {
                try {
                    // Numeric ">=" first. For example, "10" vs "9" is true numerically, though as
                    // strings "10" would sort before "9".
                    BigDecimal workFlagDecimal = new BigDecimal(workFlag);
                    BigDecimal conditionDecimal = new BigDecimal(conditionValue);
                    return workFlagDecimal.compareTo(conditionDecimal) >= 0;
                } catch (Exception e) {
                    log.warn("大小比较转换数值报错,{},{}", workFlag, conditionValue);
                    return workFlag.compareTo(conditionValue) >= 0;
                }
            }
        }
    }

    /**
     * 大于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean greaterThan(Object workValue, String conditionValue) {
        if (oConvertUtils.isEmpty(workValue)) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (oConvertUtils.isEmpty(conditionValue)) {
                return false;
            } else {
                try {
                    // Strict numeric check; an unparseable value such as "abc" against "5" is
                    // decided by String.compareTo.
                    BigDecimal workFlagDecimal = new BigDecimal(workFlag);
                    BigDecimal conditionDecimal = new BigDecimal(conditionValue);
                    return workFlagDecimal.compareTo(conditionDecimal) > 0;
                } catch (Exception e) {
                    log.warn("大小比较转换数值报错,{},{}", workFlag, conditionValue);
                    return workFlag.compareTo(conditionValue) > 0;
                }
            }
        }
    }

    /**
     * 不等于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean notEqual(Object workValue, String conditionValue) {
        // A null workValue with a non-empty condition is unequal, so this returns true.
        return !isEqual(workValue, conditionValue);
    }

    /**
     * 等于
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean isEqual(Object workValue, String conditionValue) {
        // A null value counts as equal only to an empty condition.
        if (workValue == null) {
            if (oConvertUtils.isEmpty(conditionValue)) {
                return true;
            } else {
                return false;
            }
        } else {
            String workFlag = "";
            // Array values are flattened: ["a","b"] becomes "a,b", ["a"] becomes "a", and an empty
            // array leaves workFlag as "".
            if (workValue instanceof String[] || workValue instanceof Array) {
                String[] array = (String[]) workValue;
                if (array.length > 1) {
                    workFlag = String.join(",", array);
                } else if (array.length > 0) {
                    workFlag = array[0];
                }
            } else if (workValue instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) workValue;
                if (jsonArray.size() > 1) {
                    // The JSONArray is re-read as a List of String so that numbers join as text;
                    // [1,2] becomes "1,2".
                    workFlag = String.join(",", JSONArray.parseArray(jsonArray.toString(), String.class));
                } else if (jsonArray.size() > 0) {
                    workFlag = jsonArray.getString(0);
                }
            } else {
                workFlag = workValue.toString();
            }
            // With an empty condition, only an empty flattened value matches, so an empty array
            // equals an empty condition.
            if (oConvertUtils.isEmpty(conditionValue)) {
                if (oConvertUtils.isEmpty(workFlag)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // 判断是数组不，进行兼容
                String val = conditionValue;
                // A bracketed condition is parsed as JSON and joined the same way as the value, so
                // "[\"a\",\"b\"]" is compared as "a,b".
                if (conditionValue.startsWith("[") && conditionValue.endsWith("]")) {
                    List<String> conJsonArray = JSONArray.parseArray(conditionValue, String.class);
                    val = String.join(",", conJsonArray);
                }
                // The final comparison of the two comma-joined strings is delegated to
                // oConvertUtils.equalityOfStringArrays.
                return oConvertUtils.equalityOfStringArrays(workFlag, val);
            }
        }
    }

    /**
     * 右模糊
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean hasPrefix(Object workValue, String conditionValue) {
        if (workValue == null) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (conditionValue == null) {
                return false;
            } else {
                // Only null is rejected, so an empty condition matches every non-null value
                // because startsWith("") is true.
                return workFlag.startsWith(conditionValue);
            }
        }
    }

    /**
     * 左模糊
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean hasSuffix(Object workValue, String conditionValue) {
        if (workValue == null) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (conditionValue == null) {
                return false;
            } else {
                // As with hasPrefix, an empty condition matches any non-null value.
                return workFlag.endsWith(conditionValue);
            }
        }
    }

    /**
     * 模糊
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean contains(Object workValue, String conditionValue) {
        if (workValue == null) {
            return false;
        } else {
            String workFlag = workValue.toString();

            if (conditionValue == null) {
                return false;
            } else {
                // indexOf >= 0 is a substring test; an empty condition returns true.
                return workFlag.indexOf(conditionValue) >= 0;
            }
        }
    }

    /**
     * 不是任何一个
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean notIn(Object workValue, String conditionValue) {
        // A null condition yields false here, not the negation of containsAny. A null workValue
        // with a non-null condition yields true.
        if (conditionValue == null) {
            return false;
        } else {
            return !containsAny(workValue, conditionValue);
        }
    }

    /**
     * 是其中一个
     * @param workValue
     * @param conditionValue
     * @return
     */
    public static Boolean containsAny(Object workValue, String conditionValue) {
        if (workValue == null) {
            return false;
        } else {
            JSONArray paramArr = new JSONArray();
            // Array elements are copied into a JSONArray so that all value shapes are scanned by
            // the same loop below.
            if (workValue instanceof String[] || workValue instanceof Array) {
                String[] array = (String[]) workValue;
                for (String str : array) {
                    paramArr.add(str);
                }
            } else if (workValue instanceof JSONArray) {
                // The caller's JSONArray is used directly; the loop below only reads from it.
                paramArr = (JSONArray) workValue;
            } else {
                // A scalar becomes a one-element list of its string form.
                paramArr.add(workValue.toString());
            }

            if (conditionValue == null) {
                return false;
            } else {
                JSONArray condArr = new JSONArray();
                // A bracketed condition is parsed as JSON. Otherwise it is split on commas without
                // trimming, so "a, b" yields " b" and does not match "b".
                if (conditionValue.startsWith("[") && conditionValue.endsWith("]")) {
                    condArr = JSONArray.parseArray(conditionValue);
                } else {
                    String[] strArr = conditionValue.split(",");
                    for (String item : strArr) {
                        condArr.add(item);
                    }
                }

                // Each value element is compared against each condition element, and the result is
                // true if any pair is equal. For example, value "b" and condition "a,b" give true.
                boolean flag = false;
                for (int index = 0; index < paramArr.size(); index++) {
                    // getString renders numbers as text, so a JSON condition [1,2] matches the
                    // value "1".
                    String param = paramArr.getString(index);
                    for (int index2 = 0; index2 < condArr.size(); index2++) {
                        String cond = condArr.getString(index2);
                        // The break leaves only the inner loop; the outer loop keeps scanning, but
                        // flag stays true. Null elements never match.
                        if (param != null && param.equals(cond)) {
                            flag = true;
                            break;
                        }
                    }
                }
                return flag;
            }
        }
    }
}
