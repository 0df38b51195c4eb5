/*
 * Turns database exceptions raised while submitting data or running dataset SQL into short
 * localized messages for the user. Each public builder first walks the cause chain to find the
 * deepest message, then tests that text against ordered substring checks, where the first match
 * picks the message. In most cases a private helper pulls a column, key or table name out of
 * quoted text and keeps it only if it is made of letters, digits and underscores. Column and key
 * names are also dropped when they contain a sensitive keyword, and the builder then falls back to
 * a message without a name. The class holds no mutable state.
 */
package org.jeecg.modules.jmreport.common.util;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 数据库异常错误信息工具类
 * 统一处理数据库异常的错误信息构建与脱敏处理
 *
 * <p>安全性说明：
 * <ul>
 *   <li>字段名返回之前都经过敏感字段过滤</li>
 *   <li>使用白名单验证标识符格式，防止注入</li>
 *   <li>敏感字段名返回通用提示，避免泄露数据库结构</li>
 * </ul>
 */
@Slf4j
public class DbErrorMessageUtil {

    /**
     * 敏感字段关键词黑名单
     * 包含这些关键词的字段名不会被返回给前端
     */
    private static final List<String> SENSITIVE_KEYWORDS =
            Arrays.asList(
                    "password",
                    "pwd",
                    "passwd",
                    "secret",
                    "token",
                    "key",
                    "salt",
                    "credential",
                    "auth",
                    "session",
                    "api_key",
                    "private");

    /**
     * 构建提交数据库错误的反馈消息
     *
     * <p>支持的错误类型：
     *
     * <ul>
     *   <li>字段长度超限（DataTruncation）
     *   <li>数值超出范围（out of range）
     *   <li>数据值过长（Data too long / Data truncation）
     *   <li>唯一约束冲突（duplicate entry / duplicate key）
     *   <li>外键约束违规（foreign key constraint）
     *   <li>非空字段违规（cannot be null / not-null）
     *   <li>日期格式错误（unparseable date / date format）
     * </ul>
     *
     * <p>安全性说明：
     *
     * <ul>
     *   <li>敏感字段名（password, token等）不会返回具体字段名，统一返回通用提示
     *   <li>错误信息中的字段名经过白名单验证，防止注入
     * </ul>
     *
     * @param e 异常对象
     * @return 用户友好的错误提示信息
     */
    public static String buildSubmitErrorMessage(Exception e) {
        // Starts from the top-level message. The loop below replaces it with each deeper cause's
        // message and stops at the first cause that is absent or has a null message, so a null
        // message partway down hides any causes below it.
        String errorMsg = e.getMessage();
        Throwable cause = e.getCause();

        // 尝试获取更详细的错误信息
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }

        // 1. 检测字段长度超限错误（DataTruncation）
        if (e.getCause() instanceof java.sql.DataTruncation) {
            String fieldName = extractColumnName(errorMsg);
            if (fieldName != null && !isSensitiveField(fieldName)) {
                // The fallback text's {0} placeholder takes the column name. A sensitive or
                // unparsable name falls through to the nameless message below.
                return JimuI18nUtils.getAndReplace(
                                "jm.api.submitFieldTooLong",
                                "数据提交失败，字段 [{0}] 超长，请检查输入内容长度。",
                                fieldName)
                        ;
            }
            return JimuI18nUtils.get("jm.api.submitTooLong", "数据提交失败，字段超长，详情请查看日志。");
        }

        // errorMsg is null only when the top-level exception has no message and no cause replaced
        // it; that case skips every check and gets the generic submit message.
        if (errorMsg != null) {
            // Lowercasing makes the keyword checks case-insensitive, while the extractors still
            // get the original text because they look for exact-case markers such as "column '".
            String lowerMsg = errorMsg.toLowerCase();

            // 2. 检测数值超出范围
            if (lowerMsg.contains("out of range")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return JimuI18nUtils.getAndReplace(
                                    "jm.api.submitFieldOutOfRange",
                                    "数据提交失败，字段 [{0}] 的值超出范围，请检查数值是否过大。",
                                    fieldName)
                            ;
                }
                return JimuI18nUtils.get(
                        "jm.api.submitOutOfRange", "数据提交失败，字段值超出范围，请检查数值型字段是否过大。");
            }

