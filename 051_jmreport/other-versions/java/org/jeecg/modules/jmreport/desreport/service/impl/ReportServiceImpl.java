/*
 * Serves the report designer and viewer. It runs a report's datasets (SQL on the platform DAO or a
 * named data source, NoSQL, HTTP APIs, IDataSetFactory beans, or inline JSON rows), translates
 * dictionary codes to text, and hands data plus layout JSON to a RenderHandler. getDataById drives
 * the data path: it splits request parameters by dataset code and runs master datasets first, so
 * rows they push onto shared stacks fill the link parameters of each later sub-dataset run.
 * getBaseSql, buildFlagFieldSql and applyFilterAndOrder turn a stored SQL template into a
 * statement plus a bind map. Other methods import, export and copy report definitions, read Excel
 * sheets into designer JSON and build query-bar metadata.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.ByteEncodeUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.util.SqlSecurityUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.strategy.impl.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportDataUtil2;
import org.jeecg.modules.jmreport.desreport.util.ReportFileUtil;
import org.jeecg.modules.jmreport.desreport.util.SqlParamUtil;
import org.jeecg.modules.jmreport.desreport.util.testdata.GenerateTestDataEnum;
import org.jeecg.modules.jmreport.desreport.util.testdata.TestDataGenerator;
import org.jeecg.modules.jmreport.dyndb.DynamicDataSourceUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.DynamicSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.jeecgframework.minidao.util.SqlServerParse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

@Service("jimuReportServiceImpl")
public class ReportServiceImpl implements IJimuReportService {

	private static final Logger logger = LoggerFactory.getLogger(ReportServiceImpl.class);

	/**
	 * Only asked whether a data source key points at a NoSQL store. The answer picks the query
	 * branch in getDataById and turns off group ordering in getDbSql.
	 */
	@Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

	@Autowired
	private JimuReportDbDao reportDbDao;

	@Autowired
	private JimuReportDataSourceDao jimuReportDataSourceDao;

	@Autowired
	private JimuReportDbParamDao dbParamDao;

	@Autowired
	private JimuReportDao reportDao;

	@Autowired
	private JimuReportDbFieldDao dbFieldDao;

	/**
	 * Runs list, single-row, JSON and paged queries against a data source chosen by its key. It is
	 * used whenever a dataset names a dbSource; datasets without one go through reportDbDao and
	 * minidao-style parameters instead.
	 */
	@Autowired
	private DynamicDbUtil jmreportDynamicDbUtil;

	/**
	 * Resolves dictionaries by code, both for export and import and for turning selected parameter
	 * values into display text in fillDictParams and getReportQueryInfo.
	 */
	@Autowired
	private IJimuReportDictService dictService;

	@Autowired
	private IJimuReportDictItemService jimuDictItemService;

	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;

	/**
	 * Supplies the current token, user name, tenant id and user info. The user info map feeds ${}
	 * variable resolution in SQL, API URLs and dictionary URLs, so most methods that build a query
	 * call it first.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;

	/**
	 * Reads and writes report links. This class only acts on links whose type is "4", whose
	 * parameter JSON holds main, sub and subReport entries describing a master/sub dataset
	 * relation.
	 */
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;

	/**
	 * Spring fills this with every RenderHandler bean, keyed by bean name. renderWithHandlers
	 * walks its values and uses the first handler whose supports check passes and whose render
	 * result is not empty.
	 */
	@Autowired
	Map<String, RenderHandler> renderHandlerMap;

	/**
	 * Supplies three settings: the firewall flag that forbids datasets without their own data
	 * source, the SaaS mode ("tenant" or "created") that scopes listings and guards saves, and the
	 * API base path used when resolving relative URLs.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	/**
	 * Executes the afterGetData script taken from a report's pyStr; runAfterGetData prepares its
	 * single encoded argument and merges its JSON result back into the data map.
	 */
	@Autowired
	private PyExecHandler pyExecHandler;

	/**
	 * Optional and lazily injected, so it may be null when no implementation bean exists. It is
	 * only dereferenced in the NoSQL branch of getDataById, after isNoSql has reported the data
	 * source as NoSQL.
	 */
	@Lazy
	@Autowired(required = false)
	private IJmreportNoSqlService jmreportNoSqlService;

    /**
     * 获取数据库表配置
     */
    @Override
    public String getReportConfigSqlString(String jimuReportId) {
        // Builds one SQL script by concatenating INSERT statements: the report row first, then for
        // each dataset its own row, each of its field rows followed by the field's dictionary
        // inserts, and each parameter row followed by that parameter's dictionary inserts. Parent
        // rows always come before the rows that point at them.
        StringBuffer stringBuffer = new StringBuffer();
        // 获取此json报表所有值
        JimuReport report = reportDao.get(jimuReportId);
        stringBuffer.append(FormatUtils.toInsertSql(report, JimuReport.class, "jimu_report", null));
        // 主表信息
        List<JmReportDb> mainList = reportDbDao.selectList(jimuReportId);
        if (mainList != null && mainList.size() > 0) {
            // The column map for an entity class is worked out once here and handed to toInsertSql
            // for every dataset row; the report row above passes null and lets FormatUtils work it
            // out on its own.
            Map head = FormatUtils.getColumnMap(JmReportDb.class);
            for (JmReportDb main : mainList) {
                stringBuffer.append(FormatUtils.toInsertSql(main, JmReportDb.class, "jimu_report_db", head));

                //报表数据源字段
                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(main.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    Map f = FormatUtils.getColumnMap(JmReportDbField.class);
                    for (JmReportDbField field : fieldList) {
                        stringBuffer.append(FormatUtils.toInsertSql(field, JmReportDbField.class, "jimu_report_db_field", f));
                        // A field without a dictionary code adds nothing, because
                        // getDictConfigString returns an empty string for null or empty codes.
                        stringBuffer.append(getDictConfigString(field.getDictCode()));
                    }
                }

                // reportDbParam表信息
                List<JmReportDbParam> paramList = dbParamDao.list(main.getId());
                if (paramList != null && paramList.size() > 0) {
                    Map p = FormatUtils.getColumnMap(JmReportDbParam.class);
                    for (JmReportDbParam param : paramList) {
                        stringBuffer.append(FormatUtils.toInsertSql(param, JmReportDbParam.class, "jimu_report_db_param", p));
                        stringBuffer.append(getDictConfigString(param.getDictCode()));
                    }
                }
            }
        }

        return stringBuffer.toString();
    }

    private String getDictConfigString(String dictCode) {
        // Empty or null codes give an empty string. Otherwise a CRLF separator comes first, then
        // the dictionary insert and one insert per item. When no dictionary has that code, only
        // the CRLF is returned.
        if (dictCode == null || "".equals(dictCode)) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\r\n");
        JimuReportDict jimuReportDict = dictService.getByCode(dictCode);
        if (jimuReportDict != null) {
            stringBuffer.append(FormatUtils.toInsertSql(jimuReportDict, JimuReportDict.class, "jimu_dict", null));
            List<JimuReportDictItem> jimuReportDictItemList = jimuDictItemService.selectItemsByMainId(jimuReportDict.getId());
            stringBuffer.append(FormatUtils.toInsertSqlList(jimuReportDictItemList, JimuReportDictItem.class, "jimu_dict_item"));
        }
        return stringBuffer.toString();
    }

    /**
     * 解析获取到数据
     *
     * @return
     */
    @Override
    public Map<String, Object> getDataById(JimuReport jimuReport, JSONObject params, boolean isPage, List<String> excelDbcode) {
        // Runs every dataset of the report and returns one map. Each dataset code maps to its
        // ReportDbInfo. Extra keys are "&dbLink&" (the master/sub links), "subData" (rows of every
        // sub-dataset run), "expData", "replaceParams" (parameters shown as dictionary text) and
        // "numberFieldList". A null report or a null dataset list gives an empty map.
        Map<String, Object> obj = new HashMap(5);
        if (jimuReport == null) {
            return obj;
        }
        JSONObject replaceParams = new JSONObject();
        // replaceParams starts as a copy of the raw request values; fillDictParams and
        // fillDictSubParams then overwrite entries with dictionary text so the page can show
        // labels instead of codes.
        replaceParams.putAll(params);
        // reportDb表信息
        List<JmReportDb> mainList = reportDbDao.selectList(jimuReport.getId());
        if (mainList == null) {
            return obj;
        }
        String groupField = "";
        JSONObject jsonObject = JSONObject.parseObject(jimuReport.getJsonStr());
         JSONArray jsonArray = null;
        List<JmExpression> jmExpressions = new ArrayList<>();
        if(jsonObject!=null){
            // groupField is only taken when both "groupField" and "isGroup" exist in the layout
            // JSON; getDbSql later uses it to add an ORDER BY for the dataset it names.
            if(jsonObject.containsKey("groupField")&&jsonObject.containsKey("isGroup")){
           	 groupField = jsonObject.getString("groupField");
            }
             jsonArray = jsonObject.getJSONArray("dbexps");
        }
        if( jsonArray!=null && jsonArray.size()>0){
            // Each "dbexps" entry becomes a JmExpression. computeExpressions fills in its value
            // while the SQL of the matching dataset is built, and the values are returned under
            // "expData".
            for (int k = 0; k < jsonArray.size(); k++) {
                String dbExps = jsonArray.getString(k);
                jmExpressions.add(new JmExpression(dbExps));
            }
        }
        String printAll = params.getString("printAll");
        // 主子报表关联
        List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("4",jimuReport.getId());
        obj.put("&dbLink&",linkList);
        //查询子报表关联关系
        Map<String, Set<String>> reportLinkMap = linkList.stream()
                .filter(l -> ObjectUtil.isNotEmpty(l.getParameter()))
                .map(l -> JSONObject.parseObject(l.getParameter().toString()))
                .collect(Collectors.groupingBy(l -> l.getString("main"), Collectors.mapping(l -> l.getString("sub"), Collectors.toSet())));

        // Master datasets must run before their subs, because subs pop master rows from subStacks.
        // The stacks are keyed "mainDbCode_mainField", and originParams keeps the untouched
        // request so each dataset starts from it. splitParamsByDb then moves "dbCode__x" keys into
        // per-dataset objects and keeps the rest as shared parameters.
        List<JmReportDb> dbList = filterMainDbs(mainList, linkList);
        // 子报表数据Stack
        Map<String, Stack<Map<String, Object>>> subStacks = new HashMap<>(5);
        // 拷贝一份参数
        JSONObject originParams = ObjectUtil.copyJson(params);
        // 根据DbCode平铺参数
        Map<String, JSONObject> reportDbParams = splitParamsByDb(dbList, params);
        // Collects the names of number-widget fields across all datasets run; it stays null if no
        // dataset is reached.
        List<String> numArray = null;
        // The bound is re-read each pass on purpose: a master list with several rows appends its
        // sub-datasets to dbList while the loop runs, so each sub runs once per master row.
        for (int i = 0; i < dbList.size(); i++) {
            JmReportDb main = dbList.get(i);
            // With onlyPageData set, only datasets marked as paged are run again; the rest are
            // left out of the result map.
            if(isPage&&!"1".equals(main.getIsPage())){
                continue;
            }
            // Datasets whose code is listed in excelDbcode are skipped entirely and get no entry
            // in the result.
            if(excelDbcode!=null&&excelDbcode.size()>0&&excelDbcode.contains(main.getDbCode())){
                continue;
            }

            //查询的list数据，用于子报表联查
            List<Map<String, Object>> listData = new ArrayList<>();
            String dbCode = main.getDbCode();
            JmReportDb db = main;
            //重置参数，每个数据集从原始参数开始
            params = ObjectUtil.copyJson(originParams);
            // Pops one master row per link field, writes its value into this dataset's parameters
            // and returns those values joined with "_", for example "7_". A dataset that is not a
            // sub gets "".
            String linkKey = buildSubReportParams(main, subStacks, reportDbParams, linkList);
            //设置字典参数
            fillDictParams(params, replaceParams, db);
            // fillDictParams runs before fillDictSubParams, so a dataset-prefixed field
            // translation replaces a same-named parameter translation in replaceParams.
            fillDictSubParams(params, dbCode, replaceParams, db);
            List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
            // Type "2" data comes from an IDataSetFactory. getDataFromFactory also copies the raw
            // rows into listData before translating them, so link values stay untranslated.
            if ("2".equals(db.getDbType())) {
                // 由用户工程代码实现 IDataSetFactory 提供数据，params 包含页面查询条件的值
                obj.put(dbCode, getDataFromFactory(db, params, listData));
            }

            // Type "0" is SQL. extParams merges the shared parameters and then this dataset's own,
            // so a prefixed value overrides a shared one of the same name. Example: shared {x:1},
            // request a__x=2 → extParams {x:2}.
            if ("0".equals(db.getDbType())) {
                JSONObject extParams = new JSONObject();
                JSONObject globalExtParams = reportDbParams.get("shared_query_param");
                JSONObject extParams1 = reportDbParams.get(dbCode);
                extParams.putAll(globalExtParams);
                extParams.putAll(extParams1);
                Map<String, Object> sqlParamsMap = new HashMap<>(5);

                // 1.判断是用minidao还是jdbc
                String dbParamType = "jdbc";
                // Without its own data source the dataset runs on the platform DAO, which needs
                // ":sqlParamsMap.name" placeholders; a named source uses plain ":name". getBaseSql
                // chooses the form from this value.
                if (ObjectUtil.isEmpty(db.getDbSource())) {
                    dbParamType = "minidao";
                }

                // 2.安全模式配置下不允许用平台数据源
                if (ObjectUtil.isEmpty(db.getDbSource()) && jmBaseConfig.getFirewall() != null && jmBaseConfig.getFirewall().getDataSourceSafe()
                ) {
                    throw new JimuReportException("安全模式下，不允许使用平台数据源（请配置数据源）！");
                }

                // 3.构建sql，参数
                String dbSql = getDbSql(db, extParams, params, jmExpressions, groupField, sqlParamsMap, dbParamType);
                logger.info("------报表【"+dbCode+"】，查询的sql: "+dbSql);
                logger.info("------报表查询参数: "+sqlParamsMap.toString());

                // 4.执行sql查询列表操作
                Integer pageSize = ObjectUtil.toInteger(params.get("pageSize"), 10);
                Integer pageNo = ObjectUtil.toInteger(params.get("pageNo"), 1);
                // When FormatUtils.extractJsonSql finds a value in the SQL, that value, not the
                // SQL, goes to queryJsonList, and no total or page count is computed.
                String echartjson = FormatUtils.extractJsonSql(dbSql);
                if(ObjectUtil.isNotEmpty(echartjson)){
	                ReportDbInfo reportDbInfo = new ReportDbInfo();
	                List<Map<String, Object>> resultMap = jmreportDynamicDbUtil.queryJsonList(db.getDbSource(), echartjson, sqlParamsMap);
	                if(ObjectUtil.isNotEmpty(resultMap)){
	                	resultMap = ReportUtil.formatResultList(resultMap);
	                }
	                reportDbInfo.setList(resultMap);
	                obj.put(dbCode, reportDbInfo);
                }
                else if(jmReportDbSourceService.isNoSql(db.getDbSource())){
                	//nosql
	                ReportDbInfo reportDbInfo = new ReportDbInfo();
	                List<Map<String, Object>> resultMap = jmreportNoSqlService.findList(dbSql, db.getDbSource());
	                if(ObjectUtil.isNotEmpty(resultMap)){
	                	resultMap = ReportUtil.formatResultList(resultMap);
	                }
	                reportDbInfo.setList(resultMap);
	                obj.put(dbCode, reportDbInfo);
                }
                else{
                	// countSql is the statement every list query below runs; the total query wraps
                	// it with DynamicSqlUtil.getCountSql.
                	String countSql = FormatUtils.processFieldSql(dbSql,fieldList);
                	if (ObjectUtil.isNotEmpty(db.getDbSource())) {
	                    logger.info("------数据源 dbSourceKey:【" + db.getDbSource() + "】");
	                    // With printAll set, all rows are fetched in one query and no total or
	                    // page count is kept.
	                    if (ObjectUtil.isNotEmpty(printAll)) {
	                        ReportDbInfo reportDbInfo = new ReportDbInfo();
	                        List<Map<String, Object>> nlist = new ArrayList<Map<String, Object>>();
	                        try {
	                            nlist = jmreportDynamicDbUtil.findList(db.getDbSource(), countSql, sqlParamsMap);
	                        } catch (Exception e) {
	                            // handleSqlException always throws, so no code after the catch
	                            // runs with an empty nlist.
	                            handleSqlException(e);
	                        }
	                        if(ObjectUtil.isNotEmpty(nlist)){
	                        	nlist = ReportUtil.formatResultList(nlist);
	                        }
	                        reportDbInfo.setList(nlist);
	                        obj.put(dbCode, reportDbInfo);
	                    } else {
	                        // The total row is expected to carry its count under the key "total";
	                        // it is read from askey below.
	                        String totalSql = DynamicSqlUtil.getCountSql(countSql);
	                        Map<String, Object> askey = new HashMap(5);
	                        try {
	                            JmreportDynamicDataSourceVo dataSource = DynamicDataSourceUtil.getDataSource(db.getDbSource());
	                            // A data source without a URL is rejected before any query, since
	                            // the URL is also used as the paging dialect hint.
	                            if(ObjectUtil.isEmpty(dataSource.getDbUrl())) {
									throw new JimuReportException("数据源配置无效,请检查!");
								}
	                            // For SQL Server sources the ORDER BY is stripped from the count
	                            // statement with minidao's SqlServerParse, unless the statement
	                            // contains CONVERT.
	                            if("sqlserver".equals(dataSource.getDbType().toLowerCase()) && !(totalSql.toUpperCase().contains("CONVERT"))) {
	                            	SqlServerParse parse = new SqlServerParse();
	                            	totalSql = parse.removeOrderBy(totalSql);
	                            }
	                            askey = (Map) jmreportDynamicDbUtil.findOne(db.getDbSource(), totalSql, sqlParamsMap);
	                        } catch (Exception e) {
	                            handleSqlException(e);
	                        }
	
	                        // Page count is the ceiling of total over pageSize. Example: total 23,
	                        // pageSize 10 → 3 pages. When no total comes back, pages stays 1 and
	                        // total 0.
	                        int pages = 1;
	                        Object totalObj = askey.get("total");
	                        int tal = 0;
	                        if (totalObj != null) {
	                            tal = Integer.parseInt(totalObj.toString());
	                            pages = (int) Math.ceil(Double.parseDouble(totalObj.toString()) / pageSize);
	                        }
	
	                        String pageSql = null;
	                        List<Map<String, Object>> list = null;
	                        // Paged datasets wrap countSql with MiniDaoUtil.createPageSql, which
	                        // takes the data source URL as its dialect hint.
	                        if ("1".equals(db.getIsPage())) {
	                            String dialect = DynamicDataSourceUtil.getDataSource(db.getDbSource()).getDbUrl();
	                            pageSql = MiniDaoUtil.createPageSql(dialect, countSql, pageNo, pageSize);
	                            try {
	                                list = jmreportDynamicDbUtil.findList(db.getDbSource(), pageSql, sqlParamsMap);
	                            } catch (Exception e1) {
	                                logger.warn(e1.getMessage(), e1);
	                                throw new JimuReportException(e1.getMessage());
	                            }
	                        } else {
	                            try {
	                                list = jmreportDynamicDbUtil.findList(db.getDbSource(), countSql, sqlParamsMap);
	                            } catch (Exception e1) {
	                                logger.warn(e1.getMessage(), e1);
	                                throw new JimuReportException(e1.getMessage());
	                            }
	                        }
	                        // Paging numbers computed above are stored with the dataset's isPage,
	                        // isList and type flags.
	                        ReportDbInfo reportDbInfo = new ReportDbInfo(pages, tal, db.getIsPage(), db.getIsList(), db.getDbType());
	                        if(ObjectUtil.isNotEmpty(list)){
	                        	list = ReportUtil.formatResultList(list);
	                        }
	                        reportDbInfo.setList(list);
	                        obj.put(dbCode, reportDbInfo);
	                    }
	                } else {
	                    // Datasets without a data source run on reportDbDao with the same three
	                    // modes: print all, paged, or full list.
	                    if (ObjectUtil.isNotEmpty(printAll)) {
	                        ReportDbInfo reportDbInfo = new ReportDbInfo();
	                        List<Map<String, Object>> nlist = new ArrayList<Map<String, Object>>();
	                        try {
	                        	nlist = reportDbDao.selectListBySql(countSql, sqlParamsMap);
	                        } catch (Exception e) {
	                            handleSqlException(e);
	                        }
	                        if(ObjectUtil.isNotEmpty(nlist)){
	                        	nlist = ReportUtil.formatResultList(nlist);
	                        }
	                        reportDbInfo.setList(nlist);
	                        obj.put(dbCode, reportDbInfo);
	                    } else {
	                        String dbIsPage = db.getIsPage();
	                        String isList = db.getIsList();
	                        // Non-paged datasets always report page 1.
	                        if ("0".equals(dbIsPage) || ObjectUtil.isEmpty(dbIsPage)) {
	                            pageNo = 1;
	                        }
	                        ReportDbInfo reportDbInfo = null;
	                        if (dbIsPage != null && "1".equals(dbIsPage)) {
	                            MiniDaoPage<Map<String, Object>> list = new MiniDaoPage<>();
	                            try {
	                                // 执行分页查询
	                                list = reportDbDao.selectPageBySql(countSql, pageNo, pageSize, sqlParamsMap);
	                            } catch (Exception e) {
	                                handleSqlException(e);
	                            }
	                            // 5.拼装分页数据
	                            reportDbInfo = new ReportDbInfo(list.getPages(), list.getTotal(), dbIsPage, isList, db.getDbType());
	                            List<Map<String, Object>> results = list.getResults();
	                            if(ObjectUtil.isNotEmpty(results)){
	                            	results = ReportUtil.formatResultList(results);
	                            }
	                            reportDbInfo.setList(results);
	                        } else {
	                            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	                            try {
	                                list = reportDbDao.selectListBySql(countSql, sqlParamsMap);
	                            } catch (Exception e) {
	                                handleSqlException(e);
	                            }
	                            if (list != null) {
	                                // A non-paged list is reported as one page whose total is the
	                                // row count.
	                                reportDbInfo = new ReportDbInfo(1L, list.size(), dbIsPage, isList, db.getDbType());
	                                if(ObjectUtil.isNotEmpty(list)){
	                                	list = ReportUtil.formatResultList(list);
	                                }
	                                reportDbInfo.setList(list);
	                            }
	                        }
	                        obj.put(dbCode, reportDbInfo);
	                    }
	                }
                }

                // 在存入Stack前先对此部分数据字段进行字典翻译
                ReportDbInfo info = (ReportDbInfo) obj.get(dbCode);
                List<Map<String, Object>> listMap = info.getList();
                listData = ObjectUtil.copyList(listMap);
                replaceDbCode(db, listMap);
                info.setList(listMap);
                obj.replace(dbCode, info);
            }

            // Type "1" calls an HTTP API. getApiRequestParams also rewrites db.apiUrl with
            // parameter values, printAll and groupField before the call.
            if ("1".equals(db.getDbType())) {
                JSONObject extParamApi = getApiRequestParams(db, reportDbParams,
                          printAll,groupField);

                String token = jimuTokenClient.getToken();

                // 第一步，从API接口获得原始数据
                Map apiData = new HashMap(5);
                // A connection timeout and a JimuReportException surface as report errors. Any
                // other failure is only logged; apiData stays an empty map and the dataset shows
                // no rows.
                try {
                    apiData = getApiData(db, token, extParamApi);
                } catch (ResourceAccessException e) {
                    throw new JimuReportException("api连接超时，请重试！");
                } catch (JimuReportException e) {
                    throw new JimuReportException(e.getMessage());
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }

                ReportDbInfo info = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
                Object dataList = apiData.get("dataList");
                if (ObjectUtil.isNotEmpty(dataList)) {
                    info.setList((List<Map<String, Object>>) dataList);
                }
                //控制分页
                if(ObjectUtil.isEmpty(printAll)){
                    Object linkList2 = apiData.get("linkList");
                    if (ObjectUtil.isNotEmpty(linkList2)) {
                        info.setLinkList((List<Map<String, String>>)linkList2);
                    }
                    info.setTotal(CommonUtils.toLong(apiData.get("total"), 0L));
                    info.setCount(CommonUtils.toLong(apiData.get("count"), 0L));
                }
                // 字典翻译
                if (null != info.getList()) {
                    List<Map<String, Object>> listMap = info.getList();
                    listData = ObjectUtil.copyList(listMap);
                    replaceDbCode(db, listMap);
                    info.setList(listMap);
                }
                obj.put(dbCode, info);
            }

            // Type "3" filters rows stored in the dataset's JSON; no dictionary translation is
            // applied to them.
            if ("3".equals(db.getDbType())) {
                ReportDbInfo info = buildJsonDataInfo(db, params, printAll, dbCode);
                listData = ObjectUtil.copyList(info.getList());
                obj.put(dbCode, info);
            }

            // Each dataset type above must have stored a ReportDbInfo under dbCode, because the
            // steps below dereference it for every dataset.
            ReportDbInfo info = (ReportDbInfo) obj.get(dbCode);
            List<Map<String, Object>> listMap = info.getList();
            // 富文本字段做URL编码，其余字段中的双引号替换为中文引号
            Map<String, String> collect = fieldList.stream().filter(field -> ("richText".equals(field.getWidgetType())))
                    .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldName));
            // Rich-text fields are URL-encoded as UTF-8. Other values containing ASCII double
            // quotes get them replaced by “, so 'say "hi"' becomes 'say “hi“'. Putting a new value
            // under an existing key is not a structural change, so the keySet iteration is not
            // disturbed.
            for (int i1 = 0; i1 < listMap.size(); i1++) {
                Map<String, Object> map = listMap.get(i1);
                for (String k : map.keySet()) {
                    Object v = map.get(k);
                    if (v != null) {
                        String value = v.toString();
                        if(!CollectionUtils.isEmpty(collect) && collect.containsKey(k)){
                            map.put(k, UriUtils.encode(value,"UTF-8"));
                        }else{
                            if (value.indexOf("\"") >= 0) {
                                map.put(k, value.replaceAll("\"", "“"));
                            }
                        }
                    }
                }
            }

            // For a master listing more than one row (isList "1" or printAll "true"), each
            // sub-dataset is appended to dbList size-1 more times. Example: 3 master rows give sub
            // b two extra runs, three in all. Pushed rows r0,r1,r2 are popped as r2, r1, r0.
            if (reportLinkMap.containsKey(dbCode)) {
                // 主报表为列表时，按数据条数追加对应的子报表数据集
                if (null != info.getList() && info.getList().size() > 1 && ("1".equals(info.getIsList()) || "true".equals(printAll))) {
                    int size = info.getList().size() - 1;

                    Set<String> subDbCodes = reportLinkMap.get(dbCode);
                    for (String subDbCode : subDbCodes) {

                        Optional<JmReportDb> subDb = dbList.stream().filter(d -> d.getDbCode().equals(subDbCode)).findFirst();
                        if (subDb.isPresent()) {
                            JmReportDb subReportDb = subDb.get();
                            for (int l = 0; l < size; l++) {
                                dbList.add(subReportDb);
                            }
                        }
                    }
                }
                //子报表数据入栈
                pushSubReportData(db, subStacks, listData, linkList);
            }
            // 收集number类型字段
            List<String> tmpNum =  fieldList.stream().filter(field ->
                     ("number".equals(field.getWidgetType())))
                    .map(field -> field.getFieldName()).collect(Collectors.toList());
            // The first non-empty list is copied so later addAll calls never change the field list
            // of one dataset.
            if(CollectionUtils.isEmpty(numArray)){
                numArray = ObjectUtil.copyList(tmpNum);
            }else{
                numArray.addAll(tmpNum);
            }
            // ReportDataUtil2.formatDataList runs after translation and quote replacement, so it
            // sees display values.
            info.setList(ReportDataUtil2.formatDataList(info.getList()));
            obj.replace(dbCode, info);
            // 把属于子报表的数据存起来
            if(reportLinkMap.values().stream().anyMatch(l -> l.contains(dbCode))){
                Map<String, Object> l = (Map<String, Object>) obj.get("subData");
                if(null == l){
                    l = new HashMap<>();
                }
                l.put(dbCode+linkKey, info.getList());
                obj.put("subData",l);
            }
        }
		// 取数后执行配置的脚本
		String pyStr = jimuReport.getPyStr();
		// pyStr is read as JSON. A parse error is ignored and the script step is skipped, as it is
		// when there is no "afterGetData" entry.
		if(null != pyStr && !pyStr.isEmpty()){
			Map config = null;
			try {
				config = (Map) JSONObject.parseObject(pyStr, Map.class);
			}catch (Exception ignored){}
			if(config != null && config.containsKey("afterGetData")){
				runAfterGetData((String) config.get("afterGetData"), dbList, obj);
			}
		}

        // These keys are added last, so they replace any dataset code or script result with the
        // same name.
        obj.put("expData",JmExpression.getExpMapByList(jmExpressions));
        obj.put("replaceParams",replaceParams);
        obj.put("numberFieldList",numArray);
        return obj;
    }

	private void runAfterGetData(String script, List<JmReportDb> dbList, Map<String, Object> obj) {
		// Gathers the result of each dataset code present in obj into one JSON text. Its UTF-8
		// bytes, encoded by ByteEncodeUtil, become the script's only argument. On success every
		// key of the returned JSONObject that names a dataset is parsed back into that entry's
		// class; unknown keys are added only if obj does not already have them.
		Map<String, Object> params = new HashMap<>();
		dbList.stream()
				.map(JmReportDb::getDbCode)
				.forEach(k -> {
					if (obj.containsKey(k)) {
						params.put(k, obj.get(k));
					}
				});
		String p = JSONObject.toJSONString(params);
		if(!p.isEmpty()){
			p = ByteEncodeUtil.encode(p.getBytes(StandardCharsets.UTF_8));
		}
		pyExecHandler.execute(script, new String[]{p}, result -> {
			if(result.isSuccess()){
				((JSONObject) result.getResult()).forEach((k, v) -> {
					if(params.containsKey(k)){
						obj.put(k, JSONObject.parseObject(v.toString(), params.get(k).getClass()));
					} else if(!obj.containsKey(k)){
						obj.put(k, v);
					}
				});
			}
		});
	}

    public void fillDictSubParams(JSONObject params, String dbCode, JSONObject replaceParams, JmReportDb jmReportDb) {
        // Translates request values of the form dbCode__field into dictionary text for display.
        // Example: a__sex="1,2" with dictionary 1→Male, 2→Female gives "Male,Female," from
        // joinDictTexts, then "Male,Female" once the last comma is cut. Without a match the raw
        // value is kept.
        List<JmReportDbField> fieldList = dbFieldDao.listByDbIdNotNull(jmReportDb.getId());
        for (String key : params.keySet()) {
            // The match uses contains, not startsWith, so any key holding the marker is treated;
            // replace then removes every occurrence of the marker.
            if (key.contains(dbCode + "__")) {
                Object valObj = params.get(key);
                if (ObjectUtil.isNotEmpty(valObj)) {
                    String tmp = key.replace(dbCode + "__", "");
                    String val = "";
                    for (JmReportDbField field : fieldList) {
                        if (!tmp.equals(field.getFieldName())) {
                            continue;
                        }
                        List<JmDictModel> allList = null;
                        String url = FormatUtils.resolveUrl(field.getDictCode(), null,jmBaseConfig.getApiBasePath());
                        // A dictionary code that resolves to an address containing "http" is
                        // fetched over HTTP; anything else is treated as SQL or a stored
                        // dictionary code. setDictCode only changes the field object loaded for
                        // this call.
                        if (url.contains("http")) {
                            field.setDictCode(url);
                            allList = getFieldDictModels(field);
                        } else {
                            allList = getDictListByCode(field,jmReportDb.getDbSource());
                        }
                        List<JmDictModel> searchDictList = new ArrayList<>();
                        if (null != allList) {
                            val = joinDictTexts(allList, valObj.toString());
                        }
                    }
                    if (ObjectUtil.isNotEmpty(val)) {
                        replaceParams.put(tmp, val.substring(0, val.lastIndexOf(",")));
                    } else {
                        replaceParams.put(tmp, valObj);
                    }
                }
            }
        }
    }

    public void fillDictParams(JSONObject params, JSONObject replaceParams, JmReportDb jmReportDb) {
        // For each form parameter, the dictionary whose code equals the key supplies display text.
        // A key that no parameter's dictionary matches keeps any earlier entry in replaceParams,
        // or gets its raw value when no entry exists.
        List<JmReportDbParam> paramList = dbParamDao.list(jmReportDb.getId());
        for (String key : params.keySet()) {
            //非formParam
            if(Arrays.asList(CommonConstants.NON_FORM_PARAMS).contains(key)){
                continue;
            }
            Object valObj = params.get(key);
            String val = "";
            if (ObjectUtil.isNotEmpty(valObj)) {
                for (JmReportDbParam param : paramList) {
                    // The dictionary list is queried for every parameter before the code match is
                    // checked, so each non-empty key costs one lookup per parameter.
                    List<JmDictModel> allList = dictService.queryDictListByCode(param.getDictCode(), param.getParamName(), null,jmReportDb.getDbSource(), param.getExtJson(),1);
                    if (ObjectUtil.isNotEmpty(param.getDictCode()) && param.getDictCode().equals(key)) {
                        val = joinDictTexts(allList, valObj.toString());
                    }
                }
            }
            // val ends with a comma when non-empty, so lastIndexOf cuts only that last separator.
            if (ObjectUtil.isNotEmpty(val)) {
                replaceParams.put(key, val.substring(0, val.lastIndexOf(",")));
            } else {
                if(!replaceParams.containsKey(key)){
                    replaceParams.put(key, valObj);
                }
            }
        }
    }

    private String joinDictTexts(List<JmDictModel> allList, String text) {
        // Splits the selected values on commas and appends the first matching dictionary text of
        // each, followed by a comma. Values with no match are left out. Example: "1,9" where only
        // 1→A exists gives "A,". A null list gives "".
        StringBuilder sb = new StringBuilder();
        List<JmDictModel> searchDictList = new ArrayList<>();
        if (null != allList) {
            // 将选中值转换文字
            String[] split = String.valueOf(text).split(",");
            for (String v : split) {
                searchDictList = allList.stream().filter(s -> v.equals(s.getValue())).collect(Collectors.toList());
                if (searchDictList.size() > 0) {
                    sb.append(searchDictList.get(0).getText()).append(",");
                }
            }
        }
        return sb.toString();
    }

    public String buildSubReportParams(JmReportDb db,
                                       Map<String, Stack<Map<String, Object>>> subStacks,
                                       Map<String, JSONObject> reportDbParams,
                                       List<JimuReportLink> linkList) {
        // Precondition: reportDbParams holds an entry for this dataset, as splitParamsByDb makes
        // for every dataset. Only the first link naming this dataset as sub is used; an empty or
        // missing stack adds nothing. Example: subReport [{mainField:id, subParam:pid}], master a,
        // stack "a_id" top {id:7} → pid=7, returns "7_".
        String dbCode = db.getDbCode();
        if (null != linkList && linkList.size() > 0) {
            for (JimuReportLink link : linkList) {
                Object parameter = link.getParameter();
                if (null != parameter && "4".equals(link.getLinkType())) {
                    JSONObject parameterJson = null;
                    parameterJson = JSONObject.parseObject(parameter.toString());

                    if (null != parameterJson && parameterJson.containsKey("subReport")) {

                        JSONArray paramsJson = parameterJson.getJSONArray("subReport");
                        String sub = parameterJson.getString("sub");
                        String main = parameterJson.getString("main");
                        //判断当前执行查询dbcode是否是sub中
                        if(dbCode.equals(sub)){
                            StringBuilder stringBuilder = new StringBuilder();
                            // 多个子关联值
                            for (int l = 0; l < paramsJson.size(); l++) {
                                JSONObject o = paramsJson.getJSONObject(l);
                                if (o.containsKey("subParam")) {
                                    String subParam = o.getString("subParam");
                                    String mainField = o.getString("mainField");
                                    // 栈的key是主报表dbCode_主报表字段名，取出一条主报表数据
                                    Stack<Map<String, Object>> subStack = subStacks.get(main + "_" + mainField);
                                    Map<String, Object> pop = (null == subStack || subStack.isEmpty()) ? null : subStack.pop();
                                    if (ObjectUtil.isNotEmpty(pop)) {
                                        Object main_key_val = pop.get(mainField);
                                        stringBuilder.append(main_key_val).append("_");
                                        JSONObject subReportParams = reportDbParams.get(dbCode);
                                        subReportParams.put(subParam, main_key_val);
                                        reportDbParams.put(dbCode, subReportParams);
                                    }
                                }
                            }
                            return stringBuilder.toString();
                        }
                    }

                }
            }
        }
        return "";
    }

    /**
     * 将作为主报表的数据集排在前面
     * @param mainList
     * @param linkList
     */
    private List<JmReportDb> filterMainDbs(List<JmReportDb> mainList, List<JimuReportLink> linkList) {
        // Stable partition: datasets named as "main" in any type-4 link come first in their
        // original order, followed by the rest. Example: [x,a,y] with a as master → [a,x,y]. With
        // no links, or no masters found, the input list itself is returned.
        List<JmReportDb> mainListDb = new ArrayList<JmReportDb>();
        List<JmReportDb> o = new ArrayList<JmReportDb>();
        if (mainList.size() > 0) {
            if (null == linkList || linkList.size() == 0) {
                return mainList;
            }
            for (JmReportDb db : mainList) {
                boolean flag = false;
                for (JimuReportLink link : linkList) {
                    Object parameter = link.getParameter();
                    if (null != parameter && "4".equals(link.getLinkType())) {
                        JSONObject parameterJson = JSONObject.parseObject(parameter.toString());
                        String dbCode = parameterJson.getString("main");
                        if (dbCode.equals(db.getDbCode())) {
                            flag = true;
                        }
                    }
                }
                if (flag == true) {
                    mainListDb.add(db);
                } else {
                    o.add(db);
                }
            }
            if (null != mainListDb && mainListDb.size() > 0) {
                for (JmReportDb db : o) {
                    mainListDb.add(db);
                }
                return mainListDb;
            }
        }
        return mainList;
    }

    /**
     * 将此DbCode的查询出来的数据push进去
     *
     * @param db
     * @param subStacks
     * @param listData
     * @param linkList
     */
    private void pushSubReportData(JmReportDb db,
                                   Map<String, Stack<Map<String, Object>>> subStacks,
                                   List<Map<String, Object>> listData,
                                   List<JimuReportLink> linkList) {
        // Pushes this master's rows onto one stack per linked field, keyed "dbCode_mainField". All
        // rows go on when isList is "1", otherwise only the first. Example: rows r0,r1,r2 with
        // isList "1" leave r2 on top. Stacks persist across repeated runs, so rows from later runs
        // are added to rows not yet popped.
        String dbCode = db.getDbCode();
        for (JimuReportLink link : linkList) {

            Object parameter = link.getParameter();
            if (null != parameter && "4".equals(link.getLinkType())) {
                JSONObject parameterJson = JSONObject.parseObject(parameter.toString());

                if (null != parameterJson && parameterJson.containsKey("subReport") && parameterJson.getString("main").equals(dbCode)) {

                    JSONArray paramsJson = parameterJson.getJSONArray("subReport");
                    for (int l = 0; l < paramsJson.size(); l++) {
                        JSONObject o = paramsJson.getJSONObject(l);
                        if (o.containsKey("mainField")) {
                            String mainField = o.getString("mainField");
                            if (ObjectUtil.isNotEmpty(listData)) {
                                // 第一步，根据mainDb的DbCode+mainField,获取Stack
                                String key = dbCode + "_" + mainField;
                                Stack<Map<String, Object>> maps = subStacks.get(key);
                                // 如果栈尚未初始化
                                if (null == maps) {
                                    maps = new Stack<>();
                                }

                                int size = "1".equals(db.getIsList()) ? listData.size() : 1;
                                // 第二步，按照isList执行定量push
                                for (int j = 0; j < size; j++) {
                                    maps.push(listData.get(j));
                                }
                                subStacks.put(key, maps);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按查询条件过滤数据集配置的json数据
     *
     * @param db
     * @param paramsJson
     * @param jsonData
     * @param dbCode
     * @return
     */
    public ReportDbInfo buildJsonDataInfo(JmReportDb db, JSONObject paramsJson, String jsonData, String dbCode) {
        // Builds filters from every request value, cutting the "dbCode__" prefix from keys that
        // carry it. Fields whose searchFlag is 1 become search fields. The "data" array stored in
        // the dataset JSON is then filtered row by row through filterPageList.
        String isPage = db.getIsPage();
        Iterator<String> it = paramsJson.keySet().iterator();
        JSONObject filters = new JSONObject();
        while (it.hasNext()) {
            String key = it.next();
            String value = paramsJson.getString(key);
            if (key.contains(dbCode)) {
                key = key.replace(dbCode + "__", "");
            }
            filters.put(key, value);
        }
        List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
        // 处理查询字段
        Map<String, JmReportDbField> searchFieldMap = new HashMap<>(5);
        if (fieldList != null && fieldList.size() > 0) {
            for (JmReportDbField field : fieldList) {
                if (CommonConstants.oneInteger.equals(field.getSearchFlag())) {
                    searchFieldMap.put(field.getFieldName(), field);
                }
            }
        }

        ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        JSONObject jsonObject = JSONObject.parseObject(db.getJsonData());
        Object dataObj = jsonObject.get("data");
        List<Map<String, Object>> listTestData = (List<Map<String, Object>>) filterPageList(dataObj, filters, searchFieldMap).get("pageList");

        reportDbInfo.setList(listTestData);
        return reportDbInfo;
    }

    /**
     * 从jsondata获取过滤值
     *
     * @param dataObj
     * @param filters
     * @param searchFieldMap
     * @return
     */
    public static Map<String, Object> filterPageList(Object dataObj,
                                                     JSONObject filters,
                                                     Map<String, JmReportDbField> searchFieldMap) {
        // Keeps the rows that matchSearchFilter accepts, in their original order, and returns them
        // under the single key "pageList". dataObj must be a list of maps.
        Map<String, Object> result = new HashMap<>(5);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataObj;
        List<Map<String, Object>> pageList = new ArrayList<>();

        for (Map<String, Object> m : dataList) {
            if (matchSearchFilter(filters, searchFieldMap, m)) {
                pageList.add(m);
            }
        }
        result.put("pageList", pageList);
        return result;
    }

    /**
     * @param filters
     * @param searchFieldMap
     * @param m
     * @return
     */
    public static boolean matchSearchFilter(JSONObject filters,
                                            Map<String, JmReportDbField> searchFieldMap,
                                            Map<String, Object> m) {

        // Accepts a row unless a condition fails. A column is tested only when a filter exists for
        // it (a non-null exact key or a "_begin" key), it is a search field and its value is
        // non-null. Dictionary fields in modes 1, 2 or 3 need exact string equality. Other fields
        // need equality in modes 1 and 3 and fall within a range in mode 2.
        for (Map.Entry<String, Object> entry : m.entrySet()) {
            Object value = entry.getValue();
            String k = entry.getKey();
            Object o = filters.get(k);

            // 前端有传参数
            boolean b = null != o && filters.containsKey(k);
            boolean b1 = filters.containsKey(k + "_begin");
            if (b || b1) {
                JmReportDbField field = searchFieldMap.get(k);
                Object begin = filters.get(k + "_begin");
                Object end = filters.get(k + "_end");

                if (null != field && null != value) {
                    Integer searchMode = field.getSearchMode();
                    String widgetType = field.getWidgetType();
                    String dictCode = field.getDictCode();

                    String valueStr = String.valueOf(value);
                    String oStr = String.valueOf(o);

                    if (ObjectUtil.isNotEmpty(dictCode)) {
                        // 下拉单选或者多选
                        if ((1 == searchMode || 2 == searchMode || 3 == searchMode) && !valueStr.equals(oStr)) {
                            return false;
                        }
                    } else {
                        // 单选
                        if ((1 == searchMode || 3 == searchMode) && !valueStr.equals(oStr)) {
                            return false;
                        }
                        // 范围
                        if (2 == searchMode
                        ) {
                            String beginStr = String.valueOf(begin);
                            String endStr = String.valueOf(end);
                            if (!"number".equals(widgetType)) {
                                if (valueStr.compareTo(beginStr) < 0 || valueStr.compareTo(endStr) > 0) {
                                    return false;
                                }
                            }
                            if ("number".equals(widgetType)) {
                                Double value1 = Double.valueOf(valueStr);
                                Double begin1 = Double.valueOf(beginStr);
                                Double end1 = Double.valueOf(endStr);
                                if (value1 < begin1 || value1 > end1) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 解析excel
     *
     * @param file
     * @return
     * @throws IOException
     */
    @Override
    public Map importExcel(MultipartFile file) throws IOException {
        // Reads only the first sheet into the designer structure. "rows" maps each row index to
        // its cells and height, "styles" is a list referenced by position from each cell, "merges"
        // lists A1-style ranges, and "cols" holds column widths in pixels. WorkbookFactory accepts
        // both xls and xlsx.
        Workbook wb = WorkbookFactory.create(file.getInputStream()); // Excel
        // 获取第一个sheet
        Sheet sheet0 = wb.getSheetAt(0);

        // The IdentityHashMap keys here are string literals, which Java interns, so putting the
        // same literal again replaces the entry; row indexes are put once per row.
        Map reportMap = new IdentityHashMap(5);
        List<Map<String, Object>> stylesList = new ArrayList<>();

        Map<Integer, Object> rowsMap = new IdentityHashMap(5);
        // 合并单元格区域
        List mergeList = new ArrayList();
        List mergeRCKey = new ArrayList();
        // 取出列属性和列宽度
        Map<Integer, Object> colsMap = new HashMap(5);
        int styleIndex = 0;

        Iterator<Row> sheetIterator = sheet0.iterator();
        // 遍历所有行
        while (sheetIterator.hasNext()) {

            Row row = sheetIterator.next();
            int rowIndex = row.getRowNum();
            Map<String, Object> cellsMapcells = new IdentityHashMap(
                    5);
            Map<Integer, Object> cellsMap = new IdentityHashMap(
                    5);

            Iterator<Cell> cells = row.iterator();

            // 遍历每一个单元格
            while (cells.hasNext()) {
                Cell cell = cells.next();
                String fm = "";
                Map<String, Object> textMap = new IdentityHashMap(
                        5);
                Map<String, Object> cellsMapcellsWidth = new IdentityHashMap(
                        5);
                // Text comes from string, numeric and boolean cells only; formula and error cells
                // get a style but no text.
                if (cell.getCellTypeEnum() != CellType.BLANK) {
                    switch (cell.getCellTypeEnum()) {
                        case STRING:
                            if (ObjectUtil.isNotEmpty(cell.getRichStringCellValue().getString())) {
                                textMap.put("text", cell.getRichStringCellValue().getString());
                            }
                            break;
                        case NUMERIC:
                            String fmt = cell.getCellStyle().getDataFormatString();
                            if (DateUtil.isCellDateFormatted(cell)) {
                                // 时间类型
                                Date  date = cell.getDateCellValue();
                                String datestr = "";
                                if (ObjectUtil.isNotEmpty(fmt)) {
                                    // fm is a local String, so whatever formatExcelDate builds
                                    // never reaches the caller; date cells therefore get no
                                    // "format" entry.
                                    datestr = formatExcelDate(fmt, date,fm);
                                } else {
                                    datestr = cell.getDateCellValue().toString();
                                }
                                textMap.put("text", datestr);
                            } else {
                                fm = "number";
                                // Plain numbers keep their double value without exponent notation,
                                // for example 1500.0 becomes "1500", and the cell's format is
                                // marked "number".
                                BigDecimal bigDecimal = new BigDecimal(cell.getNumericCellValue());
                                String numberStr = bigDecimal.toPlainString();
                                textMap.put("text", numberStr);
                            }
                            break;
                        case BOOLEAN:
                            textMap.put("text", String.valueOf(cell.getBooleanCellValue()));
                            break;
                        default:
                            break;
                    }
                    int colIndex = cell.getColumnIndex();
                    // 合并单元格对象
                    MergedResult region = findMergedRegion(sheet0, rowIndex, colIndex,mergeList);
                    if (region.isMerged()) {
                        int[] merge = {};
                        int mergeColumn = region.getEndCol() - region.getStartCol();
                        int mergeRow = region.getEndRow() - region.getStartRow();
                        merge = new int[]{mergeRow, mergeColumn};
                        String key = region.getEndRow()+","+region.getStartRow()+","+region.getEndCol()+","+region.getStartCol();
                        if (!mergeRCKey.contains(key)) {
                            textMap.put("merge", merge);
                            mergeRCKey.add(key);
                        }
                    }

                    // 填充样式信息
                    CellStyle cellStyle = cell.getCellStyle();
                    Map<String, Object> cellStyleMap = new HashMap(5);
                    if (cellStyle instanceof XSSFCellStyle) {
                        cellStyleMap = buildXssfStyle((XSSFCellStyle) cellStyle, cell, region.isMerged());
                    }
                    if (cellStyle instanceof HSSFCellStyle) {
                        HSSFCellStyle hssfCellStyle = (HSSFCellStyle) cellStyle;
                        cellStyleMap = buildHssfStyle(hssfCellStyle, cell, region.isMerged(), (HSSFWorkbook) wb);
                    }
                    if(ObjectUtil.isNotEmpty(fm)) {
                        cellStyleMap.put("format", fm);
                    }
                    stylesList.add(cellStyleMap);
                    // Column width is overwritten by every cell of that column with the same pixel
                    // value from the sheet.
                    cellsMapcellsWidth.put("width", (int) sheet0.getColumnWidthInPixels(colIndex));
                    colsMap.put(colIndex,cellsMapcellsWidth);
                    textMap.put("style", styleIndex);
                    cellsMap.put(colIndex, textMap);
                    styleIndex++;
                } else {
                    // Blank cells keep a style only when they are not merged; merged blank cells
                    // are not added to the row's cells, though their region still goes into
                    // mergeList through findMergedRegion.
                    int colIndex = cell.getColumnIndex();
                    MergedResult region = findMergedRegion(sheet0, rowIndex, colIndex,mergeList);
                    if (region.isMerged()) {
                        int mergeColumn = region.getEndCol() - region.getStartCol();
                        int mergeRow = region.getEndRow() - region.getStartRow();
                        int[] merge = {};
                        merge = new int[]{mergeRow, mergeColumn};
                        if (!mergeRCKey.contains(merge[0] + "," + merge[1])) {
                            textMap.put("merge", merge);
                            mergeRCKey.add(merge[0] + "," + merge[1]);
                        }
                    }
                    if (!region.isMerged()) {
                        CellStyle cellStyle = cell.getCellStyle();
                        Map<String, Object> cellStyleMap = new HashMap(5);
                        if (cellStyle instanceof XSSFCellStyle) {
                            cellStyleMap = buildXssfStyle((XSSFCellStyle) cellStyle, cell, region.isMerged());
                        }
                        if (cellStyle instanceof HSSFCellStyle) {
                            HSSFCellStyle hssfCellStyle = (HSSFCellStyle) cellStyle;
                            cellStyleMap = buildHssfStyle(hssfCellStyle, cell, region.isMerged(), (HSSFWorkbook) wb);
                        }
                        stylesList.add(cellStyleMap);
                        // The blank-cell branch stores its style position under the key "styles",
                        // while non-blank cells use "style".
                        textMap.put("styles", styleIndex);
                        cellsMap.put(colIndex, textMap);
                        styleIndex++;
                    }
                }

                reportMap.put("styles", stylesList);
                // 一行
                cellsMapcells.put("cells", cellsMap);
                // Row height is the sheet height in points plus 9.5, written once per cell with
                // the same value.
                cellsMapcells.put("height", row.getHeightInPoints() + 9.5);
            }
            // The row map only gets entries inside the cell loop, so rows without cells are left
            // out of "rows".
            if (ObjectUtil.isNotEmpty(cellsMapcells)) {
                rowsMap.put(rowIndex, cellsMapcells);
            }
            // These keys are set inside the row loop, so a sheet without rows returns an empty map
            // with no "rows", "merges" or "cols" keys.
            reportMap.put("rows", rowsMap);
            reportMap.put("merges", mergeList);
            reportMap.put("cols", colsMap);
        }
        return reportMap;

    }

	private Map<String, Object>  buildHssfStyle(HSSFCellStyle hssfCellStyle, Cell cell, boolean merge, HSSFWorkbook hssfWorkbook) {
		// 单元格样式设置，基于 HSSFCellStyle
		Map<String, Object>  cellStyleMap = new HashMap(5);
		// 保存单元格border属性信息
		Map<String, Object>  border = new HashMap(5);
		// Font name, bold, italic and size go into the nested font map; strike and underline sit
		// on the cell map itself. The font is looked up through the workbook because HSSF styles
		// hold only a font index.
		Map<String, Object> fontMap = new HashMap(5);

		String fontName = ((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getFontName();
		if(ObjectUtil.isNotEmpty(fontName)) {
			fontMap.put("name",fontName);
		}
		if(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getBold()) {
			fontMap.put("bold",true);
		}
		if(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getItalic()) {
			fontMap.put("italic",true);
		}
		if(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getStrikeout()) {
			cellStyleMap.put("strike",true);
		}
		if(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getUnderline()>0) {
			cellStyleMap.put("underline",true);
		}
		if(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getBold()) {
			fontMap.put("bold",true);
		}
		fontMap.put("size",((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getFontHeightInPoints());

		//获取单元格边框设置
		if (hssfCellStyle.getBorderBottomEnum() == BorderStyle.THIN) {
			String bottom = getHssfColorHex(hssfCellStyle.getBottomBorderColor(), hssfWorkbook);
			border.put("bottom", new String[]{"thin", bottom});
		}
		if (hssfCellStyle.getBorderLeftEnum() == BorderStyle.THIN) {
			String bottom = getHssfColorHex(hssfCellStyle.getLeftBorderColor(), hssfWorkbook);
			border.put("left", new String[]{"thin", bottom});
		}
		if (hssfCellStyle.getBorderRightEnum() == BorderStyle.THIN) {
			String bottom = getHssfColorHex(hssfCellStyle.getRightBorderColor(), hssfWorkbook);
			border.put("right", new String[]{"thin", bottom});
		}
		if (hssfCellStyle.getBorderTopEnum() == BorderStyle.THIN) {
			String bottom = getHssfColorHex(hssfCellStyle.getTopBorderColor(), hssfWorkbook);
			border.put("top", new String[]{"thin", bottom});
		}
		if (hssfCellStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
			cellStyleMap.put("align", "center");
		}

		// A merged cell with thin bottom, left and top borders also gets a right border, coloured
		// like its left border.
		if (hssfCellStyle.getBorderBottomEnum() == BorderStyle.THIN && hssfCellStyle.getBorderLeftEnum() == BorderStyle.THIN
				&& hssfCellStyle.getBorderTopEnum() == BorderStyle.THIN && merge) {
			String bottom = getHssfColorHex(hssfCellStyle.getLeftBorderColor(), hssfWorkbook);
			border.put("right", new String[]{"thin", bottom});
		}
		// The border map is attached when any side is not NONE, so a cell whose only borders are
		// thicker than thin gets an empty border map.
		if (hssfCellStyle.getBorderRightEnum() != BorderStyle.NONE
				|| hssfCellStyle.getBorderBottomEnum() != BorderStyle.NONE
				|| hssfCellStyle.getBorderLeftEnum() != BorderStyle.NONE
				|| hssfCellStyle.getBorderTopEnum() != BorderStyle.NONE) {
			cellStyleMap.put("border", border);
		}
		cellStyleMap.put("color", getHssfColorHex(((HSSFCell) cell).getCellStyle().getFont(hssfWorkbook).getColor(), hssfWorkbook));
		short foregroundColor = hssfCellStyle.getFillForegroundColor();
		String xssfFColor = "";
		// Fill colour index 64 is written as white; every other index is looked up in the palette,
		// which falls back to black.
		if (64 == foregroundColor) {
			xssfFColor = "#ffffff";
		} else {
			xssfFColor = getHssfColorHex(foregroundColor, hssfWorkbook);
		}
		cellStyleMap.put("bgcolor", xssfFColor);
		cellStyleMap.put("font", fontMap);
		return cellStyleMap;

	}

    private String formatExcelDate(String format ,Date date,String fm) {
        // Four exact Excel formats map to fixed patterns. Any other is rebuilt from its letters: y
        // → yyyy, one or three m → MM, d → -dd, h → " HH", mm → :mm, s → :ss. Example: "m/d/yy"
        // gives "yyyy-MM-dd".
        String datestr = "";
        if ("yyyy\"年\"m\"月\"d\"日\";@".equals(format)) {
            datestr = DateFormatUtil.formatDate(date, "yyyy年MM月dd日");
            String type = "date2";
        } else if ("yyyy/m/d;@".equals(format)) {
            datestr = DateFormatUtil.formatDate(date, "yyyy/MM/dd");
            String type = "date";
        } else if ("h:mm:ss;@".equals(format)) {
            datestr = DateFormatUtil.formatDate(date, "HH:mm:ss");
            String type = "time";
        } else if ("yyyy/m/d\\ h:mm:ss".equals(format)) {
            datestr = DateFormatUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss");
            String type = "datetime";
        } else {
            //解析年月日
            if (format.contains("y")) {
                fm+="yyyy";
            }
            if (format.contains("m")) {
                int num = DateFormatUtil.countMatches(format, "m");
                if(1==num||3==num){
                    //mm
                    if(ObjectUtil.isNotEmpty(fm)){
                        fm += "-MM";
                    }else{
                        fm += "MM";
                    }
                }
            }
            if (format.contains("d")) {
                fm += "-dd";
            }
            //拼接时分秒
            if(format.contains("h")){
                fm+=" HH";
            }
            if(format.contains("mm")){
                if(ObjectUtil.isNotEmpty(fm)){
                    fm += ":mm";
                }else{
                    fm += "mm";
                }
            }
            if(format.contains("s")){
                fm += ":ss";
            }
            datestr = DateFormatUtil.formatDate(date, fm);
        }
        return datestr;
    }

	/***
	 * 解析xssfExcel样式属性-文字样式
	 * @param xssfCellStyle
	 * @param cell
	 * @return
	 */
    private Map<String, Object>  buildXssfStyle(XSSFCellStyle xssfCellStyle, Cell cell, boolean merge) {
        // 单元格样式设置，基于 XSSFCellStyle
        Map<String, Object>  cellStyleMap = new HashMap(5);
        // 保存单元格border属性信息
        Map<String, Object>  border = new HashMap(5);
        // Same map shape as buildHssfStyle but for xlsx. Colours come from the XSSFColor RGB
        // bytes: %02X on a Byte adds 256 to negative values, so -1 prints as "FF".
        Map<String, Object> fontMap = new HashMap(5);

        String fontName = ((XSSFCell) cell).getCellStyle().getFont().getFontName();
        if(ObjectUtil.isNotEmpty(fontName)) {
            fontMap.put("name",fontName);
        }
        if(((XSSFCell) cell).getCellStyle().getFont().getBold()) {
            fontMap.put("bold",true);
        }
        if(((XSSFCell) cell).getCellStyle().getFont().getItalic()) {
            fontMap.put("italic",true);
        }
        if(((XSSFCell) cell).getCellStyle().getFont().getStrikeout()) {
            cellStyleMap.put("strike",true);
        }
        if(((XSSFCell) cell).getCellStyle().getFont().getUnderline()>0) {
            cellStyleMap.put("underline",true);
        }
        fontMap.put("size",((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());

        //获取单元格边框设置
        if (xssfCellStyle.getBorderBottomEnum() == BorderStyle.THIN) {
            String bottom = getXssfColorHex(xssfCellStyle.getBottomBorderXSSFColor());
            border.put("bottom", new String[]{"thin", bottom});
        }
        if (xssfCellStyle.getBorderLeftEnum() == BorderStyle.THIN) {
            String bottom = getXssfColorHex(xssfCellStyle.getLeftBorderXSSFColor());
            border.put("left", new String[]{"thin", bottom});
        }
        if (xssfCellStyle.getBorderRightEnum() == BorderStyle.THIN) {
            String bottom = getXssfColorHex(xssfCellStyle.getLeftBorderXSSFColor());
            border.put("right", new String[]{"thin", bottom});
        }
        if (xssfCellStyle.getBorderTopEnum() == BorderStyle.THIN) {
            String bottom = getXssfColorHex(xssfCellStyle.getLeftBorderXSSFColor());
            border.put("top", new String[]{"thin", bottom});
        }
        if (xssfCellStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            cellStyleMap.put("align", "center");
        }

        if (xssfCellStyle.getBorderBottomEnum() == BorderStyle.THIN && xssfCellStyle.getBorderLeftEnum() == BorderStyle.THIN
                && xssfCellStyle.getBorderTopEnum() == BorderStyle.THIN && merge) {
            String bottom = getXssfColorHex(xssfCellStyle.getLeftBorderXSSFColor());
            border.put("right", new String[]{"thin", bottom});
        }
        if (xssfCellStyle.getBorderRightEnum() != BorderStyle.NONE
                || xssfCellStyle.getBorderBottomEnum() != BorderStyle.NONE
                || xssfCellStyle.getBorderLeftEnum() != BorderStyle.NONE
                || xssfCellStyle.getBorderTopEnum() != BorderStyle.NONE) {
            cellStyleMap.put("border", border);
        }
        //获取字体颜色
        XSSFFont font = ((XSSFCell) cell).getCellStyle().getFont();
        // Font colour is only set when the font has an XSSF colour with at least three RGB bytes;
        // otherwise the cell map has no "color" key.
        if(font.getXSSFColor()!=null){
	        byte[] rgb = font.getXSSFColor().getRGB();
	        if(rgb.length > 2){
	        	cellStyleMap.put("color", String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]));
	        }
        }
        //背景颜色
        XSSFColor color = xssfCellStyle.getFillForegroundXSSFColor();
        // Background colour is set only when the fill has RGB bytes; getXssfColorHex formats them
        // again.
        if(null != color){
        	byte[] c = color.getRGB();
        	if(null != c){
        		String xssfFColor =  "#"+String.format("%02X",c[0])+String.format("%02X",c[1])+String.format("%02X",c[2]);
            	cellStyleMap.put("bgcolor", getXssfColorHex(color));
        	}
        }
        cellStyleMap.put("font", fontMap);
        return cellStyleMap;

    }


	/**
	 * 获取Hssf（xls) 颜色值
	 *
	 * @param hssfColorIndex
	 * @param hssfWorkbook
	 * @return 如果CustomPalette中有颜色且为三元组，返回十六进制的颜色[triplet[0]、triplet[1]、triplet[2]]，
	 * 按照"#"、"%02X"...的规则拼合起来；否则返回黑色
	 */
	public String getHssfColorHex(short hssfColorIndex, HSSFWorkbook hssfWorkbook) {
		// Looks the index up in the workbook's custom palette and formats its three 0–255 shorts
		// as hex. Example: triplet {255,0,0} → "#FF0000". A missing palette entry or a triplet of
		// another length gives "#000000".
		HSSFColor colorFont = hssfWorkbook.getCustomPalette().getColor(hssfColorIndex);
		if (colorFont != null) {
			short[] triplet = colorFont.getTriplet();
			if (3 == triplet.length) {
				return "#" + String.format("%02X", triplet[0]) + String.format("%02X", triplet[1]) + String.format("%02X", triplet[2]);
			} else {
				return "#000000";
			}

		} else {
			return "#000000";
		}
	}

	/**
	 * 获取XSSF颜色的十六进制值
	 *
	 * @param xssfColor
	 * @return
	 */
	public String getXssfColorHex(XSSFColor xssfColor) {
		// A null colour or one without RGB bytes gives "#000000"; otherwise the first three bytes
		// are printed as hex.
		if (xssfColor != null) {
			byte[] rgb = xssfColor.getRGB();
			if (null != rgb) {
				return "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]);
			}
			return "#000000";
		}
		return "#000000";
	}

    @Override
    public boolean excelQueryName(JimuReport jimuReport) {
        // Returns true when the name may be used. A report keeping its stored name always passes;
        // otherwise no report with that name may exist, counted within the current tenant when
        // SaaS mode is "tenant". Example: renaming a report to a name another report holds gives
        // count 1 and false.
        boolean isResult = false;
        Integer isResultCount;
        String tenantId = null;
        //校验当前用户的租户下是否存在重名的报表名
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            tenantId = ObjectUtil.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        if (ObjectUtil.isNotEmpty(jimuReport.getId())) {
            JimuReport jimuReport1 = reportDao.get(jimuReport.getId());
            if (null != jimuReport1 && jimuReport1.getName() != null) {
                if (jimuReport1.getName().equals(jimuReport.getName())) {
                    isResult = true;
                } else {
                    isResultCount = reportDao.getCountByName(jimuReport.getName(), tenantId);
                    if (isResultCount == 0) {
                        isResult = true;
                    }
                }
            } else {
                isResultCount = reportDao.getCountByName(jimuReport.getName(), tenantId);
                if (isResultCount == 0) {
                    isResult = true;
                }
            }

        } else {
            isResultCount = reportDao.getCountByName(jimuReport.getName(), tenantId);
            if (isResultCount == 0) {
                isResult = true;
            }
        }
        return isResult;
    }

    /**
     * 报表复制功能
     *
     * @param jimuReport
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reportCopy(JimuReport jimuReport) {
        // Copies the report row, its datasets, fields, parameters and type-4 links under new
        // snowflake ids inside one transaction. Any exception rolls back every insert. The copy
        // gets a new name and code, template 0, the caller's creator and create time, a view count
        // of 0 and no update stamp.
        JimuReport jimu = reportDao.get(jimuReport.getId());
        if (jimu != null) {
            jimu.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            String str = "";
            String name = "";
            //4位随机数
            str = String.format("%04d", new Random().nextInt(9999));
            // A first copy gets "副本" plus the digits on its name and "__" plus the digits on its
            // code. Example: "Sales", code "abc" → "Sales副本0042", "abc__0042".
            if (jimu.getName().indexOf("副本") == -1 && jimu.getCode().indexOf("__") == -1) {
                name = jimu.getName() + "副本" + str;
                jimu.setCode(jimu.getCode() + "__" + str);
            } else {
                //支持复制多层
                String xCode = jimu.getCode();
                // Copies of copies cut the code to 14 characters before the new suffix and cut the
                // name before its first "副本" (when that is not at the start), so suffixes replace
                // each other. Example: "Sales副本0042" → "Sales副本0517".
                if (xCode.length() > 14) {
                    xCode = xCode.substring(0, 14);
                }
                jimu.setCode(xCode + "__" + str);
                int index = jimu.getName().length();
                if (jimu.getName().indexOf("副本") > 0) {
                    index = jimu.getName().indexOf("副本");
                }
                name = jimu.getName().substring(0, index) + "副本" + str;
            }
            jimu.setName(name);
            //0-设计报表列表展示
            jimu.setTemplate(0);
            jimu.setCreateBy(jimuReport.getCreateBy());
            jimu.setCreateTime(jimuReport.getCreateTime());
            jimu.setViewCount(0L);
            jimu.setUpdateTime(null);
            jimu.setUpdateBy(null);
            logger.info("reportCopy===insert===jimuReport:{}", jimu);
            reportDao.insert(jimu);
        }

        String jsonStr = jimu.getJsonStr();
        logger.info("reportCopy===jsonStr:{}", jsonStr);
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        logger.info("reportCopy===jsonObject:{}", jsonObject);

        Object chartList = jsonObject.get("chartList");
        // The old report id still selects the source datasets, because only the copy received a
        // new id.
        List<JmReportDb> mainList = reportDbDao.selectList(jimuReport.getId());
        if (mainList.size() > 0) {
            for (JmReportDb main : mainList) {
                // Fields and parameters are loaded before the dataset's id changes, since they are
                // selected by the old id.
                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(main.getId());
                List<JmReportDbParam> paramList = dbParamDao.list(main.getId());
                String id = main.getId();
                main.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                main.setJimuReportId(jimu.getId());
                // Charts pointing at the old dataset id are switched to the new id while both ids
                // are at hand.
                if(ObjectUtil.isNotEmpty(chartList)){
        	        //如果有图表需要更新图表关联的数据集id
                    chartList = replaceDataIdInArray((JSONArray)chartList, id, main.getId());
                }
                logger.info("reportCopy===jmReportDb:{}", main);
                reportDbDao.insert(main);

                if (fieldList.size() > 0) {
                    for (JmReportDbField part : fieldList) {
                        part.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        part.setJimuReportDbId(main.getId());
                        dbFieldDao.insert(part);
                    }
                }
                if (paramList.size() > 0) {
                    for (JmReportDbParam part : paramList) {
                        part.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        part.setJimuReportHeadId(main.getId());
                        dbParamDao.insert(part);
                    }
                }
            }
        }
         logger.info("reportCopy===复制主子报表copyJmReportLink==begin");
         // Dataset codes are not changed by the copy, so link parameters that name datasets by
         // code stay valid for the new report.
         copyReportLinks(jimuReport.getId(), jimu.getId());
        logger.info("reportCopy===复制主子报表copyJmReportLink==end");
        //把图表中的数据集ID变更
        if(ObjectUtil.isNotEmpty(chartList)){
       	  jsonObject.put("chartList", chartList);
            jimu.setJsonStr(jsonObject.toString());
            reportDao.update(jimu);
        }

    }

    /**
     * 复制时更新图表关联的数据集id
     * @param chartList 图表列表
     * @param dataId 原数据集id
     * @param value 新数据集id
     * @return
     */
    private JSONArray replaceDataIdInArray(JSONArray chartList, String dataId, String value) {
        // Reads each chart's "expData", or "extData" when that is empty. A matching dataId is
        // replaced and the object is written back under "extData" even when it came from
        // "expData". Example: dataId "1" with mapping 1→9 becomes 9. The array is changed in place
        // and returned.
        int index=0;
		for(Object object:chartList){
			JSONObject jsonObject = (JSONObject) object;
			Object expDataObj = ObjectUtil.isNotEmpty(jsonObject.get("expData"))
                    ? jsonObject.get("expData") : jsonObject.get("extData");
            if (ObjectUtil.isNotEmpty(expDataObj)) {
                JSONObject newExpData = (JSONObject) expDataObj;
                Object tDataId = newExpData.get("dataId");
                if (ObjectUtil.isNotEmpty(tDataId)){
                    if (dataId.equals(tDataId)) {
                        newExpData.put("dataId", value);
                        jsonObject.put("extData", newExpData);
                        chartList.set(index, jsonObject);
                    }
                }
            }
            index++;
		}
        return chartList;

    }

    /**
     * 复制主子报表关联关系
     * @param reportId
     * @param reportId1
     */
    private void copyReportLinks(String reportId, String reportId1) {
        // Only type-4 links are copied, each with a new id and the new report id; their parameter
        // JSON is kept as it is.
        List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("4",reportId);
        if(!ObjectUtil.isEmptyIterable(linkList)){
            for(JimuReportLink link: linkList){
                if("4".equals(link.getLinkType())){
                    link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    link.setReportId(reportId1);
                    jimuReportLinkDao.insert(link);
                }
            }
        }
    }


    /***
     * 查询合并单元格的起始行列
     * @param sheet
     * @param rowIndex
     * @param colIndex
     * @return {@link MergedResult} 类型对象
     */
    private MergedResult findMergedRegion(Sheet sheet, int rowIndex, int colIndex,List<String> list) {
        // Scans every merged region for the one holding the cell, so the cost grows with cells
        // times regions. The first hit adds its A1-style text, such as "B2:C4", to list once and
        // returns its bounds; no hit gives an unmerged result with zeros.
        int numMergedRegions = sheet.getNumMergedRegions();
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress range = sheet.getMergedRegion(i);
            int firstColumn = range.getFirstColumn();
            int lastColumn = range.getLastColumn();
            int firstRow = range.getFirstRow();
            int lastRow = range.getLastRow();
            if (rowIndex >= firstRow && rowIndex <= lastRow && colIndex >= firstColumn && colIndex <= lastColumn) {
                String as = range.formatAsString();
                if(!list.contains(as)){
                    list.add(as);
                }
                return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }

    /**
     * 获取API数据。
     *
     * @param db
     * @param apiToken
     * @param extParamJson
     * @return
     */
    @Override
    public Map getApiData(JmReportDb db, String apiToken, JSONObject extParamJson) {
        // Resolves ${} variables in the configured URL with user info and the base path, calls it
        // by GET or POST, and returns dataList, linkList, total and count. Values that stay
        // unresolved are removed. Errors other than JimuReportException only print a stack trace
        // and return whatever was gathered, possibly an empty map.
        String dataAddressUrl = db.getApiUrl();
        Map userInfo = new HashMap(5);
        if(ObjectUtil.isNotEmpty(apiToken)){
            userInfo = jimuTokenClient.getUserInfo(apiToken);
        }
        dataAddressUrl = FormatUtils.formatApiUrl(FormatUtils.resolveUrl(dataAddressUrl,userInfo,jmBaseConfig.getApiBasePath()));
        logger.debug("  原始 apiUrl=" + dataAddressUrl + " , token=" + (ObjectUtil.isNotEmpty(apiToken) ? "******" : apiToken));
        // Non-greedy match, so each placeholder goes separately: "a=${x}&b=2" becomes "a=&b=2".
        dataAddressUrl = dataAddressUrl.replaceAll("\\$\\{.*?\\}", "");
        logger.debug("  替换${} apiUrl=" + dataAddressUrl);
        String method = "";
        String result;
        if ("0".equals(db.getApiMethod())) {
            //GET请求时，把url中没有的参数追加到url中
            for (String k : extParamJson.keySet()) {
                String v = extParamJson.getString(k);
                int index = dataAddressUrl.indexOf(k + "=");
                if (index < 0) {
                    if (dataAddressUrl.indexOf("?") > 0) {
                        dataAddressUrl += "&" + k + "=" + v;
                    } else {
                        dataAddressUrl += "?" + k + "=" + v;
                    }
                }

            }
            result = FormatUtils.httpGet(FormatUtils.prepareGetUrl(dataAddressUrl), apiToken);
        } else {
            //每次请求携带的参数
            result = FormatUtils.httpPost(dataAddressUrl, apiToken, extParamJson);
        }

        Map resultMap = new HashMap(5);
        try {
            JSONObject jsonObject = new JSONObject();
            if(ObjectUtil.isNotEmpty(result)){
            	jsonObject = JSONObject.parseObject(result.toString());
            }

            String dataJsonArray = "";
            String linkJsonArray = "";
            //分页数据
            String total = "";
            String  count = "";

            String apiConvert = db.getApiConvert();
            // Without a converter the response must use the keys data, links, total and count; a
            // total or count present but null becomes "0", an absent one stays "".
            if(ObjectUtil.isEmpty(apiConvert)){
                if(jsonObject.containsKey("data")){
                    Object data = jsonObject.get("data");
                    dataJsonArray = data.toString();
                }
                if(jsonObject.containsKey("links")){
                    Object links = jsonObject.get("links");
                    linkJsonArray = links.toString();
                }
                if(jsonObject.containsKey("total")){
                    Object val = jsonObject.get("total");
                    if(val!=null){
                        total = val.toString();
                    }else{
                        total = "0";
                    }
                }
                if(jsonObject.containsKey("count")){
                    Object val = jsonObject.get("count");
                    if(val!=null){
                        count = val.toString();
                    }else{
                        count = "0";
                    }
                }
            }else{
                //如果有转化器
                Object adapter = ApiConvertUtil.getConverter(apiConvert);
                // The converter must be an ApiDataConvertAdapter, or the call fails with a report
                // error that is rethrown below.
                if(adapter==null || !(adapter instanceof ApiDataConvertAdapter) ){
                    throw new JimuReportException("api转换器不识别，请确认!");
                }
                ApiDataConvertAdapter convert = (ApiDataConvertAdapter) adapter;
                dataJsonArray = convert.getData(jsonObject);
                linkJsonArray = convert.getLinks(jsonObject);
                total = convert.getTotal(jsonObject);
                count = convert.getCount(jsonObject);
            }

            List<Map<String, Object>> dataList = new ArrayList<>();
            if(ObjectUtil.isNotEmpty(dataJsonArray)){
                // fastjson parses an array to JSONArray, which is a List of JSONObject maps, so
                // the cast holds; a single object is wrapped into a one-row list.
                Object parse = JSON.parse(dataJsonArray);
                if(parse instanceof JSONObject){
                    JSONObject json = (JSONObject) parse;
                    dataList = Collections.singletonList(json.toJavaObject(new TypeReference<Map<String, Object>>(){}));
                }else{
                    dataList = (List<Map<String, Object>>) parse;
                }
            }
            List<Map<String, String>> linkList = (List<Map<String, String>>) JSONArray.parseObject(linkJsonArray, List.class);

            resultMap.put("dataList", dataList);
            resultMap.put("linkList", linkList);
            resultMap.put("total", total);
            resultMap.put("count", count);

        } catch (JimuReportException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * 获取报表导出配置
     */
    @Override
    public String getExportReportConfigJsonString(String jimuReportId) throws Exception {
        // Keys follow a fixed scheme: "jimu_report", "jimu_report_db_list",
        // "jimu_report_db_field_list"+datasetId, "jimu_report_db_param"+datasetId,
        // "jimu_dict"+code and "jimu_dict_item"+dictId. Values are URL-encoded JSON.
        // importReportJson reads the same keys and decodes them, so the two must change together.
        Map importMap = new HashMap(5);
        //获取此json报表所有值
        JimuReport report = reportDao.get(jimuReportId);
        importMap.put("jimu_report",CommonUtils.toEncodedJson(report));

        List<JmReportDb> mainList = reportDbDao.selectList(jimuReportId);
        importMap.put("jimu_report_db_list",CommonUtils.toEncodedJson(mainList));

        if (mainList != null && mainList.size() > 0) {
            for (JmReportDb main : mainList) {

                //报表数据源字段
                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(main.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    importMap.put("jimu_report_db_field_list"+main.getId(),CommonUtils.toEncodedJson(fieldList));
                    for (JmReportDbField field : fieldList) {
                        addDictJsonToMap(importMap, field.getDictCode());
                    }
                }
                // reportDbParam表信息
                List<JmReportDbParam> paramList = dbParamDao.list(main.getId());
                if (paramList != null && paramList.size() > 0) {
                    importMap.put("jimu_report_db_param"+main.getId(),CommonUtils.toEncodedJson(paramList));
                    for (JmReportDbParam param : paramList) {
                        addDictJsonToMap(importMap, param.getDictCode());
                    }
                }
            }
        }
        return FormatUtils.toConfigJson(importMap);
    }
    private void addDictJsonToMap(Map<String,Object> map, String dictCode) {
        // A dictionary used by several fields lands under the same key each time, so it is
        // exported once. Its items are stored under the dictionary's id, which importDictByCode
        // looks up again.
        if(StringUtils.isNotBlank(dictCode)){
            JimuReportDict jimuReportDict = dictService.getByCode(dictCode);
            if(ObjectUtil.isNotEmpty(jimuReportDict)){
                String dictJson = CommonUtils.toEncodedJson(jimuReportDict);
                map.put("jimu_dict"+dictCode,dictJson);

                String linkJson = CommonUtils.toEncodedJson(jimuDictItemService.selectItemsByMainId(jimuReportDict.getId()));
                map.put("jimu_dict_item"+jimuReportDict.getId(),linkJson);
            }
        }
    }

    /**
     * 导入JSON
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void importReportJson(MultipartFile file) throws Exception {
        // Inserts the report with a new id, a timestamp code (yyyyMMddHHmmss), the current user
        // and tenant, a view count of 0 and template 0. Old ids and dataset codes are recorded in
        // valueMapping so the layout JSON can be rewritten to point at the new ones. The
        // transaction rolls everything back on any exception.
        String jsonString = ReportFileUtil.readAsString(file.getInputStream());
        if(StringUtils.isNotBlank(jsonString)){

            String username = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            //valueMapping-用于保存新旧数据ID标识
            Map<String,String> valueMapping = new HashMap(5);
            // 获取所有参数
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            String jimuReportKey = "jimu_report";
            if (jsonObject.containsKey(jimuReportKey)) {
                String jimu_report = jsonObject.getString(jimuReportKey);
                // Each exported value was URL-encoded, so it is decoded as UTF-8 before parsing.
                JSONObject jimuReportJson = JSONObject.parseObject(URLDecoder.decode(jimu_report, "UTF-8"));
                JimuReport jimuReport = jimuReportJson.toJavaObject(JimuReport.class);
                String old = jimuReport.getId();
                jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                jimuReport.setCode(CommonUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
                jimuReport.setViewCount(0L);
                jimuReport.setTenantId(tenantId);
                jimuReport.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
                jimuReport.setTemplate(CommonConstants.typeZero);
                jimuReport.setCreateBy(username);
                jimuReport.setCreateTime(new Date());
                this.reportDao.insert(jimuReport);
                valueMapping.put(old, jimuReport.getId());
                //报表关联dbs ,字段,参数,字典
                importDbsFromJson(valueMapping, jsonObject, jimuReport);
                logger.info("valueMapping:{}",valueMapping);
                //处理json中的id变更
                String jsonStr = CommonUtils.replaceValues(jimuReport.getJsonStr(),valueMapping);
                JSONObject jsonStrObj = JSONObject.parseObject(jsonStr);
                jimuReport.setJsonStr(jsonStrObj.toJSONString());
                this.reportDao.update(jimuReport);
            }
        }
    }

    /**
     * Each dataset gets a new id and a random 10-character code, both recorded in valueMapping.
     * Its fields and parameters are loaded from the keys built on the old id, re-pointed at the
     * new one and inserted, and each dictionary they name is imported when the file carries it.
     */
    private void importDbsFromJson(Map<String,String> valueMapping,JSONObject jsonObject,JimuReport jimuReport)  throws Exception{
        String jimuReportDBKey = "jimu_report_db_list";
        if (jsonObject.containsKey(jimuReportDBKey)) {
            String username = jimuTokenClient.getUsername();
            jimuTokenClient.getTenantId();
            String dbJsons = jsonObject.getString(jimuReportDBKey);
            List<JmReportDb> dbList = JSONObject.parseArray(URLDecoder.decode(dbJsons, "UTF-8"),JmReportDb.class);

            if(!CollectionUtils.isEmpty(dbList)){
                for(JmReportDb jmReportDb:dbList){
                    String oldDbId = jmReportDb.getId();
                    String oldDbCode = jmReportDb.getDbCode();
                    String dbId = String.valueOf(SnowflakeIdWorker.generateId());
                    jmReportDb.setId(dbId);
                    jmReportDb.setDbCode(FormatUtils.randomString(10));
                    jmReportDb.setJimuReportId(jimuReport.getId());
                    jmReportDb.setCreateBy(username);
                    jmReportDb.setCreateTime(new Date());

                    reportDbDao.insert(jmReportDb);
                    valueMapping.put(oldDbId,dbId);
                    valueMapping.put(oldDbCode, jmReportDb.getDbCode());
                    //字段
                    String dbFieldList = "jimu_report_db_field_list"+oldDbId;
                    if (jsonObject.containsKey(dbFieldList)) {
                        String jmReportDbFieldList = jsonObject.getString(dbFieldList);
                        List<JmReportDbField> jmReportDbFields = JSONObject.parseArray(URLDecoder.decode(jmReportDbFieldList, "UTF-8"),JmReportDbField.class);
                        for(JmReportDbField dbField :jmReportDbFields){
                            dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				            dbField.setJimuReportDbId(dbId);
                            dbField.setCreateBy(username);
                            dbField.setCreateTime(new Date());
                            dbFieldDao.insert(dbField);
                            String importDictCode = importDictByCode(jsonObject,dbField.getDictCode());
                            if(StringUtils.isNotBlank(importDictCode)){
                                dbField.setDictCode(importDictCode);
                                dbFieldDao.update(dbField);
                            }
                        }
                    }
                    //参数
                    String dbParamList = "jimu_report_db_param"+oldDbId;
                    if (jsonObject.containsKey(dbParamList)) {
                        String jmReportDbParamList = jsonObject.getString(dbParamList);
                        List<JmReportDbParam> jmReportDbParams = JSONObject.parseArray(URLDecoder.decode(jmReportDbParamList, "UTF-8"),JmReportDbParam.class);
                        for(JmReportDbParam dbParam :jmReportDbParams){
                            dbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				            dbParam.setJimuReportHeadId(dbId);
                            dbParam.setCreateBy(username);
                            dbParam.setCreateTime(new Date());
                            dbParamDao.insert(dbParam);
                            String importDictCode = importDictByCode(jsonObject,dbParam.getDictCode());
                            if(StringUtils.isNotBlank(importDictCode)){
                                dbParam.setDictCode(importDictCode);
                                dbParamDao.update(dbParam);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Imports a dictionary only when the code is non-blank, the file holds it and no dictionary
     * with that code exists yet; otherwise returns "" and the existing one stays in use. The
     * dictionary gets a new id, the current user and tenant, and its items, read under the old
     * dictionary id, are re-pointed at it.
     */
    private String importDictByCode(JSONObject jsonObject, String dictCode) {
        try {
            String dictName = "jimu_dict"+dictCode;
            if(!(StringUtils.isNotBlank(dictCode)&&jsonObject.containsKey(dictName))){
                return "";
            }
            JimuReportDict jimuReportDict2 = dictService.getByCode(dictCode);
            if(!ObjectUtil.isEmpty(jimuReportDict2)){
                return "";
            }
            String createBy = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();

            JimuReportDict jimuReportDict = JSONObject.parseObject(URLDecoder.decode(jsonObject.getString(dictName), "UTF-8")).toJavaObject(JimuReportDict.class);
            String old_dict_id = jimuReportDict.getId();
            jimuReportDict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            jimuReportDict.setDictCode(dictCode);
            jimuReportDict.setCreateBy(createBy);
            jimuReportDict.setCreateTime(new Date());
            jimuReportDict.setTenantId(tenantId);
            dictService.save(jimuReportDict);

            String dict_item_name = "jimu_dict_item"+old_dict_id;
            Object dictItems = JSONObject.parseArray(URLDecoder.decode(jsonObject.getString(dict_item_name), "UTF-8"), JimuReportDictItem.class);
            ((List)dictItems).forEach(jimuReportDictItem -> {
                ((JimuReportDictItem)jimuReportDictItem).setId(String.valueOf(SnowflakeIdWorker.generateId()));
                ((JimuReportDictItem)jimuReportDictItem).setDictId(jimuReportDict.getId());
                ((JimuReportDictItem)jimuReportDictItem).setCreateBy(createBy);
                ((JimuReportDictItem)jimuReportDictItem).setCreateTime(new Date());
                this.jimuDictItemService.save((JimuReportDictItem)jimuReportDictItem);
            });
            return jimuReportDict.getDictCode();
        }catch (UnsupportedEncodingException e){
            logger.error(e.getMessage(),e);
        }
        return "";
    }

    // 用请求参数或参数默认值直接替换动态SQL中的${}变量
    private String replaceDynParams(JmReportDb db, Map<String, String[]> rquestParameter) {
        // Newlines become spaces, then ${key} is replaced by the joined request values. When the
        // request has no parameters, each dataset parameter's default value is used instead. SQL
        // without "$" is returned unchanged.
        String dbDynSql = db.getDbDynSql().replace("\n", " ");
        if (dbDynSql.contains("$")) {
            List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
            if (rquestParameter.size() > 0 && !rquestParameter.isEmpty()) {
                for (String key : rquestParameter.keySet()) {
                    String[] array = rquestParameter.get(key);
                    String val = ObjectUtil.join(array, null, 0, array.length);
                    dbDynSql = dbDynSql.replace("${" + key + "}", val);
                }
            } else {
                for(JmReportDbParam dbParam:dbParamList){
                    dbDynSql = dbDynSql.replace("${" + dbParam.getParamName() + "}", dbParam.getParamValue());
                }
            }
        }
        return dbDynSql;
    }

    private JSONObject renameKeys(JSONObject jsonObject, Map<String, String> keysMap) {
        // Values are first collected under their new names, then all old keys are removed, then
        // the new ones are added. This order keeps chains intact: with a→b and b→c, b receives a's
        // old value and c receives b's old value.
        JSONObject renamedJson = new JSONObject(true);
        keysMap.forEach((oldKey, newKey) -> {
            Object value = jsonObject.get(oldKey);
            renamedJson.put(newKey, value);
        });
        keysMap.forEach((oldKey, newKey) -> {
            jsonObject.remove(oldKey);
        });
        for(String key : renamedJson.keySet()){
            jsonObject.put(key, renamedJson.get(key));
        }
        return jsonObject;
    }
    private JSONObject sortRowsByIndex(JSONObject json) {
        // Sorts row keys as integers, dropping empty keys and "NaN", and returns an
        // insertion-ordered object. Example: keys "10","2","1" give 1, 2, 10, where a string sort
        // would give 1, 10, 2. Any other non-numeric key throws NumberFormatException.
        List<Integer> sortedIndexes = new ArrayList<>();
        // 获取所有行的索引
        for (String rowIndex : json.keySet()) {
        	if(ObjectUtil.isNotEmpty(rowIndex) && !"NaN".equals(rowIndex)) {
        		sortedIndexes.add(Integer.parseInt(rowIndex));
        	}
        }

        // 对行的索引进行排序
        Collections.sort(sortedIndexes);

        // 按照排序后的索引依次放入，构造一个有序的JSONObject
        JSONArray sortedRowsArray = new JSONArray();
        JSONObject sortedJson = new JSONObject(true);
        for (int rowIndex : sortedIndexes) {
            Object rowObject = json.getJSONObject(String.valueOf(rowIndex));
            sortedRowsArray.add(rowObject);
            sortedJson.put(String.valueOf(rowIndex), rowObject);
        }

        // 返回有序JSONObject
        return sortedJson;
    }

    /**
     * 把Map的key转换为小写
     * @param data
     * @return
     */
    public static Map<String, Object> lowerCaseKeys(Map<String, Object> data) {
        // Keys that differ only in case land on one lowercase key, and whichever the map iterates
        // last wins. Null or empty input returns a new empty map.
        Map<String, Object> result = new HashMap<>(5);
		if (data == null || data.isEmpty()) {
			return result;
		}

		Iterator<String> transferIter = data.keySet().iterator();
		while (transferIter.hasNext()) {
			String key = transferIter.next();
			result.put(key.toLowerCase(), data.get(key));
		}
		return result;
    }

    // 判断行是否为空
    public static boolean isRowEmpty(Row row) {
        // POI reports -1 for both first and last cell number on a row without cells, so the loop
        // is skipped and the row counts as empty. getLastCellNum is one past the last index, hence
        // the strict bound.
        if (row == null) {
            return true;
        }
        for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            if (cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }

    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
        // Builds the query-bar entries. Search fields of each dataset come first, then its search
        // parameters; each carries its default value, format, real type, dictionary list and
        // tree-loading URLs. Returns null when the report has no datasets; the list is sorted by
        // QueryVO's ordering.
        List<QueryVO> result = null;
        // 1.查询报表数据库信息,获取报表参数
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        String token = jimuTokenClient.getToken();
        Map userInfo = new HashMap(5);
        if(ObjectUtil.isNotEmpty(token)){
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        if (dbList != null && dbList.size() > 0) {
            result = new ArrayList<>();
            Set<String> checkName =new HashSet<>();
            List<String> checkFieldName =new ArrayList<>();
            Set<String> checkDictCode = new HashSet<>();
            for (JmReportDb db : dbList) {
                String dbCode = db.getDbCode();
                String dbName = db.getDbChName();
                // 第一步，循环dbList，查询到所有的字段，将查询标识为1的返回前台
                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    for (JmReportDbField field : fieldList) {
                        if (CommonConstants.typeOneB.equals(field.getSearchFlag())) {
                            String fieldName = field.getFieldName();
                            // A field name seen in more than one dataset is recorded; every entry
                            // with that name, the first included, is flagged as duplicate
                            // afterwards. Example: datasets a and b both searching "name" → both
                            // flagged.
                            if(checkFieldName.contains(fieldName)){
                                checkName.add(fieldName);
                            }
                            checkFieldName.add(fieldName);
                            String fieldText = field.getFieldText();
                            Integer searchMode = field.getSearchMode();
                            String widgetType = field.getWidgetType();
                            QueryVO vo = new QueryVO(fieldName, fieldText, widgetType, searchMode, dbCode, dbName);
                            String defaultVal = ExpressUtil.getDefaultValue(field.getSearchValue(), searchMode, userInfo);
                            vo.setDefaultValue(defaultVal);
                            vo.setSort(field.getOrderNum());
                            vo.setFormat(field.getSearchFormat());
                            vo.setRealType(FormatUtils.getRealType(widgetType, field.getSearchFormat()));
                            //设置控件内查询的字典数据
                            vo.setDictList(queryQueryDictList(db,field,null,params,1));
                            vo.setDictCode(field.getDictCode());
                            fillTreeLoadParams(vo, field.getExtJson());
                            result.add(vo);
                        }
                    }
                }

                // 第二步，获取报表参数
                List<JmReportDbParam> paramList = dbParamDao.querySearchParam(db.getId());
                if (paramList != null && paramList.size() > 0) {
                    for (JmReportDbParam param : paramList) {
                        if (CommonConstants.typeOneB.equals(param.getSearchFlag())) {
                            String paramName = param.getParamName();
                            //同名参数只保留第一个
                            if(checkDictCode.contains(paramName)) {
                            	continue;
                            }
                            checkDictCode.add(paramName);
                            String tempText = param.getParamTxt();
                            String dictCode = param.getDictCode();
                            Integer searchMode = param.getSearchMode();
                            // A missing search mode defaults to 1 and a missing widget type to
                            // "String".
                            if (searchMode == null) {
                                searchMode = 1;
                            }
                            String searchType = param.getWidgetType();
                            if (searchType == null || "".equals(searchType)) {
                                searchType = "String";
                            }
                            QueryVO vo = new QueryVO(paramName, tempText, searchType, searchMode, dbCode, dbName);
                            String defaultVal = ExpressUtil.getDefaultValue(param.getParamValue(), searchMode, userInfo);
                            vo.setDefaultValue(defaultVal);
                            vo.setParamSearch(true);
                            vo.setSort(param.getOrderNum());
                            vo.setFormat(param.getSearchFormat());
                            vo.setRealType(FormatUtils.getRealType(searchType, param.getSearchFormat()));
                            List<JmDictModel> dictList = dictService.queryDictListByCode(dictCode,paramName,null,db.getDbSource(),param.getExtJson(),1);
                            vo.setDictList(dictList);
                            vo.setDictCode(param.getDictCode());
                            fillTreeLoadParams(vo, param.getExtJson());
                            result.add(vo);
                        }
                    }
                }
            }
            if(result.size() > 0){
                for(QueryVO vo: result){
                    if(checkName.contains(vo.getName())){
                         vo.setDuplicate(true);
                    }
                }
            }
        }
        //根据orderNum顺序排序
        if (result != null && result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * 查询配置的参数值
     * @param reportId
     * @return
     */
    public List<Map<String, String>> queryParamValues(String reportId){
        // Returns name/value pairs for parameters that have a default value. The caller in this
        // class passes a dataset id, which is what querySearchParam receives elsewhere.
        List<JmReportDbParam> paramList = dbParamDao.querySearchParam(reportId);
        List<Map<String,String>> checkList = new ArrayList<>();
        for (JmReportDbParam param : paramList){
            Map<String, String> temp = new HashMap(5);
            String paramValue = param.getParamValue();
            if(ObjectUtil.isNotEmpty(paramValue)){
                temp.put("paramName",param.getParamName());
                temp.put("paramValue",paramValue);
                checkList.add(temp);
            }
        }
        return checkList;
    }

    /**
     * Reads "loadTree" and "loadTreeByValue" from the extension JSON and resolves ${} variables in
     * them with the user's info and the API base path. Null or empty JSON leaves the VO unchanged.
     */
    private void fillTreeLoadParams(QueryVO vo, String param) {
        if(ObjectUtil.isNotEmpty(param)){
            JSONObject extparamJson = JSONObject.parseObject(param);
            Object loadTree = extparamJson.get("loadTree");
            Map userInfo = new HashMap(5);
            String token = jimuTokenClient.getToken();
            if(ObjectUtil.isNotEmpty(token)){
                userInfo = jimuTokenClient.getUserInfo(token);
            }
            if(ObjectUtil.isNotEmpty(loadTree)){
                //配置url中可以${}表达式参数传值
                String tempValue = FormatUtils.resolveUrl(loadTree.toString(), userInfo,jmBaseConfig.getApiBasePath());
                vo.setLoadTree(tempValue);
            }

            Object loadTreeByValue = extparamJson.get("loadTreeByValue");
            if(ObjectUtil.isNotEmpty(loadTreeByValue)) {
            	//配置url中可以${}表达式参数传值
                String tempValue = FormatUtils.resolveUrl(loadTreeByValue.toString(), userInfo,jmBaseConfig.getApiBasePath());
                vo.setLoadTreeByValue(tempValue);
            }
        }
    }

    /**
     * Page size for searchable drop-downs comes from "selectSearchPageSize" in the extension JSON
     * and defaults to 10.
     */
    private int getSelectSearchPageSize(String param) {
        if(ObjectUtil.isNotEmpty(param)){
            JSONObject extparamJson = JSONObject.parseObject(param);
            Object selectSearchPageSize = extparamJson.get("selectSearchPageSize");
            if(ObjectUtil.isNotEmpty(selectSearchPageSize)){
                return Integer.valueOf(selectSearchPageSize.toString());
            }
        }
        return 10;
    }


    @Override
    public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField reportDbField, String searchValue,String formParams,Integer pageNo) {
        // Three cases: a dictionary code queries the dictionary service; no code but search mode 3
        // or 4 reads distinct values of the field from the dataset's own SQL; anything else
        // returns null.
        String dictCodeString = reportDbField.getDictCode();
        String widgetType = reportDbField.getWidgetType();
        List<JmDictModel> list = null;
        // 支持动态查询
        Integer searchMode = reportDbField.getSearchMode();
        Boolean isDynamic =  searchMode!=null && ( 3 ==searchMode || 4 ==searchMode) ;
        if (dictCodeString != null && !"".equals(dictCodeString)) {
            // 搜索字典
            list = dictService.queryDictListByCode(dictCodeString, reportDbField.getFieldName(), searchValue, db.getDbSource(), reportDbField.getExtJson(),pageNo);
        } else if(isDynamic){
            // 不存在字典，动态查询数据集的字段值
            Boolean dataSourceSafe = false;
            if(jmBaseConfig.getFirewall() != null){
                dataSourceSafe = jmBaseConfig.getFirewall().getDataSourceSafe();
            }
            if(dataSourceSafe && ObjectUtil.isEmpty(db.getDbSource())){
                throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
            }

            List<Map<String, Object>> resultList = new ArrayList<>();
            // 第一步，表达式构造
            String dbDynSql = db.getDbDynSql();
            if (ObjectUtil.isNotEmpty(dbDynSql)) {
                JSONObject formParamsJson = new JSONObject();
                if(ObjectUtil.isNotEmpty(formParams)){
                    formParamsJson = JSONObject.parseObject(formParams);
                }
                Map<String,Object> sqlParamsMap = new HashMap<>(5);
                //第二步 设置参数
                Set<String> paramSet = formParamsJson.keySet();
                // Only form parameters named in the SQL become binds; the quoted form '${x}' is
                // replaced first so the bind is not left inside quotes. Example: "a='${x}'"
                // becomes "a=:x" on a named source and "a=:sqlParamsMap.x" on the platform.
                for(String param:paramSet){
                    if(dbDynSql.contains("${"+param+"}")){
                        Object paramValue = formParamsJson.get(param);
                        if (ObjectUtil.isNotEmpty(db.getDbSource())) {
                            dbDynSql = dbDynSql.replaceAll("'\\$\\{\\s*" + param + "\\s*}'", ":" + param)
                                    .replaceAll("\\$\\{\\s*" + param + "\\s*}", ":" + param);
                        }else{
                            dbDynSql = dbDynSql.replaceAll("'\\$\\{\\s*" + param + "\\s*}'", ":sqlParamsMap." + param)
                                    .replaceAll("\\$\\{\\s*" + param + "\\s*}", ":sqlParamsMap." + param);
                        }
                        sqlParamsMap.put(param,paramValue);
                    }
                }
                dbDynSql = FormatUtils.replaceUserVariables(dbDynSql,jimuTokenClient.getUserInfo(jimuTokenClient.getToken()));
                List<Map<String, String>> paramValues = queryParamValues(db.getId());
                //防sql注入
                SqlSecurityUtil.checkSql(dbDynSql);
                String dbParamType = "jdbc";
                if (ObjectUtil.isEmpty(db.getDbSource())) {
                    dbParamType = "minidao";
                }
                // Remaining placeholders are filled from parameter defaults, leftover "$" signs
                // are removed, and the SQL is normalised before being wrapped as a derived table.
                dbDynSql = FormatUtils.normalizeSql(FormatUtils.removePattern(FormatUtils.replaceParamValues((JSONArray)JSONArray.toJSON(paramValues), dbDynSql, sqlParamsMap,dbParamType),  "\\$"));
                String selectSqlFiled = "SELECT DISTINCT dict."+reportDbField.getFieldName()+" FROM (";

                // Wraps the dataset SQL as "SELECT DISTINCT dict.field FROM (...) dict"; a search
                // value adds a LIKE filter bound to "%value%".
                String sql = selectSqlFiled + dbDynSql + ") dict ";
                if(ObjectUtil.isNotEmpty(searchValue)) {
                	sqlParamsMap.put("dictText", "%"+searchValue+"%");

                	if (ObjectUtil.isNotEmpty(db.getDbSource())) {
                		sql += " WHERE dict."+ reportDbField.getFieldName() + " like :dictText";
                    }else {
                    	sql += " WHERE dict."+ reportDbField.getFieldName() + " like :sqlParamsMap.dictText";
                    }
                	sqlParamsMap.put("dictText", "%"+searchValue+"%");
                }
                // 执行分页查询
                int paramLength = getSelectSearchPageSize(reportDbField.getExtJson());
                // Named sources page through MiniDaoUtil.createPageSql with the data source URL as
                // dialect hint; a query error is logged and yields an empty list. The platform
                // path uses selectPageBySql.
                if (ObjectUtil.isNotEmpty(db.getDbSource())) {
                	try {
                        String dialect = DynamicDataSourceUtil.getDataSource(db.getDbSource()).getDbUrl();
                        dbDynSql = MiniDaoUtil.createPageSql(dialect, sql, pageNo, paramLength);
                        resultList = jmreportDynamicDbUtil.findList(db.getDbSource(), dbDynSql, sqlParamsMap);
                    } catch (Exception e1) {
                        logger.warn(e1.getMessage(), e1);
                    }
                } else {
                    MiniDaoPage<Map<String, Object>> list2 = reportDbDao.selectPageBySql(sql, pageNo, paramLength,sqlParamsMap);
                    resultList = list2.getResults();
                }
                list = getDictModelsFromData(reportDbField, resultList);
                // Date and datetime values are cut after building the list, so the distinct values
                // and their labels keep the 19-character form.
                if(null != list && (("date").equals(widgetType) || ("datetime").equals(widgetType))){
                	truncateDateValues(list);
                }
            }
        }
        return list;
    }

    // 日期值最多保留19位（yyyy-MM-dd HH:mm:ss）
    private void truncateDateValues(List<JmDictModel> list) {
    	// A timestamp string with a trailing ".0" is 21 characters long and loses that suffix;
    	// both value and text are cut.
    	for(JmDictModel model : list) {
    		if(model.getValue().length()>19){
    			String value = model.getValue();
        		model.setValue(value.substring(0,19));
        		model.setText(value.substring(0,19));
    		}
    	}
    }

    @Override
    public List<JmDictModel> getDictListByCode(JmReportDbField reportDbField,String dbSource) {
        // A code containing both "select" and "from", in any case, is run as SQL after user
        // variables are replaced and SqlSecurityUtil checks it. Any error there becomes a report
        // error with code 1001. On a named source the rows need "text" and "value" columns; other
        // codes read stored dictionary items. Callers here pass a non-empty code.
        String dictCodeString = reportDbField.getDictCode();
        List<JmDictModel> list = null;
        if (dictCodeString.toLowerCase().indexOf("select") >= 0 && dictCodeString.toLowerCase().indexOf("from") >= 0) {
            //1.判断数据源安全
            Boolean dataSourceSafe = false;
            if(jmBaseConfig.getFirewall() != null){
                dataSourceSafe = jmBaseConfig.getFirewall().getDataSourceSafe();
            }
            // With the firewall flag on, dictionary SQL may only run on a dataset's own data
            // source.
            if(dataSourceSafe && ObjectUtil.isEmpty(dbSource)){
                throw new JimuReportException("安全模式下，字典不允许使用平台数据源（请配置数据源）！");
            }

            String sql;
            //2.解析字典表达式中的登录人相关变量
            try {
                    sql = FormatUtils.replaceUserVariables(dictCodeString, jimuTokenClient.getUserInfo(jimuTokenClient.getToken()));
                    SqlSecurityUtil.checkSql(sql);
            } catch (Exception e) {
                throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
            }
            //3.执行
            if (ObjectUtil.isNotEmpty(dbSource)) {
                List<Map<String, Object>> result = jmreportDynamicDbUtil.findList(dbSource, sql, new HashMap<>(5));
                list = toDictModels(result);
            } else {
                list = reportDao.queryDictBySql(sql);
            }
        } else {
            list = dictService.queryDictItemsByCode(dictCodeString);
        }
        return list;
    }

    @Override
    public JSONObject addChart(String chartType) {
        // Loads a chart template from the classpath under static/jmreport/desreport_/chartjson by
        // chart type; a read failure prints the stack trace and returns null.
        JSONObject jsonObject = null;
        try {
            String filePath = "static/jmreport/desreport_/chartjson/" + chartType + ".json";
            byte[] jsonData = FileCopyUtils.copyToByteArray(new ClassPathResource(filePath).getInputStream());
            jsonObject = JSON.parseObject(new String(jsonData, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 新增和编辑excel
     *
     * @param jmreport
     * @return
     */
    @Override
    public JimuReport excelCreate(JimuReport jmreport) {

        // An id present means update, with updateBy taken from the argument's createBy; otherwise
        // insert with a create time. Both paths set the not-deleted flag and the update time.
        Date currentTime = new Date();
        jmreport.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        jmreport.setUpdateTime(currentTime);
        if (ObjectUtil.isNotEmpty(jmreport.getId())) {
            jmreport.setUpdateBy(jmreport.getCreateBy());
            reportDao.update(jmreport);
        } else {
            jmreport.setCreateTime(currentTime);
            reportDao.insert(jmreport);
        }
        return jmreport;
    }

    /**
     * 返回前端数据
     *
     * @return Result 将所有单元格数据放置到一个cells属性里
     */
    @Override
    public Result<JimuReport> show(String jimuReportId, String paramsStr,List<String> excelDbcode) {
        // 1.获取请求参数
        JSONObject params = new JSONObject();
        // Order matters here: the first-load page size goes into params before any query, and
        // blank padding rows are added before fillJsonData so they render. Dataset results are
        // stored on the report, the layout is filled and its parameters replaced, then it is
        // rendered and hidden cells are blanked. The report id must exist.
        boolean isPage = false;
        if (ObjectUtil.isNotEmpty(paramsStr)) {
            params = JSON.parseObject(paramsStr);
            isPage = "1".equals(params.getString("onlyPageData")) ? true : false;
        }
        logger.debug("============EXCEL JSON数据查询==========");
        JimuReport jimuReport = reportDao.get(jimuReportId);
        String jsonStr = jimuReport.getJsonStr();
        applyFirstLoadPageSize(params, jsonStr);
        // 2.数据填充
        Map<String, Object> dataList = getDataById(jimuReport, params, isPage,excelDbcode);
        fillCompleteBlankRows(jsonStr, dataList);
        jimuReport.setDataList(dataList);
        logger.debug("====配置的json字符串===" + jimuReport.getJsonStr());
        jimuReport.setJsonStr(ReportUtil.replaceParams(ReportUtil.fillJsonData(dataList, jsonStr),(JSONObject) dataList.get("replaceParams")));
        // 3.渲染
        RenderInfo info = new RenderInfo(jimuReport);
        info.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        Result<JimuReport> result = renderWithHandlers(info);
        ExpressUtil.handleResult(result);
        //隐藏的单元格不显示内容
        hideHiddenCells(result);
        return result;
    }

    /**
     * 首次加载时使用报表配置的分页大小
     * @param params
     * @param jsonStr
     */
    private void applyFirstLoadPageSize(JSONObject params, String jsonStr) {
        // Only a first view (jmViewFirstLoad "1") takes the page size stored under "rpbar" in the
        // layout, replacing the request's pageSize.
        if(params.containsKey("jmViewFirstLoad") && (String.valueOf(1).equals(params.getString("jmViewFirstLoad"))) ){
            JSONObject excelJsonObject = JSONObject.parseObject(jsonStr);
            if(excelJsonObject.containsKey("rpbar")){
                JSONObject rpbar = excelJsonObject.getJSONObject("rpbar");
                if(rpbar.containsKey("pageSize")){
                    Integer firstPageSize = rpbar.getInteger("pageSize");
                    if( null != firstPageSize && !"".equals(firstPageSize)){
                        params.put("pageSize",firstPageSize);
                    }
                }
            }
        }
    }

    /**
     * 按配置的行数补齐空白行
     * @param jsonStr
     * @param dataList
     */
	private void fillCompleteBlankRows(String jsonStr, Map<String, Object> dataList) {
		// For each dataset with a "completeBlankRowList" entry, rows are padded up to the next
		// multiple of its "rows" value. Example: 7 rows, rows=5 → 3 added, 10 in all; 0 rows → 5
		// added. Non-ReportDbInfo entries such as "expData" are skipped.
		JSONObject excelJsonObject = JSON.parseObject(jsonStr);
		if(excelJsonObject.containsKey("completeBlankRowList")){
			JSONArray completeBlankRow = excelJsonObject.getJSONArray("completeBlankRowList");
			if(completeBlankRow.size() > 0) {
				for(String dbCode : dataList.keySet()) {
					JSONObject defValue = null;
					for(int k = 0; k < completeBlankRow.size() ; k++) {
						JSONObject jsonObject = completeBlankRow.getJSONObject(k);
						if(jsonObject.getString("db").equals(dbCode)) {
							defValue = jsonObject;
							break;
						}
					}
					if(defValue != null) {
						Integer rowCount = defValue.getInteger("rows");
						if(rowCount == null || rowCount <= 0) {
							continue;
						}

						Object reportDbInfoObj = dataList.get(dbCode);
						if(reportDbInfoObj instanceof ReportDbInfo) {
							ReportDbInfo reportDbInfo = (ReportDbInfo) reportDbInfoObj;
							List<Map<String, Object>> currDataList = reportDbInfo.getList();
							int currRowCount = currDataList.size();
							// The blank row has the first row's keys with empty values, or no keys
							// when the list is empty; the same object instance is appended each
							// time.
							JSONObject currDataJson = new JSONObject();
							if(currDataList == null) {
								currDataList = new ArrayList<Map<String, Object>>();
							}else if(currRowCount != 0){
								Set<String> sKey = currDataList.get(0).keySet();
								for(String key : sKey) {
									currDataJson.put(key, "");
								}
							}

							int remainder = currRowCount % rowCount;
							if(remainder > 0 || currRowCount == 0) {
								for(int i = rowCount - remainder ; i > 0; i--) {
									currDataList.add(currDataJson);
								}
							}
						}
					}

				}
			}
		}
	}

    /**
     * Handlers are tried in the map's iteration order. For the first that supports the report,
     * zoned editions are cut out of the layout, the rest is rendered, and each zone is rendered on
     * its own and merged back. If a handler returns an empty result the loop moves on; when none
     * returns one, the current report is wrapped in Result.OK.
     */
    private Result<JimuReport> renderWithHandlers(RenderInfo info) {
        if (ObjectUtil.isNotEmpty(renderHandlerMap)) {
            for (RenderHandler handler : renderHandlerMap.values()) {
                if (handler.supports(info)) {
                    JimuReport report = info.getReport();
                    JSONObject json = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);
                    JSONArray zonedEditionList = extractZonedEditions(info, json, report);
                    handler.prepare(info);
                    Result<JimuReport> result = handler.render(info);
                    mergeZonedRows(zonedEditionList,result,handler,info,json,report);
                    if(ObjectUtil.isNotEmpty(result)){
                    	return result;
                    }else{
                    	Result.OK(info.getReport());

                    }

                }
            }

        }
        return Result.OK(info.getReport());
    }

    /**
     * Each zone (rows sri..eri, columns sci..eci) has its cells moved out of the main rows into a
     * separate rows object, stored as a JSON string under "jsons" in the zone. Example: sri 2, eri
     * 3, sci 0, eci 1 moves cells "0" and "1" of rows "2" and "3". A negative sri moves nothing.
     */
    private JSONArray extractZonedEditions(RenderInfo info, JSONObject json, JimuReport report) {
        JSONArray zonedEditionList = json.getJSONArray("zonedEditionList");
        if (ObjectUtil.isNotEmpty(zonedEditionList)) {
            JSONObject rows = json.getJSONObject("rows");
            for (Object obj : zonedEditionList) {
                JSONObject newRows = new JSONObject(true);
                JSONObject zonedEditionJson = (JSONObject) obj;
                Integer sri = zonedEditionJson.getInteger("sri");
                Integer eri = zonedEditionJson.getInteger("eri");
                Integer sci = zonedEditionJson.getInteger("sci");
                Integer eci = zonedEditionJson.getInteger("eci");
                if(sri >= 0) {
                	for (int i = sri; i <= eri; i++) {
                        JSONObject tempJSON = rows.getJSONObject(i + "");
                        if (ObjectUtil.isNotEmpty(tempJSON)) {
                            JSONObject cells = new JSONObject(true);
                            for (int j = sci; j <= eci; j++) {
                                JSONObject cellsJson = tempJSON.getJSONObject("cells");
                                if (ObjectUtil.isNotEmpty(cellsJson)) {
                                    JSONObject cellJson = cellsJson.getJSONObject(j + "");
                                    cells.put(j + "", cellJson);
                                    cellsJson.remove(j + "");
                                }
                            }
                            JSONObject tm = new JSONObject(true);
                            tm.put("cells", cells);
                            newRows.put(i + "", tm);
                        }
                    }
                }
                zonedEditionJson.put("jsons", JSONUtils.toJSONString(newRows));
            }
            // The report gets the layout without the zone cells, so the main render never sees
            // them; the zone list is also stored on the RenderInfo for the handler.
            json.put("rows", rows);
            report.setJsonStr(JSONUtils.toJSONString(json));
            info.setReport(report);
        }
        info.setZonedEditionList(zonedEditionList);
        return zonedEditionList;
    }
    private void mergeZonedRows(JSONArray zonedEditionList,Result<JimuReport> result,RenderHandler handler, RenderInfo info,JSONObject json,JimuReport report){

        // Each zone renders on a shallow copy of the report whose rows are the zone's own, so the
        // main report object is not replaced during that render. The result must hold a report
        // when zones exist, since its rows are read first.
        if(ObjectUtil.isNotEmpty(zonedEditionList)) {
            JSONObject rows = null;
            rows = JSONObject.parseObject(result.getResult().getJsonStr(), Feature.OrderedField
            ).getJSONObject("rows");
            for (Object obj : zonedEditionList) {
                JSONObject zonedEditionJson = (JSONObject) obj;
                String jsons = zonedEditionJson.getString("jsons");
                Integer sri = zonedEditionJson.getInteger("sri");
                Integer eri = zonedEditionJson.getInteger("eri");
                JimuReport jimuReport = new JimuReport();
                BeanUtils.copyProperties(report,jimuReport);
                JSONObject  jimuJsonObject = JSONObject.parseObject(jimuReport.getJsonStr(), Feature.OrderedField);
                jimuJsonObject.put("rows", jsons);
                jimuReport.setJsonStr(jimuJsonObject.toString());
                info.setReport(jimuReport);
                handler.prepare(info);
                Result<JimuReport> handle = handler.render(info);
                JSONObject newJson = JSONObject.parseObject(handle.getResult().getJsonStr(), Feature.OrderedField);
                JSONObject newRows = newJson.getJSONObject("rows");
                if(ObjectUtil.isNotEmpty(newRows)){
                    // Zone rows are merged into the rendered rows by index: an existing row with
                    // cells takes the zone cells, which override cells with the same column key;
                    // otherwise the whole zone row is inserted.
                    for(Map.Entry<String,Object> m:newRows.entrySet()){
                        String rowIndex = m.getKey().toString();
                        Object row = m.getValue();
                        if(row instanceof JSONObject){
                            JSONObject rowJson = (JSONObject) row;
                            JSONObject cell = rowJson.getJSONObject("cells");
                            JSONObject rowJs = rows.getJSONObject(rowIndex);
                            if(ObjectUtil.isNotEmpty(rowJs)){
                                if(rowJs.containsKey("cells")){
                                    JSONObject oldCell = rowJs.getJSONObject("cells");
                                    oldCell.putAll(cell);
                                }else{
                                    rows.put(rowIndex,row);
                                }
                            }else{
                                rows.put(rowIndex,row);
                            }
                        }

                    }
                    // The merged rows are written into the parsed original layout and stored back
                    // on the report the handler was given.
                    json.put("rows", rows);
                    report.setJsonStr(JSONUtils.toJSONString(json));
                    info.setReport(report);
                }

            }
        }
    }
    /**
     * Parses with ordered fields so row and cell order survive the rewrite; a layout without rows
     * is left as it is.
     */
    private void hideHiddenCells(Result<JimuReport> result){
       // 获取前端数据的json对象
        JimuReport report = result.getResult();
        JSONObject excelJsonObject = JSON.parseObject(report.getJsonStr(), Feature.OrderedField);
        // 获取row
        JSONObject rowsJsonObject = excelJsonObject.getJSONObject("rows");

		if(ObjectUtil.isEmpty(rowsJsonObject)){
			return;
		}

		rowsJsonObject.values().stream().filter(object -> object instanceof JSONObject).forEach(object -> {
            JSONObject rowsCell = ((JSONObject) object).getJSONObject("cells");
            rowsCell.values().forEach((cellObj)-> {
                if(cellObj instanceof JSONObject){
                    JSONObject cellJSONObj = ((JSONObject) cellObj);
                    Integer hidden = cellJSONObj.getInteger("hidden");
                    if(null != hidden && hidden == 1){
                        // 这个单元格不显示,之所以是空,不是删掉,因为垂直线问题
                        cellJSONObj.put("text", " ");
                    }
                }
            });
		});

		report.setJsonStr(JSONObject.toJSONString(excelJsonObject));

    }
    /**
     * 保存excel
     *
     * @param: param
     * @return:
     */

    @Override
    public JimuReport saveReport(JSONObject param, HttpServletRequest req) {
        // 1.基础信息
        String username = jimuTokenClient.getUsername(req);
        // 2.获得模板ID，如果没传则返回新ID
        logger.debug("============EXCEL JSON数据正在保存==========");
        // Without an id the method saves nothing and returns a new snowflake id with isRefresh
        // false. designerObj supplies name and type and is removed before the layout is stored;
        // when it is absent, name and type are written as empty strings.
        String jimuReportId = param.getString("excel_config_id");
        JimuReport returnObjectJsimuReport = new JimuReport();
        if (ObjectUtil.isEmpty(jimuReportId)) {
            returnObjectJsimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            returnObjectJsimuReport.setIsRefresh(false);
            return returnObjectJsimuReport;
        }
        // 判断此id是否存在，如果存在就是edit，不存在就是add
        JimuReport jimuReport = reportDao.get(jimuReportId);
        // 获取设计器属性
        JSONObject designerObj = param.getJSONObject("designerObj");
        String name = "";
        String type = "";
        if (designerObj != null) {
            name = designerObj.getString("name");
            type = designerObj.getString("type");
            param.remove("designerObj");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String code = format.format(new Date());
        // A new report keeps the client's id and gets a timestamp code. The layout is stored
        // before "excel_config_id" is removed, so the stored JSON still contains it. The caller
        // gets a fresh report with isRefresh true, not the inserted one.
        if (jimuReport == null) {
            // 1.新增
            JimuReport newJimuReport = new JimuReport();
            newJimuReport.setId(jimuReportId);
            newJimuReport.setCode(code);
            newJimuReport.setViewCount(0L);
            newJimuReport.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
            newJimuReport.setTemplate(CommonConstants.typeZero);
            newJimuReport.setJsonStr(param.toJSONString());
            newJimuReport.setName(name);
            newJimuReport.setType(type);
            newJimuReport.setCreateBy(username);
            Date currentTime = new Date();
            newJimuReport.setCreateTime(currentTime);
            newJimuReport.setUpdateTime(currentTime);
            param.remove("excel_config_id");
            reportDao.insert(newJimuReport);
            jimuReport = new JimuReport();
            jimuReport.setIsRefresh(true);

        } else {
            // 更新
            jimuReport.setName(name);
            jimuReport.setType(type);
            jimuReport.setUpdateBy(username);
            jimuReport.setUpdateTime(new Date());
            jimuReport.setJsonStr(param.toJSONString());
            logger.info("保存设计，Saas模式: " + jmBaseConfig.getSaasMode()
                  + " ,登录Token: " + (ObjectUtil.isNotEmpty(jimuTokenClient.getToken()) ? "******" : jimuTokenClient.getToken()));

            // 按创建人隔离时，只有创建人可以保存
            if("created".equals(jmBaseConfig.getSaasMode())
                  && ObjectUtil.isNotEmpty(jimuTokenClient.getToken())){
                String tokenUsername = jimuTokenClient.getUsername(req);
                if(jimuReport.getCreateBy().equals(tokenUsername)){
                    reportDao.update(jimuReport);
                }else{
                    throw new JimuReportException("保存失败！");
                }
            }else{
                reportDao.update(jimuReport);
            }

            jimuReport.setIsRefresh(false);
        }
        return jimuReport;

    }


    /***
     * 对查询出来的数据做字典翻译
     * @param db
     * @param dataList
     * @return
     */
    @Override
    public void replaceDbCode(JmReportDb db, List<Map<String, Object>> dataList) {
        // Translates coded values in place for every field of the dataset that has a dictionary
        // code. Codes resolving to an address with "http" are fetched over HTTP, others go through
        // getDictListByCode. A "dictSplit" entry in the field's extension JSON sets the separator
        // for multi-value cells. An empty dataset id does nothing.
        String dbId = db.getId();
        if (ObjectUtil.isNotEmpty(dbId)) {
            List<JmReportDbField> fieldList = dbFieldDao.listByDbIdNotNull(dbId);
            // 字典编码为空的字段跳过
            for (JmReportDbField field : fieldList) {
                String dictCode = field.getDictCode();
                List<JmDictModel> allList = null;
                if (ObjectUtil.isEmpty(dictCode)) {
                    continue;
                }
                Map userInfo = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                String url = FormatUtils.resolveUrl(field.getDictCode(), userInfo, jmBaseConfig.getApiBasePath());
                if (url.contains("http")) {
                    field.setDictCode(url);
                    allList = getFieldDictModels(field);
                } else {
                    allList = getDictListByCode(field,db.getDbSource());
                }
                JSONObject extJson3 = JSONObject.parseObject(field.getExtJson());
                String dictSeperator = "";
                if(null != extJson3 && extJson3.containsKey("dictSplit")){
                    dictSeperator = extJson3.getString("dictSplit");
                }
                applyDictText(dataList, field, allList, dictSeperator);
            }
        }
    }

    /**
     * Without a separator the whole value must match a dictionary value or is left as it is. With
     * one, each part is translated on its own, unmatched parts kept, and the parts rejoined.
     * Example: "1,2" with 1→A and separator "," gives "A,2". String.split reads the separator as a
     * regular expression; the rejoin appends it literally.
     */
    public void applyDictText(List<Map<String, Object>> dataList, JmReportDbField reportDbField, List<JmDictModel> searchDictList, String dictSeperator) {
        for (Map<String, Object> m : dataList) {
            Object obj = m.get(reportDbField.getFieldName());
            String dictValue = obj == null ? null : obj.toString();
            List<JmDictModel> searchDictList2 = new ArrayList<JmDictModel>();
            if (ObjectUtil.isNotEmpty(dictValue) && null != searchDictList) {
                if (ObjectUtil.isNotEmpty(dictSeperator)) {
                    // 多个值按分隔符分别翻译
                    String[] values = dictValue.split(dictSeperator);
                    StringBuilder sb = new StringBuilder();
                    for (String v : values) {
                        String t = v;
                        searchDictList2 = searchDictList.stream().filter(s -> v.equals(s.getValue())).collect(Collectors.toList());
                        if (searchDictList2.size() > 0) {
                            t = searchDictList2.get(0).getText();
                        }
                        sb.append(t).append(dictSeperator);
                    }
                    if (ObjectUtil.isNotEmpty(sb.toString())) {
                        m.replace(reportDbField.getFieldName(), sb.substring(0, sb.toString().lastIndexOf(dictSeperator)));
                    }
                } else {
                    if (ObjectUtil.isNotEmpty(dictValue)) {
                        searchDictList2 = searchDictList.stream().filter(s -> dictValue.equals(s.getValue())).collect(Collectors.toList());
                    }
                    if (searchDictList2.size() > 0) {
                        m.replace(reportDbField.getFieldName(), searchDictList2.get(0).getText());
                    }
                }
            }
        }
    }

    /**
     * 根据用户名获取报表列表
     *
     * @param username
     * @param reportId
     * @return
     */
    @Override
    public List<JimuReport> getReportByUser(String username, String reportId) {
        return reportDao.getReportByUser(username, reportId);
    }

    @Override
    public JSONObject getCharData(String reportId, String chartId, String param, String token) {
        // Finds the chart whose layer_id matches, the last match winning, and returns its config,
        // extData and data rows for extData's dbCode. charData starts as an empty object, so a
        // missing chart or one without extData returns null.
        JSONObject jsonObject = new JSONObject();
        JimuReport report = reportDao.get(reportId);
        String jsonStr = report.getJsonStr();
        Object chartString = JSONObject.parseObject(jsonStr).get("chartList");
        JSONObject charData = new JSONObject();
        if (null != chartString) {
            JSONArray chartList = JSONArray.parseArray(chartString.toString());
            for (int j = 0; j < chartList.size(); j++) {
                Object chartId2 = chartList.getJSONObject(j).get("layer_id");
                if (null != chartId2 && chartId.equals(chartId2.toString())) {
                    charData = chartList.getJSONObject(j);
                }
            }
        }
        if (null != charData) {
            Object config = charData.get("config");
            Object extData = charData.get("extData");
            jsonObject.put("config", config);
            jsonObject.put("extData", extData);
            if (null != extData) {
                jsonObject.put("dataList", getDictValueText(reportId, String.valueOf(JSONObject.parseObject(extData.toString()).get("dbCode")), param, token));
                return jsonObject;
            }
        }
        return null;
    }

	@Override
	public JimuReport getById(String id) {
		return reportDao.get(id);
	}

	@Override
	public Integer updateById(JimuReport rp) {
		return reportDao.update(rp);
	}


	@Override
	public int updateViewCount(String jimuReportId) {
		return reportDao.updateViewCount(jimuReportId);
	}


	private String getDictValueText( String reportId, String dbCode, String param,String token){
        // Merges every object in the parameter array into one map, later keys winning. Type "0"
        // datasets run getBaseSql against the dataset's source, translate the rows and return them
        // as lowercase JSON strings. Every other type is treated as an API whose URL is filled by
        // FreeMarker, with single quotes removed. No data gives null.
        JmReportDb db = reportDbDao.getReportDb(reportId, dbCode);
        JSONArray paramArr = JSONArray.parseArray(param);
        Map paramMap = new HashMap(5);
        JSONObject jsonObject0 = new JSONObject();

        for(Object objPram:paramArr){
            if(objPram instanceof JSONObject){
                JSONObject obj = JSONObject.parseObject(objPram.toString());
                for(String key:obj.keySet()){
                    String pramValue = obj.getString(key);
                    paramMap.put(key,pramValue);
                    jsonObject0.put(key,pramValue);
                }
            }
        }

        if (db.getDbType().equals("0")) {
            Map<String, Object> sqlParamsMap = new HashMap<>(5);
            String dbParamType = "jdbc";
            if (ObjectUtil.isEmpty(db.getDbSource())) {
                dbParamType = "minidao";
            }
            String sql = getBaseSql(db,jsonObject0,sqlParamsMap,dbParamType);
            List<Map<String,Object>> list = new ArrayList<>();
            if (ObjectUtil.isNotEmpty(db.getDbSource())) {
                try {
                    list = jmreportDynamicDbUtil.findList(db.getDbSource(), sql, sqlParamsMap);
                } catch (Exception e1) {
                    logger.warn(e1.getMessage(), e1);
                }
            } else {
                list = reportDbDao.selectListBySql(sql, sqlParamsMap);
            }
            replaceDbCode(db,list);

            return toLowerJsonList(list);
        } else {
            JSONObject apiParam = new JSONObject();
            String dataAddressUrl = db.getApiUrl();
            dataAddressUrl = FreeMarkerUtils.parseTemplate(dataAddressUrl, paramMap).replace("'","");
            db.setApiUrl(dataAddressUrl);
            Object obj = getApiData(db,token,apiParam ).get("dataList");
            if(ObjectUtil.isNotEmpty(obj)){
                List<Map<String,Object>> list = (List<Map<String,Object>>)obj;
                replaceDbCode(db,list);
                return String.valueOf(obj);
            }
        }
        return null;
    }

    /**
     * 表达式运算
     *
     * @param db
     * @param sql
     * @param expSql
     * @return
     */
    private void computeExpressions(JmReportDb db, String sql, String expSql, List<JmExpression> list,Map<String,Object> params) {
        // 计算表达式
        for (JmExpression exp : list) {
            // Only expressions of this dataset are computed. A JSON query path aggregates in
            // memory through queryExpressionValue; otherwise the full expression SQL is built from
            // the base SQL and the filter SQL and run, and its "askey" column becomes the value.
            // Query errors are logged and leave "".
            if (db.getDbCode().equals(exp.getDbCode())) {
                String expSqlMessage = FormatUtils.extractJsonSql(sql);
                if(ObjectUtil.isNotEmpty(expSqlMessage)){
                    String val = queryExpressionValue(expSqlMessage, db.getDbSource(), exp,params);
                    if(ObjectUtil.isNotEmpty(val)){
                        exp.setValue(val);
                    }
                }else{
                    //sqlserver 去掉排序后再作为子查询
                    String type = db.getDbSourceType().toLowerCase();
                    // SQL Server statements lose their ORDER BY before being used as a subquery
                    // unless they contain CONVERT; a parse error prints its stack trace and keeps
                    // the original SQL.
                    if("sqlserver".equals(type) && !(sql.toUpperCase().contains("CONVERT"))) {
                    		SqlServerParse parse = new SqlServerParse();
                    		try {
    							sql = parse.removeOrderBy(sql);
    						} catch (JSQLParserException e) {
    							e.printStackTrace();
    						}
                    }
                    // 拼接sql
                    String sqlExp = exp.getFullSql(sql, expSql);
                    logger.info("---表达式sql:"+sqlExp);
                    // 执行查询，取askey的值
                    if (ObjectUtil.isEmpty(db.getDbSource())) {
                        JmExpBacker jmExpBacker = reportDao.queryExpValue(sqlExp,params);
                        exp.setValue(jmExpBacker==null?"":jmExpBacker.getAskey());
                    } else {
                        Map<String, Object> maps = new HashMap<String, Object>(5);
                        try {
                            maps = (Map) jmreportDynamicDbUtil.findOne(db.getDbSource(), sqlExp,params);
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                        exp.setValue(maps.get("askey") == null ? "" : maps.get("askey").toString());
                    }
                }
            }
        }
    }

    /**
     * Collects the non-empty values of the expression's field and lets ExpressUtil compute an
     * aggregate formula. Example: values 2 and 5 with the sum type give "=sum(2,5)". No rows, or
     * an empty result, give "".
     */
    private String queryExpressionValue(String expSqlMessage, String dbSource, JmExpression exp, Map<String,Object> params) {
        List<Map<String,Object>> list = jmreportDynamicDbUtil.queryJsonList(dbSource,expSqlMessage,params);
        if(ObjectUtil.isNotEmpty(list)){
            List<Map<String,Object>> entityList =ReportUtil.formatResultList(list);
            List<String> askeys = new ArrayList<>();
            for(Map<String,Object> en:entityList){
                if(en.containsKey(exp.getField())){
                    Object value = en.get(exp.getField());
                   if(ObjectUtil.isNotEmpty(value)){
                        askeys.add(value.toString());
                    }
                }
            }
            String askey =  ExpressUtil.calculate(getAggregateFuncPrefix(exp.getType().toUpperCase()) + String.join(",", askeys) + ")", null);
            if(ObjectUtil.isNotEmpty(askey)){
                return askey.toString();
            }else{
                return "";
            }

        }else {
            return "";
        }

    }
    /**
     * The four positions of JmExpression.EXP_TYPES map to sum, max, min and average, in that
     * order, each with an open parenthesis the caller closes. Any other type gives "".
     */
    private String getAggregateFuncPrefix(String expType){
        String prefix = "";
        if (JmExpression.EXP_TYPES[0].equals(expType)) {
            prefix = "=sum(";
        } else if (JmExpression.EXP_TYPES[1].equals(expType)) {
            prefix = "=max(";
        } else if (JmExpression.EXP_TYPES[2].equals(expType)) {
            prefix = "=min(";
        } else if (JmExpression.EXP_TYPES[3].equals(expType)) {
            prefix = "=average(";
        }
        return prefix;

    }
    /**
     * @param dbBaseSql
     * @param filterSql
     * @param sortFiled 排序字段
     * @return
     */
    private String applyFilterAndOrder(String dbBaseSql, String filterSql, String sortFiled) {
        // sql拼接规则： 基础sql + 查询条件 + 排序
        if (filterSql != null && !"".equals(filterSql)) {
            // A filter wraps the base SQL as a derived table. Example: "select * from t", filter
            // "a=1", sort "b" gives "select * from (select * from t) <alias>  where a=1 order by
            // b". Without a filter, a lowercase " order by " already present is extended: "...
            // order by a" plus "b" gives "... order by  a,b".
            dbBaseSql = "select * from (" + dbBaseSql + ") jeecg_rp_temp  where " + filterSql;
        }
        if (ObjectUtil.isNotEmpty(sortFiled)) {
            String doubtOrder = "order by";
            if (!dbBaseSql.contains(doubtOrder) || (filterSql != null && !"".equals(filterSql))) {
                dbBaseSql = dbBaseSql + " " + doubtOrder + " " + sortFiled;
            } else {
                int index = dbBaseSql.indexOf(doubtOrder);
                String sortDefalt = dbBaseSql.substring(index + doubtOrder.length());
                String newSort = sortDefalt + "," + sortFiled;
                dbBaseSql = dbBaseSql.substring(0, dbBaseSql.indexOf(" " + doubtOrder + " ")) + " " + doubtOrder + " " + newSort;
            }
        }
        return dbBaseSql;


    }

    /**
     * 根据参数构建相应的查询条件sql
     *
     * @param params
     * @return
     */
    private String buildFlagFieldSql(JmReportDb db, JSONObject params,Map<String,Object> map,String dbParamType) {
        // The database type comes from the data source URL when the dataset names a source,
        // otherwise from the dataset's stored type. FormatUtils.appendFieldCondition appends one
        // condition per flagged field, adds its binds to map and passes the first-condition flag
        // along. Returns null when no field is flagged, which applyFilterAndOrder treats as no
        // filter.
        String id = db.getId();
        String dbCode = db.getDbCode();
        String dbType = db.getDbSourceType();
        if (ObjectUtil.isNotEmpty(db.getDbSource())) {
            JmReportDataSource dataSource = jimuReportDataSourceDao.get(db.getDbSource());
            if(dataSource!=null){
                dbType = MiniDaoUtil.getDbType(dataSource.getDbUrl());
            }
        }
        List<JmReportDbField> fieldList = dbFieldDao.listByDbIdFlag(id);
        String flagSql = null;
        if (fieldList != null && fieldList.size() > 0) {
            StringBuffer fragment = new StringBuffer();
            boolean isFirstParam = false;

            for (JmReportDbField field : fieldList) {
            	isFirstParam = FormatUtils.appendFieldCondition(dbCode, dbType, field, params, fragment,map,dbParamType,isFirstParam);
            }

            flagSql = fragment.toString();
        }
        return flagSql;
    }


    /**
     * 构造基本的sql
     *
     * @param jmReportDb
     * @param allParams
     * @return
     */
    @Override
    public String getBaseSql(JmReportDb jmReportDb, JSONObject allParams,Map<String,Object> sqlParamsMap,String dbParamType) {
        // Parameters are only bound when the SQL contains lowercase "where". Search parameters
        // take the request value (or ""), others their default. Unless a parameter is a template
        // parameter, ${name} and '${name}' become binds, with a random suffix when the name is
        // already bound. Example: "where a='${a}'" with a=5 on jdbc gives "where a=:a" and
        // {a:"5"}.
        String id = jmReportDb.getId();
        String dbCode = jmReportDb.getDbCode();
        String baseSql = jmReportDb.getDbDynSql();
        Map<String, Object> params = new HashMap<>(5);
        JSONObject extParam = new JSONObject();
        List<String> numberArray = new ArrayList<>();
        // 处理参数，${key}匹配参数
        if (baseSql.contains("where")) {
            List<JmReportDbParam> paramList = dbParamDao.list(id);
            if (paramList != null && paramList.size() > 0) {
                for (JmReportDbParam param : paramList) {
                    String paramName = param.getParamName();
                    Object paramValue = "";
                    //查询条件
                    if (param.getSearchFlag() == 1) {
                        paramValue = allParams.get(param.getParamName());
                        if(paramValue==null){
                            paramValue = "";
                        }
                        extParam.put(paramName, paramValue);
                        // The request entry is removed so the later putAll of the remaining
                        // request values cannot replace the value set here.
                        allParams.remove(paramName);
                    } else {
                        paramValue = param.getParamValue();
                        extParam.put(paramName, param.getParamValue());
                    }
                    if (ObjectUtil.isNotEmpty(param.getWidgetType()) && "number".equals(param.getWidgetType())) {
                        numberArray.add(paramName);
                    }
                    // 把${}参数替换为绑定变量
                    String paramVal = param.getParamName();
                    boolean checkPass = SqlParamUtil.isTemplateParam(ObjectUtil.getString(paramVal,""),baseSql);
                    if(!checkPass){
                        if(sqlParamsMap.containsKey(paramVal)){
                            //如果参数仍然同名
                            paramVal = paramVal+FormatUtils.randomString(5);
                        }
                        if("jdbc".equals(dbParamType)){
                            baseSql = baseSql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":" + paramVal)
                                    .replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":" + paramVal);
                        }else{
                            baseSql = baseSql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":sqlParamsMap." + paramVal)
                                    .replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":sqlParamsMap." + paramVal);
                        }
                        sqlParamsMap.put(paramVal, paramValue);
                    }
                }
            }
        }
        // 组装原始参数
        extParam.putAll(allParams);
        String sql = FormatUtils.normalizeSql(baseSql);
        //解析sql中变量
        String token = jimuTokenClient.getToken();
        String tagSql = "";
        if( ObjectUtil.isNotEmpty(token)){
           tagSql = FormatUtils.replaceUserVariables(sql, jimuTokenClient.getUserInfo(token));
        }else{
           tagSql = FormatUtils.replaceUserVariables(sql, (Map)null);
        }
        Map<String,Object> freemarkMap = new HashMap<>(5);
        // Every value passes through ExpressUtil.calculate before use. Bound non-template
        // parameters get the result, turned into a number for number widgets, when it is
        // non-empty. Template parameters go to FreeMarker, and SqlSecurityUtil checks their values
        // since they are inserted as text.
        for (String k : extParam.keySet()) {
            String v = extParam.getString(k);
            if(ObjectUtil.isEmpty(v)){
                v = "";
            }
            v = ExpressUtil.calculate(v,null);
            freemarkMap.put(k,v);
            boolean flag = SqlParamUtil.isTemplateParam(ObjectUtil.getString(k,""),tagSql);
            if(sqlParamsMap.containsKey(k) && !flag){
                if(ObjectUtil.isNotEmpty(v)){
                    if(numberArray.contains(k)){
                        sqlParamsMap.put(k, FormatUtils.toNumber(v));
                    }else{
                        sqlParamsMap.put(k, v);
                    }
                }
            }
            if(flag && ObjectUtil.isNotEmpty(v) ){
                SqlSecurityUtil.checkSql(v);
            }
        }
        tagSql = FreeMarkerUtils.parseTemplate(tagSql, freemarkMap);
        return tagSql;
    }

     @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo,Integer pageSize) {
        // Lists design reports, never templates, filtered by type (except "recycleBin", which
        // instead selects deleted reports) and by a LIKE on name. In "created" mode only the
        // user's own reports are listed, and in "tenant" mode only the tenant's.
        JimuReport jimuReport = new JimuReport();
        if (ObjectUtil.isNotEmpty(type) && !"recycleBin".equals(type)) {
            jimuReport.setType(type);
        }
        if (ObjectUtil.isNotEmpty(name)) {
            jimuReport.setName("%" + name + "%");
        }

        //a.创建者必须是登录用户
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = ObjectUtil.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
            jimuReport.setCreateBy(username);
        }

        //b.多租户模式必须是同一租户
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = ObjectUtil.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            jimuReport.setTenantId(tenantId);
        }

        // 2.回收站删除标志位
        if ("recycleBin".equals(type)) {
            jimuReport.setDelFlag(CommonConstant.DEL_FLAG_DELETED);
        } else {
            jimuReport.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        }
        // 3.仅查询设计报表，模板的查询使用另外的接口
        jimuReport.setTemplate(CommonConstants.typeZero);
        // 执行查询，返回分页对象
        Result<JmPage<JimuReport>> result = Result.OK(PageConvertUtil.toJmPage(reportDao.pageList(jimuReport, pageNo, pageSize)));

        return result;
    }

    /**
     * 模板报表查询
     *
     * @param type
     * @param name
     * @return
     */
    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request,Integer pageNo, Integer pageSize) {

        // Lists templates that are not deleted, filtered by type and a LIKE on name, with no
        // creator or tenant scoping.
        JimuReport jimuReport = new JimuReport();
        // 1.1 报表类型
        if (ObjectUtil.isNotEmpty(type)) {
            jimuReport.setType(type);
        }
        // 1.2 报表名称
        if (ObjectUtil.isNotEmpty(name)) {
            jimuReport.setName("%" + name + "%");
        }
        // 2.删除标志位
        jimuReport.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        // 3.仅查询模板报表
        jimuReport.setTemplate(CommonConstants.typeOne);

        // 执行查询，返回分页对象
        Result<JmPage<JimuReport>> result = Result.OK(PageConvertUtil.toJmPage(reportDao.pageList(jimuReport, pageNo, pageSize)));

        return result;
    }


    /**
     * 根据字典请求地址动态加载字典数据
     *
     * @param reportDbField
     * @return
     */
    public List<JmDictModel> getFieldDictModels(JmReportDbField reportDbField) {
        // The field name is sent as the "dictCode" query parameter of the dictionary address.
        String dictCode = reportDbField.getFieldName();
        return fetchDictModels(reportDbField.getDictCode(),dictCode);
    }

    public List<JmDictModel> fetchDictModels(String url,String dictCode) {
        // Resolves ${} variables, strips single quotes, appends "dictCode" with "?" or "&" as
        // needed, and calls the address by GET without a token. The response must be a JSON array
        // of {text,value}; one item missing either makes the whole result null, as does a parse
        // failure, which is logged.
        String token = jimuTokenClient.getToken();
        String headers = FormatUtils.resolveUrl(url, jimuTokenClient.getUserInfo(token),jmBaseConfig.getApiBasePath()) ;
        if(headers.contains("'")){
        	//去掉地址中的单引号
        	headers = headers.replace("'", "");
        }
        if (dictCode != null && !"".equals(dictCode)) {
            if (headers.contains("?")) {
                headers = headers + "&" + "dictCode" + "=" + dictCode;
            } else {
                headers = headers + "?" + "dictCode" + "=" + dictCode;
            }
        }
        String result = FormatUtils.httpGet(headers,null);
        try {
            JSONArray jsonArray = JSONObject.parseArray(result);
            List<JmDictModel> searchDictList2 = new ArrayList<JmDictModel>();
            for(int i=0;i<jsonArray.size();i++){
                JSONObject json = jsonArray.getJSONObject(i);
                Object text =  json.get("text");
                Object value =  json.get("value");
                if(ObjectUtil.isEmpty(text)||ObjectUtil.isEmpty(value)) {
                	return null;
                }
                JmDictModel jmDictModel = new JmDictModel();
                jmDictModel.setText(text.toString());
                jmDictModel.setValue(value.toString());
                searchDictList2.add(jmDictModel);
            }
            return searchDictList2;
        } catch (Exception e) {
            logger.info("获取数据失败，原因：" + e.getMessage());
        }
        return null;
    }
    /**
     * Only fields with the query search flag and a search mode other than the excluded one get a
     * list; each row adds one entry whose text and value are the column value, matched
     * case-insensitively by name. Other fields give null.
     */
    public List<JmDictModel> getDictModelsFromData(JmReportDbField reportDbField,List<Map<String, Object>> dbFieldList) {
        Integer searchFlag = reportDbField.getSearchFlag();
        Integer searchMode = reportDbField.getSearchMode();
        String fieldName = reportDbField.getFieldName();
        if(CommonConstant.QUERY_SEARCH_FLAG.equals(searchFlag)){
            if(!CommonConstant.EXCLUDED_SEARCH_MODE.equals(searchMode)){
                List<JmDictModel> searchDictList2 = new ArrayList<JmDictModel>();
                for(Map<String,Object> temp:dbFieldList){
                    for(String k:temp.keySet()){
                        if(k.toLowerCase().equals(fieldName)){
                            String v = String.valueOf(temp.get(k));
                            if(ObjectUtil.isNotEmpty(v)){
                                JmDictModel jmDictModel = new JmDictModel();
                                jmDictModel.setText(v);
                                jmDictModel.setValue(v);
                                searchDictList2.add(jmDictModel);
                            }
                        }
                    }
                }
                return searchDictList2;
            }

        }
        return null;
    }

    /**
     * 将List集合转换成字典模型
     *
     * @param apiList
     * @return
     */
    public List<JmDictModel> toDictModels(List<Map<String, Object>> apiList) {
        // Rows missing "text" or "value" are skipped one by one, unlike fetchDictModels, which
        // gives up on the whole list.
        List<JmDictModel> result = new ArrayList<>();
        for (Map<String, Object> map : apiList) {
            JmDictModel jmDictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            if(ObjectUtil.isNotEmpty(text)&&ObjectUtil.isNotEmpty(value)){
                jmDictModel.setText(text.toString());
                jmDictModel.setValue(value.toString());
                result.add(jmDictModel);
            }
        }
        return result;
    }

    /**
     * 将查询结果转换成小写的json字符串
     *
     * @param results
     * @return
     */
    public String toLowerJsonList(List<Map<String, Object>> results) {
        // Lowercases the whole JSON text, values as well as keys: {"Name":"Ann"} becomes
        // {"name":"ann"}. An empty list gives null.
        List<String> res = new ArrayList<String>();
        for (Map<String, Object> map : results) {
            res.add(JSONObject.toJSONString(map).toLowerCase());
        }
        if (res.size() > 0) {
            return res.toString();
        } else {
            return null;
        }
    }

    /**
     * 通过 IDataSetFactory 获取数据
     *
     * @param jmReportDb
     * @param params
     * @return
     */
    private ReportDbInfo getDataFromFactory(JmReportDb jmReportDb, JSONObject params, List<Map<String, Object>> listData) {
        // Request values override the dataset's defaults. Keys starting with the dataset code lose
        // the "dbCode__" prefix; other keys pass only when they are pageNo, pageSize, printAll or
        // a declared parameter. Example: dataset a, request {a__x:1, pageNo:2, other:3} with no
        // declared parameters → {x:1, pageNo:2}.
        ReportDbInfo reportDbInfo = new ReportDbInfo(jmReportDb.getIsPage(), jmReportDb.getIsList(), jmReportDb.getDbType());
        String dbCode = jmReportDb.getDbCode();

        Map<String, Object> extParam = new HashMap<>(5);
        // 第一步，获取参数
        List<JmReportDbParam> paramList = dbParamDao.list(jmReportDb.getId());
        List<String> paramKeyArr = new ArrayList<>();
        paramKeyArr.add("pageNo");
        paramKeyArr.add("pageSize");
        // 自定义打印传递值
        paramKeyArr.add("printAll");
        if (FormatUtils.isNotEmptyList(paramList)) {
            for (JmReportDbParam param : paramList) {
                paramKeyArr.add(param.getParamName());
                String value = param.getParamValue();
                if (value != null && !"".equals(value)) {
                    extParam.put(param.getParamName(), value);
                }
            }
        }
        // 第二步，获取前端数据
        for (String k : params.keySet()) {
            Object v = params.get(k);
            if (v != null) {
                if (k.startsWith(dbCode)) {
                    extParam.put(k.replace(dbCode + "__", ""), v);
                } else {
                    if (paramKeyArr.indexOf(k) >= 0) {
                        extParam.put(k, v);
                    }
                }
            }
        }
        IDataSetFactory factory = FormatUtils.createDataSetFactory(jmReportDb.getJavaType(), jmReportDb.getJavaValue());
        // When the factory cannot be created, the dataset returns with no rows rather than
        // failing.
        if (factory == null) {
            // 创建工厂类失败。
            return reportDbInfo;
        }
        // 第三步，分页数据解析
        if (String.valueOf(1).equals(jmReportDb.getIsPage())) {
            // For paged datasets, the page's page count is stored as total and its record total as
            // count.
            JmPage page =  factory.createPageData(extParam);
            reportDbInfo.setList(page.getRecords());
            reportDbInfo.setTotal(page.getPages());
            reportDbInfo.setCount(page.getTotal());
        } else {
            reportDbInfo.setList(factory.createData(extParam));
        }
        if (null != reportDbInfo.getList()) {
            listData.addAll(ObjectUtil.copyList(reportDbInfo.getList()));
            List<Map<String, Object>> listMap = reportDbInfo.getList();
            replaceDbCode(jmReportDb, listMap);
            reportDbInfo.setList(listMap);
        }
        return reportDbInfo;
    }


    /**
     * 给url添加参数
     *
     * @param url
     * @param param
     * @param paramAppend
     * @return
     */
    private String appendUrlParam(String url, String param, String paramAppend) {
        // Appends paramAppend only when param is non-empty, using "&" when the URL already has a
        // query string and "?" otherwise.
        if (ObjectUtil.isNotEmpty(param)) {
            if (url.contains("?")) {
                url = url + "&" + paramAppend;
            } else {
                url = url + "?" + paramAppend;
            }
        }
        return url;
    }
    /**
     * 获取API请求对象参数
     *
     * @param: jmReportDb
     * @param: reportDbParams
     * @param: printAll
     * @param: groupField
     * @return:
     */
    @Override
    public JSONObject getApiRequestParams(JmReportDb jmReportDb,
                                          Map<String, JSONObject> reportDbParams,String printAll,String groupField
                                          ) {
        // Builds the API request parameters and rewrites db.apiUrl in memory. Non-paged datasets
        // always ask for page 1 of 10000 rows; paged ones default to 10 rows. A declared parameter
        // takes its default, then the shared value, then the dataset-prefixed value. Example:
        // default 1, shared 2, a__p=3 → 3. All prefixed values are added to the request at the
        // end.
        String dbKey = jmReportDb.getDbCode();
        String apiUrl = jmReportDb.getApiUrl();
        // 数据集参数，用于替换url中的变量
        JSONObject extParamJsonArray = new JSONObject();
        // 接口请求的所有参数
        JSONObject extParamJson = new JSONObject();
        JSONObject globalExtParams = reportDbParams.get("shared_query_param");
        JSONObject sharedParams = reportDbParams.get(dbKey);
        String isPageStr = jmReportDb.getIsPage();
        // 分页
		String[] pageStrArr = {"pageNo", "pageSize", "currentPageNo", "currentPageSize"};
        for (String pageStr : pageStrArr) {
            if (globalExtParams.containsKey(pageStr)) {
                extParamJson.put(pageStr, globalExtParams.get(pageStr));
            }
        }
        // 未分页报表，传递默认分页参数
        if ("0".equals(isPageStr) || ObjectUtil.isEmpty(isPageStr)) {
            extParamJson.put("pageNo", 1);
            extParamJson.put("pageSize", 10000);
        }

        // 分页但没有传递长度时默认10
        if ("1".equals(isPageStr) && !extParamJson.containsKey("pageSize")) {
            extParamJson.put("pageSize",10);
        }

        List<JmReportDbParam> paramList = dbParamDao.list(jmReportDb.getId());
        if (FormatUtils.isNotEmptyList(paramList)) {
            for (JmReportDbParam dbParam : paramList) {
                String key = dbParam.getParamName();
                String value = dbParam.getParamValue();
                // 数据集自身的参数优先于全局参数
                if (globalExtParams.containsKey(key)) {
                    value = globalExtParams.getString(key);
                }
                if (sharedParams.containsKey(key)) {
                    value = sharedParams.getString(key);
                }
                extParamJsonArray.put(key, value);
                extParamJson.put(key, value);
            }
        }
        // 替换地址中的参数
        String apiMethod = jmReportDb.getApiMethod();
        // Parameters substituted into the URL are dropped from the GET parameter set so they are
        // not sent twice; POST keeps them.
        for (String k : extParamJsonArray.keySet()) {
            String v = extParamJsonArray.getString(k);
            int index = apiUrl.indexOf(k);
            if (index > 0) {
                if(ObjectUtil.isEmpty(v)){
                    v = "";
                }
                apiUrl = apiUrl.replace("'${" + k + "}'",v).replace("${" + k + "}",v);
                //GET请求时参数已在url中，不再单独传递
                if("0".equals(apiMethod)){
                    extParamJson.remove(k);
                }
            }
        }
        apiUrl = appendUrlParam(apiUrl, printAll, "printAll=true");
        apiUrl = appendUrlParam(apiUrl, groupField, "groupField="+groupField);
        jmReportDb.setApiUrl(apiUrl);

        JSONObject tempParam = reportDbParams.get(dbKey);
        for (String s : tempParam.keySet()) {
            Object value = tempParam.get(s);
            extParamJson.put(s, value);
        }
        return extParamJson;
    }

    /**
     * 按照dbCode 拆分请求参数
     *
     * @param jmReportDbs
     * @param paramsJson
     * @return
     */
    private Map<String, JSONObject> splitParamsByDb(List<JmReportDb> jmReportDbs, JSONObject paramsJson) {
        // Example: request {a__x:1, y:2} with datasets a and b gives a → {x:1}, b → {}, and
        // "shared_query_param" → {y:2}. Every dataset gets an entry, even an empty one, which
        // getDataById and getApiRequestParams rely on.
        Map<String, JSONObject> reportDbParams = new HashMap<>(5);
        JSONObject globalExtParams = ObjectUtil.copyJson(paramsJson);
        for (JmReportDb db : jmReportDbs) {
            String dbCode = db.getDbCode();
            JSONObject extParamsObj = new JSONObject();
            for (String st : paramsJson.keySet()) {
                String dbCodeFlag = dbCode + "__";
                if (st.startsWith(dbCodeFlag)) {
                    extParamsObj.put(st.replace(dbCodeFlag, ""), paramsJson.get(st));
                    globalExtParams.remove(st);
                }
            }

            reportDbParams.put(dbCode, extParamsObj);
        }
        reportDbParams.put("shared_query_param", globalExtParams);
        return reportDbParams;
    }

    /**
     * Always throws. Spring's "bad SQL grammar" message is replaced by a generic one, and the
     * detail stays in the log. Callers rely on this: code after their catch blocks uses the query
     * result as if it succeeded.
     */
    public void handleSqlException(Exception e) {
        logger.warn(e.getMessage(), e);
        if(e.getMessage().contains("bad SQL grammar")) {
        	throw new JimuReportException("SQL语法错误,请查看后台日志");
        }
    	throw new JimuReportException(e.getMessage());
    }

    /**
     * 构造sql
     *
     * @param jmReportDb
     * @param extParam
     * @param paramsJson
     * @param sqlParamsMap
     * @return
     */
    @Override
	public String getDbSql(JmReportDb jmReportDb, JSONObject extParam, JSONObject paramsJson, List<JmExpression> list, String groupField,Map<String,Object> sqlParamsMap,String dbParamType) {
	    // 替换baseSql中的占位参数，并准备好sqlParamsMap
	    String baseSql = getBaseSql(jmReportDb, extParam, sqlParamsMap, dbParamType);
	    //防sql注入
	    SqlSecurityUtil.checkSql(baseSql);

	    // 查询条件sql
	    String expSql = buildFlagFieldSql(jmReportDb, paramsJson, sqlParamsMap, dbParamType);

	    // 表达式运算
	    computeExpressions(jmReportDb, baseSql, expSql, list, sqlParamsMap);
	    // nosql查询不拼接排序
	    boolean isNoSql = jmReportDbSourceService.isNoSql(jmReportDb.getDbSource());
	    // Steps run in a fixed order: the base SQL and its binds, a SqlSecurityUtil check, the
	    // filter SQL, expressions (which need both), then ordering. A groupField such as "a.dept"
	    // adds "order by dept" only to dataset a, and never to JSON-query or NoSQL datasets.
	    boolean contains = ObjectUtil.isNotEmpty(FormatUtils.extractJsonSql(baseSql));
	    String sortFiled = null;
	    if(ObjectUtil.isNotEmpty(groupField)&&!contains&&!isNoSql){
	        String[] fl = groupField.split("\\.");
	        if(fl.length==2){
	            //判断出查询dbcode一致性
	        	if(jmReportDb.getDbCode().equals(fl[0])){
					sortFiled = fl[1];
				}
			}

        }
        return applyFilterAndOrder(baseSql, expSql,sortFiled);
    }

    @Override
    public void deleteById(String jimuReportId) {
        reportDao.deleteById(jimuReportId);
    }

    @Override
    public List<Map<String, Object>> generateTestData(String fields) {
        // Produces ten rows. A field name known to GenerateTestDataEnum takes its value; otherwise
        // number widgets get a random number between 0 and 100000, date widgets a random time, and
        // string, rich-text and other types alternate male and female names on even and odd rows.
        List<Map<String, Object>> dataList = new ArrayList<>();
        JSONArray fieldJson = JSONArray.parseArray(fields);
        for(int i=0;i<10;i++){
            Map<String, Object> data = new HashMap<>();
            for(Object obj:fieldJson){
                if(ObjectUtil.isNotEmpty(obj)){
                    JSONObject field = JSONObject.parseObject(obj.toString());
                    String fieldname = (String) field.getString("fieldName");
                    String widgetType = (String) field.getString("widgetType");
                    Object testData = GenerateTestDataEnum.getTestValue(fieldname);
                    if(ObjectUtil.isNotEmpty(testData)){
                        data.put(fieldname,testData);
                    }else{
                        if("string".equals(widgetType)||"richText".equals(widgetType)){
                            if(i%2==0){
                                data.put(fieldname,TestDataGenerator.getRandomBoyName());
                            }else{
                                data.put(fieldname,TestDataGenerator.getRandomGirlName());
                            }
                        }else if("number".equals(widgetType)){
                            data.put(fieldname, TestDataGenerator.getRandomNumber(0,100000));
                        }else if("date".equals(widgetType)){
                            data.put(fieldname, TestDataGenerator.getRandomTime());
                        }else{
                            if(i%2==0){
                                data.put(fieldname,TestDataGenerator.getRandomBoyName());
                            }else{
                                data.put(fieldname,TestDataGenerator.getRandomGirlName());
                            }
                        }

                    }

                }
            }
            dataList.add(data);
        }
        return dataList;
    }

	@Override
	public Integer getCount() {
		return reportDao.getCount();
	}

}
