package org.jeecg.modules.chat2bi.meta.dict;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 查询取数：在数据源上执行 SELECT/WITH 语句，返回 {columns, rows}。
 * <p>dbSourceId 为空 / "default" 走默认数据源；否则经 IChat2biDatasourceService 打开连接。
 */
@Component("chat2biTableQueryHelper")
public class TableQueryHelper {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private IChat2biDatasourceService datasourceService;

    /** 执行查询，最多取 maxRows 行；columns 为展示标签（AS 别名），值为字符串（null 为空串）。 */
    public Map<String, Object> query(String dbSourceId, String sql, int maxRows) {
        String trimmed = sql == null ? "" : sql.trim();
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        String head = trimmed.toLowerCase();
        if (!head.startsWith("select") && !head.startsWith("with")) {
            throw new RuntimeException("仅支持查询语句（SELECT/WITH）");
        }
        try (Connection conn = openConnection(dbSourceId); Statement st = conn.createStatement()) {
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
            try (ResultSet rs = st.executeQuery(trimmed)) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> columns = new ArrayList<>(n);
                for (int i = 1; i <= n; i++) {
                    String label = md.getColumnLabel(i);
                    columns.add(label == null || label.isEmpty() ? md.getColumnName(i) : label);
                }
                List<List<String>> rows = new ArrayList<>();
                while (rs.next()) {
                    List<String> row = new ArrayList<>(n);
                    for (int i = 1; i <= n; i++) {
                        String v = rs.getString(i);
                        row.add(v == null ? "" : v);
                    }
                    rows.add(row);
                }
                Map<String, Object> out = new LinkedHashMap<>(4);
                out.put("columns", columns);
                out.put("rows", rows);
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL失败：" + e.getMessage(), e);
        }
    }

    private Connection openConnection(String dbSourceId) throws SQLException {
        if (dbSourceId == null || dbSourceId.trim().isEmpty() || "default".equals(dbSourceId)) {
            return dataSource.getConnection();
        }
        try {
            return datasourceService.openConnection(dbSourceId);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("打开数据源连接失败：" + e.getMessage(), e);
        }
    }
}
