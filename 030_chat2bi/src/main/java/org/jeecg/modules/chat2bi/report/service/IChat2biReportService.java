/*
 * Declares the smart-report service. It generates a report from a question while pushing progress
 * and checking a stop signal. It lists, reads, refreshes, shares and deletes reports, and edits
 * single items through previews, custom SQL, filters, static data, HTML and conversation messages.
 * Several saving methods take a version argument meant to equal the updateCount the client loaded,
 * which matches the DAO's counted update. Most methods also take the user, role set and tenant id.
 */
package org.jeecg.modules.chat2bi.report.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.vo.Chat2biReportActionResult;

/**
 * 智能报表服务
 */
public interface IChat2biReportService {

    // ==================== 乐观锁 / 预览的统一文案与常量 ====================
    String MSG_CONFLICT = "报告已被修改（可能在其他窗口），请刷新页面后重试";
    /**
     * The DAO's update returns 0 both when the count has moved on and when the row is gone,
     * because either leaves its WHERE clause unmatched. These two texts cover those two cases.
     */
    String MSG_DELETED = "报告已被删除";
    /** 预览有效期（秒） */
    int PREVIEW_TTL_SECONDS = 600;
    /**
     * With 600 seconds, a preview made at 10:00:00 is past its lifetime from 10:10:00 on.
     */
    String MSG_PREVIEW_EXPIRED = "预览已过期，请重新预览";

    /** 生成报告：progress 回调推送进度，stop 判断是否中止 */
    Chat2biReport generate(String question, String assistantId, String style, List<String> tables,
                           String userId, Set<String> roles, Integer tenantId,
                           BiConsumer<String, Object> progress, BooleanSupplier stop);

    /** 历史报告列表 */
    List<Chat2biReport> listByUser(String userId, Integer tenantId);

    /** 报告详情 */
    Chat2biReport detail(String reportId, String userId, Set<String> roles, Integer tenantId);

    /** 重跑报告 */
    Chat2biReport refresh(String reportId, boolean force, String userId, Set<String> roles, Integer tenantId);

    /** 保存编辑（screenTheme 传 null） */
    default Chat2biReport update(String id, String title, String style, List<Map<String, Object>> items,
            Integer version, String username, Set<String> roles, Integer tenantId) {
        // This form passes screenTheme as null to the nine-argument form. That form passes summary
        // as null, and the next passes extra as null. For example, update(id, t, s, items, 3, ...)
        // ends as update(id, t, s, null, items, null, null, 3, ...).
        return update(id, title, style, null, items, version, username, roles, tenantId);
    }

    /** 保存编辑（summary 传 null） */
    default Chat2biReport update(String id, String title, String style, String screenTheme,
            List<Map<String, Object>> items, Integer version, String username, Set<String> roles, Integer tenantId) {
        // No default accepts extra without summary, so a caller that needs extra must call the
        // eleven-argument form directly.
        return update(id, title, style, screenTheme, items, null, version, username, roles, tenantId);
    }

    /** 保存编辑（extra 传 null） */
    default Chat2biReport update(String id, String title, String style, String screenTheme,
            List<Map<String, Object>> items, List<String> summary, Integer version, String username, Set<String> roles,
            Integer tenantId) {
        // Only this default reaches the abstract method. Implementations of that method must
        // accept null screenTheme, summary and extra, because the shorter forms pass them.
        return update(id, title, style, screenTheme, items, summary, null, version, username, roles, tenantId);
    }

    /** 保存编辑；version 为打开时的 updateCount（乐观锁） */
    Chat2biReport update(String id, String title, String style, String screenTheme,
                         List<Map<String, Object>> items, List<String> summary, Map<String, Object> extra,
                         Integer version, String username, Set<String> roles, Integer tenantId);

    /** 针对报告中的某一项追问 */
    Chat2biReportActionResult askItem(String reportId, String itemId, String question, List<String> tables,
                                      String userId, Set<String> roles, Integer tenantId,
                                      BiConsumer<String, Object> progress, BooleanSupplier stop);

