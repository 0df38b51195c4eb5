/*
 * Declares the report service contract: loading, saving, copying and deleting report designs,
 * paging report lists, building SQL and API requests for report data sources, dictionary lookups,
 * chart data, configuration import and export, and view counting. It holds no state or logic of
 * its own. Every behaviour comes from the implementation that is injected, so callers depend only
 * on these signatures and their checked exceptions.
 */
package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.springframework.web.multipart.MultipartFile;

/**
 * 报表 Service 接口
 *
 */
public interface IJimuReportService {

    Map<String, Object> getDataById(JimuReport jimuReport, JSONObject params, boolean flag, List<String> sorts);

    /**
     * Reads an uploaded spreadsheet into a map keyed by Integer. IOException is declared, so
     * callers must handle a failed read of the upload.
     */
    Map<Integer, Map> importExcel(MultipartFile file) throws IOException;

    boolean excelQueryName(JimuReport jmBiReport);

    void reportCopy(JimuReport jimuReport);

    List<JmReportDbParam> queryReportParam(String reportId);

    List<QueryVO> getReportQueryInfo(String reportId, String queryId);

    /**
     * Page number and size arrive as strings, while the type and device filters are nullable
     * Integer values. The page comes back wrapped in a Result.
     */
    Result<JmPage<JimuReport>> excelQuery(String pageNo, String pageSize, HttpServletRequest req, Integer typeCode, Integer deviceType);

    /**
     * Takes the same arguments as excelQuery and returns the same wrapped page type.
     */
    Result<JmPage<JimuReport>> excelQueryByTemplate(String pageNo, String pageSize, HttpServletRequest req, Integer typeCode, Integer deviceType);

    List<JmDictModel> getDictListByCode(JmReportDbField field, String dictCode);

    JSONObject addChart(String ids);

    JimuReport excelCreate(JimuReport jmBiReport);

    Result<JimuReport> show(String excelId, String openType, List<String> sorts);

    JimuReport saveReport(JSONObject jsonObj, HttpServletRequest req);

    void replaceDbCode(JmReportDb db, List<Map<String, Object>> reportConifgList);

    /**
     * 查询当前用户的报表
     */
    List<JimuReport> getReportByUser(String userId, String api);

    JSONObject getCharData(String code, String itemCode, String date, String key);

    JimuReport getById(String id);

    Integer updateById(JimuReport jimuReport);

    int updateViewCount(String id);

    String getBaseSql(JmReportDb jmReportDb, JSONObject form_data, Map<String, Object> param, String reportId);

    List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField field, String dictCode, String keyword, Integer pageSize);

    /**
     * 根据Id获取报表配置
     */
    String getReportConfigSqlString(String id);

    String getDbSql(JmReportDb db, JSONObject params, JSONObject sqlParamsMap, List<JmExpression> jmExpressionList, String tempId, Map<String, Object> errorCode, String reportId);

    JSONObject getApiRequestParams(JmReportDb db, Map<String, JSONObject> apiUrlMap, String sql, String dbType);

    Map getApiData(JmReportDb jmReportDb, String apiSelectId, JSONObject urlParam);

    /**
     * Export returns a report's configuration as a JSON string, and import consumes an uploaded
     * file. Both declare the broad Exception, so callers must catch or rethrow it.
     */
    String getExportReportConfigJsonString(String id) throws Exception;

    void importReportJson(MultipartFile file) throws Exception;

    void deleteById(String id);

    List<Map<String, Object>> generateTestData(String dbCode);

    Integer getCount();
}
