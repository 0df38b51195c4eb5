/*
 * Declares the quick-scope service contract for data domains: listing datasources, preparing a
 * domain, reviewing navigation, excluding columns and tables, adding and removing scope tables,
 * and an understanding step that edits relations, table labels and column aliases. Most methods
 * take an actor or user, a tenant id and a role set. prepareStream sends its results through an
 * emitter callback, and supplementTables takes a registrar callback in addition to returning a
 * map. The static helpers decide whether a domain was created automatically and whether it is an
 * upload domain, and QuickScopeException lets a failure carry a numeric code.
 */
package org.jeecg.modules.chat2bi.report.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;

public interface IChat2biQuickScopeService {

    /** 带错误码的业务异常 */
    class QuickScopeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int code;

        public QuickScopeException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** 自动创建的数据域 source 标记 */
    String SOURCE_QUICK = "quick";
    /** 上传数据域 source 标记 */
    String SOURCE_UPLOAD = "upload";
    /** 手工创建的数据域 source 标记 */
    String SOURCE_MANUAL = "manual";
    /** 上传数据域使用的数据源 id */
    String UPLOAD_DS_ID = "default";
    /** 自动创建数据域选表上限 */
    int MAX_TABLES = 40;
    /** 自动选表上限 */
    int AUTO_PICK_TABLES = 30;
    /** chat2bi_domain.description 自动生成标记 */
    String AUTO_MARK = "【智能报表自动创建】";

    /**
     * A non-blank source decides the result alone: "quick" or "upload" gives true, while "manual"
     * or any other value gives false even when the description starts with AUTO_MARK. Only a null
     * or blank source falls back to the description prefix. For example, source " upload " trims
     * to "upload" and returns true, and a null source with a description beginning with AUTO_MARK
     * also returns true.
     */
    static boolean isAutoMarked(Chat2biDomain domain) {
        if (domain == null)
            return false;
        // Trimming means a whitespace-only source counts as empty and reaches the description
        // check.
        String src = domain.getSource() == null ? "" : domain.getSource().trim();
        if (!src.isEmpty()) {
            return SOURCE_QUICK.equals(src) || SOURCE_UPLOAD.equals(src);
        }
        return domain.getDescription() != null && domain.getDescription().startsWith(AUTO_MARK);
    }

    /**
     * Needs both the auto mark and a datasource id equal to "default" after trimming. A null
     * datasource id maps to null and never matches. A domain with source "quick" on the default
     * datasource therefore counts as an upload domain, while a manual domain on it does not.
     */
    static boolean isUploadDomain(Chat2biDomain domain) {
        return isAutoMarked(domain)
                && UPLOAD_DS_ID.equals(domain.getDatasourceId() == null ? null : domain.getDatasourceId().trim());
    }

    Map<String, Object> listDatasources(String userId, Integer tenantId, Set<String> roles);

    Map<String, Object> prepare(String datasourceId, String actor, Integer tenantId, Set<String> roles);

    void prepareStream(String question, boolean quickBuild, String actor, Integer tenantId, Set<String> roles,
            BiConsumer<String, Object> emitter);

    Map<String, Object> applyReview(String quickKey, List<Map<String, Object>> navigation, String actor,
            Integer tenantId, Set<String> roles);

    Map<String, Object> getDsSetting(String quickKey, String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> previewExclude(String quickKey, String excludeColumns, String excludeTables, Integer tenantId,
            Set<String> roles);

    Map<String, Object> saveExclude(String quickKey, String excludeColumns, String excludeTables, Integer tenantId,
            Set<String> roles);

    Map<String, Object> scopeTables(String quickKey, String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> scopeCandidates(String domainId, String quickKey, String keyword, Integer tenantId,
            Set<String> roles);

    Map<String, Object> addScopeTable(String quickKey, String domainId, String tableName, Integer tenantId,
            Set<String> roles);

    Map<String, Object> removeScopeTables(String quickKey, List<String> tableNames, String domainId, Integer tenantId,
            Set<String> roles);

    Map<String, Object> supplementTables(Chat2biDomain domain, String actor, String datasourceId, Integer tenantId,
            Set<String> roles, Consumer<List<String>> registrar);

    Map<String, Object> understanding(String quickKey, String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> understandingRelationAdd(String quickKey, String leftTable, String leftColumn,
            String rightTable, String rightColumn, String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> understandingRelationRemove(String quickKey, String leftTable, String leftColumn,
            String rightTable, String rightColumn, String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> understandingTableLabel(String quickKey, String table, String label, String actor,
            Integer tenantId, Set<String> roles);

    Map<String, Object> understandingColumnAlias(String quickKey, String table, String column, String alias,
            String actor, Integer tenantId, Set<String> roles);

    Map<String, Object> understandingChat(String quickKey, String sessionId, Object message, String actor,
            Integer tenantId, Set<String> roles);
}
