package org.jeecg.modules.jmreport.ai.tablemeta.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.ai.tablemeta.entity.C2bTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public interface IC2bTableMetaService {

    String syncFromSource(String dbSourceType, String dbSourceId);

    String syncOneTable(String dbSourceType, String dbSourceId, String tableName);

    List<String> guessTableNames(String question);

    Map<String, List<String>> guessFields(String question, List<String> tableNames);

    List<String> filterExistingByName(String dbSourceId, List<String> tableNames);

    PreparedDdl prepareDdlForSql(String dbSourceType, String dbSourceId, List<String> tableNames);

    void commitAfterSqlGen(String dbSourceType, String dbSourceId, PreparedDdl prepared);

    MiniDaoPage<C2bTableMeta> pageList(C2bTableMeta query, int pageNo, int pageSize);

    C2bTableMeta getById(String id);

    C2bTableMeta getByUniqueKey(String dbSourceType, String dbSourceId, String tableName);

    /** 批量按表名精确查 */
    List<C2bTableMeta> listByUniqueKeys(String dbSourceType, String dbSourceId, List<String> tableNames);

    C2bTableMeta saveOrUpdate(C2bTableMeta meta);

    int updateComment(String id, String comment);

    int updateEnabledBatch(List<String> ids, Integer isEnabled);

    int updateRelations(String id, String relationsJson);

    int updateColumns(String id, String columnsJson);
}
