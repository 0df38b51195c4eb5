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
	
	/**
     * 保存记录
     *
     * @param jmReportDb
     * @return
     */
    JmReportDb saveDb(JmReportDb jmReportDb);


    /**
     * 查询数据源代码及字段
     *
     * @param dbId
     * @return
     */
    List<List<Map>> fieldTree(String dbId);

    /** 
     * 查询是否分页
     * @param dbId
     * @return
     */ 
    boolean queryIsPage(String dbId,String tenantId);

    /**
     * 查询已选数据
     *
     * @param dbId    数据ID
     * @param tenantId  租户ID
     * @return
     */
    Map<String, Object> executeSelectApi(String dbId, String tenantId, String createBy, String  name, String type);

    /**
     * 执行SQL加载数据
     *
     * @param id
     * @return
     */
    Map loadDbData(String id,String tenantId);

    /**
     * 删除只有再当前SQL数据源也没有代码的时候才能删除
     *
     * @param id
     */
    void delDbData(String id);

    /**
     * 初始化数据源
     *
     * @param name
     * @param code
     * @return
     */
    List<JmReportDataSource> initDataSource(String name, String code);

    /**
     * 保存数据源
     *
     * @param jimuReportDataSource
     */
    void saveDbSource(JmReportDataSource jimuReportDataSource);

    /**
     * 是否重复
     *
     * @param jimuReportDataSource
     */
    boolean querySourceCode(JmReportDataSource jimuReportDataSource);

    /**
     * 删除数据源
     * @param jimuReportDataSource
     */
    void delDataSource(JmReportDataSource jimuReportDataSource);

    /**
     * 接口查询
     *
     * @param head
     * @param params
     * @return
     */
    List<Map<String,Object>> qurestechSql(JmReportDb head, JSONObject params);

    /**
     * 解析转换得到JSON
     *
     * @param result
     * @param value
     * @return
     */
    List<Map> parseData(Map<String, Object> result,String value);

    /**
     * 加载数据源数据
     *
     * @param jimuReportDataSourceId
     * @return
     */
    List<Map<String, Object>> loadDataSourceTable(String jimuReportDataSourceId);

    /**
     * 加载表数据
     *
     * @param jimuReportDataSourceId
     * @param tableNames
     * @return
     */
    List<Map<String, Object>> loadDsTableFields(String jimuReportDataSourceId, String tableNames);

    /**
     * 分页加载表数据
     *
     * @param jimuReportDataSourceId
     * @param tableNames
     * @param pageNo
     * @param pageSize
     * @param sortField
     * @param sortType
     * @return
     */
    Map<String,Object> loadTableData(String jimuReportDataSourceId, String tableNames, Integer pageNo, Integer pageSize, String sortField, String sortType);

    /**
     * 根据SQL 查询设计报表的参数内容
     *
     * @param sql
     * @param queryExcelParam
     * @param paramsArray
     * @return
     */
    Map<String, Object> parseReportSql(String sql, String querySql, Object queryExcelParam, String paramsArray,String[] tenantId) throws JimuReportException;

    /**
     * 加载添加数据源
     *
     * @param jimuReportDataSource
     * @param request
     * @return
     */
    Result addDataSource(JmReportDataSource jimuReportDataSource, HttpServletRequest request);

    /**
     * 查询表名
     *
     * @param jimuReportDataSourceId
     * @return
     */
    List<Map<String,Object>> queryTableName(String jimuReportDataSourceId,String tenantId);

    /**
     * Returns nothing, so unlike the dictionary service's updateById, no affected-row count
     * reaches the caller.
     */
    void updateById(JmReportDb jimuReportDb);

    JmReportDb getById(String dbCode);

    /**
     * Takes dbCode and code as two separate strings. The primitive int result can be tested
     * directly without a null check, unlike getDbCount's Integer.
     */
    int getCount(String dbCode,String code);

    /**
     * 通过指定报表id获取数据源
     * @param reportId
     * @return
     */
    List<JmReportDb> getListReportDb(String reportId);

    /**
     * 多数据源分页查询
     * @param search
     * @param pageNo
     * @param pageSize
     * @param tenantId
     * @return
     */
    JmPage<JmReportDataSource> getDataSourceByPages(String search, Integer pageNo, Integer pageSize, String tenantId);

    /**
     * 多数据源分页查询
     * @param search
     * @param pageNo
     * @param pageSize
     * @param createBy
     * @param tenantId
     * @return
     */
    public JmPage<JmReportDataSource> getMaintainDataSourceByPages(String search, Integer pageNo, Integer pageSize, String createBy, String tenantId, String hasCreator);

    /**
     * shareDb table
     * @return
     */
    Integer getDbCount();

    /**
     * 设计-数据集添加共享数据集page
     *
     * @param pageNo
     * @param pageSize
     * @param createBy
     * @return
     */
    @ResultType(JmReportDb.class)
    JmPage<JmReportDb> getJmReportSharedDbPageList(Integer pageNo, Integer pageSize, String createBy);

    /**
     * 保存记录
     *
     * @param shareDb
     */
    void linkJmReportShareDb(JmReportDb shareDb);

    /**
     * unlink
     *
     * @param shareDb
     */
    void unlinkDbByReportIdAndDbId(JmReportDb shareDb);

    /**
     * delShareDb
     *
     * @param shareDb
     */
    void delShareDbByDbId(JmReportDb shareDb);

    /**
     * 添加文件形式数据源的表
     *
     * @param dataSourceId
     * @param file
     * @return
     */
    Result<?> addFilesDsTable(String dataSourceId, MultipartFile file,boolean singleFlag);

    /**
     * 删除文件形式数据源的表
     *
     * @param dataSourceId
     * @param tableName
     * @return
     */
    Result<?> deleteFilesDsTable(String dataSourceId, String tableName);

    /**
     * 单独更新文件形式数据源的表
     *
     * @param dataSourceId
     * @param tableName
     * @return
     */
    Result<?> previewFilesDsTable(String dataSourceId, String tableName);

    /**
     * 删除文件形式数据源的文件
     *
     * @param dataSourceId
     * @param fileName
     * @return
     */
    Result<?> deleteFilesDsFile(String dataSourceId, String fileName);

    /**
     * 根据数据集code保存 单个文件型数据源
     *
     * @param dataSourceId
     * @return
     */
    Result<?> saveSingleFilesDataset(String dataSourceId, String tableName, JmreportDynamicDataSourceVo vo, String[] createBy, String dbCode);

    /**
     * 根据数据集code获取 单个文件型数据源
     *
     * @param DatasetCode
     * @return
     */
    Result<?> getSingleFilesDataset(String DatasetCode);
}
