/*
 * Turns a database exception into a short user-facing message. buildErrorMessage takes the deepest
 * available message and matches lowercase substrings in a fixed order, stopping at the first
 * category that matches. For several categories it pulls a column name with extractColumnName, or
 * a unique key name with extractDuplicateKeyName. That name appears in the message only if it
 * passes the character check and isSensitiveField finds no keyword in it; otherwise a generic
 * sentence is used.
 */
package org.jeecg.modules.jmreport.common.util;

import java.sql.DataTruncation;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * SQL 错误消息构建工具类
 * 用于从异常中提取字段名,并构建易读的错误消息
 * 
 */
@Slf4j
public class SqlErrorMessageUtil {

    /**
     * 敏感字段关键词,这些字段不应暴露给用户
     */
    private static final List<String> SENSITIVE_KEYWORDS = Arrays.asList(
            "password", "pwd", "passwd", "secret", "token", "key", 
            "salt", "credential", "auth", "session", "api_key", "private"
    );

    /**
     * 构建易读的错误消息
     * 从异常链中提取关键错误信息，并过滤敏感信息
     * 
     *
     * @param e 异常对象
     * @return 易读的错误消息
     */
    public static String buildErrorMessage(Exception e) {
        String errorMsg = e.getMessage();

        // 遍历异常链，找到最底层的错误消息
        Throwable cause = e.getCause();
        // The walk stops at the first cause whose message is null and keeps the previous one. For
        // a chain of messages A → B → C, the result is C.
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }

        // 检查是否是数据截断异常
        if (e.getCause() instanceof DataTruncation) {
            // 尝试从错误消息中提取字段名
            String fieldName = extractColumnName(errorMsg);
            // This branch runs only when the immediate cause is a DataTruncation. It returns
            // before any text matching, so deeper DataTruncation causes fall through to the
            // substring checks.
            if (fieldName != null && !isSensitiveField(fieldName)) {
                return "数据提交失败，字段 [" + fieldName + "] 超长，请检查输入内容长度。";
            }
            return "数据提交失败，字段超长，详情请查看日志。";
        }
        
        // errorMsg is null only when the top exception has no message and no cause supplies one;
        // such input gets the default text.
        if (errorMsg != null) {
            // Lowercasing makes matching case-insensitive. Because the checks are ordered, a
            // message containing both "out of range" and "duplicate entry" gets the range message.
            String lowerMsg = errorMsg.toLowerCase();
            
            // 检查常见的数据库错误模式
            if (lowerMsg.contains("out of range")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值超出范围，请检查数值是否过大。";
                }
                return "数据提交失败，字段值超出范围，请检查数值型字段是否过大。";
            }
            
