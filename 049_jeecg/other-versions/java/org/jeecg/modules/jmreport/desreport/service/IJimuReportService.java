package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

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
 * @Description: 积木报表服务接口
 */
public interface IJimuReportService {

    /**
     * 打印和导出获取数据接口
     *
     * @param jimuReport
     * @param search
     * @param isPage
     * @param selectionList 记录勾选的数据
     * @return
     */
    Map<String, Object> getDataById(JimuReport jimuReport, JSONObject search, boolean isPage, List<String> selectionList);
    

    /**
     * 导入报表
     *
     * @param file
     * @return
     */
    Map<Integer, Map> importExcel(MultipartFile file)throws IOException;

    /**
     * Marked deprecated, so new code should not call it, but every implementation must still
     * provide it while it stays on the interface.
     */
    @Deprecated
    boolean excelQueryName(JimuReport jimuReport);

    /**
     * 复制报表
     *
     * @param jimuReport
     */
    void reportCopy(JimuReport jimuReport);

    /**
     * 查询报表参数设置
     *
     * @param jmReportId
     * @return
     */
    List<JmReportDbParam> queryReportParam(String jmReportId);

    /**
     * 获取报表查询信息
     *
     * @param jmReportId
     * @param jmDbCode
     * @return
     */
    List<QueryVO> getReportQueryInfo(String jmReportId, String jmDbCode);

    /**
     * 根据id获取excel报表列表
     *
     * @param excelId
     * @param jmType
     * @param request
     * @param pageNo
     * @param pageSize
     * @param isQueryCatgory 查询模式(true=全局查询,false=嵌入报表查询)
     * @return
     */
    Result<JmPage<JimuReport>> excelQuery(String excelId, String jmType, HttpServletRequest request, Integer pageNo, Integer pageSize, Boolean isQueryCatgory);

    /**
     * 根据id获取自定义模版报表列表
     *
     * @param excelId
     * @param jmType
     * @param request
     * @param pageNo
     * @param pageSize
     * @param isQueryCatgory 查询模式(true=全局查询,false=嵌入报表查询)
     * @return
     */
    Result<JmPage<JimuReport>> excelQueryByTemplate(String excelId, String jmType, HttpServletRequest request, Integer pageNo, Integer pageSize, Boolean isQueryCatgory);

    /**
     * 从字典表获取数据集
     * @param jmReportDbField
     * @param dicCode
     * @return
     */
    List<JmDictModel> getDictListByCode(JmReportDbField jmReportDbField,String dicCode);

    /**
     * 即时查询中添加组装好的图表数据
     *
     * @param json
     * @return
     */
    JSONObject addChart(String json);

    /**
     * excel设计界面保存 功能
     *
     * @param jimuReport
     * @return
     */
    JimuReport excelCreate(JimuReport jimuReport);

    /**
     * 编辑保存代码请求返回单条数据内容
     *
     * @param id
     * @param token
     * @param paramStr
     * @return
     */
    Result<JimuReport> show(String id, String token, List<String> paramStr);

    /**
     * 保存报表
     *
     * @param json
     * @param request
     * @return
     */
    JimuReport saveReport(JSONObject json, HttpServletRequest request);

    /**
     * 替换码表的CODE值 为 {"code":"字面值"}
     *
     * @param jmReportDb
     * @param jsonArray
     */
    void replaceDbCode(JmReportDb jmReportDb, List<Map<String, Object>> jsonArray);

    /**
     * 根据创建人获取积木数据
     *
     * @param createBy
     * @return
     */
    List<JimuReport> getReportByUser(String createBy,String delFlag,String status);

    /**
     * 1）该方法是用来处理通用的图表数据行内的条件显示（公开使用）
     * 2）目前是给flash图表提供单代码条件显示数据
     *
     * @param code  代码中编码
     * @param dbKey 代码中的数据库标识
     * @param dbIsList 判断数据库返回的list的还是图表父json
     * @param core  代码核心部分
     * @return
     */
    JSONObject getCharData(String code, String dbKey, String dbIsList, String core);

