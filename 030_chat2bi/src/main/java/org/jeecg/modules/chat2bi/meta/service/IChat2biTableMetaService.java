/*
 * Declares the service for table metadata rows, each keyed by id and grouped by data source id. It
 * covers lookups, filtered lists, pages and capped searches; saving, editing, removing and bulk
 * enabling rows; syncing a source's tables (as a count or as SSE progress) and one row's columns;
 * and pick-list and SQL column helpers.
 */
package org.jeecg.modules.chat2bi.meta.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface IChat2biTableMetaService {

    Chat2biTableMeta getById(String id);

    List<Chat2biTableMeta> listBySource(String dbSourceId);

    /** 管理界面：按数据源查全部 + 表名子串过滤 + 启用状态过滤 */
    List<Chat2biTableMeta> listBySourceFiltered(String dbSourceId, String tableName, Integer onlyEnabled);

    /** 可选表搜索：按当前源/表名返回候选表 */
    List<Chat2biTableMeta> searchPickable(String dbSourceId, String tableName, int limit);

    /** 管理界面分页 */
    MiniDaoPage<Chat2biTableMeta> pageList(String dbSourceId, String tableName, Integer onlyEnabled,
                                           int pageNo, int pageSize);

    int save(Chat2biTableMeta meta);

    /**
     * Returns the affected row count; the controller treats any value above 0 as success.
     */
    int edit(Chat2biTableMeta meta);

    int removeById(String id);

    /**
     * ids is a comma-separated string of row ids; the controller checks each one before passing
     * the whole string here.
     */
    void setEnabled(String ids, Integer isEnabled);

    /** 根据数据源 id 同步表列表 */
    int syncTables(String dbSourceId);

    /**
     * SSE 同步表列表，流式返回进度。
     */
    SseEmitter syncTablesSse(String dbSourceId);

    /** 根据表 id 同步字段 */
    void syncColumns(String tableId);

    /**
     * 弹窗选表：列出源下的表
     */
    List<Map<String, Object>> listTablesForPick(String dbSourceId);

    /**
     * 弹窗选字段：拿指定表的字段
     */
    List<Map<String, Object>> listColumnsForPick(String dbSourceId, String tableName);

    /**
     * 判断数据源是否为非关系型数据库
     */
    boolean isNosqlSource(String dbSourceId);

    List<Map<String, Object>> parseSqlColumns(String dbSourceId, String tableName);
}
