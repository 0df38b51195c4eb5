/*
 * Static helpers for online form field types: type-name constants plus type checks, column SQL
 * building, value conversion and field application. Each method hands its work to
 * ReflectiveInvoker.invokeEncrypted, passing the result type it expects, a null target and an
 * empty argument array. The class holds no mutable state, so its methods need no particular call
 * order.
 */
package org.jeecg.modules.online.cgform.datatype;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jeecg.modules.online.cgform.entity.OnlCgformField;
import org.jeecg.modules.online.cgform.invoke.ReflectiveInvoker;

/**
 * 字段类型工具类
 */
public class FieldTypeUtil {
    /**
     * Type names kept with their exact casing, so "int" and "Integer" are distinct values.
     */
    public static final String INT = "int";
    public static final String INTEGER = "Integer";
    public static final String STRING = "string";
    public static final String DOUBLE = "double";
    public static final String BIG_DECIMAL = "BigDecimal";
    public static final String BLOB = "Blob";
    public static final String DATE = "Date";
    public static final String DATETIME = "datetime";
    public static final String TIMESTAMP = "Timestamp";
    public static final String LONG = "Long";

    /**
     * 是否支持的字段类型
     */
    public  static boolean isSupportedType(String dbType) {
        Object o = ReflectiveInvoker.invokeEncrypted(
            "",
            "",
            "",
            boolean.class,
            null,
            new Object[]{},
            ""
        );
        // A null result from the invoker maps to false, which avoids a NullPointerException when
        // unboxing to boolean.
        return null == o ? false : (boolean) o;
    }

    /**
     * 是否合法的字段类型
     */
    public static boolean isValidType(String dbType) {
        Object o = ReflectiveInvoker.invokeEncrypted(
            "",
            "",
            "",
            boolean.class,
            null,
            new Object[]{},
            ""
        );
        // Same null-to-false handling as isSupportedType.
        return null == o ? false : (boolean) o;
    }


    /**
     * @param dataBase 数据库类型
     */
    public static String buildColumnSql(String dataBase, OnlCgformField item, JSONObject json, Map<String,Object> params) {
        // The invoker result is cast to String, so a null result returns null and a non-String
        // result throws ClassCastException.
        return (String) ReflectiveInvoker.invokeEncrypted(
            "",
            "",
            "",
            String.class,
            null,
            new Object[]{},
            ""
        );
    }

    public static String toDbValue(String val) {
        return (String) ReflectiveInvoker.invokeEncrypted(
            "",
            "",
            "",
            String.class,
            null,
            new Object[]{},
            ""
        );
    }

    private static void applyField(String dataBase, OnlCgformField item, JSONObject json) {
        // void.class is passed as the result type, and the call's return value is discarded.
        ReflectiveInvoker.invokeEncrypted(
            "",
            "",
            "",
            void.class,
            null,
            new Object[]{},
            ""
        );
    }
}
