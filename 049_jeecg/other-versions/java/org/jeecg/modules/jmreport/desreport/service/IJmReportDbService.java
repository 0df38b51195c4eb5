/*
 * Declares operations on report datasets and data sources: saving and loading JmReportDb records,
 * managing JmReportDataSource entries, running SQL or API requests for a dataset, listing a
 * source's tables, fields and rows, linking shared datasets to reports by tenant, and handling
 * tables backed by uploaded files. Most query results come back as lists of untyped Maps, so
 * callers read columns by key. Several methods return a Result, so the outcome reaches the caller
 * in the return value.
 */
package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.annotation.ResultType;
import org.springframework.web.multipart.MultipartFile;

public interface IJmReportDbService {
    JmReportDb saveDb(JmReportDb jmReportDb);

    /**
     * Returns a list of lists of raw Maps, so how rows are grouped and keyed is set by the
     * implementation.
     */
    List<List<Map>> fieldTree(String dbId);

    boolean queryIsPage(String isPage, String dbCode);

    Map<String, Object> executeSelectApi(String method, String apiUrl, String param, String params, String paramsScript);

    Map loadDbData(String dbId, String onlId);

    void delDbData(String dbGroupId);

    /**
     * Paging values arrive as Strings here, while getDataSourceByPages takes Integer ones, so
     * callers pass numbers as text.
     */
    List<JmReportDataSource> initDataSource( String page, String pageSize);

    void saveDbSource(JmReportDataSource jimuReportDataSource);

    boolean querySourceCode(JmReportDataSource jimuReportDataSource);

    void delDataSource(JmReportDataSource jimuReportDataSource);

    List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb, JSONObject requestParams);

    List<Map> parseData(Map<String, Object> transmitParams, String echartsMapCode);

    List<Map<String, Object>> loadDataSourceTable(String id);

    List<Map<String, Object>> loadDsTableFields(String id, String table);

    Map<String, Object> loadTableData(String id, String table, Integer pageNo, Integer pageSize, String readFields, String condition);

    /**
     * The only method here that declares JimuReportException, so callers that parse report SQL
     * must catch it or declare it.
     */
    Map<String, Object> parseReportSql(String sql, String reportId, Object params, String id, String[] unShowColumn) throws JimuReportException;

    Result addDataSource(JmReportDataSource jmReportDataSource,HttpServletRequest request);

    List<Map<String, Object>> queryTableName(String id, String shardingNo);

    void updateById(JmReportDb jmReportDb);

    JmReportDb getById(String id);

    /**
     * Returns a primitive int, unlike getDbCount's Integer, so it cannot report an absent value as
     * null.
     */
    int getCount(String id, String dbKey);

    List<JmReportDb> getListReportDb(String reportId);

    JmPage<JmReportDataSource> getDataSourceByPages(String name, Integer pageNo, Integer pageSize);

    Integer getDbCount();

    /**
     * 分页查询共享的积木数据源
     */
    @ResultType(JmReportDb.class)
    JmPage<JmReportDb> getJmReportSharedDbPageList(Integer pageNo, Integer pageSize, String tenantId);

    void linkJmReportShareDb(JmReportDb tempDb);

    void unlinkDbByReportIdAndDbId(JmReportDb tempDb);

    void delShareDbByDbId(JmReportDb jmReportDb);

    /**
     * izCover is passed per upload together with the target source and the file.
     */
    Result<?> addFilesDsTable(String dbSource, MultipartFile uploadFile, boolean izCover);

    Result<?> deleteFilesDsTable(String tableName, String dbSource);

    Result<?> previewFilesDsTable(String dbSource, String tableName);

    Result<?> deleteFilesDsFile(String dbSource, String tableName);

    Result<?> saveSingleFilesDataset(String dbSource, String dbTable, JmreportDynamicDataSourceVo vo, String[] strs, String fileName);

    Result<?> getSingleFilesDataset(String dbSource);
}
