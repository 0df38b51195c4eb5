/*
 * Turns a database exception into a short Chinese message for end users. toUserMessage takes the
 * deepest cause message and checks it against known error phrases in a fixed order, and for most
 * kinds it tries to name the column or unique key involved. Names come from extractFieldName or
 * extractDuplicateKeyName, which return only names made of letters, digits and underscores.
 * isSensitiveField then drops matching names, and when no name survives a generic message of the
 * same kind is used. The first matching phrase decides the message, and anything unmatched gets a
 * default.
 */
package org.jeecg.modules.jmreport.common.util;

import java.sql.DataTruncation;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全的数据库异常消息处理类
 * 只返回简化的提示，字段名经过过滤，敏感字段名不会暴露
 */
public class DbExceptionMessages {

    private static final Logger log = LoggerFactory.getLogger(DbExceptionMessages.class);

    /**
     * 敏感字段名黑名单，包含这些关键词的字段名会被过滤
     */
    private static final List<String> sensitiveKeywords = Arrays.asList(
            "password", "pwd", "passwd",
            "secret",
            "token",
            "key",
            "salt",
            "credential",
            "auth",
            "session",
            "api_key",
            "private"
    );

    /**
     * 将异常消息翻译为用户友好的简化提示
     * 不暴露数据库内部细节
     *
     * @param e 原始异常
     * @return 简化后的错误提示（不包含敏感信息）
     */
    public static String toUserMessage(Exception e) {
        // 获取最内层的异常消息
        String errorMsg = e.getMessage();
        // Walks down the cause chain while each cause has a message, so errorMsg ends as the
        // deepest message before a cause without one.
        Throwable cause = e.getCause();
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }

        // 检查是否是 DataTruncation 异常（字段超长）
        if (e.getCause() instanceof DataTruncation) {
            String fieldName = extractFieldName(errorMsg);
            if (fieldName != null && !isSensitiveField(fieldName)) {
                return "数据提交失败，字段 [" + fieldName + "] 超长，请检查输入内容长度。";
            }
            return "数据提交失败，字段超长，详情请查看日志。";
        }

        // 检查常见的数据库异常
        if (errorMsg != null) {
            // Lowercasing makes the phrase matching case-insensitive, but field extraction uses
            // the original text because it searches for column and Column separately.
            String lowerMsg = errorMsg.toLowerCase();

            // 数值超出范围
            if (lowerMsg.contains("out of range")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值超出范围，请检查数值是否过大。";
                }
                return "数据提交失败，字段值超出范围，请检查数值型字段是否过大。";
            }

            // 数据截断
            if (lowerMsg.contains("data truncation") || lowerMsg.contains("data too long")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的内容过长，请减少输入内容。";
                }
                return "数据提交失败，字段长度超出限制，请检查输入内容是否过长。";
            }

            // 唯一约束冲突
            if (lowerMsg.contains("duplicate entry") || lowerMsg.contains("duplicate key")) {
                // Duplicate errors name a key rather than a column, so the key name is parsed
                // instead.
                String fieldName = extractDuplicateKeyName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值已存在，请修改后重试。";
                }
                return "数据提交失败，存在重复的数据，请检查唯一性字段。";
            }

            // 外键约束冲突
            if (lowerMsg.contains("foreign key constraint")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 违反外键约束，请检查关联数据是否存在。";
                }
                return "数据提交失败，违反外键约束，请检查关联数据是否存在。";
            }

            // NOT NULL 约束冲突
            if (lowerMsg.contains("cannot be null") || lowerMsg.contains("not-null")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 不能为空，请填写必填字段。";
                }
                return "数据提交失败，必填字段不能为空。";
            }

            // 日期格式错误
            if (lowerMsg.contains("unparseable date") || lowerMsg.contains("date format")) {
                // Date errors never carry a field name.
                return "数据提交失败，日期格式不正确，请检查日期字段。";
            }
        }

        // 默认提示
        return "数据提交失败，请重试或查看日志获取详细信息。";
    }

    /**
     * 检查字段名是否敏感（包含敏感关键词）
     *
     * @param fieldName 字段名
     * @return true表示字段名敏感，应被过滤
     */
    private static boolean isSensitiveField(String fieldName) {
        // A null name counts as sensitive, so callers fall back to the generic message.
        if (fieldName == null) {
            return true;
        }
        String lowerFieldName = fieldName.toLowerCase();
        for (String keyword : sensitiveKeywords) {
            if (lowerFieldName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从错误消息中提取字段名
     * 仅提取看起来安全的字段名
     *
     * @param errorMsg 错误消息
     * @return 字段名，如果提取失败或字段名包含非法字符则返回null
     */
    private static String extractFieldName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            // 尝试从 "column 'xxx'" 或 "Column 'xxx'" 中提取
            String fieldName = null;

            // 8 is the length of column plus a space and a quote, so start lands on the name's
            // first character. For example, Data too long for column 'remark' at row 1 yields
            // remark.
            if (errorMsg.contains("column '")) {
                int start = errorMsg.indexOf("column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }

            // A second attempt with capitalised Column, which the first contains check misses.
            if (fieldName == null && errorMsg.contains("Column '")) {
                int start = errorMsg.indexOf("Column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }

            // 处理 "table.column" 格式
            if (fieldName != null && fieldName.contains(".")) {
                // Keeps only the part after the last dot, so orders.email becomes email.
                fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            }

            // 验证字段名是否安全（仅包含字母、数字、下划线）
            if (fieldName != null && !fieldName.matches("^[a-zA-Z0-9_]+$")) {
                log.debug("提取到的字段名包含非法字符，已过滤: {}", fieldName);
                return null;
            }

            return fieldName;
        } catch (Exception ex) {
            log.debug("提取字段名失败: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * 从错误消息中提取重复键字段名
     * 支持主键和唯一键
     *
     * @param errorMsg 错误消息
     * @return 字段名或"主键"，如果提取失败或字段名包含非法字符则返回null
     */
    private static String extractDuplicateKeyName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            // 尝试从 "for key 'PRIMARY'" 或 "for key 'index_name'" 中提取
            if (!errorMsg.contains("for key '")) {
                return null;
            }

            // 9 is the length of for key plus a space and a quote; for example, Duplicate entry
            // 'x' for key 'uk_email' gives uk_email.
            int keyStart = errorMsg.indexOf("for key '") + 9;
            int keyEnd = errorMsg.indexOf("'", keyStart);

            if (keyEnd <= keyStart) {
                return null;
            }

            String keyName = errorMsg.substring(keyStart, keyEnd);

            // 处理 PRIMARY 的情况，返回用户可理解的"主键"
            if ("PRIMARY".equalsIgnoreCase(keyName)) {
                return "主键";
            }

            // 去除索引名前缀（如 idx_、uk_、uq_等）
            keyName = keyName.replaceAll("^(idx_|uk_|uq_|uniq_)", "");

            // 处理 "table.index_name" 格式
            if (keyName.contains(".")) {
                keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
            }

            // 验证字段名是否安全
            if (!keyName.matches("^[a-zA-Z0-9_]+$")) {
                return null;
            }

            return keyName;
        } catch (Exception ex) {
            log.debug("提取重复键字段名失败: {}", ex.getMessage());
            return null;
        }
    }
}
