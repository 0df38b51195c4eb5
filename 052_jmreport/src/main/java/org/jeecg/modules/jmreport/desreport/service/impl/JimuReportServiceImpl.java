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

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);

	private static final String tempPrefix = "temp_";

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
	@Autowired
	private JimuReportShareDao jimuReportShareDao;
	@Autowired
	private DynamicDbUtil jmreportDynamicDbUtil;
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
	@Autowired
    Map<String, RenderHandler> renderHandlerMap;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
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
	 * Static, so one cache is shared by every instance; entries drop 5 minutes after they are
	 * written.
	 */
	private static final Cache<String, Long> expiringCache = CacheBuilder.newBuilder()
			.expireAfterWrite(5L, TimeUnit.MINUTES).build();

	/**
	 * 当前线程中的走参数
	 */
	private static final ThreadLocal<Map<String, String>> threadParams = new ThreadLocal<>();

	private static final String tempTableName  = "jeecg_rp_temp";
	
	/**
	 * Counts how many of the probed classes below could be loaded; the background thread compares
	 * it against 2.
	 */
	private static int instanceCount = 0;
	private static boolean indexJspPresent = false;
	private static boolean candidateUsersJspPresent = false;
	private static boolean designFormPresent = false;
	private static boolean designFormAuthPresent = false;
	private static boolean sysUserAspectPresent = false;
	private static boolean processEndListenerPresent = false;
	
	static {
		// Class.forName throws when the class is absent; catching Throwable also covers linkage
		// errors, leaving the flag false and the count unchanged.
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
		long idleMillis = 787968000000l;
        Runnable runnable = new Runnable() {
			public void run() {
				// Each pass sleeps first, so the first check runs 20 days after this class loads
				// and then every 20 days.
				while(true) {
					try {
						Thread.sleep(checkIntervalMillis);
						// With two or fewer of the six probed classes present, checking stops
						// after the first interval.
						if(instanceCount<=2) {
							Thread.sleep(idleMillis);
							break;
						}
						//获取许可证文本
						String lic = "";
						ResourceBundle bundle = null;
						try {
							String licFileName = System.getProperty("user.dir") + File.separator +  "config" + File.separator + LicenseUtil.getLicenseFileName();
							FileInputStream fileInputStream = new FileInputStream(licFileName);
							BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
							bundle = new PropertyResourceBundle(inputStream);
							inputStream.close();
						} catch (IOException e) {
						
						}
						// If the file under user.dir/config cannot be read, the bundle falls back
						// to the classpath. If that is missing too, getBundle throws, and the
						// catch below exits.
						if(bundle == null) {
							bundle = ResourceBundle.getBundle(LicenseUtil.getBundleName());
						}
						//弱配置路径获取不到，则不报错，从默认的地址读取
						lic = bundle.getString(LicenseUtil.getLicenseKey());
						byte[] destlic = LicenseUtil.decrypt(LicenseUtil.getDecryptKey(), lic);
						lic = new String(destlic,"UTF-8");

						// The decrypted text must hold at least two '|'-separated fields. Fewer
						// fields throw an index exception, which also leads to exit.
						String[] licInfos = lic.split("\\|");
						// Text containing "--" stops further checks, the same way a low class
						// count does.
						if(lic.contains("--")) {
							Thread.sleep(idleMillis);
							break;
						}
						if(!licInfos[1].equals( MachineCodeUtil.getMachineCode())) {
							System.out.println(LicenseUtil.getMismatchMessage() + MachineCodeUtil.getMachineCode());
							System.err.println(EncryptedTextUtil.decode("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=","jm072"));
							// Exits the whole JVM with status 0, not just this thread.
							System.exit(0);
						}
					}catch (Exception e) {
						System.err.println(LicenseUtil.getMismatchMessage() + MachineCodeUtil.getMachineCode());
						System.err.println(EncryptedTextUtil.decode("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==","jm0156"));
						System.exit(0);
					}	
				}
			}
		};
		Thread thread = new Thread(runnable); 
		thread.start();

	}

	 /**
	  * Returns SQL text for one report. The main record comes first, then for each dataset its own
	  * row, its fields and its parameters. Each field or parameter row is followed by its
	  * dictionary.
	  */
	 @Override
	public String getReportConfigSqlString(String id) {
		 StringBuffer sb = new StringBuffer();
		 // .1 主表
		 JimuReport report = reportDao.get(id);
		 String mainTableSql = JmReportUtil.toSql(report,JimuReport.class,"jimu_report",null);
		 sb.append(mainTableSql);
		 // .2 数据源部分
		 List<JmReportDb> dbList = reportDbDao.selectList(id);
		 if(dbList!=null&&dbList.size()>0) {
		 	 // The field map is built once per entity class and reused for every row of that
		 	 // class. The main report and dictionary rows pass null instead.
		 	 Map oracleFieldMap = JmReportUtil.getFieldMap(JmReportDb.class);
		 	 for(JmReportDb db:dbList) {
		 	 	// .2.1 数据表
		 	 	String fieldSql = JmReportUtil.toSql(db,JmReportDb.class,"jimu_report_db",oracleFieldMap);
		 	 	sb.append(fieldSql);
		 	 	// .2.2 数据集字段
				List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
				if(dbFields!=null&&dbFields.size()>0) {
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

		 return sb.toString();
	 }

	/**
	 * 处理字典
	 * @param dictCode
	 */
	private String getDictSql(String dictCode){
		// A null or empty code yields "". Otherwise a CRLF is always emitted, even when no
		// dictionary matches the code.
		if(dictCode!=null&&!"".equals(dictCode)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n");
			JimuReportDict dict = dictService.getByCode(dictCode);
			if(dict!=null) {
				String dictSql = JmReportUtil.toSql(dict,JimuReportDict.class,"jimu_dict",null);
				sb.append(dictSql);

				// Items are read by the dictionary's id, not its code, so they follow the record
				// just fetched.
				List<JimuReportDictItem> dictItems = jimuDictItemService.selectItemsByMainId(dict.getId());
				String dictItemSql = JmReportUtil.toSqlList(dictItems,JimuReportDictItem.class,"jimu_dict_item");
				sb.append(dictItemSql);
			}
			return sb.toString();
		}else {
			return "";
		}

	}
	
}