    /** 推荐问题；refresh=true 强制重算 */
    Map<String, Object> suggestions(String reportId, String userId, Set<String> roles,
                                     Integer tenantId, boolean refresh);

    // ==================== 报告管理：分享 ====================
    /** 分享报告 */
    Map<String, Object> share(String reportId, String shareMode, Integer expireDays, String password,
                              boolean regenerateCode, String userId, Set<String> roles, Integer tenantId);

    /** 通过分享码查看报告 */
    Map<String, Object> shareView(String shareCode, String password, String itemId, Integer pageSize,
                                  String viewerKey, String ip);

    /** 删除报告 */
    boolean delete(String reportId, String userId, Integer tenantId);

    /** 报告渲染视图 */
    Map<String, Object> toView(Chat2biReport report, String userId, Set<String> roles);

    /** 报告项可选配置 */
    Map<String, Object> itemOptions(String reportId, String userId, Set<String> roles, Integer tenantId);

    /** 预览报告项（不入库） */
    Map<String, Object> previewItem(String reportId, String itemId, String question, String style,
                                    Map<String, Object> params, String userId, Set<String> roles, Integer tenantId);

    /** 把预览结果追加为报告项 */
    Chat2biReport addPreviewItem(String reportId, String previewKey, Integer version, Map<String, Object> item,
                                 String title, String style, String question, String userId, Set<String> roles,
                                 Integer tenantId);

    /** 追加文本项 */
    Chat2biReport addTextItem(String reportId, Integer version, String title, String content,
                              Map<String, Object> layout, String userId, Set<String> roles, Integer tenantId);

    /** 由会话生成报告 */
    Map<String, Object> fromConversation(String conversationId, String title, String assistantId, String userId,
                                         Set<String> roles, Integer tenantId);

    /** 把会话中的一条消息追加到报告 */
    Map<String, Object> addFromMessage(String reportId, String conversationId, String messageId, String title,
                                       String userId, Set<String> roles, Integer tenantId);

    /** 由会话生成报告草稿 */
    Map<String, Object> draftFromChat(String conversationId, String userId, Set<String> roles, Integer tenantId);

    /** 返回某报告项的 SQL */
    Map<String, Object> getItemSql(String reportId, String itemId, String userId, Set<String> roles,
                                   Integer tenantId);

    /** 报告可用的 SQL 作用域 */
    Map<String, Object> sqlScopes(String reportId, String userId, Set<String> roles, Integer tenantId);

    /** 预览自定义 SQL（不入库） */
    Map<String, Object> previewItemSql(String reportId, String itemId, String sql, String scope, String userId,
                                       Set<String> roles, Integer tenantId);

    /** 保存报告项的自定义 SQL */
    Chat2biReport saveItemSql(String reportId, String itemId, String sql, String scope, Integer version,
                              String userId, Set<String> roles, Integer tenantId);

    /** 保存报告项的过滤器 */
    Chat2biReport saveItemFilters(String reportId, String itemId, List<Map<String, Object>> filters,
                                  Integer version, String userId, Set<String> roles, Integer tenantId);

    /** 保存报告项的静态数据 */
    Chat2biReport saveStaticData(String reportId, String itemId, List<Object> columns, List<Object> rows,
                                 Integer version, String userId, Set<String> roles, Integer tenantId);

    // ==================== HTML 报告项 ====================
    /** 保存报告项的 HTML */
    Chat2biReport saveItemHtml(String reportId, String itemId, String htmlCode, String cssCode, Integer version,
                               String userId, Set<String> roles, Integer tenantId);

    /** 生成报告项的 HTML */
    Map<String, Object> genItemHtml(String reportId, String itemId, String question, String assistantId,
                                    Boolean withData, String userId, Set<String> roles, Integer tenantId);

    /** 报告项过滤器候选值 */
    Map<String, Object> itemFilterOptions(String reportId, String itemId, String userId, Set<String> roles,
                                          Integer tenantId);

    /** 预览一段 SQL 生成的报告项 */
    Map<String, Object> previewSqlItem(String reportId, String sql, String scope, String title, String chartType,
                                       String style, String userId, Set<String> roles, Integer tenantId);
}