            // 3. 检测数据过长
            if (lowerMsg.contains("data truncation") || lowerMsg.contains("data too long")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return JimuI18nUtils.getAndReplace(
                                    "jm.api.submitFieldLong",
                                    "数据提交失败，字段 [{0}] 的内容过长，请减少输入内容。",
                                    fieldName)
                            ;
                }
                return JimuI18nUtils.get(
                        "jm.api.submitLengthLimit", "数据提交失败，字段长度超出限制，请检查输入内容是否过长。");
            }

            // 4. 检测唯一约束冲突
            if (lowerMsg.contains("duplicate entry") || lowerMsg.contains("duplicate key")) {
                // Duplicate errors name an index rather than a column, so a separate extractor
                // reads the name that follows "for key '".
                String fieldName = extractDuplicateKeyName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return JimuI18nUtils.getAndReplace(
                                    "jm.api.submitFieldDuplicate",
                                    "数据提交失败，字段 [{0}] 的值已存在，请修改后重试。",
                                    fieldName)
                            ;
                }
                return JimuI18nUtils.get("jm.api.submitDuplicate", "数据提交失败，存在重复的数据，请检查唯一性字段。");
            }

            // 5. 检测外键约束违规
            if (lowerMsg.contains("foreign key constraint")) {
                // extractColumnName only finds text after "column '" or "Column '". A foreign key
                // message without either marker yields null and the generic foreign key text.
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return JimuI18nUtils.getAndReplace(
                                    "jm.api.submitFieldForeignKey",
                                    "数据提交失败，字段 [{0}] 违反外键约束，请检查关联数据是否存在。",
                                    fieldName)
                            ;
                }
                return JimuI18nUtils.get(
                        "jm.api.submitForeignKey", "数据提交失败，违反外键约束，请检查关联数据是否存在。");
            }

            // 6. 检测非空字段违规
            if (lowerMsg.contains("cannot be null") || lowerMsg.contains("not-null")) {
                String fieldName = extractColumnName(errorMsg);
                if (fieldName != null && !isSensitiveField(fieldName)) {
                    return JimuI18nUtils.getAndReplace(
                                    "jm.api.submitFieldRequired",
                                    "数据提交失败，字段 [{0}] 不能为空，请填写必填字段。",
                                    fieldName)
                            ;
                }
                return JimuI18nUtils.get("jm.api.submitRequired", "数据提交失败，必填字段不能为空。");
            }

            // 7. 检测日期格式错误
            if (lowerMsg.contains("unparseable date") || lowerMsg.contains("date format")) {
                // Date errors carry no identifier, so this message is fixed.
                return JimuI18nUtils.get("jm.api.submitDateFormat", "数据提交失败，日期格式不正确，请检查日期字段。");
            }
        }

        // 默认返回通用错误信息
        return JimuI18nUtils.get("jm.api.submitFail", "数据提交失败，请重试或查看日志获取详细信息。");
    }

    /**
     * 构建SQL执行错误的反馈消息
     *
     * <p>支持的错误类型：
     *
     * <ul>
     *   <li>字段不存在（Unknown column / Invalid column name）
     *   <li>表或视图不存在（Table doesn't exist / Invalid object name / Relation does not exist）
     *   <li>SQL语法错误（syntax error）
     * </ul>
     *
     * <p>安全性说明：
     *
     * <ul>
     *   <li>字段名和表名经过白名单验证，只允许字母、数字、下划线
     *   <li>敏感字段名（password, token等）不会被返回给前端
     *   <li>防止提取的标识符被用于注入攻击
     * </ul>
     *
     * @param e 异常对象
     * @return 用户友好的错误提示信息
     */
    public static String buildSqlErrorMessage(Exception e) {
        // Same cause walk as the submit builder: the deepest non-null message in an unbroken chain
        // wins.
        String errorMsg = e.getMessage();
        Throwable cause = e.getCause();

        // 尝试获取更详细的错误信息
        while (cause != null && cause.getMessage() != null) {
            errorMsg = cause.getMessage();
            cause = cause.getCause();
        }

        // A missing message gets the same text as the final default.
        if (errorMsg == null) {
            return JimuI18nUtils.get("jm.api.sqlFailCheckConfig", "SQL执行失败，请检查数据集SQL配置。");
        }

        String lowerMsg = errorMsg.toLowerCase();

        // 1. 检测字段不存在错误
        if (lowerMsg.contains("invalid column name")
                || lowerMsg.contains("unknown column")
                || (lowerMsg.contains("column") && lowerMsg.contains("does not exist"))
                || lowerMsg.contains("invalid identifier")) {
            // For "Unknown column 'abc' in 'field list'" the first quoted identifier is abc, which
            // is shown unless it contains a sensitive keyword.
            String field = extractFieldName(errorMsg);
            // 检查是否为敏感字段（如密码、密钥等）
            if (field != null && !isSensitiveField(field)) {
                return JimuI18nUtils.getAndReplace(
                                "jm.api.sqlFailFieldNotExist",
                                "SQL执行失败，字段 [{0}] 不存在，请检查数据集SQL中的字段名。",
                                field)
                        ;
            }
            return JimuI18nUtils.get(
                    "jm.api.sqlFailInvalidField", "SQL执行失败，存在无效字段，请检查数据集SQL中的字段名。");
        }

        // 2. 检测表或视图不存在错误
        if (lowerMsg.contains("invalid object name")
                || lowerMsg.contains("doesn't exist")
                || (lowerMsg.contains("relation") && lowerMsg.contains("does not exist"))
                || lowerMsg.contains("table or view does not exist")) {
            // Table names get no sensitive keyword check and rely only on the extractor's
            // character whitelist.
            String table = extractTableName(errorMsg);
            if (table != null) {
                return JimuI18nUtils.getAndReplace(
                                "jm.api.sqlFailTableNotExist",
                                "SQL执行失败，表 [{0}] 不存在，请检查数据集SQL中的表名。",
                                table)
                        ;
            }
            return JimuI18nUtils.get(
                    "jm.api.sqlFailNoTable", "SQL执行失败，表或视图不存在，请检查数据集SQL中的表名。");
        }

        // 3. 检测SQL语法错误
        if (lowerMsg.contains("syntax error")
                || lowerMsg.contains("incorrect syntax")
                || lowerMsg.contains("sql syntax")) {
            // Syntax errors return a fixed message with no identifier.
            return JimuI18nUtils.get(
                    "jm.api.sqlFailSyntax", "SQL执行失败，SQL语法有误，请检查数据集SQL语句。");
        }

        // 默认返回通用错误信息
        return JimuI18nUtils.get("jm.api.sqlFailCheckConfig", "SQL执行失败，请检查数据集SQL配置。");
    }

    /**
     * 从错误信息中提取字段标识符
     * 安全性：提取的字段名会经过白名单验证，只保留安全字符
     * @param errorMsg 错误信息
     * @return 字段名，如果无法提取或字段非法则返回null
     */
    private static String extractFieldName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            // 提取单引号/双引号包裹的对象名
            java.util.regex.Pattern pattern =
                    java.util.regex.Pattern.compile("['\"]([a-zA-Z0-9_]+)['\"]");
            // The pattern is compiled on each call and matches the first quoted run of letters,
            // digits and underscores. Quoted text holding dots or spaces does not match as a
            // whole, so find() moves on to later quotes.
            java.util.regex.Matcher matcher = pattern.matcher(errorMsg);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception ex) {
            // Extraction failures are only logged at debug level, and the method returns null so
            // the caller uses its nameless message.
            log.debug("提取字段标识符失败: {}", ex.getMessage());
        }

        return null;
    }

    /**
     * 从错误信息中提取表名标识符
     * 安全性：提取的表名会经过白名单验证，只保留安全字符
     * @param errorMsg 错误信息
     * @return 表名，如果无法提取或表名非法则返回null
     */
    private static String extractTableName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            // 提取单引号/双引号包裹的标识符（可包含点号，通常是表名）
            java.util.regex.Pattern pattern =
                    java.util.regex.Pattern.compile("['\"]([a-zA-Z0-9_.]+)['\"]");
            // Dots are allowed here, so "Table 'db.orders' doesn't exist" captures db.orders
            // whole.
            java.util.regex.Matcher matcher = pattern.matcher(errorMsg);
            if (matcher.find()) {
                String tableName = matcher.group(1);
                // 如果有 schema.table 格式，提取 table 部分
                if (tableName.contains(".")) {
                    // Keeps the text after the last dot, so db.orders becomes orders.
                    tableName = tableName.substring(tableName.lastIndexOf(".") + 1);
                }
                // 验证表名格式（只允许字母、数字、下划线）
                if (tableName.matches("^[a-zA-Z0-9_]+$")) {
                    return tableName;
                } else {
                    // An empty remainder, as from 'db.', fails the one-or-more pattern and ends
                    // here as null.
                    return null;
                }
            }
        } catch (Exception ex) {
            log.debug("提取表标识符失败: {}", ex.getMessage());
        }

        return null;
    }

    /**
     * 检查字段名是否为敏感字段
     * @param fieldName 字段名
     * @return true表示敏感字段，不应返回给前端
     */
    private static boolean isSensitiveField(String fieldName) {
        // A null name counts as sensitive, which steers callers to the nameless message.
        if (fieldName == null) {
            return true;
        }

        String lowerFieldName = fieldName.toLowerCase();
        // This is a lowercase substring match, so UserToken matches token, and names such as
        // monkey or author also count as sensitive because they contain key and auth.
        for (String keyword : SENSITIVE_KEYWORDS) {
            if (lowerFieldName.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 从错误信息中提取字段名，并进行格式校验
     *
     * <p>安全性增强：
     *
     * <ul>
     *   <li>使用白名单验证字段名格式，只保留字母、数字、下划线
     *   <li>防止提取的标识符被用于注入攻击
     * </ul>
     *
     * @param errorMsg 错误信息
     * @return 字段名，如果无法提取或字段名非法则返回null
     */
    private static String extractColumnName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            String fieldName = null;

            // 提取 column 名称
            if (errorMsg.contains("column '")) {
                // 8 is the length of "column '", so start points just past the opening quote. For
                // "Data too long for column 'user_name' at row 1" the result is user_name.
                int start = errorMsg.indexOf("column '") + 8;
                int end = errorMsg.indexOf("'", start);
                // end > start rejects an empty name ('') and a missing closing quote, where
                // indexOf returns -1.
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }
            // The capitalized marker is tried only when the lowercase form found nothing, as in
            // "Column 'code' cannot be null".
            if (fieldName == null && errorMsg.contains("Column '")) {
                int start = errorMsg.indexOf("Column '") + 8;
                int end = errorMsg.indexOf("'", start);
                if (end > start) {
                    fieldName = errorMsg.substring(start, end);
                }
            }

            // 如果包含 schema.table 格式，提取 column 部分
            if (fieldName != null && fieldName.contains(".")) {
                // A qualified name keeps only its last segment, so db.t.code becomes code.
                fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            }

            // 🔒 白名单验证：只允许字母、数字、下划线（防止注入）
            if (fieldName != null) {
                // Names with spaces, hyphens or other characters return null, and the caller then
                // shows no name.
                if (!fieldName.matches("^[a-zA-Z0-9_]+$")) {
                    log.debug("提取到的字段名包含非法字符，已过滤: {}", fieldName);
                    return null;
                }
            }

            // 注意：敏感字段检查由调用处完成，此处不过滤
            return fieldName;
        } catch (Exception e) {
            // 提取失败不影响主流程
            log.debug("提取字段名失败: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 从重复键错误信息中提取字段名，并进行格式校验
     *
     * <p>安全性增强：
     *
     * <ul>
     *   <li>使用白名单验证索引名格式，只保留字母、数字、下划线
     *   <li>防止提取的标识符被用于注入攻击
     * </ul>
     *
     * @param errorMsg 错误信息
     * @return 字段名，如果无法提取或字段名非法则返回null
     */
    private static String extractDuplicateKeyName(String errorMsg) {
        if (errorMsg == null) {
            return null;
        }

        try {
            if (errorMsg.contains("for key '")) {
                // 9 is the length of "for key '". For "Duplicate entry 'a1' for key
                // 'uk_user_code'" keyName is uk_user_code.
                int keyStart = errorMsg.indexOf("for key '") + 9;
                int keyEnd = errorMsg.indexOf("'", keyStart);
                if (keyEnd > keyStart) {
                    String keyName = errorMsg.substring(keyStart, keyEnd);
                    // 处理主键
                    if ("PRIMARY".equalsIgnoreCase(keyName)) {
                        // PRIMARY becomes a localized label that skips the whitelist. The caller
                        // still runs the sensitive keyword check on that label.
                        keyName = JimuI18nUtils.get("jm.api.primaryKey", "主键");
                    } else {
                        // 移除索引类型前缀
                        keyName = keyName.replaceAll("^(idx_|uk_|uq_|uniq_)", "");
                        // 如果包含 schema.table 格式，提取 column 部分
                        if (keyName.contains(".")) {
                            // The prefix step above runs before this split, so it only strips
                            // idx_, uk_, uq_ or uniq_ from the very start of the raw name;
                            // uk_user_code becomes user_code.
                            keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        }

                        // 🔒 白名单验证：只允许字母、数字、下划线（防止注入）
                        if (!keyName.matches("^[a-zA-Z0-9_]+$")) {
                            // Any character outside the whitelist makes the result null, so the
                            // caller uses the generic duplicate message.
                            return null;
                        }
                    }
                    return keyName;
                }
            }
        } catch (Exception e) {
            // 提取失败不影响主流程
            log.debug("提取重复键字段名失败: {}", e.getMessage());
        }

        // Reached when the text has no "for key '" marker, when the quoted key is empty or
        // unclosed, or after a logged exception.
        return null;
    }
}