    /**
     * 根据json表单ID获取数据
     *
     * @param id
     * @return
     */
    JimuReport getById(String id);

    /**
     * 根据id更新表数据
     *
     * @param jimuReport
     * @return
     */
    Integer updateById(JimuReport jimuReport);

    /**
     * 根据Id抓取数据，观看次数自动增加
     * @param id
     * @return
     */
    int updateViewCount(String id);

    /**
     * 抓取基础SQL语句
     * @param jmReportDb
     * @param script
     * @param name
     * @return
     */
    String getBaseSql(JmReportDb jmReportDb,JSONObject script , Map<String,Object> paramMap, String name);

    /**
     * 查询字典
     * @param jmReportDb
     * @param jmReportDbField
     * @param tableName
     * @param field
     * @param value
     * @return
     */
    List<JmDictModel> queryQueryDictList(JmReportDb jmReportDb,JmReportDbField jmReportDbField,String tableName,String field,Integer value);

    /**
     * <h3>{@link IJimuReportService#getReportConfigSqlString}</h3>
     * <p>
     *     根据编码值获取拼接后的sql语句
     * </p>
     *
     * @param code 编码值
     * @return sql语句
     */
    public String getReportConfigSqlString(String code);
    
    /**
     * 对数据源的sql进行包装，在执行
     *
     *
     * @param jmReportDb  当前的数据集
     *@param navicatData 前端数据
     * @param map 请求数据
     *
     * @return
     */
    String getDbSql(JmReportDb jmReportDb, JSONObject navicatData, JSONObject params, List<JmExpression> parameters, String sql, Map<String, Object> map, String app);

    /**
     * 获取api数据集字段
     *
     * @param jmReportDb
     * @param fildAndDataType
     * @param headers
     *
     * @return
     */
    JSONObject getApiRequestParams(JmReportDb jmReportDb, Map<String, JSONObject> fildAndDataType, String headers, String url);
    
    /**
     * 获取api接口数据
     *
     * @param jmReportDb
     *
     * @return
     */
    Map getApiData(JmReportDb jmReportDb, String type, JSONObject params);

    /**
     * 将报表配置转换为json字符串，用于导出
     *
     * @param reportId
     *
     */
    String getExportReportConfigJsonString(String reportId) throws Exception;

    /**
     * 处理接收到的json文件，导入报表
     *
     * @param jsonFile
     * @param userName
     */
    void importReportJson(MultipartFile jsonFile, String userName) throws Exception;

    /**
     * 根据Id，删除当前报表，物理删除
     *
     * @param id
     */
    void deleteById(String id);
    
    /**
     * 生成测试数据
     *
     * @param sql
     *
     * @return
     */
    List<Map<String, Object>> generateTestData(String sql);

    /**
     * 查询Dashboard我的报表数量
     * @return
     */
    Integer getCount();

    /**
     * 查询我的报表/仪表板/表单的数据量
     *
     * @return
     */
    public Integer getSubmitFormCount();

    /**
     * 功能描述：判断是否有设计和查看权限
     *
     * @param request
     * @return
     */
    boolean izAllowDesignAndView(HttpServletRequest request);

    /**
     * 功能描述：判断是否有查看权限 查看true 不可查看false
     *
     * @param request
     * @return
     */
    boolean izAllowView(HttpServletRequest request);

    /**
     * Takes only the request, so anything that limits what is cleared has to come from the
     * request; no name or type is passed, unlike queryRecycleBin in the category service.
     */
    public void clearRecycleBin(HttpServletRequest request);

    /**
     * 修改报表编辑时间和状态
     * @param jimuReport
     */
    JimuReport editEnhance(JSONObject jimuReport);
    /**
     * <h>{@link IJimuReportService#updateNameById}</h>
     * <p>
     *     根据id修改报表名称
     * </p>
     *
     * @param jimuReport
     */
    void updateNameById(JimuReport jimuReport);
}
