/*
 * Lets MyBatis store a List<String> column as JSON text. Writes serialise the list with fastjson,
 * and every read path goes through toList. BaseTypeHandler deals with null parameters itself, so
 * setNonNullParameter only ever receives a list.
 */
package org.jeecg.common.handler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

import com.alibaba.fastjson.JSON;

/**
 * A column that holds a JSON array of strings, read and written as a {@code List<String>}.
 */
public class String2ListTypeHandler extends BaseTypeHandler<List<String>> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, List<String> parameter, JdbcType jdbcType) throws SQLException {
        ps.setString(i, JSON.toJSONString(parameter));
    }

    @Override
    public List<String> getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toList(rs.getString(columnName));
    }

    @Override
    public List<String> getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toList(rs.getString(columnIndex));
    }

    @Override
    public List<String> getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toList(cs.getString(columnIndex));
    }

    private static List<String> toList(String json) {
        // A null or empty column reads as null, not an empty list. Text such as ["a","b"] reads as
        // a two-element list, and [] reads as an empty list.
        return json == null || json.isEmpty() ? null : JSON.parseArray(json, String.class);
    }
}