            if (lowerMsg.contains("data truncation") || lowerMsg.contains("data too long")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的内容过长，请减少输入内容。";
                }
                return "数据提交失败，字段长度超出限制，请检查输入内容是否过长。";
            }
            
            if (lowerMsg.contains("duplicate entry") || lowerMsg.contains("duplicate key")) {
                // Duplicate errors name a key rather than a column, so a separate extractor reads
                // the text after "for key '".
                String fieldName = extractDuplicateKeyName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值已存在，请修改后重试。";
                }
                return "数据提交失败，存在重复的数据，请检查唯一性字段。";
            }
            
            if (lowerMsg.contains("foreign key constraint")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 违反外键约束，请检查关联数据是否存在。";
                }
                return "数据提交失败，违反外键约束，请检查关联数据是否存在。";
            }
            
            if (lowerMsg.contains("cannot be null") || lowerMsg.contains("not-null")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 不能为空，请填写必填字段。";
                }
                return "数据提交失败，必填字段不能为空。";
            }
            
            if (lowerMsg.contains("unparseable date") || lowerMsg.contains("date format")) {
                // No field name is extracted for date problems.
                return "数据提交失败，日期格式不正确，请检查日期字段。";
            }
        }

        // 默认错误消息
        return "数据提交失败，请重试或查看日志获取详细信息。";
    }

    /**
     * 判断字段是否为敏感字段
     * 
     *
     * @param fieldName 字段名
     * @return true 表示是敏感字段，不应暴露给用户
     */
    private static boolean isSensitiveField(String fieldName) {
        // Null is treated as sensitive, which makes callers fall back to the generic message.
        if (fieldName == null) {
            return true;
        }
        String lowerFieldName = fieldName.toLowerCase();
        for (String keyword : SENSITIVE_KEYWORDS) {
            // Matching is by substring, so "author_name" counts as sensitive because it contains
            // "auth".
            if (lowerFieldName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从错误消息中提取字段名
     * 
     *
     * @param errorMsg 错误消息
     * @return 字段名，如果提取失败则返回 null
     */
    private static String extractColumnName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            String fieldName = null;
            
            // MySQL 常见错误模式：
            // "Data truncation: Data too long for column 'column_name' at row 1"
            // "Out of range value for column 'column_name' at row 1"
            
            // 优先尝试小写的 column
            if (errorMsg.contains("column '")) {
                // 8 is the length of "column '". For "Data too long for column 'remark' at row 1",
                // the result is "remark".
                int start = errorMsg.indexOf("column '") + 8;
                int end = errorMsg.indexOf("'", start);
                // Requiring end > start rejects a missing closing quote (-1) and an empty name.
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }
            
            // 如果没找到，尝试大写的 Column
            if (fieldName == null && errorMsg.contains("Column '")) {
                // contains is case-sensitive, so the capitalised form is tried only when the
                // lowercase form produced nothing.
                int start = errorMsg.indexOf("Column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }
            
            // 处理带表名的字段（如 table.column）
            if (fieldName != null && fieldName.contains(".")) {
                // Only the part after the last dot is kept: "t_user.name" becomes "name".
                fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            }
            
            // 额外的安全检查：确保字段名不包含特殊字符
            if (fieldName != null && !fieldName.matches("^[a-zA-Z0-9_]+$")) {
                // Names with spaces, backticks, non-ASCII letters or other symbols are dropped,
                // which leads to the generic message.
                log.debug("提取到的字段名包含非法字符，已过滤: {}", fieldName);
                return null;
            }
            
            return fieldName;
            
        } catch (Exception e) {
            log.debug("提取字段名失败: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 从错误消息中提取唯一键字段名
     * 
     *
     * @param errorMsg 错误消息
     * @return 字段名，如果提取失败则返回 null
     */
    private static String extractDuplicateKeyName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            // MySQL 常见错误模式：
            // "Duplicate entry 'value' for key 'key_name'"
            
            if (errorMsg.contains("for key '")) {
                // 9 is the length of "for key '".
                int keyStart = errorMsg.indexOf("for key '") + 9;
                int keyEnd = errorMsg.indexOf("'", keyStart);
                if (keyEnd <= keyStart) {
                    return null;
                }
                
                String keyName = errorMsg.substring(keyStart, keyEnd);
                
                // 特殊处理主键：检查是否是 PRIMARY
                if ("PRIMARY".equalsIgnoreCase(keyName)) {
                    // The primary key, in any letter case, is reported with a fixed label instead
                    // of its key name.
                    return "主键";
                }
                
                // 移除常见的索引前缀，例如: "idx_username" -> "username"
                keyName = keyName.replaceAll("^(idx_|uk_|uq_|uniq_)", "");
                
                // 如果包含点号，取最后一部分
                if (keyName.contains(".")) {
                    // The prefix is removed before the dot split, and only at the start of the
                    // string. So "t_user.uk_username" keeps its prefix and becomes "uk_username".
                    keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
                }
                
                // 额外的安全检查：确保字段名不包含特殊字符
                if (!keyName.matches("^[a-zA-Z0-9_]+$")) {
                    return null;
                }
                
                return keyName;
            }
            
        } catch (Exception e) {
            log.debug("提取重复键字段名失败: {}", e.getMessage());
        }

        // Also returned when the message has no "for key '" fragment.
        return null;
    }
}
