/*
 * Turns database exceptions into short Chinese messages for end users. toUserMessage covers
 * data-submission errors and sqlErrorMessage covers dataset SQL errors. Both first walk the cause
 * chain to the deepest message, then test lowercase substrings in a fixed order where the first
 * hit wins. They pull a column, key or table name out of the raw text with the private extractors,
 * which accept only letters, digits and underscores, apart from the 主键 label for PRIMARY. A column
 * or key name containing any entry of sensitiveKeywords is replaced by a generic message.
 */
package org.jeecg.modules.jmreport.common.util;

import java.sql.DataTruncation;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL错误消息解析器
 *
 * <p>将底层SQL/JDBC异常（如DataTruncation等）转换为对
 * 最终用户友好的提示信息，避免将原始SQLException消息直接暴露给前端。</p>
 *
 * <p>核心能力：</p>
 * <ul>
 *   <li>{@link #toUserMessage(Exception)} —— 按错误类型提取覆盖多种常见SQL错误的统一友好提示</li>
 *   <li>{@link #sqlErrorMessage(Exception)} —— 针对无效字段/表、语法错误等“数据集SQL配置”类错误的提示</li>
 *   <li>敏感字段过滤：字段名命中敏感关键词时只给出泛化提示，避免泄露密码、密钥等信息</li>
 * </ul>
 */
public class SqlErrorMessageParser {

    private static final Logger logger = LoggerFactory.getLogger(SqlErrorMessageParser.class);

    /**
     * 敏感字段关键词列表 —— 命中这些关键词的字段名在提示中不会被回显，
     * 取而代之返回不含字段名的泛化提示，防止密码、令牌、密钥等信息随错误消息泄露。
     */
    private static final List<String> sensitiveKeywords = Arrays.asList(
            "password", "pwd", "passwd", "secret", "token",
            "key", "salt", "credential", "auth", "session",
            "api_key", "private"
    );

    /**
     * 根据Exception生成对用户友好的错误提示（覆盖多种常见SQL错误类型）。
     *
     * <p>提取错误消息中的字段/关键字信息，避免直接暴露详细的SQL误差信息。
     * 自动过滤敏感字段（如密码、密钥等），防止用户看到安全相关的技术细节。</p>
     *
     * <p>处理的错误类型：</p>
     * <ul>
     *   <li>DataTruncation —— 字段截断（数据长度超限，溢出异常）</li>
     *   <li>Out of range —— 值超出范围（数值过大）</li>
     *   <li>Data too long —— 字段长度超限</li>
     *   <li>Duplicate entry/key —— 重复键/主键冲突</li>
     *   <li>Foreign key constraint —— 外键约束违反</li>
     *   <li>Cannot be null —— 非空字段为空</li>
     *   <li>Unparseable date —— 日期格式错误</li>
     * </ul>
     *
     * @param e SQL异常
     * @return 对用户友好的错误提示
     */
    public static String toUserMessage(Exception e) {
        // Each step replaces errorMsg with the cause's message, so the deepest one wins; the walk
        // stops at the first cause whose message is null and keeps the last non-null message above
        // it.
        String errorMsg = e.getMessage();
        Throwable cause = e.getCause();
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }
        // 优先处理 DataTruncation 类型异常
        if (e.getCause() instanceof DataTruncation) {
            // Reached only when the immediate cause is a DataTruncation; one nested deeper falls
            // to the substring tests below. The field name still comes from the deepest message.
            String fieldName = extractFieldName(errorMsg);
            if (fieldName != null && !isSensitiveField(fieldName)) {
                return "数据提交失败，字段 [" + fieldName + "] 超长，请检查输入内容长度。";
            }
            return "数据提交失败，字段超长，详情请查看日志。";
        }
        if (errorMsg != null) {
            // Order matters: a message such as "Data truncation: Out of range value for column
            // 'qty' at row 1" contains both "out of range" and "data truncation" and gets the
            // range message naming qty.
            String lowerMsg = errorMsg.toLowerCase();
            // 值超出范围
            if (lowerMsg.contains("out of range")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值超出范围，请检查数值是否过大。";
                }
                return "数据提交失败，字段值超出范围，请检查数值型字段是否过大。";
            }
            // 字段截断（Data truncation / Data too long）
            if (lowerMsg.contains("data truncation") || lowerMsg.contains("data too long")) {
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的内容过长，请减少输入内容。";
                }
                return "数据提交失败，字段长度超出限制，请检查输入内容是否过长。";
            }
            // 重复键（主键冲突或唯一索引冲突）
            if (lowerMsg.contains("duplicate entry") || lowerMsg.contains("duplicate key")) {
                // Names the key, not a column: "Duplicate entry 'a' for key 'uk_user_name'" yields
                // user_name, while a "duplicate key" message without the "for key '" phrase gets
                // the generic text.
                String fieldName = extractDuplicateKeyName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 的值已存在，请修改后重试。";
                }
                return "数据提交失败，存在重复的数据，请检查唯一性字段。";
            }
            // 外键约束违反
            if (lowerMsg.contains("foreign key constraint")) {
                // A name is found only if the message holds "column '" or "Column '"; otherwise
                // the generic constraint text is used.
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 违反外键约束，请检查关联数据是否存在。";
                }
                return "数据提交失败，违反外键约束，请检查关联数据是否存在。";
            }
            // 非空约束（字段不能为空 / not-null）
            if (lowerMsg.contains("cannot be null") || lowerMsg.contains("not-null")) {
                // "Column 'user_id' cannot be null" is caught by the capitalised form in
                // extractFieldName and gives user_id.
                String fieldName = extractFieldName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return "数据提交失败，字段 [" + fieldName + "] 不能为空，请填写必填字段。";
                }
                return "数据提交失败，必填字段不能为空。";
            }
            // 日期格式错误（Unparseable date / date format）
            if (lowerMsg.contains("unparseable date") || lowerMsg.contains("date format")) {
                // No name is extracted for date errors, so this message never contains a field.
                return "数据提交失败，日期格式不正确，请检查日期字段。";
            }
        }
        return "数据提交失败，请重试或查看日志获取详细信息。";
    }

    /**
     * 根据SQL执行异常生成对用户友好的SQL配置类提示。
     *
     * <p>用于数据集SQL引用了不存在的字段、
     * 表/视图或存在语法错误时，将底层的数据库报错转换为配置项提示，避免直接
     * 输出原始SQLException。当涉及敏感字段时，会返回通用提示。</p>
     *
     * @param e SQL异常
     * @return 对用户友好的SQL配置提示
     */
    public static String sqlErrorMessage(Exception e) {
        // Same cause-chain walk as toUserMessage; errorMsg stays null only when the top message is
        // null and no cause message replaced it.
        String errorMsg = e.getMessage();
        Throwable cause = e.getCause();
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }
        if (errorMsg == null) {
            return "SQL执行失败，请检查数据集SQL配置。";
        }
        String lowerMsg = errorMsg.toLowerCase();
        // Column tests run before table tests, so 'column "abc" does not exist' is reported as a
        // field. Java's && binds tighter than ||, so each paired contains test acts as one
        // condition in both chains.
        if (lowerMsg.contains("invalid column name")
                || lowerMsg.contains("unknown column")
                || (lowerMsg.contains("column") && lowerMsg.contains("does not exist"))
                || lowerMsg.contains("invalid identifier")) {
            // Takes the first quoted identifier: for "Unknown column 'abc' in 'field list'" that
            // is abc.
            String field = extractQuotedIdentifier(errorMsg);
            if (field != null && !isSensitiveField(field)) {
                return "SQL执行失败，字段 [" + field + "] 不存在，请检查数据集SQL中的字段名。";
            }
            return "SQL执行失败，存在无效字段，请检查数据集SQL中的字段名。";
        }
        if (lowerMsg.contains("invalid object name")
                || lowerMsg.contains("doesn't exist")
                || lowerMsg.contains("relation") && lowerMsg.contains("does not exist")
                || lowerMsg.contains("table or view does not exist")) {
            // For "Table 'shop.orders' doesn't exist" the extractor returns orders.
            String table = extractTableName(errorMsg);
            if (table != null) {
                return "SQL执行失败，表 [" + table + "] 不存在，请检查数据集SQL中的表名。";
            }
            return "SQL执行失败，表或视图不存在，请检查数据集SQL中的表名。";
        }
        if (lowerMsg.contains("syntax error")
                || lowerMsg.contains("incorrect syntax")
                || lowerMsg.contains("sql syntax")) {
            return "SQL执行失败，SQL语法有误，请检查数据集SQL语句。";
        }
        return "SQL执行失败，请检查数据集SQL配置。";
    }

    /**
     * 从数据库错误信息中提取被引号包围的字段/标识符名（如 <code>'col'</code> 或 <code>"col"</code>）。
     */
    private static String extractQuotedIdentifier(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            Matcher m = Pattern
                    .compile("['\"]([a-zA-Z0-9_]+)['\"]")
                    .matcher(errorMsg);
            // Opening and closing quotes need not match in kind, and a quoted name with a dot does
            // not match, so "'db.col' in 'x'" yields x.
            return m.find() ? m.group(1) : null;
        } catch (Exception ex) {
            logger.debug("提取字段标识符失败: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * 从数据库错误信息中提取被引号包围的表名/对象名（如 <code>'table'</code> 或 <code>"db.table"</code>），
     * 若名称含点号则只取最后一段。
     */
    private static String extractTableName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            Matcher m = Pattern
                    .compile("['\"]([a-zA-Z0-9_.]+)['\"]")
                    .matcher(errorMsg);
            if (!m.find()) {
                return null;
            }
            String name = m.group(1);
            if (name.contains(".")) {
                name = name.substring(name.lastIndexOf(".") + 1);
            }
            // After the qualifier is dropped the rest must be a plain identifier; "db." leaves an
            // empty string and gives null.
            return name.matches("^[a-zA-Z0-9_]+$") ? name : null;
        } catch (Exception ex) {
            logger.debug("提取表标识符失败: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * 判断字段名是否包含敏感关键词（不区分大小写），若包含则视为敏感字段，
     * 提示中不应回显该字段名。
     *
     * @param fieldName 待校验的字段名
     * @return 包含敏感关键词返回true
     */
    private static boolean isSensitiveField(String fieldName) {
        if (fieldName == null) {
            // A null name counts as sensitive, so callers fall back to their generic message.
            return true;
        }
        String lowerFieldName = fieldName.toLowerCase();
        // Plain substring matching: "author_id" hits "auth" and "monkey" hits "key", so such names
        // are hidden as well.
        for (String keyword : sensitiveKeywords) {
            if (lowerFieldName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从数据库错误信息中提取字段名。
     * 先尝试提取字段名，去掉表名前缀（如 tableName.columnName），
     * 然后验证字段名只包含字母、数字、下划线。
     *
     * @param errorMsg 错误消息
     * @return 字段名，无法提取时返回null
     */
    private static String extractFieldName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            String fieldName = null;
            // 例如: "Data truncation: Data too long for column 'activity_name' at row 1"
            if (errorMsg.contains("column '")) {
                // 8 is the length of "column '", so start points just past the quote; end > start
                // rejects an empty name ''.
                int start = errorMsg.indexOf("column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }
            // 尝试从首字母大写的 "Column '" 形式中提取
            if (fieldName == null && errorMsg.contains("Column '")) {
                // Tried only when the lowercase form found nothing; the match is case-exact, so
                // "COLUMN '" is not recognised.
                int start = errorMsg.indexOf("Column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }
            // 去掉表名前缀（如 tableName.columnName -> columnName）
            if (fieldName != null && fieldName.contains(".")) {
                // "orders.amount" becomes amount, so the name shown to users has no table part.
                fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            }
            // 验证字段名只包含字母、数字、下划线
            if (fieldName != null && !fieldName.matches("^[a-zA-Z0-9_]+$")) {
                // Names with spaces, hyphens or non-ASCII letters are dropped here, so no such
                // text reaches the user message.
                logger.debug("提取到的字段名包含非法字符，已过滤: {}", fieldName);
                return null;
            }
            return fieldName;
        } catch (Exception e) {
            logger.debug("提取字段名失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从数据库错误信息中提取重复键/唯一索引名。
     * 支持错误格式: "Duplicate entry 'value' for key 'index_name'"
     *
     * @param errorMsg 错误消息
     * @return 索引名或字段名，无法提取时返回null
     */
    private static String extractDuplicateKeyName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }
        try {
            // 例如: "Duplicate entry '...' for key 'index_name'"
            if (errorMsg.contains("for key '")) {
                // 9 is the length of "for key '", so keyStart points just past the quote.
                int keyStart = errorMsg.indexOf("for key '") + 9;
                int keyEnd = errorMsg.indexOf("'", keyStart);
                if (keyEnd > keyStart) {
                    String keyName = errorMsg.substring(keyStart, keyEnd);
                    // PRIMARY 表示主键冲突
                    if ("PRIMARY".equalsIgnoreCase(keyName)) {
                        // The label skips the identifier check below and no sensitive keyword
                        // matches it, so callers show it as the field name.
                        return "主键";
                    }
                    // 常见的索引名前缀（如 idx_, uk_, uq_, uniq_）
                    keyName = keyName.replaceAll("^(idx_|uk_|uq_|uniq_)", "");
                    // 去掉表名前缀
                    if (keyName.contains(".")) {
                        // The index-prefix strip is anchored at the start of the whole name and
                        // runs before this step, so "t.uk_email" becomes uk_email and keeps its
                        // prefix.
                        keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
                    }
                    // 验证只包含字母、数字、下划线
                    if (keyName.matches("^[a-zA-Z0-9_]+$")) {
                        // A name with other characters falls through to the null return, which
                        // sends callers to the generic duplicate message.
                        return keyName;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.debug("提取重复键字段名失败: {}", e.getMessage());
            return null;
        }
    }
}
