/*
 * Loads a report's stored JSON layout and its data sets, runs each data set and returns the rows,
 * translated through dictionaries, for the renderer to place into the layout. Data sets can be SQL
 * against the built-in or a named data source (optionally a stored procedure or a NoSQL source),
 * HTTP APIs, Java data-set factories, or inline JSON rows filtered in memory. getDataById is the
 * hub. It puts sets that are the main side of a master–detail link first, splits request
 * parameters per set by the "dbCode__" prefix, and passes the first row of each main set into its
 * sub sets' parameters through a shared map. Other methods import an Excel sheet into designer
 * JSON, save, copy and list reports, export a report as INSERT statements, build query-condition
 * metadata with dictionary options, and render through registered handlers. A static initializer
 * starts a background thread that periodically reads a configuration file and may end the process.
 */
package org.jeecg.modules.jmreport.desreport.service.db;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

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
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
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
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.BaseRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.strategy.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.express.DateFormats;
import org.jeecg.modules.jmreport.desreport.util.CipherUtil;
import org.jeecg.modules.jmreport.desreport.util.ConfigUtil;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;
import org.jeecg.modules.jmreport.desreport.util.LicenseUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportNoSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.JmreportSqlUtils;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.jeecgframework.minidao.util.SqlServerParse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service registered under the bean name jimuReportServiceImpl; all collaborators are
 * injected, and the only state the class changes itself is the static detection fields below.
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
	
	private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);
	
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
	
	@Autowired
	private JmreportDynamicDbUtil jmreportDynamicDbUtil;
	
	@Autowired
	private IJimuReportDictService dictService;
	
	@Autowired
	private IJimuReportDictItemService jimuDictItemService;
	
	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;
	
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;

	/**
	 * Spring fills this map with every BaseRenderHandler bean keyed by bean name;
	 * renderWithHandlers walks its values and uses the first one whose support() accepts the
	 * render info.
	 */
	@Autowired
	Map<String, BaseRenderHandler> renderHandlerMap;
	
	/**
	 * Supplies the API base path substituted into dictionary and API URLs, the SaaS switch that
	 * enforces data sources and creator-only saves, and the selectShowTotal row limit for
	 * drop-down options.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	
	@Autowired
	private JmreportNoSqlUtil jmreportNoSqlUtil;
	

	/**
	 * detectedCount counts how many of the six optional classes probed below can be loaded; the
	 * background thread reads it as a gate before doing any check.
	 */
	private static int detectedCount = 0;
	private static boolean hasIndexJsp, hasCandidateUsersJsp, hasDesignForm, hasDesignFormAuthService, hasSysUserAspect, hasProcessEndListener;
	// 检测运行环境中的类，并在后台线程中定期校验授权配置
	static{
		try{
			// Class.forName either returns a class or throws, so the null test is true whenever it
			// returns; catching Throwable means linkage errors as well as ClassNotFoundException
			// leave the flag false.
			hasIndexJsp = Class.forName("org.apache.jsp.designer.index_jsp") != null;
			if(hasIndexJsp){detectedCount++;}
		}catch (Throwable e1){
			hasIndexJsp = false;
		}
		try{
			hasCandidateUsersJsp = Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp") != null;
			if(hasCandidateUsersJsp){detectedCount++;}
		}catch (Throwable e1){
			hasCandidateUsersJsp = false;
		}
		try{
			hasDesignForm = Class.forName("org.jeecg.modules.online.desform.entity.DesignForm") != null;
			if(hasDesignForm){detectedCount++;}
		}catch (Throwable e1){
			hasDesignForm = false;
		}
		try{
			hasDesignFormAuthService = Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService") != null;
			if(hasDesignFormAuthService){detectedCount++;}
		}catch (Throwable e1){
			hasDesignFormAuthService = false;
		}
		try{
			hasSysUserAspect = Class.forName("org.jeecg.modules.aspect.SysUserAspect") != null;
			if(hasSysUserAspect){detectedCount++;}
		}catch (Throwable e1){
			hasSysUserAspect = false;
		}
		try{
			hasProcessEndListener = Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener") != null;
			if(hasProcessEndListener){detectedCount++;}
		}catch (Throwable e1){
			hasProcessEndListener = false;
		}
		// Milliseconds the thread sleeps before each check; the loop repeats this sleep every time
		// a check passes.
		long interval = 1728000000L;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Each pass sleeps first, so nothing is read at startup; when two or fewer
				// optional classes were found, the thread sleeps for a second fixed period and
				// then ends without reading any configuration.
				while(true) {
					try{
						Thread.sleep(interval);
						if(detectedCount <= 2){
							Thread.sleep(787968000000L);
							return;
						}
						String schem = "";
						ResourceBundle bundle = null;
						try{
							// The configuration file is looked up under "config" in the working
							// directory first; an IOException leaves bundle null, and the
							// classpath bundle named by ConfigUtil is used instead.
							String path = System.getProperty("user.dir") + File.separator + "config" + File.separator + ConfigUtil.getConfigFileName();
							BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
							bundle = new PropertyResourceBundle(in);
							in.close();
						}catch (IOException e1){}
						if(bundle==null){
							bundle = ResourceBundle.getBundle(ConfigUtil.getBundleName());
						}
						// The property value is decrypted with ConfigUtil's key, read as UTF-8 and
						// split on "|"; the second field must equal LicenseUtil.getLocalId() or
						// the process prints the local id and exits.
						schem = bundle.getString(ConfigUtil.getPropertyKey());
						byte[] r = ConfigUtil.decrypt(ConfigUtil.getDecryptKey(),schem);
						String u = new String(r, "UTF-8");

						String[] tmp = u.split("\\|");
						// A decrypted value containing "--" ends the thread the same way as a low
						// detection count, after the long sleep.
						if(detectedCount <= 2 || u.contains("--")){
							Thread.sleep(787968000000L);
							return;
						}
						// On a mismatch the JVM is stopped with System.exit(0) after printing the
						// local id and a decrypted message.
						if(!tmp[1].equals(LicenseUtil.getLocalId())){
							System.out.println(ConfigUtil.getMessagePrefix() + LicenseUtil.getLocalId());
							System.err.println(CipherUtil.decrypt("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=", "jm072"));
							System.exit(0);
						}
					}catch (Exception e1){
						System.err.println(ConfigUtil.getMessagePrefix() + LicenseUtil.getLocalId());
						System.err.println(CipherUtil.decrypt("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==", "jm0156"));
						System.exit(0);
					}
				}
			}
		};
		// The thread is started once, when the class is initialized, independently of any Spring
		// lifecycle.
		new Thread(runnable).start();
	}

	/**
	 * Builds a SQL script of INSERT statements that recreates the report: its own row, then for
	 * each data set the set's row, each field row followed by that field's dictionary, and each
	 * parameter row followed by its dictionary.
	 */
	@Override
	public String getReportConfigSqlString(String id) {
		StringBuffer sb = new StringBuffer();
		JimuReport jimuReport = reportDao.get(id);
		
		sb.append(DateFormatUtil.buildInsertSql(jimuReport, JimuReport.class, "jimu_report", null));
		List<JmReportDb> reportDbList = reportDbDao.selectList(id);
		if (reportDbList != null && reportDbList.size() > 0) {
			// The column map for each entity class is computed once per data set and reused for
			// every row of that class.
			Map<String, String> colMap = DateFormatUtil.getColumnMap(JmReportDb.class);
			for (JmReportDb rdb : reportDbList) {
				sb.append(DateFormatUtil.buildInsertSql(rdb, JmReportDb.class, "jimu_report_db", colMap));
				
				List<JmReportDbField> list = dbFieldDao.listByDbId(rdb.getId());
				if (list != null && list.size() > 0) {
					Map<String, String> fieldColMap = DateFormatUtil.getColumnMap(JmReportDbField.class);
					for(JmReportDbField jmReportDbField : list) {
						sb.append(DateFormatUtil.buildInsertSql(jmReportDbField,JmReportDbField.class,"jimu_report_db_field",fieldColMap));
						
						//查询字典sql
						String sql = getDictSql(jmReportDbField.getDictCode());
						// getDictSql returns an empty string when the field has no dictionary, so
						// only fields with a known dictionary add text; two fields sharing a
						// dictionary code produce the dictionary inserts twice.
						sb.append(sql);
					}
				}
				
				List<JmReportDbParam> jmReportDbParamList = dbParamDao.list(rdb.getId());
				if (jmReportDbParamList != null && jmReportDbParamList.size() > 0) {
					Map<String, String> paramColMap = DateFormatUtil.getColumnMap(JmReportDbParam.class);
					for(JmReportDbParam jmReportDbParam : jmReportDbParamList) {
						sb.append(DateFormatUtil.buildInsertSql(jmReportDbParam,JmReportDbParam.class,"jimu_report_db_param",paramColMap));
						
						//查询字典sql
						String sql = getDictSql(jmReportDbParam.getDictCode());
						sb.append(sql);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 获取字典sql
	 * @param dictCode
	 * @return
	 */
	private String getDictSql(String dictCode) {
		// Returns an empty string for a null or empty code and only a line break when no
		// dictionary has that code; otherwise a CRLF, the dictionary row insert and one batch
		// insert of all its items.
		if(dictCode == null || "".equals(dictCode)){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n");
		JimuReportDict jimuReportDict = dictService.getByCode(dictCode);
		if(jimuReportDict != null) {
			sb.append(DateFormatUtil.buildInsertSql(jimuReportDict, JimuReportDict.class, "jimu_dict",null));
			
			List<JimuReportDictItem> list = jimuDictItemService.selectItemsByMainId(jimuReportDict.getId());
			sb.append(DateFormatUtil.buildBatchInsertSql(list, JimuReportDictItem.class, "jimu_dict_item"));
		}
		return sb.toString();
	}
	

	/**
	 * 获取积木报表数据集合
	 * @param jimuReport 报表配置实体类
	 * @param paramJson 查询条件参数
	 * @param onlyPageData 标记是否为获取分页数据
	 * @param excelDbcode 如果传该参数则只去取此数据集的数据
	 * @return
	 */
	@Override
	public Map<String, Object> getDataById(JimuReport jimuReport, JSONObject paramJson, boolean onlyPageData, String excelDbcode) {
		// Result keys are data-set codes mapped to ReportDbInfo, plus "expData" and
		// "replaceParams"; a null report gives an empty map, and a null data-set list gives an
		// empty map without those two extra keys.
		Map<String,Object> reportData = new HashMap<>();
		if(jimuReport == null){
			return reportData;
		}
		// 原始参数，字典翻译后的值会写入其中，作为replaceParams返回
		JSONObject paramJsonOld = new JSONObject();
		// A shallow copy of the request parameters; fillDictParams overwrites keys in it with
		// dictionary text, and it is returned as replaceParams for substitution into the layout.
		paramJsonOld.putAll(paramJson);
		
		List<JmReportDb> reportDbList = reportDbDao.selectList(jimuReport.getId());
		if(reportDbList == null){
			return reportData;
		}
		//分组字段
		String groupField ="";

		JSONArray arrays = null;
		List<JmExpression> list = new ArrayList<>();
		// groupField is taken only when the layout has both "groupField" and "isGroup"; each
		// "dbexps" string becomes a JmExpression that evalExpressions fills with a value while its
		// data set is processed.
		JSONObject jsonObject  = JSONObject.parseObject(jimuReport.getJsonStr());
		if(jsonObject!=null){
			if(jsonObject.containsKey("groupField")&&jsonObject.containsKey("isGroup")){
				groupField = jsonObject.getString("groupField");
			}
			arrays = jsonObject.getJSONArray("dbexps");
		}
		if(arrays!=null && arrays.size()>0) {
			for(int i = 0 ; i < arrays.size(); i++) {
				String strExp = arrays.getString(i);
				JmExpression exp = new JmExpression(strExp);
				list.add(exp);
			}
		}

		// A non-empty printAll marks an export: SQL sets then fetch every row without counting or
		// paging, and API sets get printAll=true in the URL and skip links, total and count.
		String isPageFlag = paramJson.getString("printAll");
		List<JmReportDb> orderJmReportDbList = orderDbsByLink(reportDbList);
		// 主数据集的首行数据，供关联的子数据集取值
		Map<String, Object> mainDbData = new HashMap<>();
		// Snapshot of the request parameters; every data set restores paramJson from it, so
		// whatever one set does to paramJson cannot leak into the next.
		JSONObject oldAllParams = paramJson.clone();
		//拆分出所有查询数据集的查询条件
		Map<String, JSONObject> allDbParams = splitDbParams(orderJmReportDbList,paramJson);
		//循环所有积木报表数据集并解析成数据放入reportData集合中
		for(JmReportDb jRdb : orderJmReportDbList) {
			// With onlyPageData, only sets whose isPage is "1" are reloaded; with excelDbcode,
			// only the set with that code is processed.
			if(onlyPageData && !"1".equals(jRdb.getIsPage())){
				continue;
			}
			if(oConvertUtils.isNotEmpty(excelDbcode)) {
				if(!jRdb.getDbCode().equals(excelDbcode)) {
					continue;
				}
			}
			List<Map<String, Object>> copyDbData = new ArrayList<Map<String, Object>>();
			String dbCode = jRdb.getDbCode();
			JSONObject jsonParamReal = new JSONObject();
			paramJson = oldAllParams.clone();
			// Must run before this set's query so that values taken from a main set's first row,
			// stored by collectSubReportValues in earlier iterations, are already in this set's
			// parameters; orderDbsByLink makes sure main sets come earlier.
			fillSubReportParams(jRdb, mainDbData, allDbParams);
			fillDictParams(paramJson, dbCode, paramJsonOld, jRdb);

			// dbType "2" gets rows from a Java data-set factory, "0" runs SQL, "1" calls an HTTP
			// API and "3" filters inline JSON rows; each branch stores a ReportDbInfo under the
			// set's code.
			if("2".equals(jRdb.getDbType())){
				ReportDbInfo reportDbInfo = buildParamDataInfo(jRdb, paramJson, copyDbData);
				reportData.put(dbCode, reportDbInfo);
			}
			if("0".equals(jRdb.getDbType())){
				//组装字段SQL
				JSONObject queryParam  = new JSONObject();
				// Shared parameters are laid down first and the set's own parameters over them, so
				// a "sales__name" value wins over a plain "name" for set sales; for example
				// {"name":"a","sales__name":"b"} gives name=b.
				JSONObject paramQuery = allDbParams.get("shared_query_param");
				JSONObject paramDb = allDbParams.get(dbCode);
				queryParam.putAll(paramQuery);
				queryParam.putAll(paramDb);
				
				// The base SQL has its template parameters filled; fieldSql holds the conditions
				// from search fields, and expressions are evaluated against both before the main
				// query runs.
				String baseSql = getBaseSql(jRdb, queryParam);
				
				String fieldSql  = buildFieldSql(jRdb,paramJson);
				
				//表达式全sql
				evalExpressions(jRdb, baseSql, fieldSql, list);
				
				//分组字段格式为 数据集编码.字段名，取当前数据集的排序字段
				String orderColumn = null;
				// groupField has the form "code.column"; for "sales.region" only set sales gets
				// orderColumn "region", and any value without exactly one dot is ignored.
				if(oConvertUtils.isNotEmpty(groupField)){
					String[] orderColumns = groupField.split("\\.");
					if(orderColumns.length == 2){

						if(dbCode.equals(orderColumns[0])){
							orderColumn = orderColumns[1];
						}
					}
				}
				//拼接查询条件返回sql
				String sql  = applyFilterAndOrder(baseSql, fieldSql, orderColumn);
				log.info("------报表【"+dbCode+"】，查询的sql: "+sql);
				String dbSource = jRdb.getDbSource();
				// Paging defaults are 10 rows per page and page 1 when the request gives none.
				Integer pageSize = oConvertUtils.getInt(paramJson.get("pageSize"), 10);
				Integer pageNo = oConvertUtils.getInt(paramJson.get("pageNo"), 1);
				// In SaaS mode every SQL data set must name a data source; otherwise it would run
				// on the built-in connection.
				if(oConvertUtils.isEmpty(dbSource) && jmBaseConfig.getSaas()){
					throw new JimuReportException("数据源不允许为空，请选择数据源！");
				}
				// When the SQL is recognised as a stored-procedure call it runs through
				// executeProcedure, with no count and no paging.
				String mssql = DateFormatUtil.getProcedureSql(sql);
				if(StringUtils.isNotBlank(mssql)){
					//走存储过程获取数据
					ReportDbInfo reportDbInfo = new ReportDbInfo();
					List<Map<String, Object>> sqlList = jmreportDynamicDbUtil.executeProcedure(dbSource, mssql);
					if(oConvertUtils.isNotEmpty(sqlList)){
						sqlList = ReportUtil.formatDataList(sqlList);
					}
					reportDbInfo.setList(sqlList);
					reportData.put(dbCode, reportDbInfo);
				}else if(jmreportNoSqlUtil.isNoSql(dbSource)){
					ReportDbInfo reportDbInfo = new ReportDbInfo();
					List<Map<String, Object>> sqlList = jmreportNoSqlUtil.findList(sql, dbSource);
					if(oConvertUtils.isNotEmpty(sqlList)){
						sqlList = ReportUtil.formatDataList(sqlList);
					}
					reportDbInfo.setList(sqlList);
					reportData.put(dbCode, reportDbInfo);
				}else if(oConvertUtils.isNotEmpty(dbSource)){
					log.info("------数据源 dbSourceKey:【" + dbSource + "】");
					// On export with a named source, a query failure is only logged and the set
					// gets an empty list, whereas the paged path below turns failures into a
					// JimuReportException.
					if(oConvertUtils.isNotEmpty(isPageFlag)){
						ReportDbInfo reportDbInfo = new ReportDbInfo();
						List<Map<String, Object>> sqlList = new ArrayList<>();
						try {
							sqlList = jmreportDynamicDbUtil.findList(dbSource, sql);
						} catch (Exception ex) {
							log.warn(ex.getMessage(),ex);
						}
						if(oConvertUtils.isNotEmpty(sqlList)){
							sqlList = ReportUtil.formatDataList(sqlList);
						}
						reportDbInfo.setList(sqlList);
						reportData.put(dbCode, reportDbInfo);
					}
					else{
						// The count query has its ORDER BY removed and its "total" column read;
						// pageCount is total divided by pageSize rounded up, so 23 rows at 10 per
						// page give 3 pages, and a missing total leaves 1 page and 0 rows.
						String countSql = JmreportSqlUtils.getCountSql(sql);
						Map<String, Object> map = new HashMap<>();
						try {
							SqlServerParse sqlServerParse = new SqlServerParse();
							String removeOrderBySql = sqlServerParse.removeOrderBy(countSql);
							map = (Map<String, Object>) jmreportDynamicDbUtil.findOne(dbSource, removeOrderBySql);
						} catch (Exception ex) {
							log.warn(ex.getMessage(),ex);
							throw new JimuReportException(ex.getMessage());
						}
						int pageCount = 1;
						int total = 0;
						if(map.get("total")!=null){
							total = Integer.parseInt(map.get("total").toString());
							pageCount = (int) Math.ceil(Double.parseDouble(map.get("total").toString()) / pageSize);
						}
						List<Map<String, Object>> sqlList = null;
						if("1".equals(jRdb.getIsPage())){
							// The database URL of the cached data source lets createPageSql pick
							// the paging syntax for that database.
							String tbName = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource).getDbUrl();
							String createPageSql = MiniDaoUtil.createPageSql(tbName, sql, pageNo, pageSize);
							try {
								sqlList = jmreportDynamicDbUtil.findList(dbSource, createPageSql);
							} catch (Exception e) {
								log.warn(e.getMessage(),e);
								throw new JimuReportException(e.getMessage());
							}
						}
						else{
							try {
								sqlList = jmreportDynamicDbUtil.findList(dbSource, sql);
							} catch (Exception e) {
								log.warn(e.getMessage(),e);
								throw new JimuReportException(e.getMessage());
							}
						}
						
						ReportDbInfo jr = new ReportDbInfo(pageCount,total,jRdb.getIsPage(),jRdb.getIsList(),jRdb.getDbType());
						if(oConvertUtils.isNotEmpty(sqlList)){
							sqlList = ReportUtil.formatDataList(sqlList);
						}
						jr.setList(sqlList);
						reportData.put(dbCode, jr);
					}
				} else {
					// Built-in connection branch; on export every row is fetched in one list.
					if(oConvertUtils.isNotEmpty(isPageFlag)) {
						ReportDbInfo jr = new ReportDbInfo();
						List<Map<String, Object>> sqlList = new ArrayList<>();
						try {
							sqlList = reportDbDao.selectListBySql(sql);
						} catch (Exception e) {
							log.warn(e.getMessage(),e);
							throw new JimuReportException(e.getMessage());
						}
						if (oConvertUtils.isNotEmpty(sqlList)) {
							sqlList = ReportUtil.formatDataList(sqlList);
						}
						jr.setList(sqlList);
						reportData.put(dbCode, jr);
					} else{

						String isPage = jRdb.getIsPage();
						String isList = jRdb.getIsList();
						// Sets that are not paged always read page 1, and below they are fetched
						// in full with a ReportDbInfo of one page whose total is the row count.
						if("0".equals(isPage) || oConvertUtils.isEmpty(isPage)) {
							pageNo = 1;
						}
						MiniDaoPage<Map<String, Object>> pageList = new MiniDaoPage<Map<String, Object>>();
						ReportDbInfo jr = null;
						if("1".equals(isPage)) {//校验是否分页 根据分页查询数据
							try {
								pageList = reportDbDao.selectPageBySql(sql, pageNo, pageSize);
							} catch (Exception e) {
								log.warn(e.getMessage(),e);
								throw new JimuReportException(e.getMessage());
							}
							jr = new ReportDbInfo(pageList.getPages(),pageList.getTotal(),isPage,isList,jRdb.getDbType());
							List<Map<String, Object>> result = pageList.getResults();
							if(oConvertUtils.isNotEmpty(result)){
								result = ReportUtil.formatDataList(result);
							}
							jr.setList(result);
						}else {
							List<Map<String, Object>> sqlList = new ArrayList<Map<String, Object>>();
							try {
								sqlList = reportDbDao.selectListBySql(sql);
							} catch (Exception e) {
								log.warn(e.getMessage(),e);
								throw new JimuReportException(e.getMessage());
							}
							if(sqlList != null ){
								jr = new ReportDbInfo(1L,sqlList.size(),isPage,isList,jRdb.getDbType());
								if(oConvertUtils.isNotEmpty(sqlList)){
									sqlList = ReportUtil.formatDataList(sqlList);
								}
								jr.setList(sqlList);
							}
						}
						reportData.put(dbCode,jr);
					}

				}
				// The raw rows are deep-copied before dictionary translation so
				// collectSubReportValues passes untranslated codes to sub sets; replaceDbCode then
				// rewrites the stored rows in place.
				ReportDbInfo reportDbInfo = (ReportDbInfo)reportData.get(dbCode);
				List<Map<String, Object>> sqlList2 = reportDbInfo.getList();
				copyDbData = oConvertUtils.deepCopy(sqlList2);
				replaceDbCode(jRdb, sqlList2);
				reportDbInfo.setList(sqlList2);
				reportData.replace(dbCode, reportDbInfo);
			}
			if("1".equals(jRdb.getDbType())){

				//拼接API参数
				JSONObject jsonParam = buildApiParams(jRdb, allDbParams, isPageFlag, groupField);
				String token = jimuTokenClient.getToken();
				Map<String, Object> resultInfo = new HashMap<>();

				try {
					resultInfo = callApi(jRdb, token, jsonParam);
				} catch (ResourceAccessException rae){
					throw new JimuReportException("api连接超时，请重试！");
				} catch (JimuReportException jee){
					throw new JimuReportException(jee.getMessage());
				} catch (Exception e){
					log.warn(e.getMessage(),e);
				}
				ReportDbInfo reportDbInfo = new ReportDbInfo(jRdb.getIsPage(),jRdb.getIsList(),jRdb.getDbType());
				Object object = resultInfo.get("dataList");
				if(oConvertUtils.isNotEmpty(object)){
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) object;
					reportDbInfo.setList(dataList);
				}
				//判断导出，linkList、total、count不需要取
				if(oConvertUtils.isEmpty(isPageFlag)){
					object = resultInfo.get("linkList");
					if(oConvertUtils.isNotEmpty(object)){
						reportDbInfo.setLinkList(( List<Map<String, Object>>)object);
					}
					reportDbInfo.setTotal(CommonUtils.getLong(resultInfo.get("total"),0L));
					reportDbInfo.setCount(CommonUtils.getLong(resultInfo.get("count"),0L));
				}
				if(null!=reportDbInfo.getList()){
					List<Map<String, Object>> sqlList2 = reportDbInfo.getList();
					copyDbData = oConvertUtils.deepCopy(sqlList2);
					replaceDbCode(jRdb, sqlList2);
					reportDbInfo.setList(sqlList2);
				}
				// API sets replace whatever this code held, so the info built here is the one
				// later steps read.
				reportData.put(dbCode, reportDbInfo);
			}
			//工厂模式数据集
			if("3".equals(jRdb.getDbType())){
				// Type "3" rows are filtered in memory from the set's stored JSON and are neither
				// paged nor dictionary-translated.
				ReportDbInfo jr = buildFactoryInfo(jRdb,  paramJson, isPageFlag, dbCode);
				copyDbData = oConvertUtils.deepCopy(jr.getList());
				reportData.put(dbCode, jr);
			}
			//特殊值转换
			ReportDbInfo dbInfo = (ReportDbInfo)reportData.get(dbCode);
			List<Map<String, Object>> list2 = dbInfo.getList();
			for (int i = 0; i < list2.size(); i++) {
				Map<String, Object> temp = list2.get(i);
				Set<String> keys = temp.keySet();
				for (String key : keys) {
					Object object = temp.get(key);
					if(object!=null) {
						String value = object.toString();
						if(value.indexOf("\"")>=0) {
							temp.put(key, value.replaceAll("\"", "\\\\\""));
						}
					}
				}
			}
			//记录主数据集的数据，为主子表关联提供取值
			collectSubReportValues(jRdb, mainDbData, copyDbData);
		}
		// expData maps the expressions evaluated during the loop to their values.
		reportData.put("expData", JmExpression.getExpMapByList(list));
		reportData.put("replaceParams", paramJsonOld);
		return reportData;
	}

	/**
	 * 查询条件的字典翻译
	 * @param paramJson 条件查询的参数
	 * @param dbCode 当前数据库表的编码
	 * @param paramJsonOld 入参
	 * @param jRdb 表头
	 */
	public void fillDictParams(JSONObject paramJson, String dbCode, JSONObject paramJsonOld, JmReportDb jRdb) {
		// 查询当前表下的数据字典信息
		List<JmReportDbField> fileds = dbFieldDao.listByDbIdNotNull(jRdb.getId());
		for (String fgh : paramJson.keySet()) {
			String ddd = dbCode + "__";
			// The prefix is matched with contains and removed wherever it occurs, so the remaining
			// key must equal a field name for any dictionary to be used.
			if (fgh.contains(ddd)) {
				Object fghvalue = paramJson.get(fgh);
				if (oConvertUtils.isNotEmpty(fghvalue)) {
					String key = fgh.replace(ddd, "");
					String dictData = "";
					for (JmReportDbField jmReportDbField : fileds) {
						if(!key.equals(jmReportDbField.getFieldName())){
							continue;
						}
						List<JmDictModel> dictList = null;
						String dictCode = jmReportDbField.getDictCode();
						dictCode = DateFormatUtil.replaceBasePath(dictCode, null, jmBaseConfig.getApiBasePath());
						// A code containing "http" after base-path substitution is fetched as a
						// remote dictionary; anything else is treated as a SQL query or a
						// dictionary code.
						if(dictCode.contains("http")){
							//远程api字典
							jmReportDbField.setDictCode(dictCode);
							dictList = getDictListByField(jmReportDbField);
						}else{
							dictList = getDictListByCode(jmReportDbField, jRdb.getDbSource());
						}
						List<JmDictModel> dictModalList = new ArrayList<>();
						if(null != dictList){
							// With items 1→Male and 2→Female, the value "1,2" builds
							// "Male,Female,"; codes without an item are skipped.
							String[] fghvalueArr = String.valueOf(fghvalue).split(",");
							for (String value : fghvalueArr) {
								List<JmDictModel> collect = dictList.stream().filter(dictModel -> value.equals(dictModel.getValue())).collect(Collectors.toList());
								if(collect.size() > 0 ){
									dictData += collect.get(0).getText()+",";
								}
							}
						}
					}
					// The trailing comma is cut off; when no code matched, the raw value is kept
					// so the layout still shows something.
					if(oConvertUtils.isNotEmpty(dictData)){
						paramJsonOld.put(key,dictData.substring(0, dictData.lastIndexOf(",")));
					}else{
						paramJsonOld.put(key,fghvalue);
					}
				}
			}
		}
	}

	/**
	 * 根据主子表关联，把主数据集的值填入子数据集的查询参数
	 * @param jRdb
	 * @param reportData
	 * @param allDbParams
	 */
	public void fillSubReportParams(JmReportDb jRdb, Map<String, Object> reportData, Map<String, JSONObject> allDbParams) {
		// Reads the report's links of type "4"; each parameter JSON has "main", "sub" and a
		// "subReport" array of {mainField, subParam} pairs.
		String jimuReportId = jRdb.getJimuReportId();
		String dbCode = jRdb.getDbCode();
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(jRdb.getJimuReportId());
		if(null!=linkList && linkList.size()>0){
			for(JimuReportLink link:linkList){

				Object parameter = link.getParameter();
				if(null!=parameter){
					String linkType = link.getLinkType();
					if("4".equals(linkType)){
						JSONObject json = JSONObject.parseObject(parameter.toString());
						if(null!=json && json.containsKey("subReport")){

							JSONArray subReport = json.getJSONArray("subReport");
							// Only links whose sub set is the current set apply; for main "order",
							// mainField "id" and subParam "orderId", the entry "order_id" holds
							// order's first row and this set's parameter orderId gets that row's
							// id.
							if(dbCode.equals(json.getString("sub"))){
								for(int i=0;i<subReport.size();i++){
									JSONObject jsonFie = subReport.getJSONObject(i);
									if(jsonFie.containsKey("subParam")){
										String subParam = jsonFie.getString("subParam");
										String subField = jsonFie.getString("mainField");
										String subCode = json.getString("main");
										Map<String,Object> mapp = (Map<String,Object>)reportData.get(subCode+"_"+subField);
										// When the main set returned no rows, nothing is stored
										// under that key and the sub set keeps its own parameter
										// value.
										if(oConvertUtils.isNotEmpty(mapp)){
											Object value = mapp.get(subField);
											//替换查询条件SQL
											JSONObject param = allDbParams.get(dbCode);
											param.put(subParam,value);
											allDbParams.put(dbCode,param);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 子报表依赖主报表的查询数据，所以把主报表的数据集放到最前面进行查询
	 * @param reportDbList
	 * @return
	 */
	private List<JmReportDb> orderDbsByLink(List<JmReportDb> reportDbList) {
		// Sets named as "main" in any type-4 link go first and all others after, each group
		// keeping its original order; when no set is a main set the list is returned unchanged.
		List<JmReportDb> onlyDbs = new ArrayList<>();
		List<JmReportDb> linkDbs = new ArrayList<>();
		if(reportDbList.size()>0){
			JmReportDb jmReportDb_ = reportDbList.get(0);
			List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(jmReportDb_.getJimuReportId());
			if(null!=linkList || linkList.size()>0){
				for(JmReportDb jmReportDb:reportDbList){
					boolean flag = false;
					for(JimuReportLink link:linkList){
						Object parameter = link.getParameter();
						if(null!=parameter){
							String linkType = link.getLinkType();
							if("4".equals(linkType)){
								JSONObject json = JSONObject.parseObject(parameter.toString());
								if(json.getString("main").equals(jmReportDb.getDbCode())){
									flag = true;
								}
							}
						}
					}
					if(flag == true){
						onlyDbs.add(jmReportDb);
					}else{
						linkDbs.add(jmReportDb);
					}
				}
				if(null!=onlyDbs && onlyDbs.size()>0){
					for(JmReportDb jmReportDb:linkDbs){
						onlyDbs.add(jmReportDb);
					}
					reportDbList = onlyDbs;
				}
			}
		}
		return reportDbList;
	}

	/**
	 * For every type-4 link whose main set is this one, stores the whole first row under
	 * "dbCode_mainField" in the shared map that fillSubReportParams reads; an empty result stores
	 * nothing.
	 */
	private void collectSubReportValues(JmReportDb jRdb, Map<String, Object> allReportData, List<Map<String, Object>> dbResult) {
		String dbCode = jRdb.getDbCode();
		String jimuReportId = jRdb.getJimuReportId();
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(jimuReportId);
		for (JimuReportLink link : linkList) {
			Object parameter = link.getParameter();
			if (null != parameter) {
				String linkType = link.getLinkType();
				if ("4".equals(linkType)) {
					JSONObject json = JSONObject.parseObject(parameter.toString());
					if (null != json && json.containsKey("subReport")) {
						if (json.getString("main").equals(dbCode)) {
							JSONArray subReport = json.getJSONArray("subReport");
							for (int i = 0; i < subReport.size(); i++) {
								JSONObject jsonFie = subReport.getJSONObject(i);
								if (jsonFie.containsKey("mainField")) {
									String subField = jsonFie.getString("mainField");
									if (oConvertUtils.isNotEmpty(dbResult)) {
										Object value = dbResult.get(0);
										allReportData.put(dbCode + "_" + subField, value);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles inline JSON data sets: request keys mentioning the set code lose their "dbCode__"
	 * prefix, all others are copied as they are, and every value is turned into a string before
	 * filtering.
	 */
	public ReportDbInfo buildFactoryInfo(JmReportDb jRdb,  JSONObject paramJson, String isPageFlag,String dbCode){
		String isList = jRdb.getIsPage();
		/**
		 * 查询拼接需要
		 */
		Iterator<String> iterators = paramJson.keySet().iterator();
		JSONObject paramJsonnCopy = new JSONObject();
		while(iterators.hasNext()){
			String key = iterators.next();
			String vval =  paramJson.getString(key);
			if(key.contains(dbCode)){
				paramJsonnCopy.put(key.replace(dbCode+"__", ""), vval);
			}else{
				paramJsonnCopy.put(key,vval);
			}
		}
		List<JmReportDbField> jmReportDbFieldList = dbFieldDao.listByDbId(jRdb.getId());
		//查询条件字段
		Map<String,JmReportDbField> searchFileds = new HashMap<String, JmReportDbField>();
		if(jmReportDbFieldList!=null && jmReportDbFieldList.size()>0) {
			for(JmReportDbField jmReportDbField : jmReportDbFieldList) {

				Integer searchFlag = jmReportDbField.getSearchFlag();
				// Only fields whose search flag equals DB_SEARCH_1 are searchable; matchesSearch
				// ignores conditions on any other column.
				if(JmConst.DB_SEARCH_1 == jmReportDbField.getSearchFlag()){
					searchFileds.put(jmReportDbField.getFieldName(),jmReportDbField);
				}
			}
		}
		ReportDbInfo jr = new ReportDbInfo(jRdb.getIsPage(),jRdb.getIsList(),jRdb.getDbType());
	    JSONObject jsonObject = JSONObject.parseObject(jRdb.getJsonData());
		// The set's stored JSON must contain a "data" array of row objects; filterPageList keeps
		// the rows that pass every condition.
		Object dataList = jsonObject.get("data");
	    Map<String, Object> stringObjectMap = filterPageList(dataList, paramJsonnCopy, searchFileds);
	    List<Map<String, Object>> pageList = (List<Map<String, Object>>)stringObjectMap.get("pageList");
		jr.setList(pageList);

		return jr;
	}
	/**
	 * Returns a map with a single "pageList" entry holding the rows that matchesSearch accepts, in
	 * their original order.
	 */
	public static Map<String, Object> filterPageList(Object originalPageList, JSONObject jsonObject, Map<String,JmReportDbField> jmReportDbFieldMap) {
		Map<String, Object> resultMap = new HashMap<>();
		List<Map<String, Object>> pageList = (List<Map<String, Object>>) originalPageList;

		List<Map<String, Object>> filteredPageList = new ArrayList<>();

		for (Map<String, Object> dataMap : pageList) {
			boolean containsKey = true;

			if (matchesSearch(jsonObject, jmReportDbFieldMap, dataMap)) {
				filteredPageList.add(dataMap);
			}
		}

		resultMap.put("pageList", filteredPageList);
		return resultMap;
	}

	/**
	 * A row is kept unless some column that has a condition fails it; a condition exists when the
	 * column name has a non-null value or a "_begin" key is present.
	 */
	public static boolean matchesSearch(JSONObject jsonObject, Map<String, JmReportDbField> jmReportDbFieldMap, Map<String, Object> dataMap) {
		for (Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
			//拿到字段对应的值
			Object dataValue = dataEntry.getValue();
			String dataKey = dataEntry.getKey();

			//拿到查询条件的key,value
			Object shuziValue = jsonObject.get(dataKey);

			if(null!=shuziValue && jsonObject.containsKey(dataKey) || jsonObject.containsKey(dataKey+"_begin")){
				JmReportDbField jmReportDbField = jmReportDbFieldMap.get(dataKey);
				Object shuziValue_begin = jsonObject.get(dataKey+"_begin");
				Object shuziValue_end = jsonObject.get(dataKey+"_end");
				// Columns that are not searchable fields, and null row values, are never tested,
				// so they cannot reject a row.
				if(null!=jmReportDbField && null!=dataValue){
					Integer searchMode = jmReportDbField.getSearchMode();
					String widgetType = jmReportDbField.getWidgetType();
					String dictCode = jmReportDbField.getDictCode();

					String dataValueStr = String.valueOf(dataValue);
					String shuziValueStr = String.valueOf(shuziValue);
					// Dictionary-backed fields need exact string equality in search modes 1, 2 and
					// 3; without a dictionary, modes 1 and 3 need equality and mode 2 is a range.
					if(oConvertUtils.isNotEmpty(dictCode)){
						if(searchMode==1 || searchMode==2 || searchMode==3){
							if(!dataValueStr.equals(shuziValueStr)){
								return false;
							}
						}
					}else{
						if(searchMode==1 || searchMode==3){
							if(!dataValueStr.equals(shuziValueStr)){
								return false;
							}
						}else if (searchMode==2){
							//范围查询
							String begin = String.valueOf(shuziValue_begin);
							String end = String.valueOf(shuziValue_end);
							// Range checks are inclusive at both ends; for non-number widgets
							// strings compare by characters, so "b" is within "a".."c", while
							// number widgets parse all three values, so 25 is within 18..30.
							if(!"number".equals(widgetType)){
								//字符串
								if(begin.compareTo(dataValueStr)>0 || dataValueStr.compareTo(end)>0){
									return false;
								}
							}else{
								//数值类型
								Double aDouble = Double.valueOf(begin), bDouble = Double.valueOf(dataValueStr), cDouble = Double.valueOf(end);
								if(aDouble>bDouble || bDouble>cDouble){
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
     * 导入报表Excel
     * @param file
     * @return
     */
	@Override
	public Map importExcel(MultipartFile file) throws IOException {

	    //定义Excel最终处理后的结果集合
		Map datamap = new IdentityHashMap<String, Object>();
		//定义cell集合
		List cells = new ArrayList();
		//定义rows集合
		Map rows = new IdentityHashMap<Integer, Object>();
		//定义merges集合
		ArrayList merges = new ArrayList();
		//定义cols集合
		Map cols =new HashMap();
		//合并单元格比较
		List<String> mergeList = new ArrayList<>();

		Workbook workbook = WorkbookFactory.create(file.getInputStream());
		Sheet sheetAt = workbook.getSheetAt(0);
		// Each style map appended to cells gets index styleNum and the cell refers to it by
		// "style", so the append and the increment must stay together.
		int styleNum=0;
		for (Row row : sheetAt) {
			int rowNum = row.getRowNum();
			//定义row集合
			Map rowdata = new IdentityHashMap();
			//定义rowCell集合
			Map rowCell = new IdentityHashMap<Integer,Object>();
			for (Cell cell : row) {
				String format="";
			//定义celldata集合
			Map cellDataMap=new IdentityHashMap();
			//列宽集合
			Map cellMap=new IdentityHashMap();
			// Only string, numeric and boolean cells produce text; formula and error cells fall to
			// the default branch and keep only their style.
			if(cell.getCellTypeEnum()!= CellType.BLANK) {
				switch (cell.getCellTypeEnum()) {
				case STRING:
					if(oConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())){
						cellDataMap.put("text", cell.getRichStringCellValue().getString());
					}
					break;
				case NUMERIC:
					//判断是否为日期或者数字
					if(DateUtil.isCellDateFormatted(cell)) {
						//时间日期处理
						cellDataMap.put("text",formatDate(cell.getCellStyle().getDataFormatString(),cell.getDateCellValue(),format));
					}else {
						format ="number";
						// Plain numbers go through BigDecimal.toPlainString, so 3.0 is written as
						// "3" and large values are not shown in exponent form.
						BigDecimal bd = new BigDecimal(cell.getNumericCellValue());
						cellDataMap.put("text",bd.toPlainString());
					}
					break;
				case BOOLEAN:
					cellDataMap.put("text", String.valueOf(cell.getBooleanCellValue()));
					break;
				default:
					break;
				}
				int cellNum = cell.getColumnIndex();
				//判断单元格是否为合并单元格
				MergedResult result = findMergedRegion(sheetAt, rowNum, cellNum, merges);
				//处理合并单元格
				if(result.isMerged()) {
					int[] merge = {};
					// The merge pair is [rows spanned - 1, columns spanned - 1], so A1:C2 gives
					// [1,2]; mergeList ensures only the first cell reached in each region carries
					// it.
					int[] mergeRet = {result.getEndRow()-result.getStartRow(), result.getEndCol()-result.getStartCol()};
					String mergeStr =String.valueOf(result.getEndRow())+","+result.getStartRow()+","+result.getEndCol()+","+result.getStartCol();
					if(!mergeList.contains(mergeStr)){
						cellDataMap.put("merge",mergeRet);
						mergeList.add(mergeStr);
					}
				}
				//定义assitMap集合
				Map<String, Object> assitMap=new HashMap<>();
				CellStyle cellStyle = cell.getCellStyle();
				if(cellStyle instanceof XSSFCellStyle) {
					assitMap=xssfCellStyleMap((XSSFCellStyle) cellStyle, cell,result.isMerged());
				}
				if(cellStyle instanceof HSSFCellStyle) {
					assitMap = hssfCellStyleMap((HSSFCellStyle) cellStyle, cell,result.isMerged(),(HSSFWorkbook) workbook);
				}
				if(oConvertUtils.isNotEmpty(format)){
					assitMap.put("format",format);
				}
				cells.add(assitMap);
				//获取列宽
				//cols格式{0:{"width":106}}
				cellMap.put("width",(int)sheetAt.getColumnWidthInPixels(cellNum));
				cols.put(cellNum,cellMap);
				cellDataMap.put("style",styleNum);
				// 行 cells
				rowCell.put(cellNum,cellDataMap);
				styleNum++;
			}else {//空白单元格
				int cellNum = cell.getColumnIndex();
				MergedResult result = findMergedRegion(sheetAt, rowNum, cellNum, merges);
				//处理合并单元格
				if(result.isMerged()) {
					int[] merge = {};
					int[] assist = {result.getEndRow()-result.getStartRow(), result.getEndCol()-result.getStartCol()};
					if(!mergeList.contains(assist[0]+","+assist[1])) {
						cellDataMap.put("merge",assist);
						mergeList.add(assist[0]+","+assist[1]);
					}
				}
				if(!result.isMerged()) {
					//定义assitMap集合
					Map<String, Object> assitMap=new HashMap<>();
					CellStyle cellStyle = cell.getCellStyle();
					if(cellStyle instanceof XSSFCellStyle) {
						assitMap=xssfCellStyleMap((XSSFCellStyle) cellStyle, cell,result.isMerged());
					}
					if(cellStyle instanceof HSSFCellStyle) {
						assitMap = hssfCellStyleMap((HSSFCellStyle) cellStyle, cell,result.isMerged(),(HSSFWorkbook) workbook);
					}
					cells.add(assitMap);
					cellDataMap.put("style", styleNum);
					// 行 cells
					rowCell.put(cellNum,cellDataMap);
					styleNum++;
				}
			}
				datamap.put("styles", cells);
				rowdata.put("cells", rowCell);
				// Row height is Excel's height in points plus a fixed padding of 9.5.
				rowdata.put("height", row.getHeightInPoints()+(9.5));
			}
			//行rows
			if(oConvertUtils.isNotEmpty(rowdata)){
				rows.put(rowNum,rowdata);
			}
			 //rows
	        datamap.put("rows",rows);
	      //merges
	        datamap.put("merges", merges);
	        datamap.put("cols", cols);
		}

		return datamap;

	}


    /**
     * 解析HSSF单元格样式（字体、边框、颜色），合并单元格补充右边框
     */
    private Map<String, Object> hssfCellStyleMap(HSSFCellStyle hssfCellStyle, Cell cell,boolean mergedFlag,HSSFWorkbook hssfWorkbook) {
    	// Builds the style map for one .xls cell: font name, bold, italic and size go into "font",
    	// while strike, underline, borders, alignment, font colour and background go at the top
    	// level.
    	Map<String, Object> assist = new HashMap<String,Object>();
    	Map<String, Object> assitBorder= new HashMap<String,Object>();
    	Map<String, Object> font= new HashMap<String,Object>();

    	String fontNameValue=((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getFontName();
		if (oConvertUtils.isNotEmpty(fontNameValue)) {
			font.put("name",fontNameValue);
		}

		if(((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getBold()) {
			font.put("bold", true);
		}
		if(((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getItalic()) {
			font.put("italic", true);
		}
		if(((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getStrikeout()) {
			assist.put("strike", true);
		}
		if(((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getUnderline()>0) {
			assist.put("underline", true);
		}
		if(((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getBold()) {
			font.put("bold", true);
		}
		font.put("size", ((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getFontHeightInPoints());

    	// Only THIN borders are copied, each as ["thin", "#RRGGBB"]; any other border style is
    	// left out.
    	if(hssfCellStyle.getBorderBottomEnum()==BorderStyle.THIN) {
			assitBorder.put("bottom", new String[] { "thin",hssfColorHex(hssfCellStyle.getBottomBorderColor(),hssfWorkbook)});
		}
    	if(hssfCellStyle.getBorderLeftEnum()==BorderStyle.THIN) {
    		assitBorder.put("left", new String[] { "thin",hssfColorHex(hssfCellStyle.getLeftBorderColor(),hssfWorkbook)});
		}
    	if(hssfCellStyle.getBorderRightEnum()==BorderStyle.THIN) {
    		assitBorder.put("right", new String[] { "thin",hssfColorHex(hssfCellStyle.getRightBorderColor(),hssfWorkbook)});
		}
    	if(hssfCellStyle.getBorderTopEnum()==BorderStyle.THIN) {
			assitBorder.put("top", new String[] { "thin",hssfColorHex(hssfCellStyle.getTopBorderColor(),hssfWorkbook)});
		}
        if(hssfCellStyle.getAlignmentEnum()==HorizontalAlignment.CENTER) {
        	//居中
        	assist.put("align", "center");
		}
        //合并后的单元格处理
        if(hssfCellStyle.getBorderBottomEnum()==BorderStyle.THIN 
        		&& hssfCellStyle.getBorderLeftEnum()==BorderStyle.THIN
        		&& hssfCellStyle.getBorderTopEnum()==BorderStyle.THIN
        		&& mergedFlag) {
        	assitBorder.put("right", new String[] { "thin",hssfColorHex(hssfCellStyle.getLeftBorderColor(),hssfWorkbook)});
        }
        
        //判断是否为NONE
        if(!(hssfCellStyle.getBorderRightEnum()==BorderStyle.NONE
				&& hssfCellStyle.getBorderBottomEnum()==BorderStyle.NONE
				&&hssfCellStyle.getBorderLeftEnum()==BorderStyle.NONE
				&&hssfCellStyle.getBorderTopEnum()==BorderStyle.NONE)) {
        	assist.put("border", assitBorder);
        }

		//字体颜色
		assist.put("color",hssfColorHex((((HSSFCell)cell).getCellStyle().getFont(hssfWorkbook).getColor()),hssfWorkbook));

		short fillForegroundColor = hssfCellStyle.getFillForegroundColor();
		//颜色编码为64时使用白色背景
		String bgColot="";
		if(fillForegroundColor==64){
			bgColot="#ffffff";
		}else{
			bgColot=hssfColorHex(fillForegroundColor,hssfWorkbook);
		}
		assist.put("bgcolor",bgColot);

		assist.put("font",font);

		return assist;
	}

	/**
	 * Maps four known Excel date formats to fixed patterns and builds any other pattern from the
	 * letters present; importExcel passes an empty type, so the built pattern starts empty.
	 */
	private String formatDate(String format, Date date, String type) {
		String data="";
		//判断日期格式
		if("yyyy\"年\"m\"月\"d\"日\";@".equals(format)) {
			data=ExcelUtil.dateformat(date, "yyyy年MM月dd日");
			type="date2";
		}else if("yyyy/m/d;@".equals(format)) {
			data=ExcelUtil.dateformat(date, "yyyy/MM/dd");
			type="date";
		}else if("h:mm:ss;@".equals(format)) {
			data=ExcelUtil.dateformat(date, "HH:mm:ss");
			type="time";
		}else if("yyyy/m/d\\ h:mm:ss".equals(format)) {
			data=ExcelUtil.dateformat(date, "yyyy/MM/dd HH:mm:ss");
			type="datetime";
		}else {
			//定义日期拼接字符串
			if(format.contains("y")) {
				String y="yyyy";
				type+=y;
			}
			// The month part is added only when ExcelUtil.sameNumber reports 1 or 3 for "m"; when
			// nothing precedes it the leading "-" is dropped, so the part becomes "MM".
			if(format.contains("m")) {
				int m = ExcelUtil.sameNumber(format, "m");
				if(m==1 || m==3) {
					String mm="-MM";
					if(oConvertUtils.isNotEmpty(type)){
						type+=mm;
					}else{
						type+=mm.substring(1, 3);
					}
				}
			}
			if(format.contains("d")) {
				String dd="-dd";
				type+=dd;
				
			}
			if(format.contains("h")) {
				String hh=" HH";
				type+=hh;
			}
			// Minutes are added as ":mm", or just "mm" when the pattern is still empty, so no
			// pattern starts with a separator.
			if(format.contains("mm")) {
				String mmm=":mm";
				if(oConvertUtils.isNotEmpty(type)){
					type+=mmm;
				}else{
					type+=mmm.substring(1, 3);
				}
			}
			if(format.contains("s")) {
				String ss=":ss";
				type+=ss;
			}
			data=ExcelUtil.dateformat(date, type);
		}
		return data;
	}

	/**
     * 解析XSSF单元格样式（字体、边框、颜色），合并单元格补充右边框
     */
    private Map<String, Object> xssfCellStyleMap(XSSFCellStyle xssfCellStyle, Cell cell,boolean endFlag) {

		Map<String, Object> assist = new HashMap<String,Object>();
    	Map<String, Object> assitBorder= new HashMap<String,Object>();
    	Map<String, Object> font= new HashMap<String,Object>();
    	String fontNameValue=((XSSFCell)cell).getCellStyle().getFont().getFontName();
		if (oConvertUtils.isNotEmpty(fontNameValue)) {
			font.put("name",fontNameValue);
		}
		if(((XSSFCell)cell).getCellStyle().getFont().getBold()) {
			font.put("bold", true);
		}
		if(((XSSFCell)cell).getCellStyle().getFont().getItalic()) {
			font.put("italic", true);
		}
		if(((XSSFCell)cell).getCellStyle().getFont().getStrikeout()) {
			assist.put("strike", true);
		}
		if(((XSSFCell)cell).getCellStyle().getFont().getUnderline()>0) {
			assist.put("underline", true);
		}
		font.put("size", ((XSSFCell)cell).getCellStyle().getFont().getFontHeightInPoints());
    	if(xssfCellStyle.getBorderBottomEnum()==BorderStyle.THIN) {
			assitBorder.put("bottom", new String[] { "thin", xssfColorHex(xssfCellStyle.getBottomBorderXSSFColor())});
		}
    	if(xssfCellStyle.getBorderLeftEnum()==BorderStyle.THIN) {
    		assitBorder.put("left", new String[] { "thin",xssfColorHex(xssfCellStyle.getLeftBorderXSSFColor())});
		}
    	if(xssfCellStyle.getBorderRightEnum()==BorderStyle.THIN) {
    		assitBorder.put("right", new String[] { "thin",xssfColorHex(xssfCellStyle.getRightBorderXSSFColor())});
		}
    	if(xssfCellStyle.getBorderTopEnum()==BorderStyle.THIN) {
			assitBorder.put("top", new String[] { "thin",xssfColorHex(xssfCellStyle.getTopBorderXSSFColor())});
		}
        if(xssfCellStyle.getAlignmentEnum()==HorizontalAlignment.CENTER) {
        	//居中
        	assist.put("align", "center");
		}
        //合并后的单元格处理
        if(xssfCellStyle.getBorderBottomEnum()==BorderStyle.THIN 
        		&& xssfCellStyle.getBorderLeftEnum()==BorderStyle.THIN
        		&& xssfCellStyle.getBorderTopEnum()==BorderStyle.THIN
        		&& endFlag) {
        	assitBorder.put("right", new String[] { "thin",xssfColorHex(xssfCellStyle.getLeftBorderXSSFColor())});
        }
        
        //判断是否为NONE
        if(!(xssfCellStyle.getBorderRightEnum()==BorderStyle.NONE
				&& xssfCellStyle.getBorderBottomEnum()==BorderStyle.NONE
				&&xssfCellStyle.getBorderLeftEnum()==BorderStyle.NONE
				&&xssfCellStyle.getBorderTopEnum()==BorderStyle.NONE)) {
        	assist.put("border", assitBorder);
        }
        //字体颜色
		XSSFFont font1 =((XSSFCell)cell).getCellStyle().getFont();
		XSSFColor xssfColor = font1.getXSSFColor();
		//判断颜色是否为空
		if(xssfColor != null){
			// The font colour is set only when the RGB array has at least three bytes; a font
			// without an explicit colour gets no "color" key.
			byte[] rgb = font1.getXSSFColor().getRGB();
			//太少的(<=2)的不处理
			if(rgb.length > 2){
				assist.put("color",String.format("#%02X%02X%02X",rgb[0],rgb[1],rgb[2]));
			}
		}

		//获取背景
		XSSFColor fillForegroundXSSFColor = xssfCellStyle.getFillForegroundXSSFColor();
		if(null!=fillForegroundXSSFColor){
			byte[] rgb = fillForegroundXSSFColor.getRGB();
			if(null!=rgb){
				// Background colour comes from xssfColorHex, which gives "#000000" when the fill
				// has no RGB value.
				String bgcolor= "#"+String.format("%02X",rgb[0])+String.format("%02X",rgb[1])+String.format("%02X",rgb[2]);
				assist.put("bgcolor",xssfColorHex(fillForegroundXSSFColor));
			}
		}
		assist.put("font",font);

		return assist;
	}

	/**
	 * 通过hssfColor 获取rgb格式的颜色编码
	 */
	public  String hssfColorHex(short hssfColor, HSSFWorkbook hssfWorkBook) {
		// Looks up the index in the workbook's custom palette and formats its triplet as #RRGGBB,
		// so (255,0,0) gives "#FF0000"; an unknown index or a triplet that is not three long gives
		// "#000000".
		HSSFColor color = hssfWorkBook.getCustomPalette().getColor(hssfColor);
		if (color != null) {
			short[] rgb = color.getTriplet();
			if (rgb.length == 3) {
				int r = rgb[0];
				int g = rgb[1];
				int b = rgb[2];
				return "#" + String.format("%02X", r) +
						String.format("%02X", g) +
						String.format("%02X", b);
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}

	/**
	 * 通过XSSFColor 获取rgb格式的颜色编码
	 */
	public String xssfColorHex(XSSFColor xssfColor) {
		if (xssfColor != null) {
			byte[] rgb = xssfColor.getRGB();
			if(null!=rgb){
				// %02X prints a negative byte as its unsigned value, so byte -1 gives "FF".
				return "#" + String.format("%02X",rgb[0]) +
						String.format("%02X",rgb[1])  +
						String.format("%02X",rgb[2])  ;
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}
	/**
     * 判断excel名字是否重复
     * @param jimuReport
     * @return
     */
	@Override
    public boolean excelQueryName(JimuReport jimuReport) {
    	//true为没有
    	Boolean QueryStatus=false;
    	Integer excelQueryName = 0;
    	if(oConvertUtils.isNotEmpty(jimuReport.getId())) {
    		JimuReport jimuReportName = reportDao.get(jimuReport.getId());
    		//判断是否是修改，如果名字不一样，判断是否数据库中是否有重复名字
    		if(jimuReportName!=null && jimuReportName.getName()!=null) {
    			if(!jimuReportName.getName().equals(jimuReport.getName())) {
    				excelQueryName = reportDao.excelQueryName(jimuReport.getName());
    				if(excelQueryName==0) {
    					//true表示不重复
        				QueryStatus=true;
    				}
        		}else {
        			QueryStatus=true;
        		}
    		}else {
    			excelQueryName = reportDao.excelQueryName(jimuReport.getName());
    			if(excelQueryName==0) {
    				//true表示不重复
    				QueryStatus=true;
    			}
    		}
    	}else {
    		excelQueryName = reportDao.excelQueryName(jimuReport.getName());
    		if(excelQueryName==0) {
				//true表示不重复
				QueryStatus=true;
    		}
    	}
		return QueryStatus;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void reportCopy(JimuReport jimuReport) {
		JimuReport JimuReport1 = reportDao.get(jimuReport.getId());
		if(JimuReport1!=null) {
			// 生成一个新的ID
			JimuReport1.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			Random random = new Random();
			// nextInt(9999) gives 0 to 9998, padded to four digits, so 42 becomes "0042".
			int fourDigitNumber = random.nextInt(9999);
			String formattedDigitNumber = String.format("%04d", fourDigitNumber);
			String newCode = "";
			String newName = "";
			//如果没有副本则创建，如果包含则把最后的数字换掉
			if (JimuReport1.getName().indexOf("副本") == -1) {
				newCode = JimuReport1.getCode()+formattedDigitNumber;
				newName = JimuReport1.getName() + "副本"+formattedDigitNumber;
			} else {
				newCode = JimuReport1.getCode().substring(0, 14)+formattedDigitNumber;
				newName = JimuReport1.getName().substring(0, JimuReport1.getName().indexOf("副本")) + "副本"+formattedDigitNumber;
			}
			JimuReport1.setName(newName);
			JimuReport1.setCode(newCode);
			// 设置为不是模板
			JimuReport1.setTemplate(0);
			JimuReport1.setCreateBy(jimuReport.getCreateBy());
			JimuReport1.setCreateTime(jimuReport.getCreateTime());
			JimuReport1.setViewCount(0L);
			JimuReport1.setUpdateTime(null);
			JimuReport1.setUpdateBy(null);
			reportDao.insert(JimuReport1);
		}
		//设计副本数据库备份
		List<JmReportDb> jmReportDbs= reportDbDao.selectList(jimuReport.getId());
		if(jmReportDbs.size()>0){
			for(JmReportDb jmReportDb : jmReportDbs){
				//数据集字段表
				List<JmReportDbField> field= dbFieldDao.listByDbId(jmReportDb.getId());
				//数据集参数表
				List<JmReportDbParam> params= dbParamDao.list(jmReportDb.getId());
				jmReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				jmReportDb.setJimuReportId(JimuReport1.getId());
				//数据集表
			    reportDbDao.insert(jmReportDb);
				if(field.size()>0) {
					for (JmReportDbField fields : field) {
						fields.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						//关联新的数据集表
						fields.setJimuReportDbId(jmReportDb.getId());
						//数据集字段表
						dbFieldDao.insert(fields);
					}
				}
				if(params.size()>0){
					for (JmReportDbParam param : params) {
						param.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						//关联新的数据集表
						param.setJimuReportHeadId(jmReportDb.getId());
						dbParamDao.insert(param);
					}
				}
			}
		}
		//设计副本的数据库链接表备份
		List<JimuReportLink>  linkDataList=jimuReportLinkDao.getLinkDataByReportId(jimuReport.getId());
		//数据库数据链接表
		if(!oConvertUtils.isEmptyIterable(linkDataList)){
			for(JimuReportLink jimuReportLink : linkDataList){
				// Only type-4 links are copied; they refer to data sets by code, and codes stay
				// the same in the copy.
				if("4".equals(jimuReportLink.getLinkType())){
					jimuReportLink.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					jimuReportLink.setReportId(JimuReport1.getId());
					jimuReportLinkDao.insert(jimuReportLink);
				}
			}
		}
	}
	
	/**
	 * 判断单元格是否位于合并区域内，并记录该合并区域
	 *
	 * @param sheet
	 * @param rowIndex
	 * @param cellIndex
	 * @param merges
	 * @return
	 */
    private MergedResult findMergedRegion(Sheet sheet, int rowIndex, int cellIndex,List merges) {
        // Linear scan of every merged region for each cell; the first region containing the cell
        // is used, and its range string is added to merges only once.
        int sheetMergeCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress mergedRegion = sheet.getMergedRegion(i);
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();
            int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            if (rowIndex >= firstRow && rowIndex <= lastRow) {
                if (cellIndex >= firstColumn && cellIndex <= lastColumn) {
                	String mergeStr=mergedRegion.formatAsString();
                	if(!merges.contains(mergeStr)) {
                		merges.add(mergeStr);
                	}
                	  return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
                }
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }


    /**
     * Calls a data set's API and returns dataList, linkList, total and count; all parsing errors
     * come back as a JimuReportException.
     */
    private Map callApi(JmReportDb jReportDb, String token, JSONObject params) {
		String apiUrl = jReportDb.getApiUrl();
		Map user = new HashMap<>();
		if(oConvertUtils.isNotEmpty(token)){
			user = jimuTokenClient.getUserInfo(token);
		}
		// Base-path and user placeholders are resolved first, then any ${...} still left is
		// deleted so optional parameters that were not supplied vanish from the URL.
		apiUrl = DateFormatUtil.replaceBasePath(apiUrl, user, jmBaseConfig.getApiBasePath());
		apiUrl = DateFormatUtil.cleanUrl(apiUrl);
		log.info("  原始 apiUrl=" + apiUrl);
        //替换成为空的参数（参数非必填情况下需要处理）
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.info("  替换${} apiUrl=" + apiUrl);
		String jsonStr = "";
		// GET ("0") appends each parameter unless "name=" already occurs in the URL: "/api?x=1"
		// with {x:2, y:3} becomes "/api?x=1&y=3"; other methods post the parameters as the body.
		if("0".equals(jReportDb.getApiMethod())){
			//get
			for (String p : params.keySet()) {
				String v = params.getString(p);
				int index = apiUrl.indexOf(p + "=");
				if(index < 0){
					if(apiUrl.indexOf("?") > 0){
						apiUrl += "&" + p + "=" + v;
					}else{
						apiUrl += "?" + p + "=" + v;
					}

				}
			}
			apiUrl = DateFormatUtil.encodeUrl(apiUrl);
			apiUrl = DateFormatUtil.sendGet(apiUrl, token);
		}else{
			apiUrl = DateFormatUtil.sendPost(apiUrl, token, params);
		}
		JSONObject jsonObject =null;
		Map<String, Object> resultInfo = new HashMap<>();
		try{
			jsonObject = RegexMatches.parseResult(apiUrl);
			String str = "";
			String links = "";
			String total= "";
			String conut = "";

			String apiConvertKey = jReportDb.getApiConvert();
			// Without a converter the response's data, links, total and count are read; total and
			// count become "0" when present but null and stay empty when absent.
			if(oConvertUtils.isEmpty(apiConvertKey)){
				if(jsonObject.containsKey("data")){
					str = jsonObject.get("data").toString();
				}
				if(jsonObject.containsKey("links")){
					links = jsonObject.get("links").toString();
				}
				if(jsonObject.containsKey("total")){
					if(jsonObject.get("total")!=null){
						total = jsonObject.get("total").toString();
					}else{
						total = "0";
					}
				}

				if(jsonObject.containsKey("count")){
					if(jsonObject.get("count")!=null){
						conut = jsonObject.get("count").toString();
					}else{
						conut = "0";
					}
				}
			}else{
				//如果配置了转换器，则调用转换器接口ApiDataConvertAdapter获取数据
				Object bean = JimuSpringContextUtils.getBean(apiConvertKey);
				if(bean != null && bean instanceof ApiDataConvertAdapter){
					ApiDataConvertAdapter adapter = (ApiDataConvertAdapter)bean;
					str = adapter.getData(jsonObject);
					links= adapter.getLinks(jsonObject);
					total = adapter.getTotal(jsonObject);
					conut = adapter.getCount(jsonObject);
				}else{
					throw new JimuReportException("api转换器不识别，请确认!");
				}
			}

			// data and links must be JSON arrays of objects for these casts to hold.
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) JSONArray.parseObject(str,List.class);
			List<Map<String, Object>> linkList = (List<Map<String, Object>>) JSONArray.parseObject(links,List.class);

			resultInfo.put("dataList", dataList);
			resultInfo.put("linkList", linkList);
			resultInfo.put("total", total);
			resultInfo.put("count", conut);
		} catch (Exception e) {
			log.warn(e.getMessage(),e);
			throw new JimuReportException(e.getMessage());
		}
		return resultInfo;
	}

	/**
	 * 替换动态SQL的参数
	 */
	private String replaceDynSqlParams(JmReportDb jmReportDb, Map<String, String[]> parameter) {
		String sql = jmReportDb.getDbDynSql().replace("\n", " ");
		if(sql.contains("$")) {
			List<JmReportDbParam> paramList = dbParamDao.list(jmReportDb.getId());
			if(parameter.size() > 0 && !parameter.isEmpty()){
				for(String key : parameter.keySet()){
					String[] value = parameter.get(key);
					String joined = oConvertUtils.join(value, null, 0 , value.length);
					sql = sql.replace("${"+key+"}",joined);
				}
			}else{
				for (JmReportDbParam jmReportDbParam : paramList) {
					sql = sql.replace("${"+jmReportDbParam.getParamName()+"}",jmReportDbParam.getParamValue());
				}
			}
		}
		return sql;
	}
	
	/**
	 * All new values are read before any old key is removed, so a rule set {a→b, b→a} swaps the
	 * two values instead of losing one; renamed keys end up after the remaining keys.
	 */
	private JSONObject renameKeys(JSONObject jsonObject, Map<String, String> rules){  

        JSONObject new_obj=new JSONObject(true);  
  
        rules.forEach((k,v)->{  
            String key = k;  
            Object value = jsonObject.get(key);  
            new_obj.put(v, value);  
        });    
        
        rules.forEach((k,v)->{  
            String key = k;  
            jsonObject.remove(key);  
        });  
        for( String key : new_obj.keySet()){  
            jsonObject.put(key, new_obj.get(key));  
        }  
        return jsonObject;  
    }  
   
	/**
	 * Parses each non-empty key other than "NaN" as an integer and rebuilds an insertion-ordered
	 * object, so "10" sorts after "9"; any other non-numeric key throws NumberFormatException.
	 */
	private JSONObject sortRowsByIndex(JSONObject rowsTemp){
		List<Integer> list = new ArrayList<Integer>();
		for (String key : rowsTemp.keySet()) {
			if(oConvertUtils.isNotEmpty(key) && !"NaN".equals(key)){
				list.add(Integer.parseInt(key));
			}
		}
		Collections.sort(list);
		JSONArray arr = new JSONArray();
		JSONObject rowsTemp_ = new JSONObject(true);
		for(Integer key :list) {
			JSONObject o = rowsTemp.getJSONObject(key+"");
			arr.add(o);
			rowsTemp_.put(key+"", o);
		}
		return rowsTemp_;
	}

	/**
	 * Keys that differ only in case collapse into one; which value survives depends on the source
	 * map's iteration order.
	 */
	public static Map<String, Object> lowerCaseKeys(Map<String, Object> originalMap) {
	    Map<String, Object> lowercaseMap = new HashMap<>();
	    if (originalMap == null || originalMap.isEmpty()) {
	        return lowercaseMap;
	    }

	    for (String key : originalMap.keySet()) {
	        String lowercaseKey = key.toLowerCase();
	        Object value = originalMap.get(key);
	        lowercaseMap.put(lowercaseKey, value);
	    }

	    return lowercaseMap;
	}

	/**
	 * 判断是否为空行
	 * @param row
	 * @return
	 */
	public static boolean isRowBlank(Row row) {
		if (row == null) {
			return true;
		}
		// getLastCellNum is one past the last cell, and both bounds are -1 for a row without
		// cells, so such a row counts as blank.
		for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
			Cell cell = row.getCell(i);
			if (cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 查询报表参数
	 * @param reportId
	 * @return
	 */
	@Override
	public List<JmReportDbParam> queryReportParam(String reportId) {
		return reportDao.queryReportParam(reportId);
	}
	
	/**
	 * 查询报表查询条件
	 * @param reportId
	 * @return
	 */
	@Override
	public List<QueryVO> getReportQueryInfo(String reportId, String params){
		List<QueryVO> queryInfo =null;
		List<JmReportDb> jmReportDbList= reportDbDao.selectList(reportId);
		String token = jimuTokenClient.getToken();
		Map user = new HashMap<>();
		if(oConvertUtils.isNotEmpty(token)){
			user = jimuTokenClient.getUserInfo(token);
		}
		if(jmReportDbList!=null && jmReportDbList.size()>0) {
			queryInfo = new ArrayList<QueryVO>();
			Set<String> flag = new HashSet<String>();
			List<String> columnList = new ArrayList<String>();
			Set<String> paramList = new HashSet<String>();
			for(JmReportDb jmReportDb : jmReportDbList) {
				String dbCode = jmReportDb.getDbCode();
				String dbChName = jmReportDb.getDbChName();
				List<JmReportDbField> reportDbFieldList = dbFieldDao.listByDbId(jmReportDb.getId());
				if(reportDbFieldList!=null && reportDbFieldList.size()>0) {
					for(JmReportDbField jmReportDbField: reportDbFieldList) {
						if(JmConst.FIELD_IS_QUERY.equals(jmReportDbField.getSearchFlag())) {
							String cloumnName = jmReportDbField.getFieldName();
							// A field name seen in an earlier data set is recorded in flag; after
							// the loop every entry with that name is marked duplicate, including
							// the first one.
							if(columnList.contains(cloumnName)){
								flag.add(cloumnName);
							}
							columnList.add(cloumnName);
							String cloumnTxt = jmReportDbField.getFieldText();
							Integer columnType = jmReportDbField.getSearchMode();
							String widgetType = jmReportDbField.getWidgetType();
							QueryVO vo = new QueryVO(cloumnName,cloumnTxt,widgetType,columnType,dbCode,dbChName);
							// Default values go through DateFormats.getDefaultValue together with
							// the current user's info, so a default can depend on the user.
							String dv = DateFormats.getDefaultValue(jmReportDbField.getSearchValue(),
									columnType, user);

							vo.setDefaultValue(dv);
							vo.setSort(jmReportDbField.getOrderNum());
							vo.setFormat(jmReportDbField.getSearchFormat());
							vo.setRealType(DateFormatUtil.getRealType(widgetType, jmReportDbField.getSearchFormat()));
							vo.setDictList(queryQueryDictList(jmReportDb,jmReportDbField,null,params));
							vo.setDictCode(jmReportDbField.getDictCode());
							applyLoadTree(vo, jmReportDbField.getExtJson());
							queryInfo.add(vo);
						}
					}
				}

				//参数查询条件，同名参数去重
				List<JmReportDbParam> querySerachParam = dbParamDao.querySearchParam(jmReportDb.getId());
				if(querySerachParam!=null && querySerachParam.size()>0) {
					for(JmReportDbParam queryInfos : querySerachParam) {

						String paramName =queryInfos.getParamName();
						// Parameters with the same name in several data sets appear once, taken
						// from the first set in list order.
						if(queryInfos.getSearchFlag()==JmConst.FIELD_IS_QUERY) {
							if(paramList.contains(paramName)){
								continue;
							}else {
								paramList.add(paramName);
							}
							String cloumnTxt = queryInfos.getParamTxt();
							String dictCode = queryInfos.getDictCode();
							Integer columnType = queryInfos.getSearchMode();
							// A parameter without a search mode is treated as mode 1, and one
							// without a widget type as "String".
							if(columnType == null) {
								columnType = 1;
							}
							String widgetType = queryInfos.getWidgetType();
							//字符串类型自定义参数没有类型
							if(widgetType == null || "".equals(widgetType)){
								widgetType = "String";
							}
							QueryVO vo = new QueryVO(paramName,cloumnTxt,widgetType,columnType,dbCode,dbChName);


							String paramValue = DateFormats.getDefaultValue(queryInfos.getParamValue(), columnType, user);
							vo.setDefaultValue(paramValue);
							vo.setParamSearch(true);
							vo.setSort(queryInfos.getOrderNum());
							vo.setFormat(queryInfos.getSearchFormat());
							vo.setRealType(DateFormatUtil.getRealType(widgetType, queryInfos.getSearchFormat()));
							List<JmDictModel> dictList = queryDictListByCode(dictCode, paramName, null, jmReportDb.getDbSource());
							vo.setDictList(dictList);
							vo.setDictCode(queryInfos.getDictCode());
							applyLoadTree(vo, queryInfos.getExtJson());
							queryInfo.add(vo);
						}
					}
				}
			}
			//获取查询条件名重复的字段名
			if(queryInfo.size()>0) {
				for(QueryVO vo : queryInfo) {
					if(flag.contains(vo.getName())) {
						vo.setDuplicate(true);
					}
				}
			}
		}
		if(queryInfo!=null && queryInfo.size()>0) {
			Collections.sort(queryInfo);
		}
		return queryInfo;
	}

	/**
	 * 增加 "加载树形数据的响应接口" 的字段
	 * <p>
	 *     用于返显树形下拉框的值
	 * </p>
	 * @param vo
	 * @param extJson
	 */
	private void applyLoadTree(QueryVO vo, String extJson) {
		if (oConvertUtils.isNotEmpty(extJson)){
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object loadTree = jsonObject.get("loadTree");
			if (oConvertUtils.isNotEmpty(loadTree)){
				loadTree = DateFormatUtil.replaceBasePath(loadTree.toString(), null, jmBaseConfig.getApiBasePath());
				vo.setLoadTree(loadTree.toString());
			}

		}
	}

	/**
	 * 根据字典编码或地址返回字典集合
	 * @param dictCode 编码或地址
	 * @param fieldName 查询key
	 * @param text 查询value
	 * @param dbSource
	 * @return
	 */
	@Override
	public List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource) {
		List<JmDictModel> dictData = null;
		if(dictCode != null && !"".equals(dictCode)){
			dictCode = DateFormatUtil.replaceBasePath(dictCode, null, jmBaseConfig.getApiBasePath());
			if(dictCode.contains("http")) {
				dictData = fetchDictFromUrl(dictCode, fieldName);
			}else if(dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0){
				//字典sql去重，并按text/value取值
				dictCode = "SELECT distinct dict.text,dict.value FROM (" + dictCode + ") dict";
				if(oConvertUtils.isNotEmpty(text)){
					dictCode += " WHERE dict.value like '%" + text.replace("'", "''") + "%'";
				}

				// A named source returns every matching row, while the built-in connection returns
				// only the first page of 10.
				if(oConvertUtils.isNotEmpty(dbSource)){
					List<Map<String, Object>>  dbData = jmreportDynamicDbUtil.findList(dbSource, dictCode);
					dictData = toDictModels(dbData);
				}else{
					dictData = reportDao.queryDictBySqlPage(dictCode, 1, 10).getResults();
				}
			}else{
				dictData = dictService.queryDictItemsByCode(dictCode);
			}
		}
		return dictData;
	}
	
	@Override
	public List<JmDictModel> queryQueryDictList(JmReportDb jmReportDb,JmReportDbField temp,String text, String params) {
		
		String dictCode = temp.getDictCode();
		String widgetType = temp.getWidgetType();
		List<JmDictModel> dictData = null;
		Integer searchMode = temp.getSearchMode();
		if(dictCode != null && !"".equals(dictCode)){
			dictData = queryDictListByCode(dictCode, temp.getFieldName(), text, jmReportDb.getDbSource());
		}else if(searchMode!=null && (searchMode==3 || searchMode==4)) {//模糊查询 或者 下拉选值
			List<Map<String, Object>> list = new ArrayList<>();
			String dynamicSql = jmReportDb.getDbDynSql();
			if(oConvertUtils.isNotEmpty(dynamicSql)){
				JSONObject paramsObj = new JSONObject();
				if (oConvertUtils.isNotEmpty(params)) {
					//传入参数转对象
					paramsObj = JSONObject.parseObject(params);
				}
				//循环参数替换$code占位
				Set<String> stringSet = paramsObj.keySet();
				// Request parameters replace ${key} placeholders with their quotes doubled; user
				// placeholders, the FreeMarker pass with an empty model and clearVariables then
				// remove any "$" variables still left, so the SQL can run without a filled form.
				for (String key : stringSet) {
					String keyTxt = "${" + key + "}";
					if (dynamicSql.contains(key)) {
						Object val = paramsObj.get(key);
						String sqlVal = val == null ? "" : val.toString().replace("'", "''");
						dynamicSql = dynamicSql.replace(keyTxt, sqlVal).replace("'"+keyTxt+"'", sqlVal);
					}
				}
				
				Map map = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				dynamicSql = DateFormatUtil.replaceUserParams(dynamicSql, map);
				dynamicSql = FreeMarkerUtils.parseTemplate(dynamicSql,new HashMap());
				dynamicSql = DateFormatUtil.clearVariables(dynamicSql, "\\$");

				dynamicSql = "SELECT distinct dict."+temp.getFieldName()+" FROM (" + dynamicSql + ") dict ";
				
				if(oConvertUtils.isNotEmpty(text)){
					dynamicSql = dynamicSql+" WHERE dict."+temp.getFieldName()+" like '%"+text.replace("'", "''")+"%'";
				}

				if(oConvertUtils.isNotEmpty(jmReportDb.getDbSource())){
					try {
						String tbName = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(jmReportDb.getDbSource()).getDbUrl();
						// At most selectShowTotal rows are read, from the first page; a failure on
						// a named source is logged and leaves an empty option list.
						String createPageSql = MiniDaoUtil.createPageSql(tbName, dynamicSql, 1, jmBaseConfig.selectShowTotal);
						list = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(), createPageSql);
					} catch (Exception e) {
						log.warn(e.getMessage(),e);
					}
				}else{
					list = reportDbDao.selectPageBySql(dynamicSql, 1, jmBaseConfig.selectShowTotal).getResults();
				}
			
				dictData = extractDictFromData(temp, list);
				// 查询条件为日期或者日期时间时，下拉框的值只保留前19位
				if (null != dictData && ("date".equals(widgetType) || "datetime".equals(widgetType))) {
					for (JmDictModel dict : dictData) {
						if (dict.getValue().length() > 19) {
							String v = dict.getValue().toString();
							dict.setValue(v.substring(0, 19));
							dict.setText(v.substring(0, 19));
						}
					}
				}
			}
		}
		return dictData;
	}

	/**
	 * 依据表字段获取字典集合
	 * <p>
	 *    dictCode为sql时，执行sql获取；否则按字典编码从字典表获取
	 * </p>
	 * @param dbField
	 * @param dbSource data source.
	 * @return
	 */
	@Override
	public List<JmDictModel> getDictListByCode(JmReportDbField dbField, String dbSource) {
		String dictCode = dbField.getDictCode();
		List<JmDictModel> dictCodeList = null;
		if(dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0){
			if(oConvertUtils.isNotEmpty(dbSource)){
				List<Map<String, Object>>  dbData = jmreportDynamicDbUtil.findList(dbSource, dictCode);
				dictCodeList = toDictModels(dbData);
			}else{
				dictCodeList = reportDao.queryDictBySql(dictCode);
			}
		}else{
			dictCodeList = dictService.queryDictItemsByCode(dictCode);
		}
		return dictCodeList;
	}
	
	/**
	 * 根据地址获取字典
	 * @param field
	 * @return
	 */
	public List<JmDictModel> getDictListByField(JmReportDbField field){
		String dictCode = field.getDictCode();
		List<JmDictModel> list = fetchDictFromUrl(dictCode, field.getFieldName());
		return list;
	}
	
	/**
	 * 添加图表
	 */
	@Override
	public JSONObject addChart(String type) {
		JSONObject  json = null;
		try {
			//获得资源
			String path = "static/jmreport/desreport_/chartjson/" + type +".json";
				 
			//转换并解析
			byte[] byteArray = FileCopyUtils.copyToByteArray(new ClassPathResource(path).getInputStream());
			String chartJson = new String(byteArray);
			JSONObject sonJSON = JSON.parseObject(chartJson);
			return sonJSON;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * 创建报表
	 */
	@Override
	public JimuReport excelCreate(JimuReport jimuReport) {
		Date d = new Date();
		jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
		jimuReport.setUpdateTime(d);
		if(oConvertUtils.isNotEmpty(jimuReport.getId())) {
			jimuReport.setUpdateBy(jimuReport.getCreateBy());
			reportDao.update(jimuReport);
		}else {
			jimuReport.setCreateTime(d);
			reportDao.insert(jimuReport);
		}
		return jimuReport;
	}
	
	/**
	 * 获取前端需要的JSONobj数据
	 */
	@Override
	public Result<JimuReport> show(String id,String params, String dbCode) {
		JSONObject jsonObject = new JSONObject();
		boolean isRead = false;
		if(oConvertUtils.isNotEmpty(params)) {
			 jsonObject = JSON.parseObject(params);
			 String onlyPageData = jsonObject.getString("onlyPageData");
			 // onlyPageData "1" makes getDataById reload only the paged data sets.
			 if("1".equals(onlyPageData)) {
				isRead = true; 
			 }
		}
		log.debug("============EXCEL JSON数据查询==========");
		JimuReport jimuReport = reportDao.get(id);
		String str = jimuReport.getJsonStr();
		applyFirstLoadPageSize(jsonObject, str);
		Map<String, Object> reportData = getDataById(jimuReport, jsonObject, isRead, dbCode);

		//补充末尾空白列表行
		fillBlankRows(str,reportData);

		jimuReport.setDataList(reportData);
		log.debug("====配置的json字符串==="+jimuReport.getJsonStr());
		jimuReport.setJsonStr(ReportUtil.replaceParams(ReportUtil.fillData(reportData, str), (JSONObject) reportData.get("replaceParams")));
		RenderInfo renderInfo = new RenderInfo(jimuReport);
		renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
		Result<JimuReport> ret = renderWithHandlers(renderInfo);

		DateFormats.processResult(ret);
		
		return ret;
	}

	/**
	 * 首次加载预览时，数据列表的分页条数从json中取值
	 * @param jsonObject
	 * @param str
	 */
	private void applyFirstLoadPageSize(JSONObject jsonObject, String str) {
		if(jsonObject.containsKey("jmViewFirstLoad") && "1".equals(jsonObject.getString("jmViewFirstLoad"))){
			// 从json中取值
			JSONObject jsonObj = JSONObject.parseObject(str);
			if(jsonObj.containsKey("rpbar")){
				JSONObject rpbar = jsonObj.getJSONObject("rpbar");
				if(rpbar.containsKey("pageSize")){
					Integer pageSize = rpbar.getInteger("pageSize");
					if(!(pageSize==null||"".equals(pageSize))){
						jsonObject.put("pageSize",pageSize);
					}
				}
			}
		}
	}

	/*
		按配置的行数补齐数据集末尾的空白行
	 */
	private void fillBlankRows(String jsonJm, Map<String, Object> reportData) {
		JSONObject jsonJmObj = JSON.parseObject(jsonJm);
		if (jsonJmObj.containsKey("completeBlankRowList")) {
			JSONArray completeBlankRowList = jsonJmObj.getJSONArray("completeBlankRowList");
			if (completeBlankRowList.size() > 0) {
				Set<String> reportDataKeys = reportData.keySet();
				for (String reportDataKey : reportDataKeys) {
					JSONObject singleSetting = null;
					for (int i = 0; i < completeBlankRowList.size(); i++) {
						JSONObject tempSetting = completeBlankRowList.getJSONObject(i);
						if (tempSetting.getString("db").equals(reportDataKey)) {
							singleSetting = tempSetting;
							break;
						}
					}
					if (singleSetting != null) {
						Integer rowInfo = singleSetting.getInteger("rows");
						if (rowInfo != null && rowInfo.intValue() > 0) {
							Object obj = reportData.get(reportDataKey);
							// The "expData" and "replaceParams" entries are not ReportDbInfo, so
							// they are skipped even if a setting names them.
							if (obj instanceof ReportDbInfo) {
								ReportDbInfo reportDbInfo = (ReportDbInfo) obj;
								List<Map<String, Object>> list = reportDbInfo.getList();
								int len = list.size();
								JSONObject tempJsonObj = new JSONObject();
								if (list == null) {
									list = new ArrayList<>();
								} else if (len != 0) {
									// Blank rows copy the first row's keys with empty strings; one
									// shared object is added for all padding rows.
									Map<String, Object> itemMap = list.get(0);
									Set<String> keys = itemMap.keySet();
									for (String key : keys) {
										tempJsonObj.put(key, "");
									}
								}
								int mod = len % rowInfo.intValue();
								if (mod > 0 || len == 0) {
									mod = rowInfo.intValue() - mod;
									while (mod > 0) {
										list.add(tempJsonObj);
										mod--;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 调用支持当前渲染信息的handler进行渲染
	 * @param renderInfo
	 * @return
	 */
	private Result<JimuReport> renderWithHandlers(RenderInfo renderInfo) {
		if(oConvertUtils.isNotEmpty(renderHandlerMap)){
			Collection<BaseRenderHandler> handlers = renderHandlerMap.values();
			for (BaseRenderHandler handler : handlers) {
				if (handler.support(renderInfo)) {
					JimuReport report = renderInfo.getReport();
					JSONObject reportJ = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);

					// Zone cells are taken out of the layout before the main render and rendered
					// on their own afterwards, so the main render never sees them.
					JSONArray zonedEditionList = extractZonedEditions(renderInfo, reportJ, report);
					handler.beforeRender(renderInfo);
					Result<JimuReport> rr = handler.render(renderInfo);
					mergeZonedRows(zonedEditionList, rr, handler, renderInfo, reportJ, report);
					if (oConvertUtils.isNotEmpty(rr)) {
						return rr;
					}
					Result.OK(renderInfo.getReport());
				}
			}
		}
		return Result.OK(renderInfo.getReport());
	}

	/**
	 * 提取区域版块
	 * @param renderInfo
	 * @param reportJ
	 * @param report
	 * @return
	 */
	private JSONArray extractZonedEditions(RenderInfo renderInfo, JSONObject reportJ, JimuReport report) {
		JSONArray zonedEditionList = reportJ.getJSONArray("zonedEditionList");
		if (oConvertUtils.isNotEmpty(zonedEditionList)) {
			JSONObject rowsArr = reportJ.getJSONObject("rows");
			for (Object o : zonedEditionList) {
				JSONObject jsonObjects = new JSONObject(true);

				JSONObject obj = (JSONObject) o;
				Integer sri = obj.getInteger("sri");
				Integer eri = obj.getInteger("eri");
				Integer sci = obj.getInteger("sci");
				Integer eci = obj.getInteger("eci");

				if (sri >= 0) {
					for (int i = sri; i <= eri; i++) {
						JSONObject rowObj = rowsArr.getJSONObject(i + "");
						if (oConvertUtils.isNotEmpty(rowObj)) {
							JSONObject cellObj = new JSONObject(true);
							for (int j = sci; j <= eci; j++) {
								JSONObject cells = rowObj.getJSONObject("cells");
								if (oConvertUtils.isNotEmpty(cells)) {
									JSONObject cellVal = cells.getJSONObject(j + "");
									cellObj.put(j + "", cellVal);
									// Removing the cells here is what keeps them out of the main
									// render; the report's JSON string is rewritten from the
									// changed object.
									cells.remove(j + "");
								}
							}
							JSONObject jx = new JSONObject(true);
							jx.put("cells", cellObj);
							jsonObjects.put(i + "", jx);
						}
					}
				}
				String s = JSONUtils.toJSONString(jsonObjects);
				obj.put("jsons", s);
			}
			reportJ.put("rows", rowsArr);
			String js = JSONUtils.toJSONString(reportJ);
			report.setJsonStr(js);
			renderInfo.setReport(report);
		}
		renderInfo.setZonedEditionList(zonedEditionList);
		return zonedEditionList;
	}

	/**
	 * 逐个渲染区域版块，并把结果合并回报表行
	 * @param zonedEditionList
	 * @param rr
	 * @param handler
	 * @param renderInfo
	 * @param reportJ
	 * @param report
	 */
	private void mergeZonedRows(JSONArray zonedEditionList, Result<JimuReport> rr, BaseRenderHandler handler, RenderInfo renderInfo, JSONObject reportJ, JimuReport report) {
		if (oConvertUtils.isNotEmpty(zonedEditionList)) {
			String result =rr.getResult().getJsonStr();
			JSONObject jsonresult =  JSONObject.parseObject(result, Feature.OrderedField);
			JSONObject rowsArrr = jsonresult.getJSONObject("rows");
			for(Iterator it =zonedEditionList.iterator(); it.hasNext();){
				JSONObject obj = (JSONObject) it.next();
				String s = obj.getString("jsons");
				Integer sri = obj.getInteger("sri");
				Integer eri = obj.getInteger("eri");
				JimuReport r = new JimuReport();
				// The zone render works on a property copy of the report, so replacing its rows
				// does not touch the main report's JSON.
				BeanUtils.copyProperties(report,r);
				String originalJsonStr = r.getJsonStr();
				JSONObject originalReportJ = JSONObject.parseObject(originalJsonStr,Feature.OrderedField);
				originalReportJ.put("rows",s);
				String jsonstr = originalReportJ.toString();
				r.setJsonStr(jsonstr);
				renderInfo.setReport(r);

				handler.beforeRender(renderInfo);
				Result<JimuReport> render = handler.render(renderInfo);
				JimuReport report1 = render.getResult();
				String tempJsonStr =report1.getJsonStr();
				JSONObject tempReportJ = JSONObject.parseObject(tempJsonStr, Feature.OrderedField);
				JSONObject rowsArr = tempReportJ.getJSONObject("rows");

				//合并填充
				if (oConvertUtils.isNotEmpty(rowsArr)) {
					Iterator<Map.Entry<String, Object>> iterator = rowsArr.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> next = iterator.next();
						String key = next.getKey().toString();
						Object value = next.getValue();
						if (value instanceof JSONObject) {
							JSONObject property = ((JSONObject) value).getJSONObject("cells");
							JSONObject objSub = rowsArrr.getJSONObject(key);
							if (oConvertUtils.isNotEmpty(objSub)) {
								JSONObject objSubCells = objSub.getJSONObject("cells");
								// putAll lets zone cells overwrite main cells at the same column
								// index in that row.
								objSubCells.putAll(property);
							}else{
								rowsArrr.put(key,value);
							}
						}
					}
					reportJ.put("rows", rowsArrr);
					report.setJsonStr(JSONUtils.toJSONString(reportJ));
					renderInfo.setReport(report);
				}
			}
		}
	}
	
	/**
	 * 保存报表配置
	 */
	@Override
	public JimuReport saveReport(JSONObject jsonObject, HttpServletRequest request) {
		String username = jimuTokenClient.getUsername(request);
		log.debug("============EXCEL JSON数据正在保存==========");
		String excel_config_id = jsonObject.getString("excel_config_id");
		JimuReport jimu = new JimuReport();
		if(oConvertUtils.isEmpty(excel_config_id)) {
			jimu.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			jimu.setIsRefresh(false);
			return jimu;
	    } 
		JimuReport jimuReport = reportDao.get(excel_config_id);

		JSONObject designerObj = jsonObject.getJSONObject("designerObj");
		String name = "";
		String type = "";
		if(designerObj!=null) {
			name = designerObj.getString("name");
			type = designerObj.getString("type");
			// designerObj supplies the name and type and is removed before the rest is stored as
			// the layout JSON.
			jsonObject.remove("designerObj");
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss"); 
		// New reports get the current time as a 14-character yyyyMMddHHmmss code, the length
		// reportCopy relies on when trimming copy codes.
		String code = sdf.format(new Date());
		
		if(jimuReport == null ) {
			jimuReport = new JimuReport();
			jimuReport.setId(excel_config_id);
			jimuReport.setCode(code);
			jimuReport.setViewCount(0L);
			jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
			jimuReport.setTemplate(JmConst.TEMPLATE_FLAG_0);
			jimuReport.setJsonStr(jsonObject.toJSONString());
			jimuReport.setName(name);
			jimuReport.setType(type);
			jimuReport.setCreateBy(username);
			Date d = new Date();
			jimuReport.setCreateTime(d);
			jimuReport.setUpdateTime(d);
			jsonObject.remove("excel_config_id");
			reportDao.insert(jimuReport);
			// After an insert, an empty bean with isRefresh true is returned instead of the saved
			// report.
			jimuReport = new JimuReport();
			jimuReport.setIsRefresh(true);
		}else {
			//否则是修改
			jimuReport.setName(name);
			jimuReport.setType(type);
			jimuReport.setUpdateBy(username);
			jimuReport.setUpdateTime(new Date());
			jimuReport.setJsonStr(jsonObject.toJSONString());
			log.info("保存设计，saas: "+jmBaseConfig.getSaas());
			// In SaaS mode with a token, only the creator may overwrite a report; anyone else gets
			// "保存失败！".
			if(jmBaseConfig.getSaas() && oConvertUtils.isNotEmpty(jimuTokenClient.getToken())){
				//saas模式下只有创建人可以保存
				String username1 = jimuTokenClient.getUsername(request);
				if(!jimuReport.getCreateBy().equals(username1)){
					throw new JimuReportException("保存失败！");
				}else{
					reportDao.update(jimuReport);
				}
			}else{
				reportDao.update(jimuReport);
			}
			jimuReport.setIsRefresh(false);
		}
		return jimuReport;
	}
	
	/**
	 * 字典编码替换
	 * @param list
	 */
	@Override
	public void replaceDbCode(JmReportDb jmReportDb, List<Map<String, Object>> list) {
		String dbId = jmReportDb.getId();
		if(oConvertUtils.isNotEmpty(dbId)){
			// 本地字典翻译
			List<JmReportDbField> jmReportDbFieldList = dbFieldDao.listByDbIdNotNull(dbId);
			for (JmReportDbField dbField : jmReportDbFieldList) {
				List<JmDictModel> dictListData = null;
				String dictCode = dbField.getDictCode();
				dictCode = DateFormatUtil.replaceBasePath(dictCode, null, jmBaseConfig.getApiBasePath());
				if (dictCode.contains("http")) {
					//远程api字典
					dbField.setDictCode(dictCode);
					dictListData = getDictListByField(dbField);
				} else {
					dictListData = getDictListByCode(dbField, jmReportDb.getDbSource());
				}
				// Values with no matching item, and null or empty values, are left as they are.
				for (Map<String, Object> map : list) {
					Object code = map.get(dbField.getFieldName());
					String value = code == null ? null : code.toString();
					List<JmDictModel> collect = new ArrayList<>();
					if (oConvertUtils.isNotEmpty(value) && null != dictListData) {
						collect = dictListData.stream().filter(dictModel -> value.equals(dictModel.getValue())).collect(Collectors.toList());
					}
					if (collect.size() > 0) {
						map.replace(dbField.getFieldName(), collect.get(0).getText());
					}
				}
			}
		}
	}


	/**
	 * 根据用户查询用户模板
	 */
	@Override
	public List<JimuReport> getReportByUser(String username,String reportId) {
		return reportDao.getReportByUser(username,reportId);
	}

	/**
	 * 获取图表数据
	 */
	@Override
	public JSONObject getCharData(String id, String charName, String params, String token) {
		JSONObject data = new JSONObject();
		JimuReport jimureport = reportDao.get(id);

		Object chartList =  JSONObject.parseObject(jimureport.getJsonStr()).get("chartList");
		//解析chartList，获取config及extData（拼接参数）
		JSONObject chart = new JSONObject();
		if(chartList!=null){
			JSONArray jsonchartList = JSONArray.parseArray(chartList.toString());
			for(int i=0;i<jsonchartList.size();i++){//循环图表集合
				Object layerId = jsonchartList.getJSONObject(i).get("layer_id");
				if (layerId!=null && charName.equals(layerId.toString())){
					chart = jsonchartList.getJSONObject(i);
				}
			}
		}
		if(chart != null){
			Object config =  chart.get("config");
			Object extData =  chart.get("extData");
			data.put("config", config);
			data.put("extData", extData);
			if(extData != null){
				JSONObject extObj = JSONObject.parseObject(extData.toString());
				String dbCode = String.valueOf(extObj.get("dbCode"));
				//根据查询配置匹配对应数据集
				String chartData = queryFirstValue(id, dbCode, params, token);
				data.put("dataList", chartData);
				return data;
			}
		}
		return null;
	}

	@Override
	public JimuReport getById(String id) {
		return reportDao.get(id);
	}

	@Override
	public Integer updateById(JimuReport jr) {
		return reportDao.update(jr);
	}

	/**
	 * 更新查询次数
	 */
	@Override
	public int updateViewCount(String id ) {
		return reportDao.updateViewCount(id);
	}

	/**
	 * 查询图表对应数据集的数据
	 * @param id
	 * @param dbCode
	 * @param params 参数数组
	 * @return
	 */
	private String queryFirstValue(String id, String dbCode, String params,String token) {
		//查询数据集参数
		JmReportDb jmReportDb = reportDbDao.getReportDb(id,dbCode);
		JSONArray jsonParams  = JSONArray.parseArray(params);
		Map<String,Object>  method3Params = new HashMap<>();
		JSONObject method1Params = new JSONObject();
		for (Object object : jsonParams) {
			if(object instanceof JSONObject){
				JSONObject paramObject = JSONObject.parseObject(object.toString());
				for(String key:paramObject.keySet()){
					String value = paramObject.getString(key);
					method3Params.put(key,value);
					method1Params.put(key,value);
				}
			}
		}
		String dbType = jmReportDb.getDbType();
		if(dbType.equals("0")) {//SQL类型
			String baseSql = getBaseSql(jmReportDb,method1Params);
			if(oConvertUtils.isNotEmpty(jmReportDb.getDbSource())){
				List<Map<String, Object>> list =  new ArrayList<>();
				try {
					list = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(), baseSql);
				} catch (Exception e) {
					log.warn(e.getMessage(),e);
				}
				return listToJsonLines(list);
			} else {
				return listToJsonLines(reportDbDao.selectListBySql(baseSql));
			}
		} else {//API类型
			JSONObject jsonParam = new JSONObject();
			String param2sql = FreeMarkerUtils.parseTemplate(jmReportDb.getApiUrl(),method3Params);
			param2sql = param2sql.replace("'","");
			jmReportDb.setApiUrl(param2sql);
			Map<String, Object> resultInfo = callApi(jmReportDb, token, jsonParam);
			Object object = resultInfo.get("dataList");
			if(oConvertUtils.isNotEmpty(object)){
				return String.valueOf(object);
			}
		}
		return null;
	}

	/**
	 * 计算当前数据集的表达式值
	 * @param jReportDb
	 * @param baseSql
	 * @param fieldSql
	 * @param list
	 */
	private void evalExpressions(JmReportDb jReportDb, String baseSql,String fieldSql, List<JmExpression> list) {
		
		for(JmExpression exp: list) {
			if(jReportDb.getDbCode().equals(exp.getDbCode())) {
				//解析表达式全sql，返回askey表
				String sql  = exp.getFullSql(baseSql,fieldSql);
				log.info("---表达式sql:" +sql);
				if(oConvertUtils.isEmpty(jReportDb.getDbSource())){
					JmExpBacker expValue = reportDao.queryExpValue(sql);
					exp.setValue(expValue == null ? "" : expValue.getAskey());
				} else {
					// On a named source a failing query is logged and leaves an empty map, giving
					// the expression the value "".
					Map<String, Object> map = new HashMap<>();
					try {
						map = (Map<String, Object>) jmreportDynamicDbUtil.findOne(jReportDb.getDbSource(), sql);
					} catch (Exception e) {
						log.warn(e.getMessage(),e);
					}
					exp.setValue(map.get("askey") == null ? "" : map.get("askey").toString());
				}
			}
		}
	}

	/**
	 * 配置查询过滤条件，表达式，排序字段
	 * @param baseSql 基础sql
	 * @param fieldSql 字段sql
	 * @return executeSql
	 */
	private String applyFilterAndOrder(String baseSql,String fieldSql,String orderName) {
		String executeSql = baseSql;
		//查询条件不为空，则套一层查询
		if(fieldSql!=null && !"".equals(fieldSql)){
			executeSql = "select * from (" + executeSql + ") jeecg_rp_temp  where 1=1 " + fieldSql;
		}
		//排序条件不为空，则追加排序字段
		if(oConvertUtils.isNotEmpty(orderName)){
			String identifier = "order by";
			int orderIndex = executeSql.lastIndexOf(identifier);
			// An existing lowercase "order by" at the outer level is extended: "select * from t
			// order by a" with column b becomes "select * from t order by a,b"; one inside the
			// wrapped subquery is ignored and a new clause is appended.
			if(orderIndex < 0 || executeSql.indexOf(") jeecg_rp_temp", orderIndex) >= 0){
				//原sql没有order by或order by在子查询中的情况:直接追加
				executeSql = executeSql + " " + identifier + " " + orderName;
			}else {
				//原sql有order by的情况:提取原有orderCol 追加本次orderCol
				String sqlOrderCol = executeSql.substring(orderIndex + identifier.length());
				sqlOrderCol += "," + orderName;
				executeSql = executeSql.substring(0, orderIndex) + identifier + sqlOrderCol;
			}
		}
		return executeSql;
	}

	/**
	 * 配置字段sql
	 * @param jReportDb
	 * @param queryParam
	 * @return
	 */
	private String buildFieldSql(JmReportDb jReportDb,  JSONObject queryParam) {
		String dbKey = jReportDb.getDbCode();
		String dbSourceType = jReportDb.getDbSourceType();
		if(oConvertUtils.isNotEmpty(jReportDb.getDbSource())){
			JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.get(jReportDb.getDbSource());
			if(jmReportDataSource != null){
				dbSourceType = MiniDaoUtil.getDbType(jmReportDataSource.getDbUrl());
			}
		}
		List<JmReportDbField> listByDbIdFlag = dbFieldDao.listByDbIdFlag(jReportDb.getId());
		
		String fieldSql = null;
		if(listByDbIdFlag!=null && listByDbIdFlag.size()>0) {
			StringBuffer conditonSql = new StringBuffer();
			for(JmReportDbField jmReportDbField : listByDbIdFlag) {
				DateFormatUtil.appendFieldCondition(dbKey, dbSourceType, jmReportDbField, queryParam, conditonSql);
			}
			fieldSql = conditonSql.toString();
		}
		return fieldSql;
	}

	/**
	 * 获取基础sql（已经替换了参数）
	 * @param jmReportDb
	 * @param paramJson
	 * @return
	 */
	@Override
	public String getBaseSql(JmReportDb jmReportDb, JSONObject paramJson) {
		String dbId = jmReportDb.getId();
		String dbKey = jmReportDb.getDbCode();
		String sql = jmReportDb.getDbDynSql();
		Map<String, String[]> parameter = new HashMap<>();
		JSONObject paramJsonJSONObject = new JSONObject();
		// Declared parameters are collected only when the SQL contains lowercase "where":
		// searchable ones take the request value, or "" when absent, and others their stored
		// default.
		if(sql.contains("where")) {
			List<JmReportDbParam> paramList = dbParamDao.list(dbId);
			if(paramList!=null || paramList.size()>0) {
				for(JmReportDbParam jmReportDbParam : paramList) {
					String paramName = jmReportDbParam.getParamName();
					if(jmReportDbParam.getSearchFlag() == 1) {
						Object param = paramJson.get(jmReportDbParam.getParamName());
						if(param == null) {
							param = "";
						}
						paramJsonJSONObject.put(paramName, param);
						paramJson.remove(paramName);
					}else {
						paramJsonJSONObject.put(paramName, jmReportDbParam.getParamValue());
					}
				}
			}
		}
		// Request values are added last, so a request value for a non-searchable parameter
		// replaces its default: default "east" with request "west" gives "west".
		paramJsonJSONObject.putAll(paramJson);
		String token = jimuTokenClient.getToken();
		//注入登录用户的信息
		if(token!=null && token.length()>0){
			Map user = jimuTokenClient.getUserInfo(token);
			sql = DateFormatUtil.replaceUserParams(sql,user);
		}
		Map brms = new HashMap();

		for (String key : paramJsonJSONObject.keySet()) {
			String value = paramJsonJSONObject.getString(key);
			if(oConvertUtils.isEmpty(value)){
				value = "";
			}

			// Every value, empty ones as "", passes through DateFormats.parseValue before
			// FreeMarker renders the SQL.
			value = DateFormats.parseValue(value, null);
			brms.put(key,value);
		}


		String executeSql = FreeMarkerUtils.parseTemplate(sql,brms);

		return executeSql;
	}
	
	
	/**
	 * 查询积木配置的页面数据
	 * @param type
	 * @param name
	 * @param req
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@Override
	public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize) {
		String username = jimuTokenClient.getUsername(req);
		JimuReport JimuReportReq = new JimuReport();
		if (oConvertUtils.isNotEmpty(username) && jmBaseConfig.getSaas()){
			JimuReportReq.setCreateBy(username);
		}
		if(oConvertUtils.isNotEmpty(type)){
			JimuReportReq.setType(type);
		}
		if (oConvertUtils.isNotEmpty(name)) {
			name = "%"+name+"%";
			JimuReportReq.setName(name);
		}
		JimuReportReq.setDelFlag(CommonConstant.DEL_FLAG_0);
		JimuReportReq.setTemplate(JmConst.TEMPLATE_FLAG_0);
		MiniDaoPage<JimuReport> pageList = reportDao.pageList(JimuReportReq, pageNo, pageSize);

		return Result.OK(PageConverter.toJmPage(pageList));
	}    

	/**
	 * 查询模板集合
	 */
	@Override
	public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize) {
		JimuReport JimuReportReq = new JimuReport();
		if(oConvertUtils.isNotEmpty(type)){
			JimuReportReq.setType(type);
		}
		if (oConvertUtils.isNotEmpty(name)) {
			name = "%"+name+"%";
			JimuReportReq.setName(name);
		}
		JimuReportReq.setDelFlag(CommonConstant.DEL_FLAG_0);
		JimuReportReq.setTemplate(JmConst.TEMPLATE_FLAG_1);
		MiniDaoPage<JimuReport> pageList = reportDao.pageList(JimuReportReq, pageNo,pageSize);
		JmPage<JimuReport> page = PageConverter.toJmPage(pageList);
		return Result.OK(page);
	}

	/**
	 * 通过地址获取字典
	 * @param url
	 * @param fieldName
	 * @return
	 */
	public List<JmDictModel> fetchDictFromUrl(String url, String fieldName) {
		String token = jimuTokenClient.getToken();
		Map userInfo = jimuTokenClient.getUserInfo(token);
		url = DateFormatUtil.replaceBasePath(url, userInfo, jmBaseConfig.getApiBasePath());
		if(url.contains("'")) {
			url = url.replace("'", "");
		}
		//传递dictCode参数
		if(fieldName!=null && !"".equals(fieldName)) {
			if(url.contains("?")) {
				url = url + "&" + "dictCode" + "=" + fieldName;
			}else {
				url = url + "?" + "dictCode" + "=" + fieldName;
			}
		}
		String str = DateFormatUtil.sendGet(url,null);
		//拿出结果
		try {
			JSONArray json = JSONObject.parseArray(str);
			List<JmDictModel> list = new ArrayList<>();
			for(int i=0;i<json.size();i++) {
				JSONObject jsonob = json.getJSONObject(i);
				Object object = jsonob.get("text");
				Object object1 = jsonob.get("value");
				// One item missing text or value makes the whole result null, as does a response
				// that is not a JSON array.
				if(oConvertUtils.isEmpty(object) || oConvertUtils.isEmpty(object1)) {
					return null;
				}else {
					JmDictModel jmDictModel = new JmDictModel();
					jmDictModel.setText(object.toString());
					jmDictModel.setValue(object1.toString());
					list.add(jmDictModel);
				}
			}
			return list;
		} catch (Exception e) {
			log.info("获取数据失败，原因："+ e.getMessage());
			return null;
		}
	}

	/**
	 * 从原数据中提取字典数据
	 * @param temp
	 * @param list
	 * @return
	 */
	public List<JmDictModel> extractDictFromData(JmReportDbField temp, List<Map<String, Object>> list) {
		Integer searchFlag = temp.getSearchFlag();
		Integer searchMode = temp.getSearchMode();
		String fieldName = temp.getFieldName();
		if(searchFlag ==  CommonConstant.SEARCH_FLAG_1 &&
				searchMode !=  CommonConstant.SEARCH_MODEL_2) {
			List<JmDictModel> dictList = new ArrayList<>();
			for(Map<String, Object> param : list) {
				Set<String> keys = param.keySet();
				for (String key : keys) {
					if(key.toLowerCase().equals(fieldName)){
						String text = String.valueOf(param.get(key));
						if(oConvertUtils.isNotEmpty(text)){
							JmDictModel rm = new JmDictModel();
							rm.setText(text);
							rm.setValue(text);
							dictList.add(rm);
						}
					}
				}
			}
			return dictList;
		}
		return null;
	}

	/**
	 * 把查询结果转换成字典集合
	 * @param dbData
	 * @return
	 */
	public List<JmDictModel> toDictModels(List<Map<String, Object>> dbData) {
		List<JmDictModel> dictModels = new ArrayList<>();
		for(Map<String, Object> data : dbData){
			JmDictModel modal = new JmDictModel();
			Object text = data.get("text");
			Object value = data.get("value");
			if(oConvertUtils.isNotEmpty(text) && oConvertUtils.isNotEmpty(value)){
				modal.setText(text.toString());
				modal.setValue(value.toString());
				dictModels.add(modal);
			}
		}
		return dictModels;
	}

	/**
	 * 把查询结果转换成字符串
	 * @param list
	 * @return
	 */
	public String listToJsonLines(List<Map<String, Object>> list){
		List<String> contents = new ArrayList<>();
		for (Map<String, Object> map : list) {
			//返回字段统一为小写
			String fieldsJson = JSONObject.toJSONString(map).toLowerCase();
			contents.add(fieldsJson);
		}
		if(contents.size()>0){
			return contents.toString();
		}
		return null;
	}

	/**
	 * 通过数据集工厂获取数据
	 * @param jRdb
	 * @param paramJson
	 * @param list
	 * @return
	 */
	private ReportDbInfo buildParamDataInfo(JmReportDb jRdb, JSONObject paramJson, List<Map<String, Object>> list){
		ReportDbInfo reportDb = new ReportDbInfo(jRdb.getIsPage(),jRdb.getIsList(),jRdb.getDbType());
		String dbCode = jRdb.getDbCode();
		Map<String,Object> paramData = new HashMap<>();
		List<JmReportDbParam> dbParams = dbParamDao.list(jRdb.getId());//数据库参数
		List<String> reserved = new ArrayList<>();
		reserved.add("pageNo");
		reserved.add("pageSize");
		reserved.add("printAll");
		if(DateFormatUtil.isNotEmptyList(dbParams)) {
			for(JmReportDbParam p:dbParams) {
				reserved.add(p.getParamName());
				String defaultV = p.getParamValue();
				if(defaultV != null && !"".equals(defaultV)){
					paramData.put(p.getParamName(), defaultV);
				}
			}
		 }
		//系统参数和查询条件的值
		for(String param : paramJson.keySet()){
			Object value = paramJson.get(param);
			if(value != null) {
				if(param.startsWith(dbCode)) {
					param = param.replace(dbCode+"__", "");
					paramData.put(param, value);
				}else{
					if(reserved.indexOf(param)>=0) {
						paramData.put(param, value);
					}
				}
			}
		}

		//支持第三方返回的分页数据
		IDataSetFactory factory = DateFormatUtil.getDataSetFactory(jRdb.getJavaType(), jRdb.getJavaValue());
		// When no factory matches javaType and javaValue, the set gets an info object without
		// rows.
		if(factory == null){
			return reportDb;
		}
		if("1".equals(jRdb.getIsPage())){
			JmPage page = factory.createPageData(paramData);
			reportDb.setList(page.getRecords());
			reportDb.setTotal(page.getTotal());
		} else {
			List<Map<String, Object>> factoryData = factory.createData(paramData);
			reportDb.setList(factoryData);
		}
		List<Map<String, Object>> outList =  oConvertUtils.deepCopy(reportDb.getList());

		if(null!=reportDb.getList()){
			List<Map<String, Object>> sqlList2 = reportDb.getList();
			replaceDbCode(jRdb, sqlList2);
			reportDb.setList(sqlList2);
		}

		return reportDb;
	}

	/**
	 * url拼接参数 字符串
	 * @param apiUrl
	 * @param source
	 * @param info
	 * @return
	 */
	private String appendQueryParam(String apiUrl, String source, String info){
		if(oConvertUtils.isNotEmpty(source)){
			if(apiUrl.contains("?")){
				apiUrl += "&" + info;
			}else{
				apiUrl += "?" + info;
			}
		}
		return apiUrl;
	}

	/**
	 * 构建API 参数
	 * @param jRdb
	 * @param allDbParams
	 * @param isPageFlag
	 * @param groupField
	 * @return
	 */
	private JSONObject buildApiParams(JmReportDb jRdb, Map<String, JSONObject> allDbParams,String isPageFlag, String groupField){
		String dbCode = jRdb.getDbCode();
		String apiUrl = jRdb.getApiUrl();
		JSONObject urlJson = new JSONObject();//url参数替换
		JSONObject jsonParam = new JSONObject();//api请求参数
		//获取查询条件参数
		JSONObject paramQuery = allDbParams.get("shared_query_param");
		JSONObject paramDb = allDbParams.get(dbCode);
		String isPage = jRdb.getIsPage();
		if(paramQuery.containsKey("pageNo")){
			jsonParam.put("pageNo", paramQuery.get("pageNo"));
		}
		if(paramQuery.containsKey("pageSize")){
			jsonParam.put("pageSize", paramQuery.get("pageSize"));
		}
		// Sets that are not paged always ask for page 1 with 10000 rows; paged sets default to 10
		// rows when the request gives no pageSize.
		if("0".equals(isPage) || oConvertUtils.isEmpty(isPage)){
			jsonParam.put("pageNo",1);
			jsonParam.put("pageSize",10000);
		}
		if("1".equals(isPage) && !jsonParam.containsKey("pageSize")){
			jsonParam.put("pageSize",10);
		}
		//查询API 表达式参数和默认值
		List<JmReportDbParam> params = dbParamDao.list(jRdb.getId());
		if(DateFormatUtil.isNotEmptyList(params)){
			for(JmReportDbParam p:params){
				String param = p.getParamName();
				String value = p.getParamValue();
				//是否在查询条件里
				if(paramQuery.containsKey(param)){
					value = paramQuery.getString(param);
				}
				if(paramDb.containsKey(param)){
					value = paramDb.getString(param);
				}
				urlJson.put(param,value);
				jsonParam.put(param,value);
			}
		}
		//url参数替换
		Iterator<String> iterator = urlJson.keySet().iterator();
		String apiMethod = jRdb.getApiMethod();
		while (iterator.hasNext()) {
			String param = iterator.next();
			String value = urlJson.getString(param);
			if (apiUrl.indexOf(param) > 0) {
				// Placeholders are replaced both quoted and unquoted; for GET the parameter then
				// leaves the body because it is already in the URL.
				apiUrl = apiUrl.replace("'${" + param + "}'", value).replace("${" + param + "}", value);
				if("0".equals(apiMethod)){
					jsonParam.remove(param);
				}
			}
		}
		// 导出时附加printAll参数
		apiUrl = appendQueryParam(apiUrl, isPageFlag, "printAll=true");
		// 附加分组字段参数
		apiUrl = appendQueryParam(apiUrl, groupField,"groupField="+groupField);

		jRdb.setApiUrl(apiUrl);
		//当前数据集的专属参数
		JSONObject olndata = allDbParams.get(dbCode);
		// This set's own values go into the body last, including undeclared ones; for GET, callApi
		// skips any whose "name=" is already in the URL.
		for(String oi : olndata.keySet()){
			jsonParam.put(oi, olndata.get(oi));
		}

		return jsonParam;
	}

	/**
	 * 拆分出所有参数
	 * @param jmReportDbList
	 * @param paramJson
	 * @return
	 */
	private Map<String, JSONObject> splitDbParams(List<JmReportDb> jmReportDbList, JSONObject paramJson) {
		Map<String, JSONObject> allDbParams = new HashMap<>();
		//共享参数过滤
		JSONObject oldAllParams2 = paramJson.clone();
		for(JmReportDb jRdb: jmReportDbList){
			String dbCode = jRdb.getDbCode();
			JSONObject param = new JSONObject();
			for(String paramKey: paramJson.keySet()){
				if(paramKey.startsWith(dbCode + "__")){
					String realName = paramKey.replace(dbCode + "__","");
					param.put(realName, paramJson.get(paramKey));
					oldAllParams2.remove(paramKey);
				}

			}
			allDbParams.put(dbCode,param);

		}
		//未带数据集前缀的参数为所有数据集共享
		allDbParams.put("shared_query_param", oldAllParams2);
		return allDbParams;
	}

}
