package org.jeecg.modules.jmreport.desreport.service.impl;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportCategoryDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportSheetDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.EncryptedTextUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.LicenseUtil;
import org.jeecg.modules.jmreport.desreport.util.MachineCodeUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CacheKeyUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.ReportDbLink;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdHelper;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriUtils;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;
import java.util.stream.Stream;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.beans.BeanUtils;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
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
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.common.util.ReportDateUtil;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.springframework.web.multipart.MultipartFile;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.util.Random;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.transaction.annotation.Transactional;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Objects;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.desreport.util.JsonFileUtil;
import java.util.HashSet;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.loop.strategy.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.loop.strategy.FormRenderStrategy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.FileCopyUtils;
import com.alibaba.druid.support.json.JSONUtils;
import java.text.SimpleDateFormat;
import java.util.Collection;
import javax.servlet.http.HttpServletRequest;
import org.jetbrains.annotations.NotNull;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.SqlDataParser;
import org.jeecgframework.minidao.sqlparser.impl.SimpleSqlProcessor;
import java.net.URLEncoder;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import java.text.ParseException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.util.testdata.GenerateTestDataEnum;
import org.jeecg.modules.jmreport.desreport.util.testdata.RandomValueUtil;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);

	private static final String tempPrefix = "temp_";

	/**
	 * Answers whether a dataset's source is NoSQL or file-based. getDataById and getDbSql use the
	 * answer to send SQL datasets away from plain JDBC, and getDictListByCode uses it to run
	 * dictionary SQL through Calcite instead.
	 */
	@Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
	/**
	 * Gives access to dataset rows. When a dataset has no dbSource, it also runs that dataset's
	 * SQL on the platform's own connection (selectListBySql, selectPageBySql).
	 */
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
	private JimuReportShareDao jimuReportShareDao;
	/**
	 * Runs queries, counts, single-row lookups and stored procedures against an external data
	 * source named by its key.
	 */
	@Autowired
	private DynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private IJimuReportDictService dictService;
	@Autowired
	private IJimuReportDictItemService jimuDictItemService;
	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;
	/**
	 * Supplies the current token, user name, tenant, roles and user-info map. The user-info map
	 * feeds system-parameter replacement in SQL, API URLs and dictionary codes. The user name is
	 * the first part of both row-count cache keys.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;
	/**
	 * Spring fills this with every RenderHandler bean, keyed by bean name. applyRenderHandlers
	 * walks the values and returns at the first handler that supports the RenderInfo and produces
	 * a non-empty report.
	 */
	@Autowired
    Map<String, RenderHandler> renderHandlerMap;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	/**
	 * Optional and resolved lazily, so the service can start without a NoSQL implementation bean.
	 * Only the NoSQL, file-source and Calcite query paths call it.
	 */
	@Lazy
	@Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;
	@Autowired
	private JimuReportCategoryDao jimuReportCategoryDao;
	@Autowired
	private IJimuReportSheetService jimuReportSheetService;
	@Autowired
	private JimuReportSheetDao reportSheetDao;

	/**
	 * Row-count cache shared by all requests and threads. getDataById and queryDbInfo store a
	 * total under a hashed key built from user, report, source, SQL and parameters. Entries expire
	 * five minutes after being written, so a count can lag the table by up to five minutes. On a
	 * miss, the loader stores and returns -1, which callers read as "not cached" until a real
	 * total overwrites it.
	 */
	private static final Cache<String, Long> expiringCache = CacheBuilder.newBuilder()
			.expireAfterWrite(5L, TimeUnit.MINUTES).build();

	/**
	 * 当前线程中的走参数
	 */
	private static final ThreadLocal<Map<String, String>> threadParams = new ThreadLocal<>();

	private static final String tempTableName  = "jeecg_rp_temp";
	
	/**
	 * Counts how many of the optional classes probed below were found on the classpath. The
	 * watcher thread goes on to the license check only when this count is above two.
	 */
	private static int instanceCount = 0;
	private static boolean indexJspPresent = false;
	private static boolean candidateUsersJspPresent = false;
	private static boolean designFormPresent = false;
	private static boolean designFormAuthPresent = false;
	private static boolean sysUserAspectPresent = false;
	private static boolean processEndListenerPresent = false;
	
	static {
		// Each probe loads one optional class by name. Class.forName either returns the class,
		// which counts it, or throws. Any Throwable, linkage errors included, just leaves the flag
		// false, so a missing class never stops the service class from loading.
		try {
			indexJspPresent = (null != Class.forName("org.apache.jsp.designer.index_jsp"));
			if(indexJspPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			indexJspPresent = false;
		}
		try {
			candidateUsersJspPresent = (null != Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp"));
			if(candidateUsersJspPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			candidateUsersJspPresent = false;
		}
		try {
			designFormPresent = (null != Class.forName("org.jeecg.modules.online.desform.entity.DesignForm"));
			if(designFormPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			designFormPresent = false;
		}
		try {
			designFormAuthPresent = (null != Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService"));
			if(designFormAuthPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			designFormAuthPresent = false;
		}
		try {
			sysUserAspectPresent = (null != Class.forName("org.jeecg.modules.aspect.SysUserAspect"));
			if(sysUserAspectPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			sysUserAspectPresent = false;
		}
		try {
			processEndListenerPresent = (null != Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener"));
			if(processEndListenerPresent) {
				instanceCount++;
			}
		} catch (Throwable throwable) {
			processEndListenerPresent = false;
		}
		// 1728000000 毫秒即 20 天
		long checkIntervalMillis = 1728000000l;
		// Pause taken in the quiet-exit cases just before the watcher loop breaks. The thread
		// stays asleep that long and then ends without further checks.
		long idleMillis = 787968000000l;
        // Background watcher. It waits checkIntervalMillis first, then either ends quietly or
        // reads the license text, decrypts it and compares the machine code it carries with this
        // machine's code. A mismatch or any failure in between stops the JVM.
        Runnable runnable = new Runnable() {
			public void run() {
				while(true) {
					try {
						Thread.sleep(checkIntervalMillis);
						// With two or fewer probed classes present, the license is never read; the
						// thread pauses once more and the loop ends.
						if(instanceCount<=2) {
							Thread.sleep(idleMillis);
							break;
						}
						//获取许可证文本
						String lic = "";
						ResourceBundle bundle = null;
						try {
							// The license file is looked for first under config in the working
							// directory. Any IOException, including a missing file, is swallowed,
							// which leaves bundle null so the classpath resource below is used.
							String licFileName = System.getProperty("user.dir") + File.separator +  "config" + File.separator + LicenseUtil.getLicenseFileName();
							FileInputStream fileInputStream = new FileInputStream(licFileName);
							BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
							bundle = new PropertyResourceBundle(inputStream);
							inputStream.close();
						} catch (IOException e) {
						
						}
						// The fallback is the classpath bundle named by LicenseUtil. A missing
						// bundle or key throws MissingResourceException, which the outer catch
						// treats the same as a mismatch.
						if(bundle == null) {
							bundle = ResourceBundle.getBundle(LicenseUtil.getBundleName());
						}
						//弱配置路径获取不到，则不报错，从默认的地址读取
						lic = bundle.getString(LicenseUtil.getLicenseKey());
						// The stored value is decrypted to bytes and read as UTF-8 text made of
						// fields separated by '|'.
						byte[] destlic = LicenseUtil.decrypt(LicenseUtil.getDecryptKey(), lic);
						lic = new String(destlic,"UTF-8");

						// The split uses the literal '|' character. Index 1 must exist; text with
						// fewer than two fields throws on the array access, and the outer catch
						// then stops the process.
						String[] licInfos = lic.split("\\|");
						// Text containing "--" skips the machine-code comparison; the watcher
						// pauses and ends.
						if(lic.contains("--")) {
							Thread.sleep(idleMillis);
							break;
						}
						// The second field must equal this machine's code. Otherwise the code and
						// a message are printed and System.exit(0) ends the whole JVM, not just
						// this thread.
						if(!licInfos[1].equals( MachineCodeUtil.getMachineCode())) {
							System.out.println(LicenseUtil.getMismatchMessage() + MachineCodeUtil.getMachineCode());
							System.err.println(EncryptedTextUtil.decode("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=","jm072"));
							System.exit(0);
						}
					}catch (Exception e) {
						// Every exception from the steps above also prints the machine code and a
						// message and exits the JVM. This covers file, bundle, decryption and
						// field-count errors.
						System.err.println(LicenseUtil.getMismatchMessage() + MachineCodeUtil.getMachineCode());
						System.err.println(EncryptedTextUtil.decode("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==","jm0156"));
						System.exit(0);
					}	
				}
			}
		};
		// Started from the static initializer, so it runs once per loading of this class, before
		// any bean instance exists. Until a break case is reached, the loop repeats the check
		// every checkIntervalMillis.
		Thread thread = new Thread(runnable); 
		thread.start();

	}

	 /**
	  * Builds a SQL script that recreates one report and everything under it, as one string.
	  * JmReportUtil.toSql renders each entity into a statement for the named table.
	  */
	 @Override
	public String getReportConfigSqlString(String id) {
		 // Statements are appended in a fixed order. The report row comes first. Each dataset then
		 // contributes its own row, its field rows and its parameter rows, and each field or
		 // parameter is followed at once by the dictionary statements from getDictSql. A
		 // dictionary used by several fields or parameters is emitted once per use, so the script
		 // can repeat dictionary statements.
		 StringBuffer sb = new StringBuffer();
		 // .1 主表
		 JimuReport report = reportDao.get(id);
		 String mainTableSql = JmReportUtil.toSql(report,JimuReport.class,"jimu_report",null);
		 sb.append(mainTableSql);
		 // .2 数据源部分
		 List<JmReportDb> dbList = reportDbDao.selectList(id);
		 if(dbList!=null&&dbList.size()>0) {
		 	 // The column map for the dataset class is computed once and reused for every dataset.
		 	 // The report row and dictionary rows pass null instead of a map.
		 	 Map oracleFieldMap = JmReportUtil.getFieldMap(JmReportDb.class);
		 	 for(JmReportDb db:dbList) {
		 	 	// .2.1 数据表
		 	 	String fieldSql = JmReportUtil.toSql(db,JmReportDb.class,"jimu_report_db",oracleFieldMap);
		 	 	sb.append(fieldSql);
		 	 	// .2.2 数据集字段
				List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
				if(dbFields!=null&&dbFields.size()>0) {
					// The field map is rebuilt inside the dataset loop, once for each dataset that
					// has fields; the parameter map below follows the same pattern.
					Map oracleFieldMap_2 = JmReportUtil.getFieldMap(JmReportDbField.class);
					for(JmReportDbField field:dbFields) {
						String fieldSql_2 = JmReportUtil.toSql(field,JmReportDbField.class,"jimu_report_db_field",oracleFieldMap_2);
						sb.append(fieldSql_2);
						// .2.2.1 字典
						String dictSql = getDictSql(field.getDictCode());
						sb.append(dictSql);
					}
				}
				// .2.3 数据集参数
				List<JmReportDbParam> dbParams = dbParamDao.list(db.getId());
				if(dbParams!=null&&dbParams.size()>0) {
					Map oracleFieldMap_3 = JmReportUtil.getFieldMap(JmReportDbParam.class);
					for(JmReportDbParam field:dbParams) {
						String fieldSql_3 = JmReportUtil.toSql(field,JmReportDbParam.class,"jimu_report_db_param",oracleFieldMap_3);
						sb.append(fieldSql_3);
						// .2.3.1 字典（参数下拉框）
						String dictSql = getDictSql(field.getDictCode());
						sb.append(dictSql);
					}
				}
			 }
		 }

		 // A dataset without fields or parameters contributes only its own row. A report without
		 // datasets yields only the report statement.
		 return sb.toString();
	 }

	/**
	 * 处理字典
	 * @param dictCode
	 */
	private String getDictSql(String dictCode){
		// A null or empty code yields "". Otherwise a CRLF separator is written first, then the
		// jimu_dict statement and all its items when the code resolves. An unknown code yields
		// only the separator.
		if(dictCode!=null&&!"".equals(dictCode)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n");
			JimuReportDict dict = dictService.getByCode(dictCode);
			if(dict!=null) {
				String dictSql = JmReportUtil.toSql(dict,JimuReportDict.class,"jimu_dict",null);
				sb.append(dictSql);

				List<JimuReportDictItem> dictItems = jimuDictItemService.selectItemsByMainId(dict.getId());
				// All items of the dictionary are rendered as one block by toSqlList, placed after
				// the dictionary's own row.
				String dictItemSql = JmReportUtil.toSqlList(dictItems,JimuReportDictItem.class,"jimu_dict_item");
				sb.append(dictItemSql);
			}
			return sb.toString();
		}else {
			return "";
		}

	}

    /**
     * 获取报表数据
     **/
    @Override
    public Map<String, Object> getDataById(JimuReport report, JSONObject paramJson, boolean onlyPageData, List<String> excelDbcode) {
        // Fetches every dataset of the report and returns a map keyed by dbCode, each value a
        // ReportDbInfo. The map also holds &dbLink&, subData, expData, replaceParams and
        // numberFieldList. A null report, or a null dataset list, returns the map empty. paramJson
        // is the request's parameter object; excelDbcode lists datasets the caller already holds,
        // and these are skipped unless they are sub datasets.
        long startTime = System.currentTimeMillis();
        Map resultMap = new HashMap(5);
        if (report == null) {
            return resultMap;
        }
        // Starts as a copy of the request parameters. translateDbParams and translateDbFields
        // overwrite entries with dictionary texts, and show later replaces placeholders in the
        // layout with these values.
        JSONObject replaceParams = new JSONObject();
        replaceParams.putAll(paramJson);
        List<JmReportDb> dbList = reportDbDao.selectList(report.getId());
        if (dbList == null) {
            return resultMap;
        }
        // groupField is read only when the layout has both groupField and isGroup. It has the form
        // "dbCode.field", which getDbSql and queryDbInfo later split.
        String groupField = "";
        JSONObject reportJson = report.getJsonStrJson();
        JSONArray dbexps = null;
        List<JmExpression> expList = new ArrayList<>();
        //是否循环从表
        boolean loopQuerySub = false;
        if (reportJson != null) {
            if (reportJson.containsKey("groupField") && reportJson.containsKey("isGroup")) {
                groupField = reportJson.getString("groupField");
            }
            dbexps = reportJson.getJSONArray("dbexps");
            // hasLoopBlock decides whether sub datasets may be queried once per main row (see the
            // loop-sub block further down).
            loopQuerySub = hasLoopBlock(reportJson);
        }
        // Each dbexps entry becomes a JmExpression. getDbSql receives the list while building each
        // dataset's SQL, and the collected values are returned under expData at the end.
        if (dbexps != null && dbexps.size() > 0) {
            for (int i = 0; i < dbexps.size(); i++) {
                String expString = dbexps.getString(i);
                JmExpression jmExp = new JmExpression(expString);
                expList.add(jmExp);
            }
        }
        // Any non-empty printAll switches the SQL, NoSQL and API branches to fetch all rows
        // without counting or paging.
        String printAll = paramJson.getString("printAll");
        // Links of type "4" describe main/sub relations. Their parameter JSON carries "main" and
        // "sub" dbCodes and an optional subReport array of field bindings.
        List<ReportDbLink> linkData = jimuReportLinkDao.getLinkData("4", report.getId());
        resultMap.put("&dbLink&", linkData);
        // Maps each main dbCode to the set of its sub dbCodes; links without a parameter are left
        // out. For example, {"main":"a","sub":"b"} and {"main":"a","sub":"c"} give a → {b, c}.
        Map<String, Set<String>> mainSubRef = linkData.stream().filter(ld -> OkConvertUtils.isNotEmpty(ld.getParameter())).map(ld -> JSONObject.parseObject(ld.getParameter().toString())).collect(Collectors.groupingBy(p -> p.getString("main"), Collectors.mapping(o -> o.getString("sub"), Collectors.toSet())));
        //查询子表数据之前，先查询主从关系的主表报表
        dbList = orderMainFirst(dbList, linkData);
        // Per "mainDbCode_mainField" key, holds a stack of main rows. pushSubReportData fills it
        // and buildLinkKey consumes it; the raw HashMap lets one map be passed to both.
        Map<String, List<Map<String, Object>>> mainDataMap = new HashMap(5);
        // Untouched copy of the request parameters. Each loop pass restores paramJson from it, so
        // one dataset's merges and removals (getBaseSql removes search parameters) do not leak
        // into the next dataset.
        JSONObject paramJsonClone = OkConvertUtils.jsonDeepClone(paramJson);
        // Per-dataset parameter objects keyed by dbCode, plus a "shared_query_param" entry for
        // parameters that belong to no single dataset. buildLinkKey writes into these objects in
        // place.
        Map<String, JSONObject> reportDbParams = this.buildReportDbParams(dbList, paramJson);
        // Collects the names of number-widget fields across all processed datasets; it is returned
        // as numberFieldList.
        List<String> allNumberFiledList = null;
        // Serialized layout of the current sheet, used only by the sheet filter inside the loop.
        String tempJsonStr = report.getJsonStrJson().toJSONString();
        // The bound is re-read on each pass because the loop-sub block below appends extra copies
        // of sub datasets to dbList while the loop is running.
        for (int j = 0; j < dbList.size(); j++) {
            JmReportDb reportDb = dbList.get(j);
            // With onlyPageData set, only datasets marked isPage "1" are processed.
            if (onlyPageData && !"1".equals(reportDb.getIsPage())) {
                continue;//是否只渲染分页数据
            }
            String dbCode = reportDb.getDbCode();
            // A dataset is a sub dataset when any link names it as sub, and sub datasets pass both
            // filters below. Datasets listed in excelDbcode are skipped. When a real sheet (not
            // "default") is selected, a dataset is skipped if its dbCode does not appear in that
            // sheet's JSON text. This is a substring test, so code "ab" also passes when the sheet
            // mentions "abc".
            boolean isSub = (mainSubRef.values().stream().anyMatch(subCodes -> subCodes.contains(dbCode)));
            //跳过excelDbcode中已包含的数据集，但子表除外
            if (!isSub && excelDbcode != null && excelDbcode.size() > 0 && excelDbcode.contains(reportDb.getDbCode())) {
                continue;
            }
            //分Sheet后 只处理本页的数据集,但子表除外
            if (!isSub && OkConvertUtils.isNotEmpty(report.getCurrentSheetId()) &&
                    !"default".equals(report.getCurrentSheetId()) && !tempJsonStr.contains(reportDb.getDbCode())) {
                continue;
            }
            // Raw rows kept before dictionary translation. These copies, not the translated rows,
            // are pushed to sub datasets, so link keys and sub parameters use stored values rather
            // than dictionary texts.
            List<Map<String, Object>> copyDataList = new ArrayList<>();
            new JSONObject();
            // Restores this dataset's parameters from the pristine copy taken before the loop.
            paramJson = OkConvertUtils.jsonDeepClone(paramJsonClone);
            // Must run before the query. It pops the current main row and writes its value into
            // this dataset's entry of reportDbParams, and returns a key such as "1001_" that names
            // this run's data in subData.
            String subDataKey = this.buildLinkKey(reportDb, mainDataMap, reportDbParams, linkData);
            // Dataset parameters and field filters are translated to dictionary texts for display
            // only; the query itself still uses paramJson.
            this.translateDbParams(paramJson, replaceParams, reportDb);
            this.translateDbFields(paramJson, dbCode, replaceParams, reportDb);
            // 查询当前数据集对应的字段属性
            List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(reportDb.getId());
            // Type "2" datasets are loaded through loadReportDbInfo, with this dataset's own
            // parameters merged over the request parameters.
            if ("2".equals(reportDb.getDbType())) {
                JSONObject dbParams = reportDbParams.get(dbCode);
                if (null != dbParams && !dbParams.isEmpty()) {
                    paramJson = mergeParams(paramJson, dbParams);
                }
                ReportDbInfo dbInfo = loadReportDbInfo(reportDb, paramJson);
                if (!CollectionUtils.isEmpty(dbInfo.getList())) {
                    copyDataList = OkConvertUtils.deepCopy(dbInfo.getList());
                }
                resultMap.put(dbCode, dbInfo);
            }
            // sql模式查询数据
            if ("0".equals(reportDb.getDbType())) {
                // 查询数据库数据 组装参数：合并共享参数和当前数据集参数
                JSONObject paramObject = new JSONObject();
                // Shared parameters are copied first, so a dataset-specific parameter with the
                // same name overrides the shared one.
                JSONObject currentParam = reportDbParams.get("shared_query_param");
                JSONObject jsonObject = reportDbParams.get(dbCode);
                paramObject.putAll(currentParam);
                paramObject.putAll(jsonObject);
                // 单条sql中所有参数 key为sql占位串，value为对应值
                Map sqlParamsMap = new HashMap();
                // dbParamType decides the bind style in getBaseSql. "jdbc" gives :name
                // placeholders for an external source; "minidao" gives :sqlParamsMap.name for the
                // platform connection used when no source is set.
                String dbSourceKey = reportDb.getDbSource();
                String dbParamType = "jdbc";
                if (OkConvertUtils.isEmpty(dbSourceKey)) {
                    dbParamType = "minidao";
                }
                // With the firewall's data-source-safe flag on, a SQL dataset without its own
                // source is refused before any SQL is built.
                if (OkConvertUtils.isEmpty(dbSourceKey) && jmBaseConfig.getFirewall() != null && jmBaseConfig.getFirewall().getDataSourceSafe()) {
                    throw new JimuReportException("安全模式下，不允许使用平台数据源（请配置数据源）！");
                }
                // getDbSql fills sqlParamsMap with the bind values that every query call below
                // must receive alongside the SQL.
                String dbSql = getDbSql(reportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, dbParamType);
                logger.info("------报表【" + dbCode + "】，查询的sql: " + dbSql);
                logger.debug("------报表查询参数: " + sqlParamsMap.toString());
                // Paging defaults to page 1 with 10 rows when the request omits pageNo or
                // pageSize.
                Integer pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                Integer pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);
                // A stored-procedure call skips counting and paging; its full result list is used
                // as is.
                String callSql = JmReportUtil.extractCallSql(dbSql);
                if (OkConvertUtils.isNotEmpty(callSql)) {
                    ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                    List<Map<String, Object>> pageList = jmreportDynamicDbUtil.callProcedure(dbSourceKey, callSql, sqlParamsMap);
                    if (OkConvertUtils.isNotEmpty(pageList)) {
                        //处理java对象
                        pageList = ReportUtil.normalizeList(pageList);
                    }
                    dbInfo.setList(pageList);
                    resultMap.put(dbCode, dbInfo);
                } else if (jmReportDbSourceService.isNoSql(dbSourceKey)) {
                    //NoSql数据源
                    ReportDbInfo dbInfo = null;
                    // For NoSQL sources, SQL recognised by isNoSqlSql goes through queryDbInfo
                    // (Calcite, with counting and paging). Anything else is passed unchanged to
                    // findList.
                    if (RegexMatches.isNoSqlSql(dbSql)) {
                        dbInfo = this.queryDbInfo(report.getId(), paramJson, reportDbParams, dbCode, reportDb, expList, groupField, printAll);
                    } else {
                        dbInfo = new ReportDbInfo();
                        List<Map<String, Object>> pageList = jmreportNoSqlService.findList(dbSql, dbSourceKey);
                        if (OkConvertUtils.isNotEmpty(pageList)) {
                            //处理java对象
                            pageList = ReportUtil.normalizeList(pageList);
                        }
                        dbInfo.setList(pageList);
                    }
                    resultMap.put(dbCode, dbInfo);
                } else {
                    //替换SQL中的字段占位
                    dbSql = JmReportUtil.replaceFieldPlaceholders(dbSql, jmReportDbFields);
                    // An external source follows; the else branch further down uses the platform
                    // connection through reportDbDao.
                    if (OkConvertUtils.isNotEmpty(dbSourceKey)) {
                        logger.info("------数据源 dbSourceKey:【" + dbSourceKey + "】，printAll = " + printAll);
                        // Print-all reads every row; checkDataRowLimit guards the size. Any
                        // exception, including the limit error, goes to logDbError; an oversized
                        // list has already been cleared by checkDataRowLimit at that point.
                        if (OkConvertUtils.isNotEmpty(printAll)) {
                            // print all
                            ReportDbInfo dbInfo = new ReportDbInfo();
                            List<Map<String, Object>> dataLs = new ArrayList<>();
                            try {
                                dataLs = jmreportDynamicDbUtil.queryForList(dbSourceKey, dbSql, sqlParamsMap);
                                checkDataRowLimit(dataLs, jmBaseConfig.getMaxDataRows().intValue(), "打印全部", report.getId());
                            } catch (Exception e) {
                                logDbError(e);
                            }
                            if (OkConvertUtils.isNotEmpty(dataLs)) {
                                //处理java对象
                                dataLs = ReportUtil.normalizeList(dataLs);
                            }
                            dbInfo.setList(dataLs);
                            resultMap.put(dbCode, dbInfo);
                        } else {
                            // The count cache key leaves out pageNo, so every page of the same
                            // query shares one cached total. _viewSessionId is moved out of the
                            // parameter JSON and appended as a "_session_" suffix instead, which
                            // gives each view session its own count.
                            JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                            if (paramJson.containsKey("pageNo")) {
                                paramJsonCopy.remove("pageNo");
                            }
                            String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                            if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                //移除viewSessionId参数，单独拼接到缓存key中
                                paramJsonCopy.remove("_viewSessionId");
                            }
                            String cacheKey;
                            Long cacheCount;
                            try {
                                // 缓存key：用户名 + 报表 + 数据源 + sql + 参数
                                String baseKey = jimuTokenClient.getUsername() + report.getId() + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                    baseKey += "_session_" + viewSessionId;
                                }
                                cacheKey = CacheKeyUtil.buildKey(baseKey);
                                // A miss stores and returns -1. Any failure while building the key
                                // or reading the cache is rethrown unchecked.
                                cacheCount = expiringCache.get(cacheKey, () -> -1L);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            // 查询count
                            Map queryCount = new HashMap(5);
                            // Only a real cached total skips the count query; the -1 placeholder
                            // means the count must be run.
                            if (null != cacheCount && -1L != cacheCount.longValue()) {
                                queryCount.put("total", cacheCount);
                            } else {
                                // 在缓存中查询数据源
                                try {
                                    // The count query runs only for a cached source with a URL. On
                                    // SQL Server, ORDER BY is removed from the count SQL. A failed
                                    // count goes to logDbError and leaves queryCount without a
                                    // total.
                                    JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
                                    if (OkConvertUtils.isEmpty(dbSource.getDbUrl())) {
                                        throw new JimuReportException("数据源配置无效,请检查!");
                                    }
                                    String dbType = dbSource.getDbType();
                                    String countSql = JdbcSqlUtil.buildCountSql(dbSql, dbType);
                                    if ("sqlserver".equals(dbSource.getDbType().toLowerCase())) {
                                        countSql = MiniDaoUtil.removeOrderBy(countSql);
                                    }
                                    queryCount = jmreportDynamicDbUtil.queryForObject(dbSourceKey, countSql, sqlParamsMap);
                                    Object pageTotalObject = queryCount.get("total");
                                    // Only a non-null total is cached, so a failed count is
                                    // retried on the next request.
                                    if (null != pageTotalObject) {
                                        expiringCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                                    }
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                            }
                            // 如果有分页计算总页数
                            int pageTotal = 1;
                            // Pages are rounded up: a total of 25 with pageSize 10 gives 2.5, then
                            // 3 pages. A total of 0 gives 0 pages. Without a total, the defaults
                            // of 1 page and 0 rows remain.
                            Object pageTotalObject = queryCount.get("total");
                            int pageCount = 0;
                            if (pageTotalObject != null) {
                                pageCount = Integer.parseInt(pageTotalObject.toString());
                                double tempTotal = Double.parseDouble(pageTotalObject.toString()) / pageSize;
                                pageTotal = (int) Math.ceil(tempTotal);
                            }
                            List<Map<String, Object>> list = null;
                            // A leading WITH clause is split off first, so MiniDaoUtil pages only
                            // the main query. The clause is joined back in front afterwards. Query
                            // errors here are logged and rethrown as JimuReportException, unlike
                            // the count errors above.
                            if ("1".equals(reportDb.getIsPage())) {
                                JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
                                //分页 获取with子句和主语句
                                String[] sqlParts = JdbcSqlUtil.splitWithClause(dbSql, dbSource.getDbType());
                                String withPart = sqlParts[0];  // with子句
                                String mainQuery = sqlParts[1]; // 主语句
                                // 使用MiniDao生成主语句的分页sql
                                String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, pageNo, pageSize);
                                // 拼接with子句
                                String pageSql = JdbcSqlUtil.joinWithPart(withPart, pagedMainQuery);
                                try {
                                    list = jmreportDynamicDbUtil.queryForList(dbSourceKey, pageSql, sqlParamsMap);
                                } catch (Exception e) {
                                    logger.warn(e.getMessage(), e);
                                    throw new JimuReportException(e.getMessage());
                                }
                            } else {
                                //不分页，查询全部数据
                                try {
                                    // Without paging, the whole result is read, and an oversized
                                    // result is rejected by checkDataRowLimit inside the same try,
                                    // so it also surfaces as JimuReportException.
                                    list = jmreportDynamicDbUtil.queryForList(dbSourceKey, dbSql, sqlParamsMap);
                                    checkDataRowLimit(list, jmBaseConfig.getMaxDataRows().intValue(), "无分页模式", report.getId());
                                } catch (Exception e) {
                                    logger.warn(e.getMessage(), e);
                                    throw new JimuReportException(e.getMessage());
                                }
                            }
                            ReportDbInfo dbInfo = new ReportDbInfo(pageTotal, pageCount, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                            if (OkConvertUtils.isNotEmpty(list)) {
                                //处理java对象
                                list = ReportUtil.normalizeList(list);
                            }
                            dbInfo.setList(list);
                            resultMap.put(dbCode, dbInfo);
                        }
                    } else {
                        // 数据源不存在，使用平台自带的数据源
                        if (OkConvertUtils.isNotEmpty(printAll)) {
                            // Print-all on the platform connection mirrors the external print-all
                            // branch: errors go to logDbError and an empty list remains.
                            ReportDbInfo dbInfo = new ReportDbInfo();
                            List<Map<String, Object>> dataLs = new ArrayList<>();
                            try {
                                dataLs = reportDbDao.selectListBySql(dbSql, sqlParamsMap);
                                checkDataRowLimit(dataLs, jmBaseConfig.getMaxDataRows().intValue(), "打印全部", report.getId());
                            } catch (Exception e) {
                                logDbError(e);
                            }
                            if (OkConvertUtils.isNotEmpty(dataLs)) {
                                //处理java对象
                                dataLs = ReportUtil.normalizeList(dataLs);
                            }
                            dbInfo.setList(dataLs);
                            resultMap.put(dbCode, dbInfo);
                        } else {
                            String isPage = reportDb.getIsPage();
                            String isList = reportDb.getIsList();
                            // A dataset that is not paged is always read from page 1.
                            if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
                                pageNo = 1;
                            }
                            ReportDbInfo dbInfo = null;
                            if ("1".equals(isPage)) {
                                MiniDaoPage mapMiniDaoPage = new MiniDaoPage();
                                try {
                                    // A failed page query goes to logDbError, and the freshly
                                    // created MiniDaoPage supplies the pages, total and results
                                    // instead.
                                    mapMiniDaoPage = reportDbDao.selectPageBySql(dbSql, pageNo, pageSize, sqlParamsMap);
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                                dbInfo = new ReportDbInfo(mapMiniDaoPage.getPages(), mapMiniDaoPage.getTotal(), isPage, isList, reportDb.getDbType());
                                List list = mapMiniDaoPage.getResults();
                                if (OkConvertUtils.isNotEmpty(list)) {
                                    //处理java对象
                                    list = ReportUtil.normalizeList(list);
                                }
                                dbInfo.setList(list);
                            } else {
                                List allData = new ArrayList();
                                try {
                                    // All rows of a dataset that is not paged are read here; the
                                    // reported page count is fixed at 1 and the row count is the
                                    // list size.
                                    allData = reportDbDao.selectListBySql(dbSql, sqlParamsMap);
                                    checkDataRowLimit(allData, jmBaseConfig.getMaxDataRows().intValue(), "无分页模式", report.getId());
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                                if (allData != null) {
                                    dbInfo = new ReportDbInfo(1L, allData.size(), isPage, isList, reportDb.getDbType());
                                    if (OkConvertUtils.isNotEmpty(allData)) {
                                        //处理java对象
                                        allData = ReportUtil.normalizeList(allData);
                                    }
                                    dbInfo.setList(allData);
                                }
                            }
                            resultMap.put(dbCode, dbInfo);
                        }
                    }
                }
                // Every SQL-mode branch ends here. The raw rows are deep-copied for sub datasets,
                // then dictionary codes are replaced by texts in the stored list itself.
                ReportDbInfo dbInfo = (ReportDbInfo) resultMap.get(dbCode);
                List dataList2 = dbInfo.getList();
                copyDataList = OkConvertUtils.deepCopy(dataList2);
                replaceDbCode(reportDb, dataList2);
                dbInfo.setList(dataList2);
                resultMap.replace(dbCode, dbInfo);
            } else if ("5".equals(reportDb.getDbType()) || "6".equals(reportDb.getDbType())) {
                // Types "5" and "6" go through the Calcite path in queryDbInfo, followed by the
                // same copy-then-translate step as SQL mode.
                ReportDbInfo dbInfo = this.queryDbInfo(report.getId(), paramJson, reportDbParams, dbCode, reportDb, expList, groupField, printAll);
                List dataList = dbInfo.getList();
                copyDataList = OkConvertUtils.deepCopy(dataList);
                replaceDbCode(reportDb, dataList);
                dbInfo.setList(dataList);
                resultMap.put(dbCode, dbInfo);
            } else if ("1".equals(reportDb.getDbType())) {
                //api模式
                JSONObject requestParam = this.getApiRequestParams(reportDb, reportDbParams, printAll, groupField);
                // The API request carries the caller's token; getApiParams has already rewritten
                // reportDb's apiUrl with placeholders, printAll and groupField.
                String token = jimuTokenClient.getToken();
                Map map = new HashMap(5);
                // A connection timeout becomes a retry message and JimuReportException is
                // rethrown. Any other failure is only logged and leaves the map empty, so the
                // dataset ends up with no rows.
                try {
                    map = this.getApiData(reportDb, token, requestParam);
                } catch (ResourceAccessException e) {
                    throw new JimuReportException("api连接超时，请重试！");
                } catch (JimuReportException e) {
                    throw new JimuReportException(e.getMessage());
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
                ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                Object dataList = map.get("dataList");
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    // applyApiData receives the returned rows before they are stored on dbInfo.
                    applyApiData(reportDb, paramJson, (List) dataList);
                    dbInfo.setList((List) dataList);
                }
                // Link lists and the total/count from the API are kept only in normal viewing, not
                // in print-all.
                if (OkConvertUtils.isEmpty(printAll)) {
                    Object obj = map.get("linkList");
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        dbInfo.setLinkList((List) obj);
                    }
                    dbInfo.setTotal(CommonUtils.toLongOrDefault(map.get("total"), 0L));
                    dbInfo.setCount(CommonUtils.toLongOrDefault(map.get("count"), 0L));
                }
                // Raw rows are copied for sub datasets before dictionary translation, as in SQL
                // mode.
                if (null != dbInfo.getList()) {
                    List dataList2 = dbInfo.getList();
                    copyDataList = OkConvertUtils.deepCopy(dataList2);
                    replaceDbCode(reportDb, dataList2);
                    dbInfo.setList(dataList2);
                }
                resultMap.put(dbCode, dbInfo);
            }
            if ("3".equals(reportDb.getDbType())) {
                // Type "3" data comes from buildDbInfo; only a deep copy is taken, with no
                // dictionary replacement here.
                ReportDbInfo dbInfo = this.buildDbInfo(reportDb, paramJson, printAll, dbCode);
                copyDataList = OkConvertUtils.deepCopy(dbInfo.getList());
                resultMap.put(dbCode, dbInfo);
            }
            // 富文本转义
            ReportDbInfo info = (ReportDbInfo) resultMap.get(dbCode);
            // Every row is rewritten in place. Fields whose widget is richText are URL-encoded as
            // UTF-8. In any other non-null value, ASCII double quotes are replaced with “. Putting
            // an existing key does not change the map's structure, so iterating keySet while
            // writing is allowed here.
            List<Map<String, Object>> currentList = info.getList();
            Map<String, String> dbFiledMap = jmReportDbFields.stream()
                    .filter(item -> "richText".equals(item.getWidgetType()))
                    .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldName));
            for (int i = 0; i < currentList.size(); i++) {
                Map<String, Object> map = currentList.get(i);
                Set<String> set = map.keySet();
                for (String key : set) {
                    Object o = map.get(key);
                    if (o == null) {
                        continue;
                    }
                    String temp = o.toString();
                    if (!CollectionUtils.isEmpty(dbFiledMap) && dbFiledMap.containsKey(key)) {
                        String value = UriUtils.encode(temp, "UTF-8");
                        map.put(key, value);
                        //对双引号替换
                    } else if (temp.indexOf("\"") >= 0) {
                        String value = temp.replaceAll("\"", "“");
                        map.put(key, value);
                    }
                }
            }
            // Only main datasets reach this block; their rows feed the sub datasets through
            // mainDataMap.
            if (mainSubRef.containsKey(dbCode)) {
                // Loop sub-querying applies when the layout has a loop block, the main returned
                // more than one row, and the main is a list dataset or print-all is "true". Each
                // sub dataset is then appended n-1 more times, so it runs once per main row. For
                // example, 3 main rows add 2 copies, giving 3 runs, and each run pops one main row
                // in buildLinkKey.
                if (loopQuerySub && null != info.getList() && info.getList().size() > 1 && ("1".equals(info.getIsList()) || "true".equals(printAll))) {
                    int newSubSize = info.getList().size() - 1;
                    Set<String> subDbs = mainSubRef.get(dbCode);
                    for (String subCode : subDbs) {
                        Optional<JmReportDb> subDbOpt = dbList.stream().filter(jmReportDb -> jmReportDb.getDbCode().equals(subCode)).findFirst();
                        if (subDbOpt.isPresent()) {
                            JmReportDb subRepDb = subDbOpt.get();
                            for (int i = 0; i < newSubSize; i++) {
                                // 循环从表的情况：
                                //       当前主表是列表数据，且子表是列表数据，需要循环查子表的情况：
                                dbList.add(subRepDb);
                            }
                        }
                    }
                }
                // The raw copy is pushed, not the translated rows; with loop sub-querying on a
                // list main, every row is pushed.
                pushSubReportData(reportDb, mainDataMap, copyDataList, linkData, loopQuerySub);
            }
            // 新增返回当前集合的number字段
            List<String> dbNumberFiled = jmReportDbFields.stream().filter(item -> "number".equals(item.getWidgetType())).map(item -> item.getFieldName()).collect(Collectors.toList());
            // The first dataset's list is copied so later addAll calls do not change that
            // dataset's own field list.
            if (CollectionUtils.isEmpty(allNumberFiledList)) {
                allNumberFiledList = OkConvertUtils.deepCopy(dbNumberFiled);
            } else {
                allNumberFiledList.addAll(dbNumberFiled);
            }
            //给每行数据补充行id
            info.setList(RowIdHelper.addRowIds(info.getList()));
            // addRowIds gives every row an id before the info is stored again under its dbCode.
            resultMap.replace(dbCode, info);
            // Each run of a sub dataset is also kept in subData under dbCode plus the link key,
            // e.g. "orders" and "7_" give "orders7_", so the rows of every main row stay separate.
            if (isSub) {
                Map subData = (Map) resultMap.get("subData");
                if (null == subData) {
                    subData = new HashMap();
                }
                subData.put(dbCode + subDataKey, info.getList());
                resultMap.put("subData", subData);// 把从表所有数据也放进去
            }
        }
        tempJsonStr = tempJsonStr.replaceAll(".*", "");
        //执行后台增强
        String pyStr = report.getPyStr();
        // A pyStr that fails to parse as JSON is ignored; only an afterGetData entry is passed on,
        // together with the dataset list and results.
        if (null != pyStr && !pyStr.isEmpty()) {
            Map pyEnhance = null;
            try {
                pyEnhance = (Map) JSONObject.parseObject(pyStr, Map.class);
            } catch (Exception exp) {
                // 解析失败不抛出异常
            }
            if (pyEnhance != null && pyEnhance.containsKey("afterGetData")) {
                buildPyParam((String) pyEnhance.get("afterGetData"), dbList, resultMap);
            }
        }
        // Expression values filled while building SQL are returned as one map.
        Map expVals = JmExpression.getExpMapByList(expList);
        resultMap.put("expData", expVals);
        resultMap.put("replaceParams", replaceParams);
        resultMap.put("numberFieldList", allNumberFiledList);
        long elapsedTime = System.currentTimeMillis() - startTime;
        return resultMap;
    }

    /**
     * 方法描述：检测循环区
     */
    private static boolean hasLoopBlock(JSONObject reportJson) {
        // Returns true when the layout has a non-empty loopBlockList.
        if (reportJson.containsKey("loopBlockList")) {
            JSONArray loopBlock = reportJson.getJSONArray("loopBlockList");
            if (OkConvertUtils.isNotEmpty(loopBlock)) {
                return true;
            }
        }
        // Otherwise a row counts as a loop when its JSON refers to more than one dataset according
        // to RenderUtil.countDataSets and contains no "$". The first such row ends the search with
        // true.
        JSONObject rows = reportJson.getJSONObject("rows");
        if (OkConvertUtils.isNotEmpty(rows)) {
            Iterator<Map.Entry<String, Object>> it = rows.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String rowKey = entry.getKey();
                Object row = entry.getValue();
                if (OkConvertUtils.isNotEmpty(row) && row instanceof JSONObject) {
                    String rowString = ((JSONObject) row).toJSONString();
                    if (RenderUtil.countDataSets(rowString) > 1 && !rowString.contains("$")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 描述：查询dbInfo
     */
    private ReportDbInfo queryDbInfo(String reportId, JSONObject paramJson, Map<String, JSONObject> reportDbParams, String dbCode, JmReportDb reportDb, List<JmExpression> expList, String groupField, String printAll) {
        //查询条件
        JSONObject shardParams = reportDbParams.get("shared_query_param");
        // Serves NoSQL and file sources through Calcite. Dataset parameters are merged over the
        // shared ones before the SQL is built.
        JSONObject currentDbParams = reportDbParams.get(dbCode);
        //合并
        JSONObject paramObject = new JSONObject();
        paramObject.putAll(shardParams);
        paramObject.putAll(currentDbParams);
        //增加数据库逻辑字段映射物理字段
        List<JmReportDbField> jmReportDbFields = jmReportDbFieldService.queryFieldsByDbcode(reportDb.getJimuReportId(), reportDb.getDbCode());

        // fieldMapping goes from logical field name to physical field name and holds only fields
        // whose two names differ. If no field differs, it stays empty.
        Map<String, String> fieldMapping = new HashMap<>();
        if (OkConvertUtils.isNotEmpty(jmReportDbFields)) {
            Stream<JmReportDbField> jmReportDbFieldStream = jmReportDbFields.stream().filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()));
            if (jmReportDbFieldStream.findAny().isPresent()) {
                // Fields with a null logical or physical name are excluded before the map is
                // built.
                fieldMapping = jmReportDbFields.stream().filter(f -> f.getFieldName() != null && f.getFieldNamePhysics() != null)
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldNamePhysics));
            }
        }
        if (OkConvertUtils.isNotEmpty(groupField)) {
            // The field part of "dbCode.field" is swapped for its physical name. For example,
            // "t.amount" with amount → AMT_1 becomes "t.AMT_1". String.replace swaps every
            // occurrence of that text in the string.
            String[] groupSplit = groupField.split("\\.");
            if (OkConvertUtils.isNotEmpty(groupSplit) && groupSplit.length > 1) {
                String realGroupField = groupSplit[1];
                if (fieldMapping.containsKey(realGroupField)) {
                    groupField = groupField.replace(realGroupField, fieldMapping.get(realGroupField));
                }
            }
        }
        // 自定义排序字段
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        // Custom sort entries for this dataset are rewritten to physical names in place. The
        // shared request object is changed, so getDbSql below sees the physical names.
        if (OkConvertUtils.isNotEmpty(customSortFields)) {
            for (Object o : customSortFields) {
                if (o == null) {
                    continue;
                }
                JSONObject customSortField = (JSONObject) o;
                // 查询的DB_CODE等于所报表的Code进行对字段进行逻辑字段映射转物理字段
                if (customSortField.getString("dbCode").equals(reportDb.getDbCode())) {
                    String orderFieldName = customSortField.getString("field");
                    if (OkConvertUtils.isNotEmpty(orderFieldName) && fieldMapping.containsKey(orderFieldName)) {
                        customSortField.put("field", fieldMapping.get(orderFieldName));
                    }
                }
            }
        }
        // 反转字段映射MAP
        fieldMapping = fieldMapping.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<String, Object> sqlParamsMap = new HashMap<>();
        //获取查询sql
        String dbSql = getDbSql(reportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, "jdbc");
        // getDbSql is always called with "jdbc" binds on this path.
        logger.debug("------报表【" + dbCode + "】，查询的sql: " + dbSql);
        logger.debug("------报表查询参数: " + sqlParamsMap.toString());
        try {
            String dbSourceKey = reportDb.getDbSource();
            ReportDbInfo dbInfo;
            // Print-all reads every row with no count query; JSON fields in the rows are processed
            // before they are stored.
            if (OkConvertUtils.isNotEmpty(printAll)) {
                List<Map<String, Object>> dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                //处理JSON字段
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.processJsonFields(dataList);
                }
                //数据
                dbInfo = new ReportDbInfo();
                dbInfo.setList(dataList);
            } else {
                int pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                int pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);

                //总记录数缓存：去掉页码后的参数作为缓存key的一部分
                JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                // The cache key leaves out pageNo and moves _viewSessionId into a suffix, as in
                // getDataById. It is hashed with CacheKeyUtil.digest instead of buildKey, so the
                // two paths keep separate entries.
                if (paramJson.containsKey("pageNo")) {
                    paramJsonCopy.remove("pageNo");
                }
                String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                    // 从参数副本中移除 _viewSessionId
                    paramJsonCopy.remove("_viewSessionId");
                }
                String baseKey = jimuTokenClient.getUsername() + reportId + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                // 增加 _viewSessionId 参数到 key 中
                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                    baseKey = baseKey + "_session_" + viewSessionId;
                }
                //获取总记录数的缓存key
                String cacheKey = CacheKeyUtil.digest(baseKey);
                //获取缓存的总记录数，未缓存时为-1
                Long cacheCount = expiringCache.get(cacheKey, () -> -1L);
                Map<String, Object> queryCount = new HashMap<>(1);
                if (null != cacheCount && -1 != cacheCount) {
                    queryCount.put("total", cacheCount);
                } else {
                    // The count wraps the dataset SQL via JdbcSqlUtil.wrapCountSql and runs
                    // through Calcite; only a non-null total is cached.
                    String countSql = JdbcSqlUtil.wrapCountSql(dbSql);
                    queryCount = (Map<String, Object>) jmreportNoSqlService.findOneByCalcite(dbSourceKey, countSql, sqlParamsMap);
                    Object pageTotalObject = queryCount.get("total");
                    if (null != pageTotalObject) {
                        expiringCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                    }
                }
                int pageTotal = 1;
                Object pageTotalObject = queryCount.get("total");
                int pageCount = 0;
                //获取总数
                if (pageTotalObject != null) {
                    // Page count example: a total of 41 with pageSize 20 gives 2.05, rounded up to
                    // 3 pages.
                    pageCount = Integer.parseInt(pageTotalObject.toString());
                    double tempTotal = Double.parseDouble(pageTotalObject.toString()) / (double) pageSize;
                    pageTotal = (int) Math.ceil(tempTotal);
                }
                List<Map<String, Object>> dataList = new ArrayList<>();
                //isPage=1分页
                if ("1".equals(reportDb.getIsPage())) {
                    // A fixed "jdbc:mysql:" URL is passed as the dbUrl argument, so MiniDaoUtil
                    // builds the paged SQL for that URL type before Calcite runs it.
                    String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", dbSql, pageNo, pageSize);
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, pageSql, sqlParamsMap, fieldMapping);
                } else {
                    //不分页
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                }
                dbInfo = new ReportDbInfo(pageTotal, pageCount, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                //处理JSON字段
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.processJsonFields(dataList);
                }
                dbInfo.setList(dataList);
            }
            return dbInfo;
        } catch (Exception e) {
            // Failures are passed to handleQueryException; if that returns normally, an empty
            // ReportDbInfo is used.
            handleQueryException(e);
            return new ReportDbInfo();
        }

    }

    private void buildPyParam(String pyPath, List<JmReportDb> dbList, Map<String, Object> resultMap) {
        Map<String, Object> pyArgs = new HashMap<>();
        //数据库参数
        dbList.stream().map(JmReportDb::getDbCode).forEach(dbCode -> {
            if (resultMap.containsKey(dbCode)) {
                pyArgs.put(dbCode, resultMap.get(dbCode));
            }
        });

        String jsonPyParam = JSONObject.toJSONString(pyArgs);
        if (!jsonPyParam.isEmpty()) {
            jsonPyParam = CacheKeyUtil.encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void translateDbFields(JSONObject paramJson, String dbCode, JSONObject replaceParams, JmReportDb reportDb) {
        // Translates request parameters named "dbCode__field" into dictionary texts for display.
        // For example, "orders__status" = "1,2" with a dictionary 1→Open, 2→Closed stores status =
        // "Open,Closed" in replaceParams. A field without a dictionary, or values without matches,
        // keep the raw request value.
        List<JmReportDbField> list = dbFieldDao.listByDbIdNotNull(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            String newDbCode = dbCode + "__";
            // The test is contains, not startsWith, so the "dbCode__" prefix may appear anywhere
            // in the key.
            if (next.contains(newDbCode)) {
                Object text = paramJson.get(next);
                if (OkConvertUtils.isNotEmpty(text)) {
                    String replace = next.replace(newDbCode, "");
                    String dictText = "";
                    // listByDbIdNotNull supplies the candidate fields. Only the field whose name
                    // equals the stripped key is used.
                    for (JmReportDbField dbfiled : list) {
                        if (!replace.equals(dbfiled.getFieldName())) {
                            continue;
                        }
                        List<JmDictModel> jmDictModels = null;
                        String url = JmReportUtil.buildDictUrl(dbfiled.getDictCode(), null, jmBaseConfig.getApiBasePath());
                        // A dictionary code that resolves to a URL containing "http" is loaded
                        // from that API; anything else goes through getDictListByCode (dictionary
                        // code or SQL). The field object's dictCode is overwritten in memory with
                        // the URL.
                        if (url.contains("http")) {
                            dbfiled.setDictCode(url);
                            jmDictModels = getDictListByApi(dbfiled);
                        } else {
                            jmDictModels = getDictListByCode(dbfiled, reportDb.getDbSource());
                        }
                        List<JmDictModel> collect = new ArrayList<>();
                        if (null != jmDictModels) {
                            dictText = joinDictTexts(jmDictModels, text.toString());
                        }
                    }
                    if (OkConvertUtils.isNotEmpty(dictText)) {
                        // joinDictTexts leaves a trailing comma, which is cut off here.
                        replaceParams.put(replace, dictText.substring(0, dictText.lastIndexOf(",")));
                    } else {
                        replaceParams.put(replace, text);
                    }
                }
            }
        }
    }

    public void translateDbParams(JSONObject paramJson, JSONObject replaceParams, JmReportDb reportDb) {
        // Translates request parameters whose name equals a dataset parameter's dictCode. Keys in
        // JmConst.TRANSLATE_IGNORE_FIELDS are passed over.
        List<JmReportDbParam> paramList = dbParamDao.list(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            if (Arrays.asList(JmConst.TRANSLATE_IGNORE_FIELDS).contains(next)) {
                continue;
            }
            Object text = paramJson.get(next);
            String dictText = "";
            if (OkConvertUtils.isNotEmpty(text)) {
                Iterator<JmReportDbParam> dbParamsList = paramList.iterator();
                while (dbParamsList.hasNext()) {
                    JmReportDbParam dbParam = dbParamsList.next();
                    // The dictionary for every dataset parameter is queried for each non-empty
                    // request value, before the dictCode is compared with the key.
                    List<JmDictModel> jmDictModels = dictService.queryDictListByCode(dbParam.getDictCode(), dbParam.getParamName(), null, reportDb.getDbSource(), dbParam.getExtJson(), 1, true);
                    if (OkConvertUtils.isNotEmpty(dbParam.getDictCode()) && dbParam.getDictCode().equals(next)) {
                        dictText = joinDictTexts(jmDictModels, text.toString());
                    }
                }
            }
            // A translation always overwrites. A raw value is written only when the key is still
            // absent, so an earlier dataset's translation survives later datasets, which call this
            // method again.
            if (OkConvertUtils.isNotEmpty(dictText)) {
                replaceParams.put(next, dictText.substring(0, dictText.lastIndexOf(",")));
            } else if (!replaceParams.containsKey(next)) {
                replaceParams.put(next, text);
            }
        }
    }

    private String joinDictTexts(List<JmDictModel> jmDictModels, String text) {
        // Splits text on commas and, for each part, appends the text of the first dictionary item
        // whose value equals it, followed by a comma. Parts without a match are dropped. For
        // example, "1,9" with only 1→Open gives "Open,". If nothing matches, the result is "" and
        // callers keep the raw value.
        StringBuilder sb = new StringBuilder();
        List<JmDictModel> collect = new ArrayList<>();
        if (null != jmDictModels) {
            String textValue = String.valueOf(text);
            String[] split = textValue.split(",");
            for (String str : split) {
                collect = jmDictModels.stream().filter(modal -> str.equals(modal.getValue())).collect(Collectors.toList());
                if (collect.size() > 0) {
                    sb.append(collect.get(0).getText()).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 描述：构建link
     */
    public String buildLinkKey(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap,
                               Map<String, JSONObject> reportDbParams, List<JimuReportLink> reportLinkList) {
        // Returns "" when there are no links. Otherwise, for each type-4 link whose sub is this
        // dataset, each subReport binding with a subParam pops one row from the stack
        // "main_mainField". The row's mainField value becomes the subParam of this dataset in
        // reportDbParams, and the value plus "_" is added to the key. Example: main "m", mainField
        // "id", subParam "pid", popped row {id: 7} give key "7_" and pid = 7.
        String dbCode = reportDb.getDbCode();
        if (null != reportLinkList && reportLinkList.size() > 0) {
            StringBuilder key = new StringBuilder();
            for (JimuReportLink link : reportLinkList) {
                Object parameter = link.getParameter();
                if (null != parameter && "4".equals(link.getLinkType())) {
                    JSONObject jsonObject;
                    jsonObject = JSONObject.parseObject(parameter.toString());
                    if (null != jsonObject && jsonObject.containsKey("subReport")) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        String sub = jsonObject.getString("sub");
                        //说明是子报表
                        String main = jsonObject.getString("main");
                        if (dbCode.equals(sub)) {
                            for (int i = 0; i < subReport.size(); i++) {
                                JSONObject subJsonObject = subReport.getJSONObject(i);
                                if (subJsonObject.containsKey("subParam")) {
                                    String subParam = subJsonObject.getString("subParam");
                                    String mainField = subJsonObject.getString("mainField");
                                    String str = main + "_" + mainField;
                                    Stack<Map<String, Object>> mainParamstack = mainDataMap.get(str);
                                    // An empty or missing stack binds nothing, so the sub query
                                    // runs with its default parameter values.
                                    if (OkConvertUtils.isNotEmpty(mainParamstack)) {
                                        // Popping removes the row, so each run of the sub dataset
                                        // consumes one main row; the last pushed row comes off
                                        // first.
                                        Map<String, Object> map = mainParamstack.pop();
                                        if (OkConvertUtils.isNotEmpty(map)) {
                                            Object mainParam = map.get(mainField);
                                            key.append(mainParam).append("_");
                                            // The dataset's parameter object is changed in place;
                                            // it must already exist in reportDbParams for this
                                            // dbCode.
                                            JSONObject jsonObject1 = reportDbParams.get(dbCode);
                                            jsonObject1.put(subParam, mainParam);
                                            reportDbParams.put(dbCode, jsonObject1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return key.toString();
        }
        return "";
    }

    private JSONObject mergeParams(JSONObject paramJson, JSONObject dbParams) {
        // Returns a new object: paramJson entries first, then dbParams entries, which override on
        // equal keys. A null or empty side is skipped.
        JSONObject result = new JSONObject();
        if (OkConvertUtils.isNotEmpty(paramJson)) {
            result.putAll(paramJson);
        }
        if (OkConvertUtils.isNotEmpty(dbParams)) {
            result.putAll(dbParams);
        }
        return result;
    }

    /**
     * 主报表数据集排在子报表数据集前面
     */
    private List<JmReportDb> orderMainFirst(List<JmReportDb> dbList, List<JimuReportLink> linkData) {
        // Returns a new list with every dataset named as a main in some type-4 link, in original
        // order, followed by all the others; for [a, b, c] with main c, the result is [c, a, b].
        // If no dataset is a main, the original list is returned. Either way, shared datasets are
        // resolved in place first.
        List<JmReportDb> mainDbList = new ArrayList<>();
        List<JmReportDb> subDbList = new ArrayList<>();
        if (dbList.size() > 0) {
            if (null != linkData || linkData.size() != 0) {
                for (JmReportDb reportDbs : dbList) {
                    //判断是否是共用查询
                    if ("4".equals(reportDbs.getDbType())) {
                        // A type-4 dataset takes over all properties of the shared source dataset
                        // it points to, keeping only its own dbCode and isPage. From then on, its
                        // id and source are the shared dataset's, so field and parameter lookups
                        // use those.
                        JmReportDb jmReportDb = reportDbDao.get(reportDbs.getJimuSharedSourceId());
                        if (null != jmReportDb) {
                            String dbCode = reportDbs.getDbCode();
                            String page = reportDbs.getIsPage();
                            BeanUtils.copyProperties(jmReportDb, reportDbs);
                            reportDbs.setDbCode(dbCode);
                            reportDbs.setIsPage(page);
                        }
                    }
                    boolean mainBol = false;
                    // Every type-4 link is checked, and any link naming this dataset as main makes
                    // it a main.
                    for (JimuReportLink link : linkData) {
                        Object parameter = link.getParameter();
                        if (null != parameter && "4".equals(link.getLinkType())) {
                            JSONObject jsonObject;
                            jsonObject = JSONObject.parseObject(parameter.toString());
                            String main = jsonObject.getString("main");
                            if (main.equals(reportDbs.getDbCode())) {
                                mainBol = true;
                            }
                        }
                    }
                    if (mainBol) {
                        mainDbList.add(reportDbs);
                    } else {
                        subDbList.add(reportDbs);
                    }
                }
                if (null != mainDbList && mainDbList.size() > 0) {
                    for (JmReportDb jmReportDb : subDbList) {
                        mainDbList.add(jmReportDb);
                    }
                    return mainDbList;
                }
            } else {
                return dbList;
            }
        }
        return dbList;
    }

    /**
     * 描述：推送子报表数据
     */
    private void pushSubReportData(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap, List<Map<String, Object>> dataList, List<JimuReportLink> linkData, boolean loopQuerySub) {
        // Pushes this main dataset's rows onto "dbCode_mainField" stacks, once for each subReport
        // binding with a mainField in each type-4 link whose main is this dataset. Nothing is
        // pushed for empty data.
        String dbCode = reportDb.getDbCode();
        for (JimuReportLink link : linkData) {
            Object parameter = link.getParameter();
            if (null != parameter && "4".equals(link.getLinkType())) {
                JSONObject jsonObject;
                jsonObject = JSONObject.parseObject(parameter.toString());
                if (null != jsonObject && jsonObject.containsKey("subReport")) {
                    String main = jsonObject.getString("main");
                    if (main.equals(dbCode)) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        for (int i = 0; i < subReport.size(); i++) {
                            JSONObject subJsonObject = subReport.getJSONObject(i);
                            if (subJsonObject.containsKey("mainField")) {
                                String mainField = subJsonObject.getString("mainField");
                                if (OkConvertUtils.isNotEmpty(dataList)) {
                                    String key = dbCode + "_" + mainField;
                                    Stack<Map<String, Object>> paramObjs = mainDataMap.get(key);
                                    if (null == paramObjs) {
                                        paramObjs = new Stack<>();
                                    }
                                    boolean isList = "1".equals(reportDb.getIsList());
                                    // Normally only the first row is pushed. With loop
                                    // sub-querying on a list dataset, every row is pushed in
                                    // order, so the last row sits on top and is popped first.
                                    int subLoopTimes = 1;
                                    if (loopQuerySub) {
                                        subLoopTimes = isList ? dataList.size() : 1;
                                    }
                                    for (int i1 = 0; i1 < subLoopTimes; i1++) {
                                        Map<String, Object> dataObject = dataList.get(i1);
                                        paramObjs.push(dataObject);
                                    }
                                    mainDataMap.put(key, paramObjs);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * 根据数据集的json数据和查询参数构建数据集信息
	 */
	public ReportDbInfo queryJsonDataInfo(JmReportDb reportDb, JSONObject paramJson, String printAll, String dbCode) {
		// Serves datasets whose rows are stored as JSON on the dataset itself. Request parameters
		// are copied with the "dbCode__" prefix removed and their values turned into strings.
		reportDb.getIsPage();
		Iterator<String> iter = paramJson.keySet().iterator();
		JSONObject requestParam = new JSONObject();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = paramJson.getString(key);
			// 去掉参数名上的数据集编码前缀
			if (key.contains(dbCode)) {
				// A key that contains the dbCode without the "__" form is kept unchanged.
				key = key.replace(dbCode + "__", "");
			}
			requestParam.put(key, value);
		}
		List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(reportDb.getId());
		Map<String, JmReportDbField> fieldList = new HashMap<>(5);
		if (dbFieldList != null && dbFieldList.size() > 0) {
			for (JmReportDbField dbField : dbFieldList) {
				// Only fields flagged with DB_SEARCH_1 are used as filters.
				if (JmConst.DB_SEARCH_1.equals(dbField.getSearchFlag())) {
					fieldList.put(dbField.getFieldName(), dbField);
				}
			}
		}
		ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
		String jsonData = reportDb.getJsonData();
		// The dataset's jsonData must be an object whose "data" entry is the row list.
		// prepareJsonData receives the list before filtering.
		JSONObject jsonObject = JSONObject.parseObject(jsonData);
		Object dataList = jsonObject.get("data");
		prepareJsonData(reportDb, paramJson, (List) dataList);
		// filterRows returns all matching rows without paging; the list is taken from its
		// "pageList" entry.
		Map<String, Object> pageList = filterRows(dataList, requestParam, fieldList);
		dbInfo.setList((List) pageList.get("pageList"));
		return dbInfo;
	}

	public static Map<String, Object> filterRows(Object dataList, JSONObject paramJson, Map<String,JmReportDbField> fieldList) {
		// Keeps the rows for which matchesSearch holds and returns them under the single key
		// "pageList".
		Map<String, Object> map = new HashMap<>(5);
		List<Map<String,Object>> mapList = (List<Map<String,Object>>) dataList;
		List<Map<String,Object>> newMapList = new ArrayList<>();
		for (Map<String,Object> maps : mapList) {
			boolean flag = true;
			flag = matchesSearch(paramJson, fieldList, maps);
			if (flag) {
				newMapList.add(maps);
			}
		}
		map.put("pageList", newMapList);
		return map;
	}
	public static boolean matchesSearch(JSONObject paramJson, Map<String,JmReportDbField> fieldList, Map<String,Object> maps) {
		// A row column is tested only when the request has a non-null value for it, or has a
		// "key_begin" entry. It also needs a search field configured for it and a non-null row
		// value. The first failed test rejects the row; a row with no applicable test passes.
		for (Map.Entry<String, Object> mapValue : maps.entrySet()) {
			Object value = mapValue.getValue();
			String key = mapValue.getKey();
			Object object = paramJson.get(key);
			boolean flag = null != object && paramJson.containsKey(key);
			if (flag || paramJson.containsKey(key + "_begin")) {
				JmReportDbField dbField = fieldList.get(key);
				Object begin = paramJson.get(key + "_begin");
				Object end = paramJson.get(key + "_end");
				if(null != dbField && null != value) {
					Integer searchMode = dbField.getSearchMode();
					String widgetType = dbField.getWidgetType();
					String dictCode = dbField.getDictCode();
					String strValue = String.valueOf(value);
					String valueOf = String.valueOf(object);
					// A field without a search mode is treated as mode 1.
					if(null == searchMode) {
						searchMode = 1;
					}
					if(OkConvertUtils.isNotEmpty(dictCode)) {
						// Fields with a dictionary need exact string equality in modes 1, 2 and 3.
						boolean flag2 = (1 == searchMode || 2 == searchMode || 3 == searchMode);
						if (flag2 && !strValue.equals(valueOf)) {
							return false;
						}
					}else {
						// Without a dictionary, modes 1 and 3 need exact string equality. Mode 2
						// is a range that needs both "_begin" and "_end". Other modes do not
						// filter.
						boolean flag3 = (1 == searchMode || 3 == searchMode);
						if (flag3 && !strValue.equals(valueOf)) {
							return false;
						}
						if (2 == searchMode) {
							String beginStr = String.valueOf(begin);
							String endStr = String.valueOf(end);
							// Non-number widgets compare as text, so "9" falls after "10". Number
							// widgets parse all three values as doubles; 15 lies within 10..20,
							// and a bound that does not parse as a number throws
							// NumberFormatException.
							if(!"number".equals(widgetType) && (strValue.compareTo(beginStr) < 0 || strValue.compareTo(endStr) > 0)){
								return false;
							}
							if("number".equals(widgetType)) {
								Double strNumber = Double.valueOf(strValue);
								Double beginDouble = Double.valueOf(beginStr);
								Double endDouble = Double.valueOf(endStr);
								if(strNumber < beginDouble || strNumber > endDouble) {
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
	 * 导入excel并加载到配置json中
	 * @param file
	 * @return
	 */
	@Override
	public Map importExcel(MultipartFile file) throws IOException {
		// Converts the first sheet into the designer's JSON: rows (row index → {cells, height}),
		// styles (a list that cells point into by index), merges (A1-style ranges) and cols
		// (column index → {width} in pixels). WorkbookFactory accepts both xls and xlsx. The
		// stream is not closed here.
		InputStream exlFile = file.getInputStream();
		Workbook wb = WorkbookFactory.create(exlFile);
		Sheet sheet = wb.getSheetAt(0);
		// These maps compare keys by identity. String-literal keys such as "styles" or "rows" are
		// the same interned object each time, so repeated puts replace the earlier entry. Each
		// boxed row or column index is put only once.
		Map<Object, Object> map = new IdentityHashMap<>(5);
		List<Map<String, Object>> mapStyle = new ArrayList<>();
		Map<Object, Object> map1 = new IdentityHashMap<>(5);
		List<Object> mergesList = new ArrayList<>();
		List<Object> arrList = new ArrayList<>();
		Map<Object,Object> colsMap = new HashMap<>(5);
		// Running style index. Each stored cell appends exactly one style and records its
		// position, so a cell's "style" number is an index into the styles list.
		int n = 0;
		for (Row row : sheet)
		{
			int rowNumber = row.getRowNum();
			Map<Object, Object> map2 = new IdentityHashMap<>(5);
			Map<Object, Object> map3 = new IdentityHashMap<>(5);
			for (Cell cell : row)
			{
				String format = "";
				Map<String, Object> map4 = new IdentityHashMap<>(5);
				Map<String, Object> colMap = new IdentityHashMap<>(5);
				// A blank cell inside a merged region only records the merge; it is not written to
				// the row's cells. The deduplication key here is the span size "rows,cols", unlike
				// the full-coordinate key used for non-blank cells.
				if (cell.getCellType()==CellType.BLANK) {
					int cellNum = cell.getColumnIndex();
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						if (!arrList.contains(arr[0] + "," + arr[1])) {
							map4.put("merge", arr);
							arrList.add(arr[0] + "," + arr[1]);
						}
					}
					//无其他单元格区域情况下，处理样式
					if(!mergedResult.isMerged()){
						// A blank cell outside any merged region keeps its style, so borders and
						// fills on empty cells survive the import.
						CellStyle cellStyle = cell.getCellStyle();
						Map<String, Object> style = new HashMap<>(5);
						if (cellStyle instanceof XSSFCellStyle){
							style = buildXssfCellStyle((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
						}
						if (cellStyle instanceof HSSFCellStyle){
							style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) wb);
						}
						mapStyle.add(style);
						map4.put("style", n);
						map3.put(cellNum, map4);
						n ++;
					}
				}else {
					// Text is taken from STRING cells with content, NUMERIC cells (date or number)
					// and BOOLEAN cells. FORMULA, ERROR and other types produce a cell without
					// text.
					switch (cell.getCellType()) {
						case STRING:
							if (OkConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())) {
								map4.put("text", cell.getRichStringCellValue().getString());
							}
							break;
						case NUMERIC:
							/**excel中日期格式判断与解析*/
							String dataFormatString = cell.getCellStyle().getDataFormatString();
							// Dates use the cell's format string through formatExcelDate. Any
							// format value assigned inside that method is not visible here, so
							// date cells add no "format" entry to their style.
							if (DateUtil.isCellDateFormatted(cell)) {
								Date dateCellValue = cell.getDateCellValue();
								String dataFormat = "";
								if(OkConvertUtils.isNotEmpty(dataFormatString)) {
									if(OkConvertUtils.isNotEmpty(dateCellValue)) {
										dataFormat = formatExcelDate(dataFormatString, dateCellValue, format);
									} else {
										dataFormat ="";
									}
								} else {
									dataFormat = cell.getDateCellValue().toString();
								}
								map4.put("text", dataFormat);
							} else {
								/**excel中数字的格式判断与解析*/
								format = "number";
								// The displayed decimal is printed without exponent, so 1.0E7
								// becomes "10000000" and 0.1 stays "0.1".
								BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
								map4.put("text", bd.toPlainString());
							}
							break;
						case BOOLEAN:
							map4.put("text", cell.getBooleanCellValue());
							break;
						default:
							break;
					}
					int cellNum = cell.getColumnIndex();
					//获得单元格所在区域
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					// For a non-blank cell, merge information is recorded once per region. The key
					// holds the full coordinates, e.g. a region over rows 1–2 and columns 1–2
					// gives "2,1,2,1", and the merge array holds the extra rows and columns, here
					// [1, 1].
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						String s = mergedResult.getEndRow()+","+ mergedResult.getStartRow()+","+mergedResult.getEndCol()+","+mergedResult.getStartCol();
						// 删除重复的区域
						if (!arrList.contains(s)) {
							map4.put("merge", arr);
							arrList.add(s);
						}
					}
					/**excel中样式的判断与添加*/
					CellStyle cellStyle = cell.getCellStyle();
					// The style is built by the matching POI flavour; number cells add format
					// "number".
					Map<String,Object> style = new HashMap<>(5);
					if (cellStyle instanceof XSSFCellStyle){
						style = buildXssfCellStyle((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
					}
					if (cellStyle instanceof HSSFCellStyle) {
						style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) wb);
					}
					if(OkConvertUtils.isNotEmpty(format)) {
						style.put("format",format);
					}
					mapStyle.add(style);
					/**excel中列宽的获取与转化*/
					colMap.put("width",(int)sheet.getColumnWidthInPixels(cellNum));
					// The column width in pixels is written again for every cell of the column;
					// all writes give the same value.
					colsMap.put(cellNum, colMap);
					map4.put("style", n);
					map3.put(cellNum, map4);
					n ++;
				}
				map.put("styles", mapStyle);
				map2.put("cells", map3);
				// Row height is the Excel height in points plus 9.5.
				map2.put("height",row.getHeightInPoints() + 9.5);
			}
			// A row with no cells never receives a height or cells entry, so it stays out of the
			// result.
			if(OkConvertUtils.isNotEmpty(map2)) {
				map1.put(rowNumber,map2);
			}
			map.put("rows", map1);
			map.put("merges", mergesList);
			map.put("cols", colsMap);
		}
		return map;
	}

	/**
	 * excel中xls格式的文件富文本样式的获取与转换
	 * @param cellStyle
	 * @param cell
	 * @param isMerged
	 */
	private Map<String, Object> buildHssfCellStyle(HSSFCellStyle cellStyle, Cell cell, boolean isMerged, HSSFWorkbook workbook) {
		/**单元格样式读取与转换开始**/
		Map<String, Object> cellstyle = new HashMap<>(5);
		// Builds the designer style for an xls cell: font name, bold, italic and size; strike and
		// underline; borders; centre alignment; font colour; and background colour. Colours are
		// resolved through the workbook's palette.
		Map<String, Object> border = new HashMap<>(5);
		Map<String, Object> font = new HashMap<>(5);
		String fontName = ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontName();
		if (OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name", fontName);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getItalic()) {
			font.put("italic", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getStrikeout()) {
			cellstyle.put("strike", true);
		}
		byte underline = ((HSSFCell) cell).getCellStyle().getFont(workbook).getUnderline();
		if (underline > 0) {
			cellstyle.put("underline", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		font.put("size", ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontHeightInPoints());
		// Only THIN borders are recorded, each as ["thin", colour]; other border styles are left
		// out.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			short color = cellStyle.getBottomBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			short color = cellStyle.getRightBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			short color = cellStyle.getTopBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("top", arrs);
		}
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		// A merged cell with thin bottom, left and top borders also gets a right border in the
		// left border's colour.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN && cellStyle.getBorderLeft() == BorderStyle.THIN && cellStyle.getBorderTop() == BorderStyle.THIN && isMerged) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		// The border map is attached when any side is not NONE, even if none of those sides was
		// thin and the map is therefore empty.
		if (cellStyle.getBorderRight() != BorderStyle.NONE || cellStyle.getBorderBottom() != BorderStyle.NONE || cellStyle.getBorderLeft() != BorderStyle.NONE || cellStyle.getBorderTop() != BorderStyle.NONE) {
			cellstyle.put("border", border);
		}
		HSSFFont font1 = ((HSSFCell) cell).getCellStyle().getFont(workbook);
		//获取字体颜色
		short fontColor = font1.getColor();
		// Font colours come from the palette index, so an index missing from the palette yields
		// "#000000".
		String fontExcelRgb = paletteColorToHex(fontColor, workbook);
		cellstyle.put("color", fontExcelRgb);
		//获取背景色
		short backgroundColor = cellStyle.getFillForegroundColor();
		//颜色为64时默认设为白色
		String backExcelRgb = "";
		if(64==backgroundColor) {
			backExcelRgb = "#ffffff";
		} else {
			backExcelRgb = paletteColorToHex(backgroundColor, workbook);
		}
		cellstyle.put("bgcolor", backExcelRgb);
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * excel中解析日期格式，并使用
	 * @param dataFormatString
	 * @param dateCellValue
	 * @param format
	 */
	private String formatExcelDate(String dataFormatString, Date dateCellValue, String format) {
		// Four exact Excel format strings map to fixed patterns. Any other format is assembled
		// from the letters it contains.
		String dataFormat = "";
		if("yyyy\"年\"m\"月\"d\"日\";@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy年MM月dd日");
			format = "date2";
		} else if("yyyy/m/d;@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy/MM/dd");
			format = "date";
		} else if("h:mm:ss;@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "HH:mm:ss");
			format = "time";
		} else if("yyyy/m/d\\ h:mm:ss".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy/MM/dd HH:mm:ss");
			format = "datetime";
		} else {
			// Letter rules: y adds "yyyy"; one or three m's, as counted by
			// ReportDateUtil.countOccurrences, add "MM"; d adds "-dd"; h adds " HH"; "mm" adds
			// ":mm"; s adds ":ss". For example, "m/d/yy" gives "yyyy-MM-dd".
			if(dataFormatString.contains("y")){
				format += "yyyy";
			}
			if(dataFormatString.contains("m")){
				int m = ReportDateUtil.countOccurrences(dataFormatString, "m");
				if(1==m || 3==m){
					if(OkConvertUtils.isNotEmpty(format)) {
						format += "-MM";
					} else {
						format += "MM";
					}
				}
			}
			if(dataFormatString.contains("d")){
				format += "-dd";
			}
			if(dataFormatString.contains("h")){
				format += " HH";
			}
			if(dataFormatString.contains("mm")){
				if(OkConvertUtils.isNotEmpty(format)) {
					format += ":mm";
				} else {
					format += "mm";
				}
			}
			if(dataFormatString.contains("s")) {
				format += ":ss";
			}
			// format is a parameter, so these assignments stay local to this call.
			dataFormat = ReportDateUtil.formatDate(dateCellValue, format);
		}
		return dataFormat;
	}

	/**
	 * excel中xlsx格式的文件富文本样式的获取与转换
	 * @param cellStyle
	 * @param cell
	 * @param isMerged
	 */
	private Map<String, Object> buildXssfCellStyle(XSSFCellStyle cellStyle, Cell cell, boolean isMerged) {
		/**单元格样式读取与转换开始**/
		Map<String,Object> cellstyle = new HashMap<>(5);
		// xlsx counterpart of buildHssfCellStyle. Colours come from XSSFColor RGB bytes instead of
		// a palette, and the same THIN-only border and merged right-border rules apply.
		Map<String,Object> border = new HashMap<>(5);
		Map<String,Object> font = new HashMap<>(5);
		String fontName = ((XSSFCell) cell).getCellStyle().getFont().getFontName();
		if(OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name",fontName);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getBold()){
			font.put("bold",true);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getItalic()){
			font.put("italic",true);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getStrikeout()){
			cellstyle.put("strike",true);
		}
		byte underline = ((XSSFCell) cell).getCellStyle().getFont().getUnderline();
		if(underline > 0){
			cellstyle.put("underline",true);
		}
		font.put("size",((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
		if(cellStyle.getBorderBottom()== BorderStyle.THIN){
			XSSFColor color = cellStyle.getBottomBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("bottom",arrs);
		}
		if(cellStyle.getBorderLeft()== BorderStyle.THIN){
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("left",arrs);
		}
		if(cellStyle.getBorderRight()==BorderStyle.THIN){
			XSSFColor color = cellStyle.getRightBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("right",arrs);
		}
		if(cellStyle.getBorderTop()==BorderStyle.THIN){
			XSSFColor color = cellStyle.getTopBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("top",arrs);
		}
		if(cellStyle.getAlignment()==HorizontalAlignment.CENTER){
			cellstyle.put("align","center");
		}
		if(cellStyle.getBorderBottom()==BorderStyle.THIN && cellStyle.getBorderLeft()==BorderStyle.THIN &&
				cellStyle.getBorderTop()==BorderStyle.THIN && isMerged){
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("right",arrs);
		}
		if(cellStyle.getBorderRight() != BorderStyle.NONE || cellStyle.getBorderBottom() != BorderStyle.NONE || cellStyle.getBorderLeft() != BorderStyle.NONE || cellStyle.getBorderTop() != BorderStyle.NONE){
			cellstyle.put("border",border);
		}
		XSSFFont  font1 = ((XSSFCell)cell).getCellStyle().getFont();
		// The font colour is set only when the font has an XSSF colour whose RGB has at least
		// three bytes. %02X prints a negative byte as its unsigned value, so a byte of -1 becomes
		// "FF".
		if (font1.getXSSFColor()!=null) {
			XSSFColor xssfColor = font1.getXSSFColor();
			byte[] fontCol = xssfColor.getRGB();
			if (fontCol.length > 2) {
				String fontColor = String.format("#%02X%02X%02X", fontCol[0], fontCol[1], fontCol[2]);
				cellstyle.put("color", fontColor);
			}
		}
		XSSFColor backgroundColor = cellStyle.getFillForegroundXSSFColor();
		if(null!=backgroundColor){
			byte[] brgb = backgroundColor.getRGB();
			// The background colour is set only when the fill colour has RGB bytes; the hex string
			// comes from xssfColorToHex.
			if(null != brgb){
				String strrgb = "#"+String.format("%02X",brgb[0])+String.format("%02X",brgb[1])+String.format("%02X",brgb[2]);
				String backgroundRgb = xssfColorToHex(backgroundColor);
				cellstyle.put("bgcolor", backgroundRgb);
			}
		}
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * 获取调色板的颜色，返回HEX形式
	 */
	public String paletteColorToHex(short color, HSSFWorkbook workbook) {
		// Looks up a palette index and formats its RGB triplet as "#RRGGBB"; for example, {255, 0,
		// 0} gives "#FF0000". An unknown index, or a triplet that is not three values long, gives
		// "#000000".
		HSSFColor hc = workbook.getCustomPalette().getColor(color);
		if (hc != null) {
			short[] colors = hc.getTriplet();
			if (3 == colors.length) {
				String strrgb = "#" + String.format("%02X", colors[0]) + String.format("%02X", colors[1]) + String.format("%02X", colors[2]);
				return strrgb;
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}

	public String xssfColorToHex(XSSFColor xssfcolor) {
		// Null colour or missing RGB gives "#000000". Otherwise the first three bytes are
		// formatted as unsigned hex.
		if (xssfcolor != null) {
			byte[] brgb = xssfcolor.getRGB();
			if(null!=brgb) {
				String strrgb = "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
				return strrgb;
			}else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}

	/**
	 * 报表名字查重
	 *
	 */
	@Override
	public boolean excelQueryName(JimuReport design) {
		// Returns true when the name may be used. In tenant SaaS mode, the count is limited to the
		// current tenant, with the fallback text passed when no tenant id is available.
		boolean bol = false;
		Integer count = 0;
		String tenantId = null;
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		if (OkConvertUtils.isNotEmpty(design.getId())) {
			// 根据id查询报表，如果报表设计名字不一致，则要从新查询报表名字
			JimuReport jimuReport = reportDao.get(design.getId());
			// An existing report that keeps its own name passes without a count. A renamed report,
			// or an id with no stored report, must have no other report with that name.
			if (null != jimuReport && jimuReport.getName() != null) {
				if (!jimuReport.getName().equals(design.getName())) {
					count = reportDao.getCountByName(design.getName(), tenantId);
					// name重复为0的话，true
					if (count == 0) {
						bol = true;
					}
				} else {
					bol = true;
				}
			} else {
				count = reportDao.getCountByName(design.getName(), tenantId);
				// name重复为0的话，true
				if (count == 0) {
					bol = true;
				}
			}
		} else {
			count = reportDao.getCountByName(design.getName(), tenantId);
			if (count == 0) {
				bol = true;
			}
		}
		return bol;
	}

	/**
	 * 复制报表
	 *
	 * @param report
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void reportCopy(JimuReport report) {
		// 查询原始数据
		JimuReport jimuReport = reportDao.get(report.getId());
		// Copies a report in one transaction with new snowflake ids: the report row, its sheets,
		// its type-2 and type-4 links, its datasets, fields and parameters. The chart JSON is
		// rewritten to the new link and dataset ids. An unknown id skips the report copy, but the
		// dataset part below still runs with the null report.
		if (jimuReport != null) {
			jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			// nextInt(9999) gives 0 to 9998, padded to four digits, e.g. "0042".
			String random = String.format("%04d",new Random().nextInt(9999));
			String jimuReportCode = "";
			String jimuReportName = "";
			// First copy: code "sales" becomes "sales__0042" and name "Sales" becomes
			// "Sales副本0042".
			if(jimuReport.getName().indexOf("副本")==-1 && jimuReport.getCode().indexOf("__")==-1){
				jimuReportCode = jimuReport.getCode()+"__" + random;
				jimuReportName = jimuReport.getName() + "副本" + random;
			}else{
				// Copy of a copy: the code is cut to 14 characters before the new suffix. The name
				// is cut at its "副本" marker unless the marker is at index 0, so "Sales副本0042"
				// becomes "Sales副本0917".
				String reportCode = jimuReport.getCode();
				if(reportCode.length()>14){
					reportCode = reportCode.substring(0,14);
				}
				jimuReportCode = reportCode +"__" + random;
				int suffix_index = jimuReport.getName().length();
				if(jimuReport.getName().indexOf("副本")>0){
					suffix_index = jimuReport.getName().indexOf("副本");
				}
				jimuReportName = jimuReport.getName().substring(0,suffix_index)+ "副本" + random;
			}
			// A template copy becomes an ordinary report type; template is also reset to 0 below.
			if(OkConvertUtils.isNotEmpty(jimuReport.getTemplate()) && JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())){
				jimuReport.setType(String.valueOf(JmConst.TEMPLATE_FLAG_0));
			}
			//复制图表时候要判断图表是否配置联动，如果配置联动的话，联动数据要重新保存
			JSONObject jsonStr = this.remapChartLinkIds(report.getId(),jimuReport.getId(),jimuReport.getJsonStrJson());
			// Type-2 links are duplicated for the new report, and chart linkIds in the layout are
			// rewritten to the new link ids.
			jimuReport.setJsonStrJson(jsonStr);
			jimuReport.setName(jimuReportName);
			jimuReport.setCode(jimuReportCode);
			jimuReport.setTemplate(0);
			// 创建人、创建时间取传入的报表
			jimuReport.setCreateBy(report.getCreateBy());
			// Creator and creation time come from the request object, not from the original
			// report.
			jimuReport.setCreateTime(report.getCreateTime());
			// 复制后的状态为未被查看，初始数据为 创建状态
			jimuReport.setViewCount(0L);
			jimuReport.setUpdateTime(null);
			jimuReport.setUpdateBy(null);
			reportDao.insert(jimuReport);

			//复制多页签报表
			List<JimuReportSheet> sheets = reportSheetDao.selectByReportId(report.getId());
			// Each sheet gets a new id under the new report and keeps its name and order.
			// isMultiSheet is set in memory and is saved only if the final update below runs.
			if(sheets!=null && sheets.size()>0){
				for(JimuReportSheet sheet : sheets){
					JimuReportSheet newSheet= new JimuReportSheet();
					newSheet.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					newSheet.setReportId(jimuReport.getId());
					newSheet.setSheetName(sheet.getSheetName());
					newSheet.setSheetOrder(sheet.getSheetOrder());
					JSONObject jsonSheetStr = this.remapChartLinkIds(sheet.getReportId(),jimuReport.getId(),sheet.getJsonStrJson());
					newSheet.setJsonStrJson(jsonSheetStr);
					newSheet.setCreateTime(new Date());
					newSheet.setUpdateTime(new Date());
					newSheet.setCreateBy(sheet.getCreateBy());
					newSheet.setUpdateBy(sheet.getUpdateBy());
					reportSheetDao.insert(newSheet);
				}
				jimuReport.setIsMultiSheet(1);
			}
		}
		JSONObject jsonObject = jimuReport.getJsonStrJson();
		Object chartList = jsonObject.get("chartList");
		// Datasets are read by the original report id. The field and parameter lists are read
		// before each dataset's id changes, so they hold the original rows.
		List<JmReportDb> jmReportDbList = reportDbDao.selectList(report.getId());
		if (jmReportDbList.size() > 0) {
			for (JmReportDb jmReportDb : jmReportDbList) {
				List listJrdbf = dbFieldDao.listByDbId(jmReportDb.getId());
				List listJrdbp = dbParamDao.list(jmReportDb.getId());
				String oldId = jmReportDb.getId();
				jmReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				jmReportDb.setJimuReportId(jimuReport.getId());
				if(OkConvertUtils.isNotEmpty(chartList)){
					// Charts whose dataId is the old dataset id are pointed to the new id.
					JSONArray chartArray = this.remapChartDataIds((JSONArray)chartList,oldId,jmReportDb.getId());
					chartList = chartArray;
				}
				reportDbDao.insert(jmReportDb);

				// 查询要复制的数据库字段进行复制
				if (listJrdbf.size() > 0) {
					// Each field is saved again with a new id under the new dataset id; parameters
					// below follow the same pattern.
					for (Iterator iter = listJrdbf.iterator(); iter.hasNext(); ) {
						JmReportDbField jmReportDbField = (JmReportDbField) iter.next();
						jmReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jmReportDbField.setJimuReportDbId(jmReportDb.getId());
						dbFieldDao.insert(jmReportDbField);
					}
				}

				// 查询要复制的数据库参数数据进行复制
				if (listJrdbp.size() > 0) {
					for (Iterator iter = listJrdbp.iterator(); iter.hasNext(); ) {
						JmReportDbParam jmReportDbParam = (JmReportDbParam) iter.next();
						jmReportDbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jmReportDbParam.setJimuReportHeadId(jmReportDb.getId());
						dbParamDao.insert(jmReportDbParam);
					}
				}
			}
		}
		// Type-4 (main/sub) links are copied under the new report id.
		this.copyReportLinks(report.getId(),jimuReport.getId());
		// The report is updated only when the layout has a chartList, which is when the rewritten
		// dataIds need saving.
		if(OkConvertUtils.isNotEmpty(chartList)){
			jsonObject.put("chartList",chartList);
			jimuReport.setJsonStrJson(jsonObject);
			reportDao.update(jimuReport);
		}
	}

	/**
	 * 修复复制之后联动配置问题
	 *
	 * @param oldReportId
	 * @param newReportId
	 * @param jsStr
	 */
	private JSONObject remapChartLinkIds(String oldReportId, String newReportId, JSONObject jsStr) {
		// 1) 查询旧报表的联动数据（linkType 2）
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("2", oldReportId);
		// Without type-2 links, the layout is returned unchanged and nothing is inserted.
		if (CollectionUtils.isEmpty(linkList)) {
			return jsStr;
		}

		// 2) 批量生成新ID + 建立映射
		Map<String, String> idMap = new HashMap<>(linkList.size());
		// Each link is saved again with a new id under the new report, and idMap records old id →
		// new id.
		for (int i = 0; i < linkList.size(); i++) {
			JimuReportLink link = linkList.get(i);
			String oldId = link.getId();
			link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			link.setReportId(newReportId);
			this.jimuReportLinkDao.insert(link);
			idMap.put(oldId, link.getId());
		}

		// 3) 替换chartList里extData中的linkIds
		if (jsStr.containsKey("chartList")) {
			JSONArray jsonArray = jsStr.getJSONArray("chartList");
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject chartData = jsonArray.getJSONObject(i);
				if (!chartData.containsKey("extData")) {
					continue;
				}
				JSONObject extData = chartData.getJSONObject("extData");
				if (!extData.containsKey("linkIds")) {
					continue;
				}
				// linkIds is a comma list. Known ids (after trimming) are swapped for their new
				// ids and unknown ids stay as written, so "11,12" with 11→91 becomes "91,12". The
				// layout object is changed in place and returned.
				String oldIds = extData.getString("linkIds");
				if (OkConvertUtils.isNotEmpty(oldIds)) {
					String[] split = oldIds.split(",");
					for (int k = 0; k < split.length; k++) {
						String pid = split[k].trim();
						String nid = idMap.get(pid);
						if (OkConvertUtils.isNotEmpty(nid)) {
							split[k] = nid;
						}
					}
					String newIds = String.join(",", split);
					extData.put("linkIds", newIds);
					chartData.put("extData", extData);
					jsonArray.set(i, chartData);
				}
			}
		}
		return jsStr;
	}

	/**
	 * 复制图表时候，设计器里面的数据属性等id需要更新
	 * @param oldId
	 * @param newId
	 * @return
	 */
	private JSONArray remapChartDataIds(JSONArray chartArray,String oldId,String newId){
		// For each chart, the data settings are read from expData when it is non-empty, otherwise
		// from extData. A dataId equal to oldId is set to newId, and the object is stored under
		// extData even when it was read from expData.
		Iterator iteratorstyle = chartArray.iterator();
		int i = 0;
		while(iteratorstyle.hasNext()){
			Object next = iteratorstyle.next();
			JSONObject charts = (JSONObject)next;
			Object extData = OkConvertUtils.isNotEmpty(charts.get("expData"))?charts.get("expData"):charts.get("extData");
			if(OkConvertUtils.isNotEmpty(extData)){
				JSONObject jsonObject = (JSONObject) extData;
				Object dataId = jsonObject.get("dataId");
				if(OkConvertUtils.isNotEmpty(dataId) && oldId.equals(dataId)){
					jsonObject.put("dataId",newId);
					charts.put("extData",jsonObject);
					chartArray.set(i,charts);
				}
			}
			i++;
		}
		return chartArray;
	}

	/**
	 * 复制报表下报表联动数据
	 *
	 * @param oldReportId 旧报表ID
	 * @param newReportId 新报表ID
	 */
	private void copyReportLinks(String oldReportId, String newReportId) {
		// Every type-4 link of the old report is saved again with a new id under the new report.
		List<JimuReportLink> linkList = this.jimuReportLinkDao.getLinkData("4", oldReportId);
		// 如果联动数据集合不为空则进行复制
		if (!OkConvertUtils.isEmptyIterable(linkList)) {
			for (Iterator<JimuReportLink> iterator = linkList.iterator(); iterator.hasNext(); ) {
				JimuReportLink jimuReportLink = iterator.next();
				if ("4".equals(jimuReportLink.getLinkType())) {
					jimuReportLink.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					jimuReportLink.setReportId(newReportId);
					this.jimuReportLinkDao.insert(jimuReportLink);
				}
			}
		}
	}

	/**
	 * 查找是否存在合并项
	 * @param sheet
	 * @param row
	 * @param column
	 * @param mergesList
	 * @return
	 */
	private MergedResult findMergedRegion(Sheet sheet, int row, int column,List<String> mergesList) {
		// Scans the merged regions in order and returns the first one containing the cell, adding
		// its A1 range to mergesList once. Outside all regions, it returns an unmerged result with
		// zero coordinates. The cost is one pass over the regions per cell.
		int sheetMergeCount = sheet.getNumMergedRegions();
		for (int i = 0; i < sheetMergeCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			int firstColumn = range.getFirstColumn();
			int lastColumn = range.getLastColumn();
			int firstRow = range.getFirstRow();
			int lastRow = range.getLastRow();
			if (row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn) {
				String s = range.formatAsString();
				if(!mergesList.contains(s)){
					mergesList.add(s);
				}
				return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
			}
		}
		return new MergedResult(false, 0, 0, 0, 0);
	}

	/**
	 * 根据API Url获取数据
	 *
	 * @param jmReportDb
	 * @param token
	 * @param requestParam
	 * @return
	 */
	@Override
	public Map getApiData(JmReportDb jmReportDb, String token, JSONObject requestParam) {
		// Calls the dataset's API and returns a map with dataList, linkList, total and count.
		// System parameters come from the token's user info when a token is present.
		String apiUrl = jmReportDb.getApiUrl();
		Map systemParam = new HashMap(5);
		if(OkConvertUtils.isNotEmpty(token)){
			systemParam = jimuTokenClient.getUserInfo(token);
		}
		//判断是否包含${basePath}变量，如果有，则进行replace
		apiUrl = JmReportUtil.replaceUrlVariables(apiUrl,systemParam,this.jmBaseConfig.getApiBasePath());
		// After variable replacement and cleaning, any ${...} still left is removed, so unresolved
		// placeholders become empty text.
		apiUrl = JmReportUtil.cleanApiUrl(apiUrl);
		logger.debug("  原始 apiUrl=" + apiUrl);
		// 将剩余未替换的${...}全部去掉
		apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
		logger.debug("  替换${} apiUrl=" + apiUrl);
		String apiResult = "";
		if ("0".equals(jmReportDb.getApiMethod())) {// get 模式
			Iterator it = requestParam.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				// 判断请求URL里面是否中已经包含了请求参数，如果已经包含了则替换掉URL里面的参数值，如果没有则追加参数
				String value = requestParam.getString(key);
				if (apiUrl.indexOf(key + "=") < 0) {
					if (apiUrl.indexOf("?") > 0) {
						apiUrl = apiUrl + "&" + key + "=" + value;
					} else {
						apiUrl = apiUrl + "?" + key + "=" + value;
					}
				} else {
					// 替换url 中已有的参数
					// 判断参数是否为null
					if (OkConvertUtils.isNotEmpty(value)) {
						int i = apiUrl.indexOf(key + "=");
						int i1 = apiUrl.indexOf("&", i);
						if (i1 > 0) {
							apiUrl = apiUrl.replace(apiUrl.substring(i, i1), key + "=" + value);
						} else {
							apiUrl = apiUrl.replace(apiUrl.substring(i), key + "=" + value);
						}
					}
				}
			}
			apiUrl = JmReportUtil.prepareGetUrl(apiUrl);
			apiResult = JmReportUtil.httpGet(apiUrl, token);
		} else {
			// Any other method sends requestParam to httpPost with the token.
			apiResult = JmReportUtil.httpPost(apiUrl, token, requestParam);
		}
		Map map = new HashMap(5);

		try {
			JSONObject jso = new JSONObject();
			if (OkConvertUtils.isNotEmpty(apiResult)) {
				jso = JSONObject.parseObject(apiResult.toString());
			}
			String dataJson = "";
			String linksJson = "";
			String total = "";
			String count = "";
			String apiConvert = jmReportDb.getApiConvert();
			// Without a converter, the response must be an object with data, links, total and
			// count. A present but null total or count becomes "0"; a missing one stays "".
			if(OkConvertUtils.isEmpty(apiConvert)){
				if (jso.containsKey("data") && OkConvertUtils.isNotEmpty(jso.get("data"))) {
					dataJson = jso.get("data").toString();
				}
				if (jso.containsKey("links") && OkConvertUtils.isNotEmpty(jso.get("links"))) {
					linksJson = jso.get("links").toString();
				}
				if (jso.containsKey("total")) {
					if(jso.get("total")!=null){
						total = jso.get("total").toString();
					}else{
						total = "0";
					}
				}
				if(jso.containsKey("count")){
					if(jso.get("count")!=null){
						count = jso.get("count").toString();
					}else{
						count = "0";
					}
				}
			}else{
				//apiConvert为数据转换接口
				Object bean = JimuSpringContextUtils.getBean(apiConvert);
				// apiConvert names a Spring bean that must be an ApiDataConvertAdapter. Any other
				// bean fails the request with JimuReportException.
				if(bean!=null && bean instanceof ApiDataConvertAdapter){
					ApiDataConvertAdapter adapter = (ApiDataConvertAdapter)bean;
					dataJson = adapter.getData(jso);
					linksJson = adapter.getLinks(jso);
					total = adapter.getTotal(jso);
					count = adapter.getCount(jso);
				}else{
					throw new JimuReportException("api转换器不识别，请确认!");
				}
			}
			List listObjectSec = new ArrayList<>();
			if (OkConvertUtils.isNotEmpty(dataJson)) {
				// 如果返回的数据格式是json的话，就添加进集合里面，否则直接转化
				Object parsedData = JSON.parse(dataJson);
				// A data object becomes a one-row list; a data array is used as the row list.
				if (parsedData instanceof JSONObject) {
					Map result = ((JSONObject) parsedData).toJavaObject(new TypeReference<Map<String, Object>>() {
					});
					listObjectSec.add(result);
				} else {
					listObjectSec = (List) parsedData;
				}
			}
			//查询所有链接信息，聚合返回
			List linkList = (List) JSONArray.parseObject(linksJson, List.class);
			map.put("dataList", listObjectSec);
			map.put("linkList", linkList);
			map.put("total", total);
			map.put("count", count);

			if (null != listObjectSec) {
				logger.debug("报表API请求结果返回数量：" + listObjectSec.size());
			}
		} catch (JimuReportException e) {
			// JimuReportException is rethrown. Other failures are printed, and whatever map
			// entries were set so far are returned.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

    /**
     * 报表导出数据为编码后的json字符串，导出时用于保存
     *
     * @param id 报表id
     * @return String
     * @throws Exception
     */
    @Override
    public String getExportReportConfigJsonString(String id) throws Exception {
        // Builds the export document: every entry is URL-encoded JSON under a fixed key, and
        // importReportJson reads the same keys. The keys are jimu_report, jimu_report_db_list,
        // "jimu_report_db_field_list"+dbId, "jimu_report_db_param"+dbId, "jimu_dict"+code,
        // "jimu_dict_item"+dictId and jimu_report_link.
        Map dataMap = new HashMap(5);
        // 获取设计器配置数据
        JimuReport report = reportDao.get(id);
        String reportStr = CommonUtils.urlEncodeJson(report);
        dataMap.put("jimu_report", reportStr);
        //获取数据集
        List dbList = reportDbDao.selectList(id);
        String dbListEncoded = CommonUtils.urlEncodeJson(dbList);
        dataMap.put("jimu_report_db_list", dbListEncoded);

        // 查询相关字典信息
        if (dbList != null && dbList.size() > 0) {
            for (JmReportDb db : (List<JmReportDb>) dbList) {
                // 查询数据集字段list
                List dbFieldList = dbFieldDao.listByDbId(db.getId());
                // Field and parameter lists are keyed by the dataset's id; import looks them up by
                // the original ids found in the dataset list.
                if (dbFieldList != null && dbFieldList.size() > 0) {
                    String key = "jimu_report_db_field_list" + db.getId();
                    String dbFieldListEncoded = CommonUtils.urlEncodeJson(dbFieldList);
                    dataMap.put(key, dbFieldListEncoded);
                    // 查询相关字典信息
                    for (JmReportDbField dbField : (List<JmReportDbField>) dbFieldList) {
                        String dictCode = dbField.getDictCode();
                        putDictData(dataMap, dictCode);
                    }
                }
                // 查询数据集参数list
                List dbParamList = dbParamDao.list(db.getId());
                if (dbParamList != null && dbParamList.size() > 0) {
                    String key = "jimu_report_db_param" + db.getId();
                    String dbParamListEncoded = CommonUtils.urlEncodeJson(dbParamList);
                    dataMap.put(key, dbParamListEncoded);
                    // 查询相关字典信息
                    for (JmReportDbParam dbParam : (List<JmReportDbParam>) dbParamList) {
                        String dictCode = dbParam.getDictCode();
                        putDictData(dataMap, dictCode);
                    }
                }
            }
        }

        // 查询报表联动信息
        List<JimuReportLink> linkDatas = jimuReportLinkDao.getLinkDataByReportId(id);
        // Links named in any cell's linkIds are added to the links stored under the report id.
        JSONObject rows = report.getJsonStrJson().getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)){
            List<String> linkIds = new ArrayList<>();
            rows.values()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(row -> row instanceof JSONObject)
                    .map(row -> (JSONObject) row)
                    .forEach(row ->{
                        if(row.containsKey("cells")){
                            JSONObject cells = row.getJSONObject("cells");
                            cells.values()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .filter(cell -> cell instanceof JSONObject)
                                    .map(cell -> (JSONObject) cell)
                                    .filter(cell -> cell.containsKey("linkIds"))
                                    .forEach(cell ->{
                                        String[] ids = cell.getString("linkIds").split(",");
                                        if(OkConvertUtils.isNotEmpty(ids)){
                                            linkIds.addAll(Arrays.asList(ids));
                                        }
                                    });
                        }
                    });
            if(OkConvertUtils.isNotEmpty(linkIds)) {
                List<JimuReportLink> reportLinks = jimuReportLinkDao.queryByIds(linkIds);
                if(OkConvertUtils.isNotEmpty(reportLinks)){
                    linkDatas.addAll(reportLinks);
                }
            }
        }
        if (OkConvertUtils.isNotEmpty(linkDatas)) {
            // 按id去重
            linkDatas = new ArrayList<>(linkDatas.stream().collect(Collectors.toMap(JimuReportLink::getId,o->o,(existing, replacement) -> existing)).values());
            // Duplicate link ids collapse to the first occurrence before the links are encoded.
            String linkListEncoded = CommonUtils.urlEncodeJson(linkDatas);
            dataMap.put("jimu_report_link", linkListEncoded);
        }

        return JmReportUtil.mapToJsonString(dataMap);
    }

    /**
     * 设置字典信息json
     *
     * @param dataMap  数据集map
     * @param dictCode 字典code
     */
    private void putDictData(Map<String, Object> dataMap, String dictCode) {
        // Blank codes and unknown dictionaries add nothing. A dictionary used by several fields is
        // written again under the same keys.
        if (StringUtils.isNotBlank(dictCode)) {
            JimuReportDict dict = dictService.getByCode(dictCode);
            if (OkConvertUtils.isNotEmpty(dict)) {
                String dictEncoded = CommonUtils.urlEncodeJson(dict);
                dataMap.put("jimu_dict" + dictCode, dictEncoded);
                // 获取字典Item
                List dictItemList = jimuDictItemService.selectItemsByMainId(dict.getId());
                String dictItemListEncoded = CommonUtils.urlEncodeJson(dictItemList);
                dataMap.put("jimu_dict_item" + dict.getId(), dictItemListEncoded);
            }
        }
    }


    /**
     * 导入json文件生成报表配置
     *
     * @param file 文件
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void importReportJson(MultipartFile file,String type) throws Exception {
        // Only files whose name ends in .json are accepted, and a missing file name is rejected
        // too. Blank content or a missing jimu_report entry imports nothing.
        String originalFilename = file.getOriginalFilename();
        if (null != originalFilename) {
            String suffix = FilenameUtils.getExtension(originalFilename);
            if (!"json".equals(suffix)) {
                throw new JimuReportException("请上传json文件");
            }
            InputStream inputStream = file.getInputStream();
            String content = JsonFileUtil.readStream(inputStream);
            if (StringUtils.isNotBlank(content)) {
                String userName = jimuTokenClient.getUsername();
                String tenantId = jimuTokenClient.getTenantId();
                // valueMapping collects old → new values for the report id, dataset ids, dataset
                // codes and link ids. Its contents are used to rewrite the layout and link
                // parameters.
                Map valueMapping = new HashMap(5);
                JSONObject dataJson = JSONObject.parseObject(content);
                //导入report信息
                if (dataJson.containsKey("jimu_report")) {
                    //设置report信息
                    String reportDecode = dataJson.getString("jimu_report");
                    // The report gets a new id, a timestamp code "yyyyMMddHHmmss", the current
                    // tenant and creator, normal delete state and non-template status. type falls
                    // back to "0".
                    String reportStr = URLDecoder.decode(reportDecode, "UTF-8");
                    JimuReport report = (JimuReport) JSONObject.parseObject(reportStr).toJavaObject(JimuReport.class);
                    String originalReportId = report.getId();
                    report.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    report.setCode(CommonUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
                    report.setViewCount(0L);
                    report.setTenantId(tenantId);
                    report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
                    report.setTemplate(JmConst.TEMPLATE_FLAG_0);
                    report.setCreateBy(userName);
                    report.setCreateTime(new Date());
                    if(OkConvertUtils.isNotEmpty(type)){
                        report.setType(type);
                    }else{
                        report.setType("0");
                    }
                    reportDao.insert(report);
                    valueMapping.put(originalReportId, report.getId());

                    // 导入report对应数据集信息
                    importDbs(valueMapping, dataJson, report);

                    // 导入联动信息
                    importLinks(valueMapping, dataJson, report);

                    // 更新report json内容中数据集相关字符
                    String jsonStr = report.getJsonStrJson().toJSONString();
                    // The layout is rewritten last, after datasets and links have added all their
                    // mappings, so every old id or code in it can be replaced by replaceWithRegex.
                    String newJsonStr = CommonUtils.replaceWithRegex(jsonStr, valueMapping);
                    report.setJsonStrJson(JSONObject.parseObject(newJsonStr));
                    reportDao.update(report);
                }
            }
        } else {
            throw new JimuReportException("请上传json文件");
        }
    }

    /**
     * 导入联动信息
     *
     * @param valueMapping 值mapping
     * @param dataJson     数据json
     * @param report       报表
     * @throws UnsupportedEncodingException 不支持编码例外
     */
    private void importLinks(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws UnsupportedEncodingException {
        // Links of type "0" go to importSingleLink. Other links get a new id under the new report,
        // and their parameter's main and sub codes are mapped to the new dataset codes.
        if (dataJson.containsKey("jimu_report_link")) {
            String linkDataStr = dataJson.getString("jimu_report_link");
            if (OkConvertUtils.isNotEmpty(linkDataStr)) {
                String unCodeLinkDataStr = URLDecoder.decode(linkDataStr, "UTF-8");
                List<JimuReportLink> linkDataList = JSONObject.parseArray(unCodeLinkDataStr,JimuReportLink.class);
                linkDataList.forEach(jimuReportLink ->{
                    // 判断是否为主动联动
                    if(jimuReportLink.getLinkType().equalsIgnoreCase("0")){
                        //进行主动联动的导入
                        importSingleLink(valueMapping,report,jimuReportLink);
                        // return ends only this lambda call; the next link is still processed.
                        return;
                    }
                    String originId = jimuReportLink.getId();
                    String newId = String.valueOf(SnowflakeIdWorker.generateId());
                    jimuReportLink.setId(newId);
                    jimuReportLink.setReportId(report.getId());
                    String parameter = (String) jimuReportLink.getParameter();
                    if (OkConvertUtils.isNotEmpty(parameter)) {
                        // A parameter that does not parse as JSON is kept as it is.
                        try{
                            JSONObject parameterJson = JSONObject.parseObject(parameter);
                            String mainCode = CommonUtils.replacePlaceholders(parameterJson.getString("main"), valueMapping);
                            parameterJson.put("main", mainCode);
                            String subCode = CommonUtils.replacePlaceholders(parameterJson.getString("sub"), valueMapping);
                            parameterJson.put("sub", subCode);
                            jimuReportLink.setParameter(parameterJson.toJSONString());
                        }catch(Exception ignored){}
                    }
                    jimuReportLinkDao.insert(jimuReportLink);
                    valueMapping.put(originId,newId);
                });
            }
        }

    }


    /**
     * 导入单条主动联动数据，借助"temp_"前缀的临时id与临时报表id关联
     *
     * @param valueMapping   值mapping
     * @param report         报表
     * @param jimuReportLink 联动数据
     */
    private void importSingleLink(Map<String, String> valueMapping, JimuReport report, JimuReportLink jimuReportLink) {
        // 查找当前报表导入前的原始id
        String[] originReportId = {""};
        // Finds the original id of the report being imported by looking up which mapping key
        // points to the new report id.
        valueMapping.forEach((key, val) -> {
            if (val.equals(report.getId())) {
                originReportId[0] = key;
            }
        });
        // A link that belongs to this report re-homes every link parked under
        // "temp_"+originalReportId, which were saved while earlier imports pointed at this report.
        // If none are parked, the link itself is saved under id "temp_"+linkId, unless that id
        // already exists.
        if(jimuReportLink.getReportId().equalsIgnoreCase(originReportId[0])){
            // 联动数据属于当前报表：将挂在临时报表id下的联动数据归到当前报表
            String tempLinkReportId = "temp_" + originReportId[0];
            List<JimuReportLink> existsLinkDatas = jimuReportLinkDao.getLinkDataByReportId(tempLinkReportId);
            if(OkConvertUtils.isNotEmpty(existsLinkDatas)){
                existsLinkDatas.forEach(existsLinkData -> {
                    existsLinkData.setReportId(report.getId());
                    jimuReportLinkDao.update(existsLinkData);
                });
            }else{
                String tempId = "temp_" + jimuReportLink.getId();
                JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
                if(OkConvertUtils.isEmpty(existsLinkData)){
                    jimuReportLink.setId(tempId);
                    jimuReportLink.setReportId(report.getId());
                    jimuReportLinkDao.insert(jimuReportLink);
                }
            }
        }else{
            // A link that belongs to another report: if a row "temp_"+linkId exists, it gets a new
            // id and remapped parameters. Otherwise the link is saved with a new id under report
            // "temp_"+its original report id, to be re-homed when that report is imported. Either
            // way, the old → new link id mapping is recorded.
            String tempId = "temp_" + jimuReportLink.getId();
            JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
            if(OkConvertUtils.isNotEmpty(existsLinkData)){
                String originId = jimuReportLink.getId();
                String newId = String.valueOf(SnowflakeIdWorker.generateId());
                existsLinkData.setId(newId);
                String parameter = (String) existsLinkData.getParameter();
                if (OkConvertUtils.isNotEmpty(parameter)) {
                    parameter = CommonUtils.replacePlaceholders(parameter, valueMapping);
                    existsLinkData.setParameter(parameter);
                }
                valueMapping.put(originId,newId);
                jimuReportLinkDao.update(existsLinkData);
            }else{
                String originId = jimuReportLink.getId();
                String newId = String.valueOf(SnowflakeIdWorker.generateId());
                jimuReportLink.setId(newId);
                // 设置主动联动数据所在报表id
                String tempLinkReportId = "temp_" + jimuReportLink.getReportId();
                jimuReportLink.setReportId(tempLinkReportId);
                String parameter = (String) jimuReportLink.getParameter();
                if (OkConvertUtils.isNotEmpty(parameter)) {
                    parameter = CommonUtils.replacePlaceholders(parameter, valueMapping);
                    jimuReportLink.setParameter(parameter);
                }
                valueMapping.put(originId,newId);
                jimuReportLinkDao.insert(jimuReportLink);
            }
        }
    }

    /**
     * 导入数据集
     *
     * @param valueMapping 值的mapping，用于map key与replace value值之一
     * @param dataJson     导出json数据
     * @param report       报表信息
     * @throws Exception
     */
    private void importDbs(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws Exception {
        // 查询数据集列表
        if (dataJson.containsKey("jimu_report_db_list")) {
            // Each dataset is saved again with a new id and a random 10-character dbCode; both the
            // old id and the old code are mapped to the new values.
            String userName = jimuTokenClient.getUsername();
            jimuTokenClient.getTenantId();
            String dbListDecode = dataJson.getString("jimu_report_db_list");
            String dbListJsonString = URLDecoder.decode(dbListDecode, "UTF-8");
            List dbList = JSONObject.parseArray(dbListJsonString, JmReportDb.class);
            if (!CollectionUtils.isEmpty(dbList)) {
                for (JmReportDb db : (List<JmReportDb>) dbList) {
                    String originalId = db.getId();
                    String originalDbCode = db.getDbCode();
                    String dbId = String.valueOf(SnowflakeIdWorker.generateId());
                    db.setId(dbId);
                    db.setDbCode(JmReportUtil.randomString(10));
                    db.setJimuReportId(report.getId());
                    db.setCreateBy(userName);
                    db.setCreateTime(new Date());
                    reportDbDao.insert(db);
                    valueMapping.put(originalId, dbId);
                    valueMapping.put(originalDbCode, db.getDbCode());
                    // 查询数据集字段
                    String dbFieldKey = "jimu_report_db_field_list" + originalId;
                    // Fields are inserted first and updated afterwards with the dictionary code
                    // returned by importDictByCode; parameters below follow the same pattern.
                    if (dataJson.containsKey(dbFieldKey)) {
                        String dbFieldDecode = dataJson.getString(dbFieldKey);
                        String dbFieldListJsonString = URLDecoder.decode(dbFieldDecode, "UTF-8");
                        List dbFieldList = JSONObject.parseArray(dbFieldListJsonString, JmReportDbField.class);
                        for (JmReportDbField dbField : (List<JmReportDbField>) dbFieldList) {
                            dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                            dbField.setJimuReportDbId(dbId);
                            dbField.setCreateBy(userName);
                            dbField.setCreateTime(new Date());
                            dbFieldDao.insert(dbField);
                            //字典
                            String dictCode = importDictByCode(dataJson, dbField.getDictCode());
                            if(StringUtils.isNotBlank(dictCode)){
                                dbField.setDictCode(dictCode);
                                dbFieldDao.update(dbField);
                            }
                        }
                    }
                    // 查询数据集参数
                    String dbParamKey = "jimu_report_db_param" + originalId;
                    if (dataJson.containsKey(dbParamKey)) {
                        String dbParamDecode = dataJson.getString(dbParamKey);
                        String dbParamListJsonString = URLDecoder.decode(dbParamDecode, "UTF-8");
                        List dbParamFieldList = JSONObject.parseArray(dbParamListJsonString, JmReportDbParam.class);
                        for (JmReportDbParam dbParam : (List<JmReportDbParam>) dbParamFieldList) {
                            String dbParamId = String.valueOf(SnowflakeIdWorker.generateId());
                            dbParam.setId(dbParamId);
                            dbParam.setJimuReportHeadId(dbId);
                            dbParam.setCreateBy(userName);
                            dbParam.setCreateTime(new Date());
                            dbParamDao.insert(dbParam);
                            //字典
                            String dictCode = importDictByCode(dataJson, dbParam.getDictCode());
                            if(StringUtils.isNotBlank(dictCode)){
                                dbParam.setDictCode(dictCode);
                                dbParamDao.update(dbParam);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据字典code导入字典
     *
     * @param dataJson dataJson所有数据
     * @param dictCode 字典code
     * @return String
     */
    private String importDictByCode(JSONObject dataJson, String dictCode) {
        // Returns "" and creates nothing when the code is blank, when the file lacks
        // "jimu_dict"+code, or when a dictionary with that code already exists, in which case the
        // existing one is reused. Otherwise the dictionary and its items are created under new ids
        // with the same code, and the code is returned.
        try{
            String key = "jimu_dict" + dictCode;
            if (!StringUtils.isNotBlank(dictCode) || !dataJson.containsKey(key)) {
                return "";
            }
            JimuReportDict reportDict = dictService.getByCode(dictCode);
            if (!OkConvertUtils.isEmpty(reportDict)){
                return "";
            }
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            String dictCodeDecode = dataJson.getString(key);
            String dictCodeJsonString = URLDecoder.decode(dictCodeDecode, "UTF-8");
            JimuReportDict dict = (JimuReportDict) JSONObject.parseObject(dictCodeJsonString).toJavaObject(JimuReportDict.class);
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(dictCode);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);

            // Items are keyed by the dictionary's original id, matching the export side.
            String dictItemlistStr = "jimu_dict_item" + oldId;
            String dictItemDecode = dataJson.getString(dictItemlistStr);
            String dictItemJsonString = URLDecoder.decode(dictItemDecode, "UTF-8");
            List<JimuReportDictItem> dictItemList = JSONObject.parseArray(dictItemJsonString, JimuReportDictItem.class);
            dictItemList.forEach(dictItem -> {
                dictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dictItem.setDictId(dict.getId());
                dictItem.setCreateBy(userName);
                dictItem.setCreateTime(new Date());
                jimuDictItemService.save(dictItem);
            });
            return dict.getDictCode();
        }catch(UnsupportedEncodingException e){
            // Only a decoding failure is caught here; it is logged and "" is returned.
            logger.error(e.getMessage(),e);
        }
        return "";
    }


    /**
     * 构建动态sql
     *
     * @param db      db信息
     * @param mapReq 请求参数
     * @return String 数据库sql
     */
    private String buildDynamicSql(JmReportDb db, Map<String, String[]> mapReq) {
        String temp = db.getDbDynSql().replace("\n", " ");
        //是否存在参数符号
        boolean status = temp.contains("$");
        if (status) {
            //查询动态参数
            List listJrdp = dbParamDao.list(db.getId());
            if (mapReq.size() > 0 && !mapReq.isEmpty()) {
                for (String key : mapReq.keySet()) {
                    String[] keys = mapReq.get(key);
                    String mapStr = OkConvertUtils.join(keys, null, 0, keys.length);
                    temp = temp.replace("${" + key + "}", mapStr);
                }
            } else {
                for (JmReportDbParam jmReportDbParam : (List<JmReportDbParam>) listJrdp) {
                    temp = temp.replace("${" + jmReportDbParam.getParamName() + "}", jmReportDbParam.getParamValue());
                }
            }
        }
        return temp;
    }

    /**
     * 按mapMore将行json中的旧key替换为新key，替换后的行追加在末尾
     *
     * @param rowJson 行json
     * @param mapMore 旧key与新key的对应关系
     * @return 替换后的行json
     **/
    private JSONObject remapRowKeys(JSONObject rowJson, Map<String, String> mapMore) {
        JSONObject rowJsonObject = new JSONObject(Boolean.TRUE);
        mapMore.forEach((k, v) -> {
            rowJsonObject.put(v, rowJson.get(k));
        });
        mapMore.forEach((k, v) -> {
            rowJson.remove(k);
        });

        Iterator rowI = rowJsonObject.keySet().iterator();
        while (rowI.hasNext()) {
            String row = (String) rowI.next();
            rowJson.put(row, rowJsonObject.get(row));
        }
        return rowJson;
    }

    /**
     * 按行号对行排序，以保证后续计算的结果是正确的，如求和
     *
     * @param rowJson 行json
     * @return 按行号排序后的行json
     */
    private JSONObject sortRowsByIndex(JSONObject rowJson) {
        //对index进行排序
        List list = new ArrayList();
        Iterator rowI = rowJson.keySet().iterator();
        while (rowI.hasNext()) {
            String row = (String) rowI.next();
            if (OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)) {
                list.add(Integer.parseInt(row));
            }
        }
        Collections.sort(list);
        JSONArray jsonArray = new JSONArray();
        JSONObject rowJsonObject = new JSONObject(Boolean.TRUE);
        for (Integer i : (List<Integer>)list) {
            JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(i));
            jsonArray.add(jsonObject);
            rowJsonObject.put(String.valueOf(i), jsonObject);
        }
        return rowJsonObject;
    }

    /**
     * Second logger for the same class; show, resolveParamValue and checkDataRowLimit write to it.
     */
    private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);


    /********************
     * 将Map的key全部转为小写
     * @param orgMap
     * @return
     */
    public static Map<String,Object> lowerCaseKeys(Map<String,Object> orgMap){
        // Keys are lower-cased into a new map. Keys that differ only in case collide, and the one
        // iterated last wins. A null or empty input gives an empty map.
        Map<String,Object> resultMap =new HashMap<>(5);
        if(orgMap==null|| orgMap.isEmpty()){
            return resultMap;
        }
        Set<String> keySet = orgMap.keySet();
        for (String key : keySet) {
            String newKey = key.toLowerCase();
            resultMap.put(newKey, orgMap.get(key));
        }
        return resultMap;
    }

    /********************
     * 判断行是否为空行, 如果整行单元格均为空则判断为空行
     * @param row
     * @return
     */
    public static boolean isRowBlank(Row row) {
        // A null row is blank. POI reports -1 for both cell bounds on a row without cells, so the
        // loop does not run and the row counts as blank. getLastCellNum is one past the last cell.
        if (row == null) {
            return true;
        }
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }


    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }

    /**
     * 获取报表查询条件
     *
     * @param reportId
     * @param params
     * @return
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
        // Builds the query controls for a report from searchable fields and parameters of all its
        // datasets, sorted by QueryVO's own ordering. Returns null when the report has no
        // datasets.
        List<QueryVO> queryList = null;

        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        String token = jimuTokenClient.getToken();

        Map<String, String> systemParam = new HashMap<>(5);
        // System parameters for default values come from the token's user info, or from
        // JmReportUtil.getSystemParam when there is no token.
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        } else {
            systemParam = JmReportUtil.getSystemParam();
        }
        if (dbList != null && dbList.size() > 0) {
            queryList = new ArrayList<QueryVO>();
            Set<String> duplidateName = new HashSet<String>();
            List<String> nameList = new ArrayList<String>();

            Set<String> duplidateParam = new HashSet<String>();

            for (JmReportDb db : dbList) {
                String dbCode = db.getDbCode();
                String dbText = db.getDbChName();

                // A shared dataset takes the shared source's id and data source, so its fields and
                // dictionaries are read from that source.
                if ("4".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())) {
                    JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(db.getJimuSharedSourceId());
                    db.setId(dbDataByReportDbId.getId());
                    db.setDbSource(dbDataByReportDbId.getDbSource());
                }

                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    for (JmReportDbField temp : fieldList) {
                        if (JmConst.FIELD_IS_QUERY.equals(temp.getSearchFlag())) {
                            String name = temp.getFieldName();
                            // Field names seen in more than one dataset are collected here, and
                            // their controls are flagged as duplicates after all datasets are
                            // read.
                            if (nameList.contains(name)) {
                                duplidateName.add(name);
                            }
                            nameList.add(name);

                            String title = temp.getFieldText();
                            Integer mode = temp.getSearchMode();
                            String type = temp.getWidgetType();
                            QueryVO vo = new QueryVO(name, title, type, mode, dbCode, dbText);
                            // The default value is evaluated from the field's configured search
                            // value, its mode and the system parameters.
                            String defValue = ExpressUtil.parseDefaultValue(temp.getSearchValue(), mode, systemParam);
                            vo.setDefaultValue(defValue);
                            vo.setSort(temp.getOrderNum());
                            vo.setFormat(temp.getSearchFormat());
                            String realType = JmReportUtil.getRealType(type, temp.getSearchFormat());
                            vo.setRealType(realType);

                            // Dictionary options are loaded for the first page; a field without a
                            // dictionary code gets null.
                            List<JmDictModel> ls = queryQueryDictList(db, temp, null, params, 1);
                            vo.setDictList(ls);
                            vo.setDictCode(temp.getDictCode());

                            String extJson = temp.getExtJson();
                            applyLoadTree(vo, extJson);
                            // 判断是否必填
                            applyRequired(vo, extJson);
                            applyTreeMultiple(vo, extJson);

                            queryList.add(vo);
                        }
                    }
                }

                List<JmReportDbParam> paramList = dbParamDao.querySearchParam(db.getId());
                if (paramList != null && paramList.size() > 0) {
                    for (JmReportDbParam param : paramList) {
                        if (JmConst.FIELD_IS_QUERY.equals(param.getSearchFlag())) {
                            String name = param.getParamName();
                            // Parameters are de-duplicated by name across datasets, so only the
                            // first dataset's control for a name is kept.
                            if (duplidateParam.contains(name)) {
                                continue;
                            } else {
                                duplidateParam.add(name);
                            }
                            String title = param.getParamTxt();
                            String dictCode = param.getDictCode();
                            Integer mode = param.getSearchMode();
                            // A parameter without a mode defaults to 1, and one without a widget
                            // type defaults to "String".
                            if (mode == null) {
                                mode = 1;
                            }
                            String type = param.getWidgetType();
                            if (type == null || "".equals(type)){
                                type = "String";
                            }
                            QueryVO vo = new QueryVO(name, title, type, mode, dbCode, dbText);
                            String defValue = ExpressUtil.parseDefaultValue(param.getParamValue(), mode, systemParam);

                            // A value sent in params overrides the configured default; date values
                            // are parsed and re-formatted first.
                            defValue = resolveParamValue(param.getSearchFormat(), params, defValue, type, name, mode);

                            vo.setDefaultValue(defValue);
                            vo.setParamSearch(true);
                            vo.setSort(param.getOrderNum());
                            vo.setFormat(param.getSearchFormat());
                            String realType = JmReportUtil.getRealType(type, param.getSearchFormat());
                            vo.setRealType(realType);

                            List<JmDictModel> ls = dictService.queryDictListByCode(dictCode, name, null, db.getDbSource(), param.getExtJson(), 1, false);
                            vo.setDictList(ls);
                            vo.setDictCode(param.getDictCode());

                            String extJson = param.getExtJson();
                            applyLoadTree(vo, extJson);
                            // 判断是否必填
                            applyRequired(vo, extJson);
                            applyTreeMultiple(vo, extJson);
                            queryList.add(vo);
                        }
                    }
                }
            }

            // 判断查询控件是否重复
            if (queryList.size() > 0) {
                for (QueryVO vo : queryList) {
                    if (duplidateName.contains(vo.getName())) {
                        vo.setDuplicate(true);
                    }
                }
            }
        }

        if (queryList != null && queryList.size() > 0) {
            Collections.sort(queryList);
        }
        return queryList;
    }

    private void applyRequired(QueryVO vo, String extJson) {
        // Runs only when extJson is non-empty. A missing "required" key means false; otherwise the
        // text must be "true" (any case) to count as true.
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object required = jsonObject.get("required");
            if (null != required) {
                vo.setRequired(Boolean.valueOf(required.toString()));
            }else {
                vo.setRequired(false);
            }
        }
    }

    /**
     * 是否支持多选
     * @param vo
     * @param extJson
     */
    private void applyTreeMultiple(QueryVO vo, String extJson) {
        // Runs only when extJson is non-empty; "treeMultiple" is read the same way as "required".
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object treeMultiple = jsonObject.get("treeMultiple");
            if (null != treeMultiple) {
                vo.setTreeMultiple(Boolean.valueOf(treeMultiple.toString()));
            }else{
                //未配置时默认支持多选
                vo.setTreeMultiple(true);
            }
        }
    }

    /**
     * 获取查询参数名及默认值
     *
     * @param id
     * @return
     */
    public List<Map<String, String>> listParamMaps(String id) {
        // Lists the searchable parameters of a dataset by name, with the configured value as
        // paramValue.
        List<JmReportDbParam> paramList = dbParamDao.querySearchParam(id);
        List<Map<String, String>> list = new ArrayList<>();
        for (JmReportDbParam dbParam : paramList) {
            Map<String, String> map = new HashMap<>(5);
            String paramValue = dbParam.getParamValue();
            map.put("paramName", dbParam.getParamName());
            map.put("paramValue", paramValue);
            list.add(map);
        }
        return list;
    }

    /**
     * 解析配置，封装组件树加载 URL
     *
     * @param vo
     * @param extJson
     */
    private void applyLoadTree(QueryVO vo, String extJson) {
        // Resolves the loadTree and loadTreeByValue URLs with the current user's system parameters
        // and the API base path. Without extJson, nothing is set.
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object loadTree = jsonObject.get("loadTree");
            Map<String, String> systemParam = new HashMap<>(5);
            String token = jimuTokenClient.getToken();
            if (OkConvertUtils.isNotEmpty(token)) {
                systemParam = jimuTokenClient.getUserInfo(token);
            }
            if (OkConvertUtils.isNotEmpty(loadTree)) {
                String url = JmReportUtil.resolveApiUrl(loadTree.toString(), systemParam, jmBaseConfig.getApiBasePath());
                vo.setLoadTree(url);
            }
            Object loadTreeByValue = jsonObject.get("loadTreeByValue");
            if (OkConvertUtils.isNotEmpty(loadTreeByValue)) {
                String url = JmReportUtil.resolveApiUrl(loadTreeByValue.toString(), systemParam, jmBaseConfig.getApiBasePath());
                vo.setLoadTreeByValue(url);
            }
        }
    }

    /**
     * 获取pageSize
     *
     * @param extJson
     * @return
     */
    private int getSelectSearchPageSize(String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
            if (OkConvertUtils.isNotEmpty(selectSearchPageSize)) {
                return Integer.valueOf(selectSearchPageSize.toString());
            }
        }
        return 10;
    }

    /**
     * 获取字典,用于搜索控件
     *
     * @param temp
     * @return
     */
    @Override
    public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField temp, String text, String params, Integer pageNo) {
        // Loads dictionary options only when the field has a dictionary code, filtered by text and
        // paged by pageNo; otherwise null is returned.
        String dictCode = temp.getDictCode();
        String widgetType = temp.getWidgetType();
        List<JmDictModel> ls = null;
        Integer mode = temp.getSearchMode();
        boolean flag = (mode != null) && (3 == mode || 4 == mode);
        if (dictCode != null && !"".equals(dictCode)) {
            ls = dictService.queryDictListByCode(dictCode, temp.getFieldName(), text, db.getDbSource(), temp.getExtJson(), pageNo, false);
        }
        return ls;
    }


    /**
     * 值长度超长 截取值
     *
     * @param dictCodeByDb
     */
    private void truncateDictValues(List<JmDictModel> dictCodeByDb) {
        for (JmDictModel dictModel : dictCodeByDb) {
            int length = dictModel.getValue().length();
            if (length > 19) {
                String value = dictModel.getValue();
                dictModel.setValue(value.substring(0, 19));
                dictModel.setText(value.substring(0, 19));
            }
        }
    }

    /**
     * 根据dictCode获取字典列表
     *
     * @param dbField
     * @return
     */
    @Override
    public List<JmDictModel> getDictListByCode(JmReportDbField dbField, String dbSource) {
        // A dictCode containing both "select" and "from" (any case) is run as SQL; anything else
        // is treated as a dictionary code.
        String dictCode = dbField.getDictCode();
        List<JmDictModel> ls = null;
        //判断是否为sql模式
        if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
            // Safe mode refuses dictionary SQL on the platform connection.
            boolean dataSourceSafe = jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe():false;
            if(dataSourceSafe && OkConvertUtils.isEmpty(dbSource)){
                throw new JimuReportException("安全模式下，字典不允许使用平台数据源（请配置数据源）！");
            }
            try {
                // System parameters are substituted before the injection check. Any failure in
                // either step becomes JimuReportException with code 1001.
                Map<String, String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam);
                // SQL注入检查
                SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
            } catch (Exception e) {
                throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
            }
            List<Map<String, Object>> list;
            if(OkConvertUtils.isNotEmpty(dbSource)){
                // File sources run the SQL through Calcite, other external sources through the
                // dynamic DB, and the platform connection through queryDictBySql.
                if (jmReportDbSourceService.isFileDataSource(dbSource)) {
                    list = jmreportNoSqlService.findListByCalcite(dbSource, dictCode, new HashMap<>(4));
                } else {
                    list = jmreportDynamicDbUtil.queryForList(dbSource, dictCode, new HashMap<>(5));
                }
                ls = toDictModels(list);
            }else{
                ls = reportDao.queryDictBySql(dictCode);
            }
        } else {
            ls = dictService.queryDictItemsByCode(dictCode);
        }
        return ls;
    }

    /*******************
     * 加载图表模板json
     */
    @Override
    public JSONObject addChart(String chartType) {
        // Loads a chart template from the classpath at
        // static/jmreport/desreport_/chartjson/<type>.json.
        JSONObject chartObj = null;
        // 图表类型不允许包含路径
        if (chartType != null && (chartType.contains("..") || chartType.contains("/") || chartType.contains("\\"))) {
            // Names with "..", "/" or "\" return null, which keeps the lookup inside the chartjson
            // folder.
            return null;
        }
        try {
            String jsonPath = "static/jmreport/desreport_/chartjson/" + chartType + ".json";
            ClassPathResource classPathResource = new ClassPathResource(jsonPath);
            byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
            String json = new String(bytes, "UTF-8");
            chartObj = JSON.parseObject(json);
        } catch (IOException e) {
            // A missing or unreadable template is printed and null is returned.
            e.printStackTrace();
        }
        return chartObj;
    }

    @Override
    public JimuReport excelCreate(JimuReport design) {
        // Saves a report row: with an id it updates (updateBy is taken from createBy); without one
        // it inserts. Both paths set the default delete flag and the update time.
        Date now = new Date();
        design.setDelFlag(CommonConstant.DEL_FLAG_DEFAULT);
        design.setUpdateTime(now);
        if (OkConvertUtils.isNotEmpty(design.getId())) {
            design.setUpdateBy(design.getCreateBy());
            reportDao.update(design);
        } else {
            design.setCreateTime(now);
            reportDao.insert(design);
        }
        return design;
    }

    /**
     * 数据处理传输
     *
     * @param id
     * @param params
     * @param dbCode
     * @return
     */

    @Override
    public Result<JimuReport> show(String id, String params, List<String> dbCode) {
        return show(id, params, dbCode, null);
    }
    
    /**
     * Sheet-aware render pipeline. The order matters: swap base64 images for keys, apply the
     * first-load page size, load data, pad blank rows, merge data and replace parameters in the
     * layout, render, evaluate dictionary expressions, hide rows and columns, and finally restore
     * the images and clear the thread-local cache.
     */
    @Override
    public Result<JimuReport> show(String id, String params, List<String> dbCode, String sheetId) {
        JSONObject paramsJson = new JSONObject();
        boolean onlyPageData = false;
        if (OkConvertUtils.isNotEmpty(params)) {
            paramsJson = JSON.parseObject(params);
            // onlyPageData "1" limits loading to paged datasets.
            onlyPageData = "1".equals(paramsJson.getString("onlyPageData"));
        }
        log.debug("============EXCEL JSON数据查询==========");
        JimuReport design = reportDao.get(id);
        // 获取 sheetId 对应的配置
        JSONObject jsonStrJson = jimuReportSheetService.getSheetJsonStr(design, sheetId);
        // The selected sheet's layout replaces the report's layout, and the sheet id is kept for
        // the dataset filter in getDataById.
        design.setJsonStrJson(jsonStrJson);
        design.setCurrentSheetId(sheetId);
        log.debug("==== begin 初始，配置的json字符串===" + design.getJsonStrJson());
        // 缓存base64图片
        jsonStrJson = cacheBase64Images(jsonStrJson);
        // cacheBase64Images must run before rendering so that later steps see only short keys;
        // restoreBase64Images swaps the images back at the end.
        applyPageSize(paramsJson, jsonStrJson);
        // 查询报表数据
        Map<String, Object> dataList = getDataById(design, paramsJson, onlyPageData, dbCode);
        // Padding is applied to the loaded lists before they are merged into the layout.
        fillCompleteBlankRows(jsonStrJson,dataList);
        design.setDataList(dataList);
        log.debug("==== end 处理后，配置的json字符串===" + design.getJsonStrJson());
        // 组装 json 与数据集合
        jsonStrJson = ReportUtil.applyDataList(dataList, jsonStrJson);
        JSONObject replaceParams = (JSONObject)dataList.get("replaceParams");
        jsonStrJson = ReportUtil.applyReplaceParams(jsonStrJson, replaceParams);
        design.setJsonStrJson(jsonStrJson);
        RenderInfo renderInfo = new RenderInfo(design);
        // submitForm 1 renders with the form strategy; anything else uses the report strategy.
        if(null!=design.getSubmitForm()&&1==design.getSubmitForm()){
            //表单设计器
            renderInfo.setStrategyName(FormRenderStrategy.class.getSimpleName());
        }else{
            //报表设计器
            renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        }
        JimuReport jimuReportResult = applyRenderHandlers(renderInfo);
        JSONObject jsonStrData = jimuReportResult.getJsonStrJson();
        Result result = Result.OK();
        // 表达式执行
        String errorMsg = ExpressUtil.evaluateDictExpressions(jsonStrData);
        // An expression error does not fail the result; it is returned as the message of an OK
        // result.
        if(OkConvertUtils.isNotEmpty(errorMsg)){
            result.setMessage(errorMsg);
        }
        applyHiddenRowsAndCols(id,jsonStrData,dataList);
        // 将图片恢复
        restoreBase64Images(jsonStrData);
        jimuReportResult.setJsonStrJson(jsonStrData);
        result.setResult(jimuReportResult);
        // Clears the image cache for this thread once the result is complete.
        threadParams.remove();
        return result;
    }

    private void restoreBase64Images(JSONObject jsonObject){
        // Without cached images, the layout is left unchanged.
        Map<String, String> cache = threadParams.get();
        if (null != cache && !cache.isEmpty()) {
            threadParams.set(cache);
        }else{
            return;
        }
        JSONObject rowsObj = jsonObject.getJSONObject("rows");
        Map<String, String> finalCache = cache;
        rowsObj.forEach((rowKey,rowObj)->{
            if(rowObj instanceof JSONObject){
                JSONObject cellsObj = ((JSONObject)rowObj).getJSONObject("cells");
                if(null!=cellsObj){
                    cellsObj.forEach((cellKey,cellObj)->{
                        if(cellObj instanceof JSONObject){
                            JSONObject cell = (JSONObject)cellObj;
                            // Matching is by the key stored in the cell's text, not by position,
                            // so the renumbering done by applyHiddenRowsAndCols does not break the
                            // restore.
                            if("base64Img".equals(cell.getString("display")) && finalCache.containsKey(cell.getString("text"))){
                                String key = cell.getString("text");
                                cell.put("text", finalCache.get(key));
                            }
                        }
                    });
                }
            }
        });
    }

    private JSONObject cacheBase64Images(JSONObject jsonObject) {
        // Creates the thread's cache on first use and attaches it before any cell is read.
        Map<String, String> cache = threadParams.get();
        if(null == cache){
            cache = new HashMap<>();
        }
        threadParams.set(cache);
        if (jsonObject.containsKey("rows")) {
            JSONObject rowsObj = jsonObject.getJSONObject("rows");
            Map<String, String> finalCache = cache;
            rowsObj.forEach((rowKey,rowObj)->{
                if(rowObj instanceof JSONObject){
                    JSONObject cellsObj = ((JSONObject)rowObj).getJSONObject("cells");
                    if(null!=cellsObj){
                        cellsObj.forEach((cellKey,cellObj)->{
                            if(cellObj instanceof JSONObject){
                                JSONObject cell = (JSONObject)cellObj;
                                // Only base64Img cells whose text starts with "data:image/" are
                                // swapped. The key is "row_col", so row 3 column 2 becomes "3_2".
                                // The layout object is changed in place and returned.
                                if("base64Img".equals(cell.getString("display"))){
                                    String cellText = cell.getString("text");
                                    if(OkConvertUtils.isNotEmpty(cellText)){
                                        if(cellText.startsWith("data:image/")){
                                            String cacheKey = rowKey + "_" + cellKey;
                                            finalCache.put(cacheKey, cell.getString("text"));
                                            cell.put("text", cacheKey);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        return jsonObject;
    }


    private void applyPageSize(JSONObject paramsJson, JSONObject tempJson) {
        // Only on a first load ("jmViewFirstLoad" = "1") does the layout's rpbar pageSize replace
        // the requested one.
        if (paramsJson.containsKey("jmViewFirstLoad") && String.valueOf(1).equals(paramsJson.getString("jmViewFirstLoad"))) {
            if (tempJson.containsKey("rpbar")) {
                JSONObject rpBar = tempJson.getJSONObject("rpbar");
                if (rpBar.containsKey("pageSize")) {
                    Integer pageSize = rpBar.getInteger("pageSize");
                    if (pageSize != null && !"".equals(pageSize)) {
                        paramsJson.put("pageSize", pageSize);
                    }
                }
            }
        }
    }
	
	
	/**
	 * Check and fill in blank rows
	 * @param json
	 * @param map
	 */
	private void fillCompleteBlankRows(JSONObject json,Map<String,Object> map) {
		// For each dataset named in completeBlankRowList with rows k > 0, its list is padded with
		// blank rows up to a multiple of k. For example, 7 rows with k = 5 gain 3. An empty list
		// gains k rows, and a list already at a multiple is left alone.
		if(json.containsKey("completeBlankRowList")){
			JSONArray arr = json.getJSONArray("completeBlankRowList");
			if(arr.size()>0){
				for(String key:map.keySet()){
					JSONObject configJson = null;
					for(int i=0;i<arr.size();i++){
						JSONObject temp = arr.getJSONObject(i);
						if(temp.getString("db").equals(key)){
							configJson = temp;
							break;
						}
					}
					if(configJson==null){
						continue;
					}
					Integer completeBlankRow = configJson.getInteger("rows");
					if(completeBlankRow == null || completeBlankRow <= 0){
						continue;
					}
					Object obj = map.get(key);
					if(obj instanceof ReportDbInfo){
						ReportDbInfo temp =(ReportDbInfo) obj;
						List list = temp.getList();
						int len = list.size();
						// The blank row has the first row's keys with "" values, and the same
						// object is added for every padded row.
						JSONObject defaultRow = new JSONObject();
						if(list ==null){
							list = new ArrayList();
						}else if(len!=0){
							Map map1 = (Map)list.get(0);
				            for(String k : (Set<String>)map1.keySet()) {
				            	defaultRow.put(k, "");
				            }
						}						
						int restRow = len%completeBlankRow;
						if(restRow <=0 && len != 0){
							continue;
						}
						for(int blankRow = completeBlankRow - restRow; blankRow > 0; blankRow--) {
							list.add(defaultRow);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Split render zones; each renderer only renders the zone assigned to it and leaves other zones untouched
	 * @param renderInfo
	 * @return
	 */
	private JimuReport applyRenderHandlers(RenderInfo renderInfo) {
		// Each handler that supports the RenderInfo gets zoned areas cut out, then assembly,
		// rendering and re-merging of the zones. The first non-empty result is returned; if none
		// is produced, the unrendered report is returned.
		if(OkConvertUtils.isNotEmpty(renderHandlerMap)){
			for(RenderHandler renderHandler : renderHandlerMap.values()){
				//Determine whether to process
				boolean flag = renderHandler.supports(renderInfo);
				if(flag){
					JimuReport jimuReport = renderInfo.getReport();
					JSONObject jsonObject = jimuReport.getJsonStrJson();
					//Split each zone into independent rows and columns
					JSONArray zonedEditList = splitZonedEditions(renderInfo, jsonObject, jimuReport);		
					//Assemble render information
					renderHandler.assemble(renderInfo);
					//Execute render
					JimuReport result = renderHandler.render(renderInfo);						
					//Merge the render result of each zone back into the raw report
					mergeZonedEditions(zonedEditList, result, renderHandler, renderInfo, jsonObject, jimuReport);
					if(OkConvertUtils.isNotEmpty(result)){
						return result;
					}else {
						Result.OK(renderInfo.getReport());
					}
				}
			}
		}
		return renderInfo.getReport();
	}
	
	/**
	 * Split each zoned editing area into independent rows and columns
	 * @param renderInfo
	 * @param jsonObject
	 * @param jimuReport
	 * @return
	 */
    private JSONArray splitZonedEditions(RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
    	// For each zone with bounds sri/eri/sci/eci, the cells inside the rectangle are moved out
    	// of the main rows into a JSON string stored on the zone as "jsons", so the main render
    	// does not see them. A negative start row moves nothing and stores an empty object.
    	JSONArray zonedEditList = jsonObject.getJSONArray("zonedEditionList");
    	if(OkConvertUtils.isNotEmpty(zonedEditList)){	
			JSONObject rows = jsonObject.getJSONObject("rows");
			for (Object zoned : zonedEditList) {
				JSONObject resultList = new JSONObject(true);
				JSONObject zonedObj = (JSONObject)zoned;
				Integer startRowIndex = zonedObj.getInteger("sri");
				Integer endRowIndex = zonedObj.getInteger("eri");
				Integer startCellIndex = zonedObj.getInteger("sci");
				Integer endCellIndex = zonedObj.getInteger("eci");
				if(startRowIndex >= 0){
					//Rows
					for(int r = startRowIndex; r<=endRowIndex ; r++){
						// Missing rows are skipped; missing cells inside an existing row are
						// stored as null.
						JSONObject rowObj = rows.getJSONObject(r+"");
						if(OkConvertUtils.isNotEmpty(rowObj)){
							JSONObject result = new JSONObject(true);
							//Columns
							for(int c = startCellIndex ; c<= endCellIndex; c++){
								JSONObject cellObj = rowObj.getJSONObject("cells");
								if(OkConvertUtils.isNotEmpty(cellObj)){
									JSONObject cell =cellObj.getJSONObject(c+"");
									result.put(c+"", cell);
									cellObj.remove(c+"");
								}
							}
							JSONObject newCellObj = new JSONObject(true);
							newCellObj.put("cells", result);
							resultList.put(r+"",newCellObj);
						}
					}
				}
				zonedObj.put("jsons", JSONUtils.toJSONString(resultList));
			}
			//Put back the rows with the zoned cells removed
			jsonObject.put("rows", rows);
			//Write back the updated data
			jimuReport.setJsonStrJson(jsonObject);
			renderInfo.setReport(jimuReport);
    	}
    	// The zone list is attached to the render info even when it is null.
    	renderInfo.setZonedEditionList(zonedEditList);
		return zonedEditList;	
	}
    
    /**
	 * Merge the render result of each zone back into the jimureport
     * @param zonedEditList
     * @param jimuReportResult
     * @param renderHandler
     * @param renderInfo
     * @param jsonObject
     * @param jimuReport
     */
    private void mergeZonedEditions(JSONArray zonedEditList, JimuReport jimuReportResult, RenderHandler renderHandler, RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
    	//Merge render result
		if(OkConvertUtils.isNotEmpty(zonedEditList)){
			// Each zone is assembled and rendered separately, using a copy of the report whose
			// rows are the zone's JSON. Rows of the result are then merged into the main rows: a
			// row that already has cells receives the new cells, and any other row is added whole.
			JSONObject jsonObject1 = jimuReportResult.getJsonStrJson();
			JSONObject rows1 = jsonObject1.getJSONObject("rows");
			for (Object json : zonedEditList) {
				JSONObject zonedObj = (JSONObject)json;
				String jsons = zonedObj.getString("jsons");
				zonedObj.getInteger("sri");
				zonedObj.getInteger("eri");
				JimuReport newJimuReport = new JimuReport();
				// copyProperties copies references, so the copy shares the layout object with the
				// source report.
				BeanUtils.copyProperties(jimuReport, newJimuReport);
		    	//Assign back
				JSONObject newJsonObj = newJimuReport.getJsonStrJson();
				newJsonObj.put("rows", jsons);
				newJimuReport.setJsonStrJson(newJsonObj);
				renderInfo.setReport(newJimuReport);
				//Assemble render information
				renderHandler.assemble(renderInfo);
				//Execute render
				renderHandler.render(renderInfo);		
		    	
		    	//Merge the render result of each zone back into the raw report
		    	JSONObject jsonObject2 = jimuReportResult.getJsonStrJson();
				JSONObject rows2 = jsonObject2.getJSONObject("rows");
				if(OkConvertUtils.isNotEmpty(rows2)){
					for(Map.Entry ent:rows2.entrySet()){
						String objKey = ent.getKey().toString();
						Object row = ent.getValue();
						if(row instanceof JSONObject){
							JSONObject rowObj = (JSONObject)row;
							JSONObject cells = rowObj.getJSONObject("cells");
							JSONObject rowObj1 = rows1.getJSONObject(objKey);
							if(OkConvertUtils.isNotEmpty(rowObj1) && rowObj1.containsKey("cells")){
								JSONObject cells1 = rowObj1.getJSONObject("cells");//The row already has cells: merge into them
								cells1.putAll(cells);
								continue;
							}
							rows1.put(objKey, row);
						}
					}
					jsonObject.put("rows", rows1);
					jimuReport.setJsonStrJson(jsonObject);
					renderInfo.setReport(jimuReport);
				}
			}
		}
	}
	
	/**
	 * Apply hidden rows and columns
	 * @param reportId
	 * @param data
	 * @param dataList
     */
	private void applyHiddenRowsAndCols(String reportId, JSONObject data,Map<String,Object> dataList) {
		// Hides rows and columns and closes the gaps. hidden.rows and hidden.cols hold "begin:end"
		// ranges, e.g. "2:4" hides 2, 3 and 4; entries without ':' are ignored. A layout without
		// rows is left unchanged.
		JSONObject rows = data.getJSONObject("rows");
		if(OkConvertUtils.isEmpty(rows)){
			return;
		}
		JSONObject newRows = new JSONObject();
		List<Integer> hiddenRows;
		List<Integer> hiddenCols;
		JSONObject hiddenRowsAndCols = data.getJSONObject("hidden");
		if(null!= hiddenRowsAndCols){
			JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
			if(null != hiddenRowsJson && !hiddenRowsJson.isEmpty()){
				hiddenRows =  hiddenRowsJson.stream().filter(Objects::nonNull).map(Object::toString).map(hiddenRange -> {
					List<Integer> tempHiddenRows = new ArrayList<>();
					if (null != hiddenRange && hiddenRange.contains(":")) {
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							tempHiddenRows.add(i);
						}
					}
					return tempHiddenRows;
				}).flatMap(Collection::stream).distinct().collect(Collectors.toList());
			}else {
				hiddenRows = new ArrayList<>();
			}
			JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
			if(null != hiddenColsJson && !hiddenColsJson.isEmpty()){
				hiddenCols = hiddenColsJson.stream().filter(Objects::nonNull).map(Object::toString).map((hiddenRange) -> {
					List<Integer> tempHiddenCols = new ArrayList<>();
					if (null != hiddenRange && hiddenRange.contains(":")) {
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							tempHiddenCols.add(i);
						}
					}
					return tempHiddenCols;
				}).flatMap(Collection::stream).distinct().collect(Collectors.toList());
			}else {
				hiddenCols = new ArrayList<>();
			}
			//Add rows and columns hidden by conditional expressions
			Map env = buildExpressionEnv(reportId, dataList);

			// Conditions are expressions keyed by a range and evaluated against the first row of
			// each dataset. A true result adds the range. Errors in row conditions propagate,
			// while errors in column conditions are logged and skipped.
			JSONObject conditions =  hiddenRowsAndCols.getJSONObject("conditions");
			if(OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")){
				JSONObject rowsConditions = conditions.getJSONObject("rows");
				rowsConditions.forEach((hiddenRange,condition)->{						
					Object res = ExpressUtil.expressRunner.execute(condition.toString(), env);
					if(res instanceof Boolean && (Boolean)res){
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							hiddenRows.add(i);
						}
					}
				});				
			}
			if(OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")){
				JSONObject colsConditions = conditions.getJSONObject("cols");
				colsConditions.forEach((hiddenRange,condition)->{						
					try {
						Object res = ExpressUtil.expressRunner.execute(condition.toString(), env);
						if(res instanceof Boolean && (Boolean)res){
							String[] rangeSplit = hiddenRange.split(":");
							int begin = Integer.parseInt(rangeSplit[0]);
							int end = Integer.parseInt(rangeSplit[1]);
							for (int i = begin; i <= end; i++) {
								hiddenCols.add(i);
							}
						}
					}catch (Exception e){
						//Exception parsing conditions; log it and keep going
						logger.warn(e.getMessage(), e);
					}
				});				
			}
		}else {
			hiddenCols = new ArrayList<>();
			hiddenRows = new ArrayList<>();
		}
        //Drop hidden columns from cols and shift the keys of the remaining ones
		if(!hiddenCols.isEmpty()){
			// Every remaining column key drops by the number of hidden columns below it. With
			// hidden [1, 2], column 4 becomes 2 and column 1 disappears. Non-numeric keys of cols
			// are left out of the new object.
			JSONObject cols = data.getJSONObject("cols");
			JSONObject newCols = new JSONObject();
			cols.forEach((colKey,col)->{
				Integer newCellKey = null;
				try{
					newCellKey = Integer.parseInt(colKey);
				}catch(NumberFormatException e){}
				if(OkConvertUtils.isNotEmpty(newCellKey)){
					int cellKeyInt = Integer.parseInt(colKey);
					for(Integer hiddenCelKey:hiddenCols){
						if(cellKeyInt > hiddenCelKey){
							newCellKey = newCellKey-1;
							continue;
						}else if(cellKeyInt == hiddenCelKey){
							return;//Hidden columns are not written into the new cols
						}
					}
					newCols.put(newCellKey+"", col);
				}
			});
			data.put("cols",newCols);
		}
		// Only numeric keys holding JSON objects are kept in the new rows; other entries of rows
		// are dropped. Row keys shift down like the columns do.
		rows.forEach((rowKey,row)->{
			if(!(row instanceof JSONObject)){
				return;
			}
			if(rowKey.equals("cells")){
				return;
			}
			
			int newRowKey = 0;
			try{
				newRowKey = Integer.parseInt(rowKey);
			}catch(NumberFormatException e){
				logger.warn(e.getMessage(), e);
				return;
			}
			if(!hiddenRows.isEmpty()){
				for(Integer hiddenRowKey:hiddenRows){
					int rowKeyInt = Integer.parseInt(rowKey);
					if(rowKeyInt > hiddenRowKey){
						newRowKey = newRowKey-1;
						continue;
					}else if(rowKeyInt == hiddenRowKey){				
						return;//Hidden rows are not written into the new rows
					}
				}
			}	
			
			JSONObject cells = ((JSONObject)row).getJSONObject("cells");
			JSONObject newCells = new JSONObject();
			// Cell keys in each kept row shift by the hidden columns too, and cells in hidden
			// columns are removed.
			cells.forEach((cellKey,cellObj)->{
				int newCellKey = Integer.parseInt(cellKey);
				if(!hiddenCols.isEmpty()) {
					for (Integer hiddenCelKey : hiddenCols) {
						int cellKeyInt = Integer.parseInt(cellKey);
						if (cellKeyInt > hiddenCelKey) {
							newCellKey = newCellKey - 1;
							continue;
						} else if (cellKeyInt == hiddenCelKey) {
							return;//Hidden cells are not written into the new cells
						}
					}
				}
				if(cellObj instanceof JSONObject){
					JSONObject cell = (JSONObject)cellObj;
					Integer hidden = cell.getInteger("hidden");
					// A cell flagged hidden = 1 keeps its place but shows a single space and loses
					// its fill-in form component.
					if(null != hidden && hidden==1){
						cell.put("text", " ");//Hidden cells are cleared via text
						cell.remove("fillForm");//Remove the form component
					}
				}
				newCells.put(newCellKey+"", cellObj);
			});
			((JSONObject)row).put("cells",newCells );
			newRows.put(String.valueOf(newRowKey),row);
		});				
		data.put("rows",newRows);
	}

	@NotNull
	private Map<String, Object> buildExpressionEnv(String reportId, Map<String, Object> dataList) {
		// Builds the expression context for hidden-row conditions: each dataset's first row under
		// its dbCode. Only ReportDbInfo entries count, so subData and the other extras are
		// ignored. Datasets with no rows are absent.
		Map env = new HashMap<>();
		dataList.forEach((key,dataObj)->{
			if(dataObj instanceof ReportDbInfo){
				JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, key);
				List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(jmReportDb.getId());
				if(OkConvertUtils.isNotEmpty(((ReportDbInfo) dataObj).getList())){
					Map dataMap = (Map) ((ReportDbInfo) dataObj).getList().get(0);
					for(JmReportDbField jmReportDbField : jmReportDbFields){
						if(!OkConvertUtils.isNotEmpty(jmReportDbField) || !OkConvertUtils.isNotEmpty(jmReportDbField.getWidgetType())
								|| "String".equalsIgnoreCase(jmReportDbField.getWidgetType())){
							continue;
						}
						Object fieldValue = dataMap.get(jmReportDbField.getFieldName());
						// Numeric text in number-widget fields becomes BigDecimal in that first
						// row itself, so the stored data is changed too. Fields without a widget
						// type, or with the String type, are left as they are.
						if("number".equalsIgnoreCase(jmReportDbField.getWidgetType()) && fieldValue != null){
							String val = fieldValue.toString();
							if(OkConvertUtils.isNotEmpty(val) && JmReportUtil.isNumeric(val)){
								dataMap.put(jmReportDbField.getFieldName(), new BigDecimal(val));
							}
						}
					}
					env.put(key,dataMap);

				}
			}
		});
		return env;
	}

	/**
	 * Saves the designer's JSON. With no id at all, it returns a new id with isRefresh false and
	 * saves nothing. A new id inserts the report and returns a blank report with isRefresh true.
	 * An existing report is updated and returned with isRefresh false.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
		String userName = jimuTokenClient.getUsername(request);

		logger.debug("============EXCEL JSON数据正在保存==========");
		String id = json.getString("excel_config_id");
		JimuReport design = new JimuReport();
		//新增时,判断id是否为空
		if(OkConvertUtils.isEmpty(id) && !json.containsKey("designerObj")){
			design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			design.setIsRefresh(false);
			return design;
		}
		// An id inside designerObj overrides excel_config_id; an empty one there also returns a
		// fresh id without saving.
		JSONObject jsonReport = json.getJSONObject("designerObj");
		if(jsonReport != null && jsonReport.containsKey("id")){
			id = jsonReport.getString("id");
			if(OkConvertUtils.isEmpty(id)){
				design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				design.setIsRefresh(false);
				return design;
			}
		}
		design = reportDao.get(id);
		String jimRepName="";
		String jimRepType="0";
		Integer submitForm=0;
		Integer updateCount = null;
		if (jsonReport != null) {
			jimRepName=jsonReport.getString("name");
			jimRepType=jsonReport.getString("type");
			if(OkConvertUtils.isEmpty(jimRepType)){
				jimRepType="0";
			}
			updateCount = jsonReport.getInteger("updateCount");
			submitForm = jsonReport.getInteger("submitForm");
			if(OkConvertUtils.isEmpty(submitForm)){
				submitForm=0;
			}
			// designerObj and the sheet keys are removed before the JSON is stored, so the stored
			// layout holds only layout data.
			json.remove("designerObj");
		}
		String sheetId = json.getString("sheetId");
		String sheetName = json.getString("sheetName");
		String sheetOrder = json.getString("sheetOrder");
		if(json.containsKey("sheetId")){
				json.remove("sheetId");
				json.remove("sheetName");
				json.remove("sheetOrder");
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// Date format
		String newsNo = df.format(new Date());
		if (design == null) {
			JimuReport report = new JimuReport();
			report.setId(id);
			report.setCode(newsNo);
			report.setViewCount(0L);
			report.setDelFlag(CommonConstant.DEFAULT_FLAG);
			report.setTemplate(JmConst.TEMPLATE_FLAG_0);
			report.setJsonStrJson(json);
			report.setName(jimRepName);
			report.setType(jimRepType);
			report.setCreateBy(userName);
			report.setUpdateCount(CommonConstant.DEFAULT_FLAG);
			Date now = new Date();
			report.setCreateTime(now);
			report.setUpdateTime(now);
			report.setSubmitForm(submitForm);
			report.setIsMultiSheet(0);
			json.remove("excel_config_id");
			// excel_config_id is removed only on insert.
			reportDao.insert(report);
			design = new JimuReport();
			design.setIsRefresh(true);
		} else {
			design.setName(jimRepName);
			design.setType(jimRepType);
			design.setUpdateBy(userName);
			design.setUpdateTime(new Date());
			// With a sheetId, the layout is saved to that sheet through the sheet service;
			// otherwise it replaces the report's own layout.
			if(OkConvertUtils.isNotEmpty(sheetId)){
				jimuReportSheetService.saveSheetJsonStr(design, sheetId, json, sheetName, sheetOrder);
			}else {
				design.setJsonStrJson(json);
			}
			// In "created" SaaS mode with a token, only the report's creator may save it; anyone
			// else gets JimuReportException.
			if("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())){
				String username = jimuTokenClient.getUsername(request);
				if(!design.getCreateBy().equals(username)){
					throw new JimuReportException("保存失败！");
				}
				reportDao.update(design);
			}else{
				reportDao.update(design);
			}
			design.setIsRefresh(false);
		}
		return design;
	}


	//如果有字典项则替换
	@Override
	public void replaceDbCode(JmReportDb reportDb,List<Map<String, Object>> dataList){
		// For each field with a dictionary code, the field's values in dataList are replaced in
		// place by dictionary texts. Without a dataset id, nothing is done.
		String reportDbId = reportDb.getId();
		if (OkConvertUtils.isNotEmpty(reportDbId)) {
			List list = dbFieldDao.listByDbIdNotNull(reportDbId);
			for(JmReportDbField dbfiled:(List<JmReportDbField>)list){
				if(OkConvertUtils.isEmpty(dbfiled.getDictCode())){
					continue;
				}
				List jmDictModels = null;
				//添加系统参数，拼接处理后的内容
				Map systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				// The dictionary code is resolved with user info and the API base path. A result
				// containing "http" is loaded as an API dictionary, and any other result through
				// getDictListByCode on the dataset's source.
				String url = JmReportUtil.resolveDictCode(dbfiled.getDictCode(),systemParam, jmBaseConfig.getApiBasePath());
				if(url.contains("http")){
					dbfiled.setDictCode(url);
					//支持设置api数据字典
					jmDictModels = getDictListByApi(dbfiled);
				}else{
					//如果字段有字典项code,查询字典项
					jmDictModels = getDictListByCode(dbfiled, reportDb.getDbSource());
				}

				String extJson = dbfiled.getExtJson();
				JSONObject jsonObject= JSONObject.parseObject(extJson);
				String dictionarySeparator="";
				// extJson's "dictSplit" turns on multi-value translation in fillDictText.
				if(null!=jsonObject && jsonObject.containsKey("dictSplit")){
					dictionarySeparator = jsonObject.getString("dictSplit");
				}
				fillDictText(dataList,dbfiled,jmDictModels,dictionarySeparator);
			}
		}
	}

	/**
	 * 向字段添加字典text值
	 * @param dataList
	 * @param dbfiled
	 * @param jmDictModels
	 * @param dictionarySeparator
	 */
	 public void fillDictText(List<Map<String, Object>> dataList,JmReportDbField dbfiled,List<JmDictModel> jmDictModels,String dictionarySeparator){
		 // Rows with a null or empty value, or a null dictionary list, are left untouched.
		 for (Map map : dataList) {
			 Object temp = map.get(dbfiled.getFieldName());
			 String originalStr = (temp==null?null:temp.toString());
			 List collect = new ArrayList<>();
			 if (OkConvertUtils.isNotEmpty(originalStr) && null!=jmDictModels) {
				 // With a separator, each part maps to its text or stays as written; the field
				 // receives the joined texts and field_dictValue the joined values. For example,
				 // "1,3" with 1→A gives "A,3" and "1,3". String.split reads the separator as a
				 // regular expression, while lastIndexOf below treats it literally.
				 if (OkConvertUtils.isNotEmpty(dictionarySeparator)) {
					 String[] originalSplit = originalStr.split(dictionarySeparator);
					 StringBuilder dictTextBuilder = new StringBuilder();
					 StringBuilder dictValueBuilder = new StringBuilder();
					 for (String original : originalSplit) {
						 String finalOriginal = original;
						 String value = original;
						 collect = jmDictModels.stream().filter(modal -> (original.equals(modal.getValue()))).collect(Collectors.toList());
						 if (collect.size() > 0) {
							 finalOriginal = ((JmDictModel) collect.get(0)).getText();
							 value = ((JmDictModel) collect.get(0)).getValue();
						 }
						 dictTextBuilder.append(finalOriginal).append(dictionarySeparator);
						 dictValueBuilder.append(value).append(dictionarySeparator);
					 }
					 if (OkConvertUtils.isNotEmpty(dictTextBuilder.toString())) {
						 map.replace(dbfiled.getFieldName(), dictTextBuilder.substring(0, dictTextBuilder.toString().lastIndexOf(dictionarySeparator)));
						 map.put(dbfiled.getFieldName() + "_dictValue", dictValueBuilder.substring(0, dictValueBuilder.toString().lastIndexOf(dictionarySeparator)));
					 }
					 continue;
				 }
				 if (OkConvertUtils.isNotEmpty(originalStr)) {
					 collect = jmDictModels.stream().filter(modal -> (originalStr.equals(modal.getValue()))).collect(Collectors.toList());
				 }
				 // Without a separator, only an exact match replaces the value and adds
				 // field_dictValue. An unmatched value stays as it is and gets no _dictValue.
				 if (collect.size() > 0) {
					 map.replace(dbfiled.getFieldName(), ((JmDictModel) collect.get(0)).getText());
					 map.put(dbfiled.getFieldName() + "_dictValue", ((JmDictModel) collect.get(0)).getValue());
				 }
			 }
		 }
	}
	
	@Override
	public List<JimuReport> getReportByUser(String username,String reportId,String tenantId) {
	    return reportDao.getReportByUser(username, reportId , tenantId);
	}

	private String buildPagedSql(String sql,String fieldConditionString, String groupField,String dbType) {
		if(OkConvertUtils.isNotEmpty(fieldConditionString) || (OkConvertUtils.isNotEmpty(groupField) &&  JdbcSqlUtil.isSqlServer(dbType))){
			sql = new StringBuilder().append("select * from (")
			.append(sql)
			.append(") ")
			.append("jeecg_rp_temp")
			.append(" ")
			.toString();

				if (OkConvertUtils.isNotEmpty(fieldConditionString)) {
					sql += (" where " + fieldConditionString);
				}
				if (OkConvertUtils.isNotEmpty(groupField) && JdbcSqlUtil.isSqlServer(dbType)) {
					sql += (" order by jeecg_rp_temp." + groupField);
				}
		}

		// 2.为分组字段增加orderBy条件
		if(OkConvertUtils.isNotEmpty(groupField)){
			if (!JdbcSqlUtil.isSqlServer(dbType)) {
				logger.debug("获取sql语句,为分组字段增加orderBy[before]:{}", sql);
				if(RegexPatterns.SIMPLE_SQL_PATTERN.matcher(sql).find()){
					SimpleSqlProcessor simpleSqlProcessor = new SimpleSqlProcessor();
					sql = simpleSqlProcessor.addOrderBy(sql, groupField, true);
				}else{
					sql = MiniDaoUtil.addOrderBy(sql, groupField, true);
				}
				logger.debug("获取sql语句,为分组字段增加orderBy[after]:{}", sql);
			}
		}
		logger.debug("最终执行的sql:{}", sql);
		return sql;
	}

	/**
	 * 构建字段条件
	 * @param reportDb
	 * @param queryJson
	 * @param sqlParamsMap
	 * @param dbParamType
	 * @return
	 */
	private String buildFieldCondition(JmReportDb reportDb, JSONObject queryJson, Map<String,Object> sqlParamsMap,String dbParamType) {
		String dbCode = reportDb.getDbCode();
		String dbSourceType = reportDb.getDbSourceType();
		if (OkConvertUtils.isNotEmpty(reportDb.getDbSource()) && !"FILES".equals(dbSourceType)) {
			JmReportDataSource dataSource = jimuReportDataSourceDao.get(reportDb.getDbSource());
			if (dataSource != null) {
				dbSourceType = MiniDaoUtil.getDbType(dataSource.getDbUrl());
			}
		}
		List fieldList = dbFieldDao.listByDbIdFlag(reportDb.getId());
		String fieldConditionString = null;
		if (fieldList != null && fieldList.size() > 0) {
			StringBuffer conditionSql = new StringBuffer();
			boolean izExitEnd = false;
			for (JmReportDbField dbField : (List<JmReportDbField>) fieldList) {
				izExitEnd = JmReportUtil.appendFieldCondition(dbCode, dbSourceType, dbField, queryJson, conditionSql, sqlParamsMap,dbParamType,izExitEnd);
			}
			fieldConditionString = conditionSql.toString();
		}
		return fieldConditionString;
	}

	@Override
	public String getBaseSql(JmReportDb jmReportDb,JSONObject paramJson, Map<String, Object> sqlParamsMap, String dbParamType) {
		// Turns the dataset's SQL into executable SQL plus bind values in sqlParamsMap. Parameters
		// are bound only when the SQL contains "where" (any case).
		String dbId = jmReportDb.getId();
		String dbCode = jmReportDb.getDbCode();
		String sql = jmReportDb.getDbDynSql();
		Map paramMap = new HashMap(5);
		JSONObject queryJson = new JSONObject();
		List paramNumber= new ArrayList<>();
		if (sql.toLowerCase().contains("where")) {
			List paramList = dbParamDao.list(dbId);
			if (paramList != null && paramList.size() > 0) {
				for (JmReportDbParam param : (List<JmReportDbParam>) paramList) {
					String tempKey = param.getParamName();
					Object paramValue = "";
					// A searchable parameter takes the request value, or "" when absent, and is
					// removed from paramJson. Any other parameter uses its configured value.
					if (param.getSearchFlag() == 1) {
						paramValue = paramJson.get(param.getParamName());
						if(paramValue==null){
							paramValue = "";
						}
						queryJson.put(tempKey,paramValue);
						paramJson.remove(tempKey);
					} else {
						queryJson.put(tempKey,param.getParamValue());
						paramValue = param.getParamValue();
					}

					if (OkConvertUtils.isNotEmpty(param.getWidgetType()) && "number".equals(param.getWidgetType())) {
						paramNumber.add(tempKey);
					}

					String paramName = param.getParamName();
					// Parameters used inside a dao-format expression are left for FreeMarker. All
					// others are turned into named binds: "where id = '${id}'" becomes "where id =
					// :id" for jdbc, or ":sqlParamsMap.id" for minidao.
					Boolean izExitDaoFormat = SqlDataParser.existsDaoFormat(OkConvertUtils.getString(paramName, ""), sql);
					if (!izExitDaoFormat) {
						//表达式执行必须参数前带一个:
						if (sqlParamsMap.containsKey(paramName)) {
							// A name already present in sqlParamsMap gets a random 5-character
							// suffix, so two binds never share a key.
							paramName += JmReportUtil.randomString(5);
						}
						if ("jdbc".equals(dbParamType)) {
							sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":" + paramName);
							sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":" + paramName);
						} else {
							sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":sqlParamsMap." + paramName);
							sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":sqlParamsMap." + paramName);

						}
						sqlParamsMap.put(paramName, paramValue);
					}
				}
			}
		}
		// 将绑定字段条件查询到的参数，替换sql ${}
		queryJson.putAll(paramJson);
		// Remaining request parameters are added to queryJson and override configured values of
		// the same name, before system parameters are replaced in the SQL.
		sql = JmReportUtil.preprocessSql(sql);
		//1.替换系统参数
		String token = jimuTokenClient.getToken();
		if (OkConvertUtils.isNotEmpty(token)) {
			Map systemParam = jimuTokenClient.getUserInfo(token);
			sql = JmReportUtil.replaceSystemParams(sql,systemParam);
		} else {
			sql = JmReportUtil.replaceSystemParams(sql,(Map) null);
		}

		for (String key : queryJson.keySet()) {
			String value = queryJson.getString(key);
			if (OkConvertUtils.isEmpty(value)) {
				value = "";
			}
			// Each value goes through ExpressUtil.evaluate before it is used as a bind value or
			// FreeMarker variable.
			value = ExpressUtil.evaluate(value, null);
			paramMap.put(key, value);

			boolean izExitDaoFormat = SqlDataParser.existsDaoFormat(OkConvertUtils.getString(key, ""), sql);
			// Non-empty values overwrite the bind set earlier; number-widget parameters are
			// converted to numbers. Empty values keep the earlier bind.
			if (sqlParamsMap.containsKey(key) && !izExitDaoFormat) {
				if (OkConvertUtils.isNotEmpty(value)) {
					// 数字类型参数转换为数值
					if (paramNumber.contains(key)) {
						Object numberValue = JmReportUtil.toNumber(value);
						sqlParamsMap.put(key, numberValue);
					} else {
						sqlParamsMap.put(key, value);
					}
				}
			}
			// Values that FreeMarker will write into the SQL text pass the injection filter first.
			if (izExitDaoFormat && OkConvertUtils.isNotEmpty(value)) {
				SqlInjectionUtil.specialFilterContentForOnlineReport(value);
			}
		}
		sql = FreeMarkerUtils.parseTemplate(sql, paramMap);
		return sql;
	}

	@Override
	public JSONObject getCharData(String reportId, String charId, String params, String token,String sheetId) {
		// Finds the chart with the given layer_id in the sheet's chartList; the last match wins.
		// Returns its config, its extData and its data as a string, or null when the chart or its
		// extData is missing.
		JSONObject newObject = new JSONObject();
		JimuReport report = reportDao.get(reportId);
		JSONObject sheetJsonStr = jimuReportSheetService.getSheetJsonStr(report,sheetId);
		Object chartList = sheetJsonStr.get("chartList");
		JSONObject charObject = new JSONObject();
		if(null!=chartList){
			JSONArray charArray = JSONArray.parseArray(chartList.toString());
			for(int i = 0 ;i<charArray.size();i++){
				Object layerId = charArray.getJSONObject(i).get("layer_id");
				if(null!=layerId && charId.equals(layerId.toString())){
					charObject = charArray.getJSONObject(i);
				}
			}
		}
		if(null!=charObject){
			Object config =charObject.get("config");
			Object extData = charObject.get("extData");
			newObject.put("config",config);
			newObject.put("extData",extData);
			if(null!=extData){
				JSONObject extDataObject = JSONObject.parseObject(extData.toString());
				String dbCode = String.valueOf(extDataObject.get("dbCode"));
				// The data comes from the dataset named by extData's dbCode; the "null" text is
				// used when the key is absent.
				String charData = loadCharData(reportId, dbCode, params, token);
				newObject.put("dataList",charData);
				return newObject;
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

	/**
	 * 修改报表浏览次数
	 * @param id
	 * @return
	 */
	@Override
	public int updateViewCount(String id) {
		return this.reportDao.updateViewCount(id);
	}

	private String loadCharData(String reportId, String dbCode, String params,String token) {
		// params is a JSON array of objects whose keys are merged flat; later keys win.
		JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, dbCode);
		JSONArray jsonArray = JSONArray.parseArray(params);
		Map map=new HashMap(5);
		JSONObject jsonObject = new JSONObject();
		for(Object object :jsonArray){
			if(object instanceof JSONObject){
				JSONObject json = JSONObject.parseObject(object.toString());
				Iterator queryItor = json.keySet().iterator();
				while (queryItor.hasNext()){
					String key = (String) queryItor.next();
					String value = json.getString(key);
					map.put(key,value);
					jsonObject.put(key,value);
				}
			}
		}
		// Only type "0" is queried as SQL; every other type is fetched as an API.
		if (jmReportDb.getDbType().equals("0")) {
			Map sqlParamsMap = new HashMap(5);
			String dbParamType = "jdbc";
			if(OkConvertUtils.isEmpty(jmReportDb.getDbSource())){
				dbParamType = "minidao";
			}
			// getBaseSql binds the parameters; without a source, the platform connection is used.
			// A failure on an external source is logged and leaves an empty list.
			String baseSql = this.getBaseSql(jmReportDb, jsonObject, sqlParamsMap, dbParamType);
			List dataLs=new ArrayList<>();
			if(OkConvertUtils.isNotEmpty(jmReportDb.getDbSource())){
				try {
					dataLs = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(),baseSql,sqlParamsMap);
				}catch(Exception e){
					logger.warn(e.getMessage(),e);
				}
		    } else {
			    dataLs = this.reportDbDao.selectListBySql(baseSql, sqlParamsMap);
		    }
			//如果有字典项则替换
			this.replaceDbCode(jmReportDb,dataLs);
			return dataListToString(dataLs);
		}else{
			logger.debug("报表API getCharData(获取图表数据)");
			JSONObject requestParam = new JSONObject();
			String dbApi = jmReportDb.getApiUrl();
			// The API URL is filled in by FreeMarker, its single quotes are stripped, and it is
			// stored on the dataset before the call with an empty body.
			dbApi = FreeMarkerUtils.parseTemplate(dbApi,map);
			dbApi = dbApi.replace("'", "");
			jmReportDb.setApiUrl(dbApi);
			Map apiData = getApiData(jmReportDb, token, requestParam);
			Object data = apiData.get("dataList");
			if(OkConvertUtils.isNotEmpty(data)){
				this.replaceDbCode(jmReportDb,(List)data);
				return String.valueOf(data);
			}
			return null;
		}
	}

	private void fillExpressionValues(JmReportDb reportDb, String sql,
			String condition, List<JmExpression> expList,Map<String,Object> sqlParamsMap) {
		for(JmExpression exp: expList) {
			if(reportDb.getDbCode().equals(exp.getDbCode())) {
				Map map;
				String callSql = JmReportUtil.getCallSql(sql);
				if(OkConvertUtils.isNotEmpty(callSql)) {
					String dbTextByCall = calcExpressionValue(callSql,reportDb.getDbSource(),exp,sqlParamsMap);
					if(OkConvertUtils.isNotEmpty(dbTextByCall)) {
						exp.setValue(dbTextByCall);
					}
					continue;
				}
				// SqlServer 且 sql 不含 CONVERT 时去掉 order by
				if("sqlserver".equalsIgnoreCase(reportDb.getDbSourceType())){
					if(!sql.toUpperCase().contains("CONVERT")){
						try {
							sql = MiniDaoUtil.removeOrderBy(sql);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				String expFullSql = exp.getFullSql(sql,condition);
				if(OkConvertUtils.isEmpty(reportDb.getDbSource())) {
					JmExpBacker backer = reportDao.queryExpValue(expFullSql, sqlParamsMap);
					exp.setValue(backer == null ? "" : backer.getAskey());
				} else{
					map = new HashMap(5);
					try {
						map =  (Map)jmreportDynamicDbUtil.findOne(reportDb.getDbSource(), expFullSql, sqlParamsMap);
					}catch (Exception e){
						logger.warn(e.getMessage(),e);
					}
					exp.setValue(map.get("askey")==null?"":map.get("askey").toString());
				}
			}
		}
	}
	
	private String calcExpressionValue(String callSql, String dbKey, JmExpression exp,Map<String,Object> sqlParamsMap) {
		List<Map<String,Object>> pageList = jmreportDynamicDbUtil.findListByCallSql(dbKey, callSql, sqlParamsMap);
		if(OkConvertUtils.isNotEmpty(pageList)) {
			pageList = ReportUtil.processDataList(pageList);
			List<String> cellsKeys = new ArrayList<String>();
			for(Map<String,Object> i: pageList) {
				if(i.containsKey(exp.getField())) {
					Object value = i.get(exp.getField());
					if(OkConvertUtils.isNotEmpty(value)) {				
						cellsKeys.add(value.toString());
					}
				}
			}
			//拼接公式
			String expression = toExpFunction(exp.getType().toUpperCase()) + String.join(",",cellsKeys)+")";
			Object execute = ExpressUtil.evaluate(expression,null);
			if(OkConvertUtils.isNotEmpty(execute)) {
				return execute.toString();
			}
			return "";
		}
		return "";
	}

	private String toExpFunction(String type) {
		String expression = "";
		if(JmExpression.EXP_TYPES[0].equals(type)) {
			expression = "=sum(";
		}else if(JmExpression.EXP_TYPES[1].equals(type)) {
			expression = "=max(";
		}else if(JmExpression.EXP_TYPES[2].equals(type)) {
			expression = "=min(";
		}else if(JmExpression.EXP_TYPES[3].equals(type)) {
			expression = "=average(";
		}
		return expression;
	}

    /**
     * Lists reports one page at a time. A name becomes a %name% pattern. SaaS mode adds a creator
     * or tenant filter, and type "recycleBin" switches to deleted reports. Templates are always
     * excluded.
     */
    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean izFolder) {
        JimuReport query = new JimuReport();
        List<String> args = new ArrayList<>();
        String flag="";
        if (OkConvertUtils.isNotEmpty(type) && !"0".equals(type)){
            args.add(type);
        }
        if(OkConvertUtils.isNotEmpty(name)){
            query.setName("%"+name+"%");
        }
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(this.jimuTokenClient.getUsername(req), "获取不到用户账号");
            query.setCreateBy(username);
        }
        if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(this.jimuTokenClient.getTenantId(), "获取不到租户ID");
            query.setTenantId(tenantId);
        }
        if ("recycleBin".equals(type)) {
            query.setDelFlag(CommonConstant.DEL_FLAG_RECYCLED);
        } else {
            query.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        }
        query.setTemplate(JmConst.TEMPLATE_FLAG_0);
        
        String submit_form = req.getParameter("submitForm");
        if(OkConvertUtils.isNotEmpty(submit_form)){
            query.setSubmitForm(OkConvertUtils.getInt(submit_form,0));
        }
        MiniDaoPage<JimuReport> list;
        // Outside folder mode, or when searching by name, the type filter is dropped. Only folder
        // mode without a name filters by type, and only when the type is not "0".
        if(!izFolder){
            //不是目录的时候不查询type
            list = reportDao.pageList(query, pageNo, pageSize, null);
        }else{
            //如果有模糊查询，type也不查询
            if(OkConvertUtils.isNotEmpty(name)){
                list = reportDao.pageList(query, pageNo, pageSize, null);
            }else{
                list = reportDao.pageList(query, pageNo, pageSize, args);
            }
        }
        JmPage<JimuReport> tableData = PageConvertUtil.toJmPage(list);
        return Result.OK(tableData);
    }

    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean izFolder) {
        // Lists template reports only, with no type filter; a name becomes a %name% pattern.
        JimuReport query = new JimuReport();
        List<String> args = new ArrayList<>();
        if(OkConvertUtils.isNotEmpty(name)){
            query.setName("%"+name+"%");
        }
        query.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        query.setTemplate(JmConst.TEMPLATE_FLAG_1);
        MiniDaoPage<JimuReport> list = reportDao.pageList(query, pageNo, pageSize, args);
        JmPage<JimuReport> tableData = PageConvertUtil.toJmPage(list);
        return Result.OK(tableData);
    }

    public List<JmDictModel> getDictByField(JmReportDbField dbField){
        return getApiDictValues(dbField.getDictCode(), dbField.getFieldName());
    }

    /**
     * @Description: 如果列字典配置的是API，访问获取结果
     * @param dictApi 字典API方式
     * @param dbFieldName 字段名字
     * @return java.util.List<org.jeecg.modules.jmreport.common.vo.JmDictModel>
     */
    public List<JmDictModel> getApiDictValues(String dictApi, String dbFieldName) {
        logger.debug("报表API getApiDictValue(获取api字典)");
        logger.debug("报表API getApiDictValue(获取api字典)原始api =" + dictApi);
        //step.1 获取token
        String token = this.jimuTokenClient.getToken();
        // step.2 获取系统参数
        Map arr = jimuTokenClient.getUserInfo(token);
        // step.3 解析api地址
        String api = JmReportUtil.replaceApiVariables(dictApi, arr, jmBaseConfig.getApiBasePath());
        if (api.contains("'")) {
            api = api.replace("'", "");
        }

        //step.4 追加dictCode与queryAll参数
        if (dbFieldName != null && !"".equals(dbFieldName)) {
            boolean isQuestionEnd = api.contains("?") ? true : false;
            if (isQuestionEnd) {
                api = api + "&" + "dictCode" + "=" + dbFieldName;
            } else {
                api = api + "?" + "dictCode" + "=" + dbFieldName;
            }
            api += "&queryAll=" + true;
        }
        logger.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + api);
        //step.5 发送请求
        try {
            String dictStr = JmReportUtil.requestApi(api, (String)null);
            JSONArray dictArr = JSONObject.parseArray(dictStr);
            List<JmDictModel> list = new ArrayList<>();
            for (int i = 0; i < dictArr.size(); i++) {
                JSONObject item = dictArr.getJSONObject(i);
                Object text = item.get("text");
                Object value = item.get("value");
                // A single item without text or value makes the whole result null. Any request or
                // parse failure also returns null.
                if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
                    return null;
                }
                JmDictModel dictModel = new JmDictModel();
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
            logger.debug("报表API 请求结果返回数量：" + list.size());
            return list;
        } catch (Exception e) {
            return null;
        }

    }

    public List<JmDictModel> getDictFromData(JmReportDbField temp, List<Map<String, Object>> dataLs) {
        // Builds options from the data itself when search is enabled and the mode is not excluded;
        // otherwise null. Row keys are lower-cased before the comparison, so only a lower-case
        // fieldName can match.
        Integer searchFlag = temp.getSearchFlag();
        Integer searchMode = temp.getSearchMode();
        String fieldName = temp.getFieldName();
        if (CommonConstant.SEARCH_FLAG_ENABLED.equals(searchFlag) && !CommonConstant.SEARCH_MODE_EXCLUDED.equals(searchMode)) {
            List<JmDictModel> items = new ArrayList<>();
                for(Map<String, Object> record : dataLs) {
                    Set<String> keys = record.keySet();
                    for(String key : keys) {
                        if(key.toLowerCase().equals(fieldName)) {
                            // Values are not de-duplicated, and a null value becomes the text
                            // "null".
                            String value = String.valueOf(record.get(key));
                            if (OkConvertUtils.isNotEmpty(value)) {
                                JmDictModel dictModel = new JmDictModel();
                                dictModel.setText(value);
                                dictModel.setValue(value);
                                items.add(dictModel);
                            }
                        }
                    }
                }
            return items;
        }
        return null;
    }

    public List<JmDictModel> buildDictModels(List<Map<String, Object>> list) {
        // Rows missing text or value are skipped.
        List<JmDictModel> items = new ArrayList<>();
        for (Map<String, Object> map : list) {
            JmDictModel dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                items.add(dictModel);
            }
        }
        return items;
    }

    /**
     * @Description: 获取所有结果，并返回JSON
     * @param listJson
     * @return java.lang.String
     */
    public String toLowerJsonList(List<Map<String, Object>> listJson) {
        // Lower-cases the whole JSON of each row, values included, and returns List.toString, e.g.
        // "[{...}, {...}]". An empty input returns null.
        List<String> jsonList = new ArrayList<>();
        for (Map<String, Object> m : listJson) {
            String jsonStr = JSONObject.toJSONString(m);
            jsonList.add(jsonStr.toLowerCase());
        }
        //转换成json
        if (jsonList.size() > 0) {
            String json = jsonList.toString();
            return json;
        }
        return null;
    }

    private ReportDbInfo buildReportDbInfo(JmReportDb db, JSONObject param) {
        ReportDbInfo reportData = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        String dbCode = db.getDbCode();
        Map<String, Object> paramJson = new HashMap<>(5);

        //根据数据集参数配置处理。
        List<JmReportDbParam> dbParam = dbParamDao.list(db.getId());
        List<String> propertyNames = new ArrayList<>();
        propertyNames.add("pageNo");
        propertyNames.add("pageSize");
        propertyNames.add("printAll");
        if(JmReportUtil.isNotEmptyList(dbParam)){
            for(JmReportDbParam temp : dbParam){
                propertyNames.add(temp.getParamName());
                String defValue = temp.getParamValue();
                if(defValue!=null && !"".equals(defValue)){
                    paramJson.put(temp.getParamName(), defValue);
                }
            }
        }

        Iterator<String> paramNames = param.keySet().iterator();
        while (paramNames.hasNext()) {
            String pName = paramNames.next();
            Object pValue = param.get(pName);
            if (pValue != null) {
                if(pName.startsWith(dbCode)){
                    pName = pName.replace(dbCode + "__", "");
                    paramJson.put(pName, pValue);
                }else{
                    //只加入跟数据集参数中有关的参数，或者是 pageNo、pageSize、printAll 参数
                    int index = propertyNames.indexOf(pName);
                    if(index>=0){
                        paramJson.put(pName, pValue);
                    }
                }
            }
        }


        //根据javaType获取数据集工厂
        String javaType = db.getJavaType();
        String javaValue = db.getJavaValue();
        IDataSetFactory dataSetFactory = JmReportUtil.getDataSetFactory(javaType, javaValue);
        if (dataSetFactory == null) {
            return reportData;
        }

        // 添加自定义表序参数
        JSONArray customSort = param.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isNotEmpty(customSort)){
            paramJson.put("customTableTitleSorts",customSort);
        }
        if (String.valueOf(1).equals(db.getIsPage())) {
            JmPage page = dataSetFactory.createPageData(paramJson);
            reportData.setList(page.getRecords());
            reportData.setTotal(page.getPages());
            reportData.setCount(page.getTotal());
        } else {
            List<Map<String, Object>> list = dataSetFactory.createData(paramJson);
            reportData.setList(list);
        }
        
        //替换关联SQL字典中的值
        if (null != reportData.getList()) {
            List<Map<String, Object>> list = reportData.getList();
            replaceDbCode(db, list);
            reportData.setList(list);
        }
        return reportData;
    }

    private String appendQueryParam(String api, String str, String param) {
        // Appends the given "name=value" with ? or & only when str is non-empty.
        if (OkConvertUtils.isNotEmpty(str)) {
            boolean isQuestionEnd = api.contains("?") ? true : false;
            if (isQuestionEnd) {
                api = api + "&" + param;
            } else {
                api = api + "?" + param;
            }
        }
        return api;
    }
    /**
     * @Description: 获取Api请求参数
     * @param db
     * @param dbParam
     * @param printAll 取所有数据
     * @param groupField
     * @return com.alibaba.fastjson.JSONObject
     */
    @Override
    public JSONObject getApiRequestParams(JmReportDb db, Map<String, JSONObject> dbParam, String printAll, String groupField) {
        // Builds the API request body and also rewrites db's apiUrl in place, so getApiData later
        // calls the rewritten URL.
        String dbCode = db.getDbCode();
        String api = db.getApiUrl();
        JSONObject apiParam = new JSONObject();
        JSONObject resultParamsJson = new JSONObject();

        //shared_query_param 参数共享盘
        JSONObject sharedParam = dbParam.get("shared_query_param");
        // Custom sort settings are sent URL-encoded as JSON text.
        JSONArray customSort = sharedParam.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isNotEmpty(customSort)){
            String sortStr = customSort.toJSONString();
            sortStr = URLEncoder.encode(sortStr);
            resultParamsJson.put("customTableTitleSorts",sortStr);
        }
        JSONObject currentParam = dbParam.get(dbCode);
        String isPage = db.getIsPage();

        //参数共享盘有分页相关参数可手动添加
        String[] pageParams = { "pageNo", "pageSize", "currentPageNo", "currentPageSize" };
        for (String p : pageParams) {
            if (sharedParam.containsKey(p)) {
                resultParamsJson.put(p, sharedParam.get(p));
            }
        }

        //是否分页
        if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
            //不分页数量设置为1万条
            resultParamsJson.put("pageNo", 1);
            // A dataset that is not paged always asks for page 1 with 10000 rows, overriding any
            // shared page parameters. A paged dataset without a pageSize gets 10.
            resultParamsJson.put("pageSize", 10000);
        }
        if ("1".equals(isPage) && !resultParamsJson.containsKey("pageSize")) {
            resultParamsJson.put("pageSize", 10);
        }

        List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
        if(JmReportUtil.isNotEmptyList(dbParamList)){
        // Priority for each parameter: dataset-specific value over shared value over configured
        // default. For example, default "A", shared "B" and dataset "C" give "C".
        for (JmReportDbParam temp : dbParamList) {
            String paramName = temp.getParamName();
            String paramValue = temp.getParamValue();
            //共享参数值
            if(sharedParam.containsKey(paramName)){
                paramValue = sharedParam.getString(paramName);
            }
            //数据集参数值
            if(currentParam.containsKey(paramName)){
                paramValue = currentParam.getString(paramName);
            }
            apiParam.put(paramName, paramValue);
            resultParamsJson.put(paramName, paramValue);
        }
        }

        //检查api， 判断${} 参数，进行替换
        Iterator<String> paramNames = apiParam.keySet().iterator();
        String methodKey = db.getApiMethod();
        while (paramNames.hasNext()) {
            String pName = paramNames.next();
            String pValue = apiParam.getString(pName);
            // A parameter whose name occurs in the URL after position 0 fills both '${name}' and
            // ${name}. For GET, it is then removed from the body.
            if (api.indexOf(pName) > 0) {
                if (OkConvertUtils.isEmpty(pValue)) {
                    pValue = "";
                }
                api = api.replace("'${" + pName + "}'", pValue);
                api = api.replace("${" + pName + "}", pValue);
                //apiMethod为0时移除已替换到api中的参数
                if ("0".equals(methodKey)) {
                    resultParamsJson.remove(pName);
                }
            }
        }
        //追加打印All标识
        api = appendQueryParam(api, printAll, "printAll=true");
        //追加groupField标识
        api = appendQueryParam(api, groupField, "groupField=" + groupField);
        // printAll and groupField are appended before the URL is stored.
        db.setApiUrl(api);
        //合并数据集参数
        JSONObject reportParam = dbParam.get(dbCode);
        // All dataset-specific parameters are copied into the body last and override anything set
        // above.
        for (String key : reportParam.keySet()) {
            resultParamsJson.put(key, reportParam.get(key));
        }
        return resultParamsJson;
    }

    /**
     * 按数据集编码拆分参数：前缀为 dbCode__ 的参数去掉前缀后归入对应数据集，其余参数放入 shared_query_param
     */
    private Map<String, JSONObject> buildDbParamsMap(List<JmReportDb> dbs, JSONObject params) {
        Map<String, JSONObject> result = new HashMap<>(5);
        JSONObject sharedQuery = OkConvertUtils.jsonDeepClone(params);
        for (JmReportDb db : dbs) {
            String dbCode = db.getDbCode();
            JSONObject dbParam = new JSONObject();
            Iterator<String> paramNames = params.keySet().iterator();
            while (paramNames.hasNext()) {
                String pName = paramNames.next();
                String prefix = dbCode + "__";
                if (pName.startsWith(prefix)) {
                    String tbName = pName.replace(prefix, "");
                    dbParam.put(tbName, params.get(pName));
                    sharedQuery.remove(pName);
                }
            }
            result.put(dbCode, dbParam);
        }
        result.put("shared_query_param", sharedQuery);
        return result;
    }

    /**
     * Always throws after logging. Messages containing "bad SQL grammar" become a generic
     * SQL-error message; others keep their text.
     */
    public void handleException(Exception e){
        logger.warn(e.getMessage(), e);
        if (e.getMessage().contains("bad SQL grammar")) {
            throw new JimuReportException("SQL语法错误,请查看后台日志");
        } else {
            throw new JimuReportException(e.getMessage());
        }
    }

    /**
     * @Description: 获取数据集最终执行的SQL
     * @param reportDb
     * @param groupField 分组字段
     * @return String
     */
    @Override
    public String getDbSql(JmReportDb reportDb,JSONObject json, JSONObject params, List<JmExpression> columns, String groupField, Map<String, Object> cacheMap, String cacheKey) {
        // Steps in order: the base SQL (with binds written to the sixth argument); the injection
        // filter for the dataset's source; the field-condition SQL; expression evaluation against
        // both; then assembly with grouping; and finally custom sorting.
        String sql = this.getBaseSql(reportDb, json, cacheMap, cacheKey);
        SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(), sql);
        String conditionSql = this.getFieldConditionSql(reportDb, params, cacheMap, cacheKey);
        this.processExpressions(reportDb, sql, conditionSql, columns, cacheMap);

        //step.04 组装SQL
        //排除存储过程，判断字段和把groupField前缀去掉
        String newGroupField = null;
        boolean isNoSql = jmReportDbSourceService.isNoSql(reportDb.getDbSource());
        // Grouping applies only outside stored procedures and NoSQL, and only when groupField is
        // "dbCode.field" for this dataset. "orders.region" with dbCode orders becomes "region";
        // "other.region" gives no grouping.
        boolean isCallProcedure = OkConvertUtils.isNotEmpty(JmReportUtil.extractCallProcedure(sql));
        if (OkConvertUtils.isNotEmpty(groupField) && !isCallProcedure && !isNoSql) {
            String[] groupFields = groupField.split("\\.");
            if (groupFields.length == 2 && reportDb.getDbCode().equals(groupFields[0])) {
                newGroupField = groupFields[1];
            }
        }
        //append sql
        String dbType = reportDb.getDbSourceType();
        // Without a stored source type, the type is derived from the data source.
        if (OkConvertUtils.isEmpty(dbType)) {
            String dbSource = reportDb.getDbSource();
            dbType = CommonUtils.getDbTypeBySource(dbSource);
        }
        sql = buildExecuteSql(sql, conditionSql, newGroupField, dbType);
        //添加自定义表序的sql
        sql = applyCustomSortSql(reportDb,sql,params,dbType);
        return sql;
    }

    /**
     * 对SQL应用自定义排序
    */
    private String applyCustomSortSql(JmReportDb reportDb, String sql, JSONObject params, String dbType){
        // Adds ORDER BY clauses for this dataset's custom sort entries, in order, skipping
        // "cancel". "asc" sorts ascending; any other order sorts descending.
        JSONArray customSort = params.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isEmpty(customSort)){
            return sql;
        }
        boolean isSqlserver = JdbcSqlUtil.isSqlServer(dbType);

        for(Object obj : customSort){
                if (obj == null) {continue;}
                JSONObject sortObj = (JSONObject) obj;
                String dbCode = sortObj.getString("dbCode");
                //若dbcode匹配当前数据集可启用该排序，否则不启用
                if(!dbCode.equals(reportDb.getDbCode())){
                    continue;
                }
                String sortField = sortObj.getString("field");
                String sortType = sortObj.getString("order");
                if(!"cancel".equalsIgnoreCase(sortType)){
                    //排序字段只允许字母、数字和下划线，防止SQL注入
                    if (sortField != null && !sortField.matches("[\\p{L}\\p{N}_]+")) {
                        // A field such as "amount desc" fails the pattern and is skipped, while
                        // "amount" passes.
                        continue;
                    }
                    // On SQL Server, the field is qualified with the jeecg_rp_temp alias.
                    if(isSqlserver){
                        sortField = "jeecg_rp_temp."+sortField;
                    }
                    sql = MiniDaoUtil.addOrderBy(sql,sortField,"asc".equalsIgnoreCase(sortType));
                }
        }
        return sql;
    }

    /**
     * 对数据应用自定义排序
    */
    private List<Map<String, Object>>  applyCustomSortData(JmReportDb reportDb, JSONObject params, List<Map<String, Object>> dataList){
        JSONArray customSort = params.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isEmpty(customSort)){
            return dataList;
        }
        List<GroupColumn> columns = new ArrayList<>();
        for(Object obj : customSort){
            if (obj == null) {continue;}
            JSONObject sortObj = (JSONObject) obj;
            String dbCode = sortObj.getString("dbCode");
            //若dbcode匹配当前数据集可启用该排序，否则不启用
            if(!dbCode.equals(reportDb.getDbCode())){
                continue;
            }
            String key = sortObj.getString("field");
            String sortType = sortObj.getString("order");
            if(!"cancel".equalsIgnoreCase(sortType)){
                GroupColumn groupColumn = new GroupColumn();
                groupColumn.setSort(sortType);
                groupColumn.setColumn(key);
                columns.add(groupColumn);
            }
        }
        //排序逻辑
        if(OkConvertUtils.isNotEmpty(columns)){
            RenderUtil.sortByColumns(dataList,columns);
        }
        return dataList;
    }
    /**
     * Deletes child rows first (fields, parameters, datasets, links, shares) and the report row
     * last.
     */
    @Override
    public void deleteById(String id) {
        //删除字段
        dbFieldDao.deleteByJmReportId(id);
        //删除数据集参数
        dbParamDao.deleteByJmReportId(id);
        //删除关联数据集
        reportDbDao.deleteByJmReportId(id);
        //删除连接
        jimuReportLinkDao.deleteByJmReportId(id);
        //删除分配设置信息
        jimuReportShareDao.deleteByJmReportId(id);
        //删除主表报表信息
        reportDao.deleteById(id);
    }

    /**
     * 根据字段信息自动生成测试数据
     *
     * @param fieldJson 字段信息JSON
     * @return 测试数据列表
     */
    @Override
    public List<Map<String, Object>> generateTestData(String fieldJson) {

        // Builds ten rows. Each field takes a value known for its name when GenerateTestDataEnum
        // has one. Otherwise the widget decides: even rows get a boy's name and odd rows a girl's
        // name for string-like widgets, numbers get a random decimal between 0 and 100000, and
        // dates get a random time. Empty entries in the field array are skipped.
        List<Map<String, Object>> list = new ArrayList<>();
        JSONArray array = JSONArray.parseArray(fieldJson);
        for (int i = 0; i < 10; i++) {

            Map<String, Object> map = new HashMap<>();
            for (Object fields : array) {
                if (OkConvertUtils.isNotEmpty(fields)) {

                    JSONObject jsonObject = JSONObject.parseObject(fields.toString());
                    String fieldName = jsonObject.getString("fieldName");
                    String widgetType = jsonObject.getString("widgetType");

                    //根据字段名称查询相对应名称的测试值
                    Object generateData = GenerateTestDataEnum.getValueByFieldName(fieldName);
                    if (OkConvertUtils.isNotEmpty(generateData)) {
                        //有相符合的值,给本对象设上数值
                        map.put(fieldName, generateData);
                    } else {
                        if ("string".equals(widgetType) || "richText".equals(widgetType)) {
                            String generateName = i % 2 == 0 ? RandomValueUtil.getRandomBoyName() : RandomValueUtil.getRandomGirlName();
                            map.put(fieldName, generateName);
                        } else if ("number".equals(widgetType)) {
                            BigDecimal randomDecimal = RandomValueUtil.getRandomDecimal(0, 100000);
                            map.put(fieldName, randomDecimal);
                        } else if ("date".equals(widgetType)) {
                            String randonTime = RandomValueUtil.getRandomTime();
                            map.put(fieldName, randonTime);
                        } else {
                            String generateName = i % 2 == 0 ? RandomValueUtil.getRandomBoyName() : RandomValueUtil.getRandomGirlName();
                            map.put(fieldName, generateName);
                        }
                    }
                }
            }
            list.add(map);
        }
        return list;
    }


    /**
     * 统计报表总数
     */
    @Override
    public Integer getCount() {
        // A null filter counts all reports; getSubmitFormCount passes 1 to count fill-in forms.
        return reportDao.getCount(null);
    }

    /**
     * 统计填报报表总数
     */
    @Override
    public Integer getSubmitFormCount() {
        return reportDao.getCount(1);
    }

    /**
     * 是否有设计和预览权限
     */
    @Override
    public boolean izAllowDesignAndView(HttpServletRequest request) {
        // True when the request's roles include the design-and-view role.
        String[] roles = jimuTokenClient.getRoles(request);
        if (CommonUtils.arrayContains(roles, JmConst.ALLOW_DESIGN_AND_VIEW_ROLE)) {
            return true;
        }
        return false;
    }

    /**
     * 是否有预览权限
     */
    @Override
    public boolean izAllowView(HttpServletRequest request) {
        // True when the request's roles include the view role.
        String[] roles = jimuTokenClient.getRoles(request);
        if (CommonUtils.arrayContains(roles, JmConst.ALLOW_VIEW_ROLE)) {
            return true;
        }
        return false;
    }

    /**
     * 清空回收站：回收站中存在文件夹时不允许清空，否则删除回收站中的报表及其关联数据
     *
     * @param request
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void clearRecycleBin(HttpServletRequest request) {
        // 根据saas模式确定按用户名还是按租户筛选
        String username = "";
        // The SaaS mode decides the filter: "created" filters by user name, "tenant" by tenant id;
        // otherwise both stay "".
        String tenantId = "";
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // 按创建人筛选，获取当前用户名
            username = jimuTokenClient.getUsername(request);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // 多租户模式
            tenantId = jimuTokenClient.getTenantId();
        }

        List<String> categoryIds = jimuReportCategoryDao.selectDelReportIds(username, tenantId);
        // A recycle bin holding any deleted folder is refused as a whole.
        if (!CollectionUtils.isEmpty(categoryIds)) {
            throw new JimuReportException("清空回收站时，不允许存在文件夹！");
        }

        // Within one transaction, fields, parameters, datasets, links and shares of all deleted
        // reports are removed, and the reports themselves last.
        List<String> reportIds = reportDao.selectDelReportIds(username, tenantId);

        // 先清理报表关联的资源，再删除报表
        if (!CollectionUtils.isEmpty(reportIds)) {
            // 删除字段
            dbFieldDao.deleteByJmReportIds(reportIds);
            // 删除参数
            dbParamDao.deleteByJmReportIds(reportIds);
            // 删除数据源
            reportDbDao.deleteByJmReportIds(reportIds);
            // 删除报表链接
            jimuReportLinkDao.deleteByJmReportIds(reportIds);
            // 删除分享
            jimuReportShareDao.deleteByJmReportIds(reportIds);
            // 最后删除报表
            reportDao.deleteByReportIds(reportIds);
        }
    }

    /**
     * 编辑报表增强
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JimuReport editEnhance(JSONObject json) {
        // Overwrites jsStr, cssStr and pyStr with the sent values, including nulls for absent
        // keys; an unknown id fails.
        String cssStr = json.getString("cssStr");
        String jsStr = json.getString("jsStr");
        String id = json.getString("id");
        json.getInteger("updateCount");
        JimuReport rp = reportDao.get(id);
        if (rp == null) {
            throw new JimuReportException("报表不存在!");
        }

        rp.setJsStr(jsStr);
        rp.setCssStr(cssStr);
        String pyStr = json.getString("pyStr");
        rp.setPyStr(pyStr);
        reportDao.update(rp);

        return rp;
    }

    /**
     * 更新报表名称
     *
     * @param report
     */
    @Override
    public void updateNameById(JimuReport report) {

        // Checks that the report exists, then passes updateById an entity that carries only id and
        // name.
        JimuReport jimuReport = reportDao.get(report.getId());
        if (null == jimuReport) {
            throw new JimuReportException("更新名称失败，未找到报表信息！");
        }

        JimuReport jm = new JimuReport();
        jm.setId(report.getId());
        jm.setName(report.getName());

        this.updateById(jm);
    }

    /**
     * 递归删除分类树
     *
     * @param reportCategory
     */
    private void deleteCategoryTree(JimuReportCategory reportCategory) {

        if (null != reportCategory) {
            List<String> idList = jimuReportCategoryDao.getIdsByParentId(reportCategory.getId());
            if (!CollectionUtils.isEmpty(idList)) {

                for (int i = 0; i < idList.size(); i++) {
                    JimuReportCategory category = jimuReportCategoryDao.get(idList.get(i));
                    deleteCategoryTree(category);
                }

                jimuReportCategoryDao.deleteBatch(idList);
                jimuReportCategoryDao.completelyDeleteByCategoryIds(idList);

            }

        }
    }

    /**
     * 从请求参数中取出参数值，日期类型按格式转换；参数中没有时返回默认值
     */
    private String resolveParamValue(String searchFormat, String params, String defValue, String type, String name, Integer mode) {
        // A value for name in params wins over defValue. Non-date values are returned raw.
        if (OkConvertUtils.isNotEmpty(params)) {
            JSONObject jsonObject = JSONObject.parseObject(params);
            if (jsonObject.containsKey(name)) {
                // Dates are parsed and re-formatted with searchFormat, which defaults to
                // "yyyy-MM-dd". A value that fails to parse is logged and the default is returned.
                if ("date".equals(type)) {

                    //判断参数是否有设置格式，没有的话，设置一个默认值。（表示默认日期格式）
                    if (OkConvertUtils.isEmpty(searchFormat)) {
                        searchFormat = "yyyy-MM-dd";
                    }

                    try {
                        String value = jsonObject.getString(name);

                        // 将时间字符串解析为 Date
                        Date date = DateUtils.parseDateWithPattern(value, searchFormat);
                        // 按指定格式输出时间
                        defValue = DateUtils.formatAs(date, searchFormat);
                    } catch (ParseException e) {
                        log.error("日期格式化失败:{}", e.getMessage(), e);
                    }
                    return defValue;
                } else {
                    return jsonObject.getString(name);
                }
            }
        }

        return defValue;
    }

    /**
     * 检查无分页查询返回的数据量是否超过系统限制
     *
     * @param dataList 查询返回的数据列表
     * @param maxRows 数据量最大限制
     * @param biz 业务类型（用于日志）
     * @param reportId 报表标识（用于日志）
     */
    private void checkDataRowLimit(
            List<Map<String, Object>> dataList,
            int maxRows,
            String biz,
            String reportId) {

        // An empty list passes silently.
        if (OkConvertUtils.isEmpty(dataList)) {
            return;
        }

        int dataSize = dataList.size();

        // Over the limit, the caller's list is cleared and a collection is requested before
        // JimuReportException is thrown. With a limit of 60000, a result of 60001 rows is
        // rejected.
        if (dataSize > maxRows) {
            // 超限时先释放数据占用的内存
            dataList.clear();
            System.gc();

            String errorMsg = String.format(
                    "无分页查询，数据量超限！查询返回 %d 条记录，超过系统限制 %d 条。",
                    dataSize, maxRows);

            log.warn("------报表【{}】{} 数据量超限警告：查询返回 {} 条记录，超过系统限制 {} 条。" +
                            "建议：1）开启分页模式；2）调整配置参数 jeecg.jmreport.no-page-max-data-rows",
                    reportId, biz, dataSize, maxRows);

            throw new JimuReportException(errorMsg);
        }

        // 日志记录
        log.info("------报表【{}】{} 查询数据量: {} 条", reportId, biz, dataSize);
    }
}
