/*
 * Service for per-data-source table metadata: syncing it from the source, guessing tables and
 * fields from a question, and reading or editing stored rows. SQL generation takes two calls in
 * order: prepareDdlForSql returns a PreparedDdl, and commitAfterSqlGen takes that same object back
 * along with the generated SQL.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public interface IC2bTableMetaService {

    String syncFromSource(String dbSourceType, String dbSourceId);

    String syncOneTable(String dbSourceType, String dbSourceId, String tableName);

    List<String> guessTableNames(String question);

    Map<String, List<String>> guessFields(String question, List<String> tableNames);

    List<String> filterExistingByName(String dbSourceId, List<String> tableNames);

    PreparedDdl prepareDdlForSql(String dbSource, List<String> tables, String requirements);

    void commitAfterSqlGen(String dbSource, String generatedSql, PreparedDdl prepared);

    MiniDaoPage<Chat2biTableMeta> pageList(Chat2biTableMeta query, int pageNo, int pageSize);

    Chat2biTableMeta getById(String id);

    Chat2biTableMeta getByUniqueKey(String dbSourceType, String dbSourceId, String tableName);

    /** 批量按表名精确查 */
    List<Chat2biTableMeta> listByUniqueKeys(String dbSourceType, String dbSourceId, List<String> tableNames);

    Chat2biTableMeta saveOrUpdate(Chat2biTableMeta meta);

    int updateComment(String id, String comment);

    /**
     * Takes a list of ids and one value, unlike the single-id updateEnabled in the DAO.
     */
    int updateEnabledBatch(List<String> ids, Integer isEnabled);

    int updateRelations(String id, String relationsJson);

    int updateColumns(String id, String columnsJson);
}
