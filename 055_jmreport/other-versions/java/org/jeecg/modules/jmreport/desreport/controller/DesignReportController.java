/*
 * Spring MVC controller under /jmreport that serves the report designer: it renders the Freemarker
 * pages (list, designer, view, share view, group view, print) and exposes the JSON endpoints
 * behind them for report CRUD, soft delete, copy and template flags, dataset parsing and previews
 * (SQL, REST API, JavaBean, JSON), datasource management and connection tests, file and image
 * upload and serving, and Excel, PDF and Word exports. Page handlers fill a content map and hand
 * it to renderView, which adds the shared keys (context path, theme, token, tenant,
 * signature-ticket cookie, custom API headers, config) before renderTemplate delegates to the
 * plugin renderer. Identity always comes from JmReportTokenClient, and the SaaS mode from
 * JmReportBaseConfig decides whether ownership is checked through checkSaasAccess or
 * saasModeSecurityUtil.rejectAccessSaasData. Export endpoints take a permit from
 * JmExportConcurrencyLimiter and release it in try-with-resources or a finally block.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CryptoUtils;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.common.util.ErrorMessageUtil;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.JimuUtil;
import org.jeecg.modules.jmreport.common.util.JmSecretKeyUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SignTicketUtil;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.util.oss.AliOssUploadUtil;
import org.jeecg.modules.jmreport.common.util.oss.MinioFileUploader;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.firewall.service.SaasModeSecurityUtil;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.handlers.JimuFileUploadHandler;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.pdf.exporter.base.BaseExportPdf;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportExtDataService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmDesTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.service.IJmOnlineTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.FileUploadValidator;
import org.jeecg.modules.jmreport.desreport.util.HttpRequestUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PaginationUtil;
import org.jeecg.modules.jmreport.dyndb.util.CountSqlBuilder;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecg.modules.jmreport.export.JmExportConcurrencyLimiter;
import org.jeecg.modules.jmreport.export.office.base.ExportHandler;
import org.jeecg.modules.jmreport.export.office.word.WordExporter;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.jeecg.modules.jmreport.plugin.utils.PluginInvoker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerMapping;

/**
 * @description 报表设计器
 */
@RestController("designReportController")
@RequestMapping("/jmreport")
@Slf4j
public class DesignReportController {

    /**虚拟列配置文件路径 */
    @Value("classpath:static/jmreport/desreport_/js/config/excel.virtual.json")
	private Resource virtualJson;
	
	@Autowired
	private IJimuReportService jmReportDesignService;

	@Autowired
	private IJimuReportAiTranslateService jimuReportAiTranslateService;
	
	@Autowired
	private IJmReportDbService reportDbService;
	
	@Autowired
	private IJimuReportDictService jmReportDictService;
	
	@Autowired
	private IJmReportDbParamService jmReportDbParamService;
	
	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;
	
	@Autowired
	private IJmReportDbSourceService jmReportDbSourceService;
	
	@Autowired
	private IJmReportExportExcel exportExcel;
	
	/**
	 * Source of token, user name, tenant, roles and permissions for every handler here; its
	 * empty-value fallbacks decide the behaviour when no token service is configured.
	 */
	@Autowired
    private JmReportTokenClient jimuTokenClient;
	
	@Autowired
	private JmReportUploadConfig jimuReportUploadConfig;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	/**
	 * Limits concurrent exports; each export endpoint must close the Permit it acquires or the
	 * slot stays taken.
	 */
	@Autowired
	private JmExportConcurrencyLimiter exportLimiter;

	/**
	 * Lazy and optional: only testDbConnection uses it, for datasource types that isHave
	 * classifies as NO_SQL.
	 */
	@Lazy
	@Autowired(required = false)
	private IJmreportNoSqlService jmreportNoSqlService;
	
	/**
	 * Holds connection-test failure counters keyed by the datasource settings string; see
	 * testDbConnection.
	 */
	@Autowired
	private LocalCache localCache;

	@Autowired
	private BaseExportPdf baseExportPdf;

	@Autowired
	private IJmDesTemplateGenerateService desGenerateService;

	@Autowired
	private IJmOnlineTemplateGenerateService onlineGenerateService;

	/**
	 * Performs the ownership check for SaaS data; the copy endpoint shows that a rejection arrives
	 * as a JimuReportException.
	 */
	@Autowired
	private SaasModeSecurityUtil saasModeSecurityUtil;

	@Autowired
	IJimuFormService jmReportFormService;

	@Autowired
	JimuFileUploadHandler jimuFileUploadHandler;

	@Autowired
	private IJmReportExportService jmReportExportService;

	@Autowired
	private IJimuReportExtDataService jimuReportExtDataService;

	@Autowired
	private IJimuReportShareService jimuReportShareService;

	@Autowired
	private IJimuReportSheetService jimuReportSheetService;

	/**
	 * 前端入参中数据集ID的键，取出后从入参移除
	 */
	private static final String API_SELECT_ID_KEY = "apiSelectId";

	/**
	 * 前端入参中需翻译的字段列表键，取出后从入参移除
	 */
	private static final String I18N_FIELDS_KEY = "i18nFields";

	/**
	 * 本次API调用生成的i18n翻译任务ID所在响应头
	 */
	private static final String I18N_TASK_HEADER = "JmReport-I18n-Task";

	/**
	 * 报表设计器示例页面
	 *
	 * @param request
	 * @param response
	 * @throws Exception
     */
	@RequestMapping(value = "/demo")
	public void showDemo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Starts from an empty map; renderView adds every key the demo page gets.
		Map<String, Object> content = new HashMap<>(5);
		this.renderView(request, response, content, "jmreport/desreport/demo.ftl");
	}
	/**
	 * 报表设计器列表
	 *
	 * @param request
	 * @param response
	 * @throws Exception
     */
	@RequestMapping(value = "/list")
	public void showList(HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.debug(" --- 进入报表设计器列表展示 --- ");
		Map<String, Object> content = new HashMap<>(5);
		// Roles are passed to the page as one comma-joined string, e.g. ["admin","lowdeveloper"]
		// becomes "admin,lowdeveloper"; null or empty gives "".
		String[] roleCodes = jimuTokenClient.getRoles(request);
		if(null != roleCodes && roleCodes.length>0){
			content.put("roleAuth", String.join(",", roleCodes));
		}else{
		    content.put("roleAuth", "");
            // noTokenImpl is set only when there are no roles and no token service at all, so a
            // configured service that returns no roles does not set it.
            if(!jimuTokenClient.isTokenServiceImplemented()){
                content.put("noTokenImpl", "true");
            }
        }
		// Permissions follow the same joining rule as roles, with "" for null or empty.
		String[] permissionCodes = jimuTokenClient.getPermissions(request);
		if(null != permissionCodes && permissionCodes.length>0){
			content.put("permAuth", String.join(",",permissionCodes));
		}else{
			content.put("permAuth", "");
		}
		content.put("saasMode",jmBaseConfig.getSaasMode());
		this.renderView(request, response, content, "jmreport/desreport/list.ftl");
	}
	/**
	 * EXCEL模板新建
	 *
	 * @param request
	 * @param excelReport
	 * @return
     */
	@PostMapping(value = "/excelCreate")
	public Result<?> createExcelTemplate(HttpServletRequest request,@RequestBody JimuReport excelReport){
		log.debug("============EXCEL模板创建/编辑==========");
		try{
			// In "created" SaaS mode getUsername throws when the token or user is missing; the
			// catch below turns that into an error result before anything is saved.
			String userName = jimuTokenClient.getUsername(request);
			excelReport.setCreateBy(userName);
			excelReport = jmReportDesignService.excelCreate(excelReport);
		}catch (Exception e) {
            logError(e);
            return Result.error(e.getMessage());
        }
		return Result.OK(excelReport);
	}
	/**
	 * EXCEL模板名称查询
	 *
	 * @param request
	 * @param excelReport
	 * @return
     */
	@Deprecated
	@PostMapping(value = "/excelQueryName")
	public Result<?> queryExcelName(HttpServletRequest request,@RequestBody JimuReport excelReport){
		// Kept for compatibility: the body is ignored and success is always returned.
		return Result.OK();
	}
	/**
	 * 增强编辑
	 *
	 * @param request
	 * @param report
	 * @return
	 */
	@RequiresRoles(value = {"admin", "lowdeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:editEnhance")
	@PostMapping(value = "/editEnhance")
	public Result<?> editReportEnhance(HttpServletRequest request, @RequestBody JSONObject report){
		// Access is restricted by the role annotation (admin or lowdeveloper) together with the
		// editEnhance permission.
		JimuReport jimuReport = jmReportDesignService.editEnhance(report);
		return Result.OK(jimuReport);
	}
	/**
	 * EXCEL模板查询
	 *
	 * @param reportType
	 * @param reportName
	 * @param pageNo
	 * @param pageSize
	 * @param request
	 * @return
     */
	@GetMapping("/excelQuery")
	public Result<?> queryExcelReports(@RequestParam(name = "reportType", required = false) String reportType,
			@RequestParam(name = "name", required = false) String reportName,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,HttpServletRequest request) {
		log.debug("============EXCEL模板查询==========");
		// The trailing false is the only difference from /query/report/folder, which calls the
		// same service method with true.
		return jmReportDesignService.excelQuery(reportType,reportName,request,pageNo,pageSize,false);
	}

	/**
	 * EXCEL模板查询（免登录）
	 *
	 * @param reportType
	 * @param reportName
	 * @param pageNo
	 * @param pageSize
	 * @param request
	 * @return
	 */
	@JimuNoLoginRequired
	@GetMapping("/excelQueryByTemplate")
	public Result<?> queryExcelByTemplate(@RequestParam(name = "reportType", required = false) String reportType,
									   @RequestParam(name = "name") String reportName,
									   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,HttpServletRequest request) {
		// Reachable without login; the name parameter is required here while the logged-in variant
		// makes it optional.
		return jmReportDesignService.excelQueryByTemplate(reportType,reportName,request,pageNo,pageSize,false);
	}
	/**
	 * EXCEL模板查询
	 *
	 * @param reportType
	 * @param reportName
	 * @param pageNo
	 * @param pageSize
	 * @param request
	 * @return
     */
	@GetMapping("/query/report/folder")
	public Result<?> queryReportFolder(@RequestParam(name = "reportType", required = false) String reportType,
								   @RequestParam(name = "name", required = false) String reportName,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,HttpServletRequest request) {
		log.debug("============EXCEL模板查询==========");
		return jmReportDesignService.excelQuery(reportType,reportName,request,pageNo,pageSize,true);
	}
	/**
	 * EXCEL模板查询（免登录）
	 *
	 * @param reportType
	 * @param reportName
	 * @param pageNo
	 * @param pageSize
	 * @param request
	 * @return
	 */
	@JimuNoLoginRequired
	@GetMapping("/query/report/folder/template")
	public Result<?> queryReportFolderByTemplate(@RequestParam(name = "reportType", required = false) String reportType,
									   @RequestParam(name = "name") String reportName,
									   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,HttpServletRequest request) {
		return jmReportDesignService.excelQueryByTemplate(reportType,reportName,request,pageNo,pageSize,true);
	}
	/**
	 * 获取用户信息
	 *
	 * @param request
	 * @return
     */
	@GetMapping("/userinfo")
	public Result<?> getUserInfo(HttpServletRequest request) {
		Result result = Result.OK();
		// The user name is put in the message of an inner Result, which is itself wrapped as the
		// payload of the outer Result, so clients read it at result.message.
		String userName = jimuTokenClient.getUsername(request);
		result.setMessage(userName);
		return Result.OK(result);
	}
	/**
	 * 报表设计器
	 *
	 * @param request
	 * @param response
	 * @throws Exception
     */
	public void showDesigner(HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.debug(" --- 进入报表设计器 --- ");
		// Renders the designer page with the SaaS mode only; no report id is put into the content.
		Map<String, Object> content = new HashMap<>(5);
		content.put("saasMode",jmBaseConfig.getSaasMode());
		this.renderView(request, response, content, "jmreport/desreport/index.ftl");
	}
	
	/**
	 * 报表设计器(编辑页面)
	 *
	 * @param request
	 * @param id
	 * @param response
	 * @throws Exception
     */
	@RequestMapping(value = "/index/{id}")
	public void showDesignerById(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.debug(" --- 进入报表设计器 --- ");
		Map<String, Object> content = new HashMap<>(5);
		if (OkConvertUtils.isNotEmpty(id)) {
			content.put("id", id);
		}
		content.put("saasMode",jmBaseConfig.getSaasMode());
		String path = "jmreport/desreport/index.ftl";
		log.debug("进入设计器页面，Saas模式: "+jmBaseConfig.getSaasMode());
		// The report may be null for an unknown id; both ownership checks below then leave the
		// designer template in place.
		JimuReport jimuReport = jmReportDesignService.getById(id);
		String customPrePath = jmBaseConfig.getCustomPrePath();
		// A custom prefix without a leading slash is normalized, e.g. "rpt" becomes "/rpt", so the
		// denied template path becomes "/rpt/jmreport/desreport/authority.ftl".
		if(OkConvertUtils.isNotEmpty(customPrePath) && !customPrePath.startsWith("/")){customPrePath = "/"+customPrePath;}
		boolean izAllowDesignAndView = jmReportDesignService.izAllowDesignAndView(request);
		
		// In "created" mode a user without design-and-view rights who is not the creator gets the
		// authority page; a missing account is compared as the placeholder text rather than null.
		if("created".equals(jmBaseConfig.getSaasMode()) && !izAllowDesignAndView) {
			String username = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
			if(jimuReport!=null && !username.equals(jimuReport.getCreateBy())) {
				 path = "jmreport/desreport/authority.ftl";
				 if(OkConvertUtils.isNotEmpty(customPrePath)){
				  path = customPrePath +"/"+path;
				 }
			}
		}
		
		// Tenant mode applies the same rule with tenant ids; the content map still carries the
		// report id either way, only the template changes.
		if("tenant".equals(jmBaseConfig.getSaasMode()) && !izAllowDesignAndView) {
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
			if(jimuReport!=null && !tenantId.equals(jimuReport.getTenantId())) {
				path = "jmreport/desreport/authority.ftl";
				if(OkConvertUtils.isNotEmpty(customPrePath)){
				 path = customPrePath +"/"+path;
				}
			}
		}
		
		this.renderView(request, response, content, path);
	}
	/**
	 * 报表预览
	 *
	 * @param id 报表ID
	 * @param type 页面类型
	 * @param jmRecordId 数据记录ID（可为Base64编码）
	 * @param request
	 * @param response
	 * @throws Exception
     */
	@RequestMapping(value = {"/view/{id}","view/{id}/{type}/{jmRecordId}"})
	public void showView(@PathVariable("id") String id, @PathVariable(value = "type", required = false) String type, @PathVariable(value = "jmRecordId", required = false) String jmRecordId, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Map<String, Object> content = new HashMap<>(5);
		if (OkConvertUtils.isNotEmpty(id)) {
			content.put("id", id);
		}
		JimuReport jimuReport = jmReportDesignService.getById(id);
		String shareToken = "";
		String link = request.getParameter("jmLink");
		// jmLink is Base64 text of the form "share||other"; only a decoded value that splits into
		// exactly two parts yields a share token, e.g. "abc||xyz" gives "abc", while "abc" alone
		// gives none.
		if(OkConvertUtils.isNotEmpty(link)){
			byte[] bytes = Base64.decodeBase64(link);
			String str = new String(bytes, StandardCharsets.UTF_8);
			String[] split = str.split("\\|\\|");
			if(ArrayUtils.isNotEmpty(split) && split.length == 2){
			  shareToken = split[0];
			}
		}
		boolean izAllowView = jmReportDesignService.izAllowView(request);
		//非模板（或报表不存在）、无分享Token且无查看权限时，校验数据归属
		if((null == jimuReport || !JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())) && OkConvertUtils.isEmpty(shareToken) && !izAllowView){
			// Ownership is checked only for non-template or missing reports, with no share token
			// and no view permission; templates and shared links skip this call.
			saasModeSecurityUtil.rejectAccessSaasData(request, id);
		}
		content.put("shareToken",shareToken);
		content.put("token", jimuTokenClient.getToken(request));
		content.put("tenantId", jimuTokenClient.getTenantId());
		content.put("shareView", "0");
		content.put("enableSaveAsOpen", jmBaseConfig.getEnableSaveAsOpen());
		// The export timeout is sent as a string and only when configured.
		if(OkConvertUtils.isNotEmpty(jmBaseConfig.getExportTimeout())){
			content.put("exportTimeout", jmBaseConfig.getExportTimeout().toString());
		}
		
		if(OkConvertUtils.isNotEmpty(type)){
			content.put("pageType", type);
		}
		
		if(OkConvertUtils.isNotEmpty(jmRecordId)){
			// Only ids that CryptoUtils recognizes as encoded are Base64-decoded; plain ids are
			// passed through unchanged.
			if (CryptoUtils.isEncodedParam(jmRecordId)) {
				 byte[] decodedDataId = Base64.decodeBase64(jmRecordId);
				 jmRecordId = new String(decodedDataId, StandardCharsets.UTF_8);
			}
			content.put("jmRecordId", jmRecordId);
		}
		if(jimuReport!=null) {
			content.put("reportName", jimuReport.getName());
		}else {
			content.put("reportName", "");
		}
		
		this.renderView(request, response, content, "jmreport/desreport/view.ftl");
	}

	/**
	 * 报表分享预览
	 *
	 * @param id 报表ID
	 * @param type 页面类型
	 * @param jmRecordId 数据记录ID（可为Base64编码）
	 * @param response
	 * @param request
	 * @throws Exception
     */
	@RequestMapping(value = {"/shareView/{id}","/shareView/{id}/{type}/{jmRecordId}"})
	public void showShareView(@PathVariable("id") String id, @PathVariable(value = "type", required = false) String type, @PathVariable(value = "jmRecordId", required = false) String jmRecordId, HttpServletResponse response, HttpServletRequest request) throws Exception{
		Map<String, Object> content = new HashMap<>(5);
		if (OkConvertUtils.isNotEmpty(id)) {
			content.put("id", id);
		}
		// Marks the page as a share view, in contrast to "0" set by showView.
		content.put("shareView", "1");
		// Runs with both the request and the response before any further content is built, and
		// before the report is loaded.
		jimuReportShareService.processShareView(id, request, response);
		String shareToken="";
		// Here the share token comes only from the shareToken query parameter, not from a jmLink
		// value as in showView.
		if(OkConvertUtils.isNotEmpty(request.getParameter("shareToken"))){
			shareToken = request.getParameter("shareToken");
		}
		content.put("shareToken", shareToken);
		content.put("token", jimuTokenClient.getToken(request));
		content.put("tenantId", jimuTokenClient.getTenantId());
		content.put("enableSaveAsOpen", jmBaseConfig.getEnableSaveAsOpen());
		if(OkConvertUtils.isNotEmpty(type)){
			content.put("pageType", type);
		}
		if(OkConvertUtils.isNotEmpty(jmRecordId)){
			if (CryptoUtils.isEncodedParam(jmRecordId)) {
				 byte[] decodedDataId = Base64.decodeBase64(jmRecordId);
				 jmRecordId = new String(decodedDataId, StandardCharsets.UTF_8);
			}
			content.put("jmRecordId", jmRecordId);
		}
		JimuReport report = jmReportDesignService.getById(id);
		if(null!=report) {
			content.put("reportName", report.getName());
		}else {
			content.put("reportName", "");
		}
		this.renderView(request, response, content, "jmreport/desreport/view.ftl");
	}
	/**
	 * 报表分组展示
	 * 用于将多个报表组合在同一个页面中展示
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/group/view")
	public void showGroupView(HttpServletRequest request, HttpServletResponse response) throws Exception{
		log.debug(" --- 进入报表分组预览界面 --- ");
		Map<String, Object> content = new HashMap<>(5);
		content.put("token", jimuTokenClient.getToken(request));
		content.put("tenantId", jimuTokenClient.getTenantId());
		
		// 从 extData 中获取分组配置，如果没有则使用默认值
		List<Map<String, Object>> reportList = new ArrayList<>();
		// The id parameter names an extension-data row whose dataValue is a JSON array of objects
		// with reportId and optional params.
		String groupId = request.getParameter("id");
		
		if (OkConvertUtils.isNotEmpty(groupId)) {
			try {
				// 从扩展数据表中获取报表组配置
				JimuReportExtData reportGroup = jimuReportExtDataService.getById(groupId);
				// A missing row or empty dataValue leaves the list empty, which triggers the fixed
				// fallback below.
				if (reportGroup != null && OkConvertUtils.isNotEmpty(reportGroup.getDataValue())) {
					// 解析 JSON 数组格式的报表组数据
					JSONArray reportDataArray = JSONArray.parseArray(reportGroup.getDataValue());
					// Entries without a reportId, or whose report does not exist, are skipped; one
					// failing report is logged and does not stop the others.
					for (int i = 0; i < reportDataArray.size(); i++) {
						JSONObject reportData = reportDataArray.getJSONObject(i);
						if (reportData != null && reportData.containsKey("reportId")) {
							String reportId = reportData.getString("reportId");
							if (OkConvertUtils.isNotEmpty(reportId)) {
								try {
									// 获取报表基本信息
									JimuReport report = jmReportDesignService.getById(reportId);
									if (report != null) {
										Map<String, Object> reportMap = new HashMap<>(5);
										reportMap.put("id", reportId);
										reportMap.put("name", report.getName());
										
										// 附带报表级参数
										if (reportData.containsKey("params")) {
											// Per-report params are attached only when present and
											// non-empty, so the page can tell "no params" from
											// "empty params".
											JSONObject params = reportData.getJSONObject("params");
											if (params != null && !params.isEmpty()) {
												reportMap.put("params", params);
											}
										}
										
										reportList.add(reportMap);
									}
								} catch (Exception e) {
									log.warn("获取报表信息失败，reportId: " + reportId, e);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A parse failure of the whole array is logged here; reports added before the
				// failure are kept.
				log.warn("获取报表组信息失败，groupId: " + groupId, e);
			}
		}
		
		// 当 extData 中获取不到分组配置时，使用默认配置
		if (reportList.isEmpty()) {
			// Used whenever no report could be resolved from the group: no id, missing row, bad
			// JSON or no existing reports; reports among these two ids that do not exist are
			// skipped too.
			List<String> reportIdList = new ArrayList<>();
			reportIdList.add("1150595273400340480");
			reportIdList.add("1120662868979961856");
			
			for (String reportId : reportIdList) {
				try {
					JimuReport report = jmReportDesignService.getById(reportId);
					if (report != null) {
						Map<String, Object> reportMap = new HashMap<>(5);
						reportMap.put("id", reportId);
						reportMap.put("name", report.getName());
						reportList.add(reportMap);
					}
				} catch (Exception e) {
					log.warn("获取报表信息失败，reportId: " + reportId, e);
				}
			}
		}
		
		// The list goes to the template as a JSON string, not as a structured value.
		content.put("reportList", JSON.toJSONString(reportList));
		this.renderView(request, response, content, "jmreport/desreport/groupView.ftl");
	}
	/**
	 * 更新预览量
	 *
	 * @param id
	 * @return
     */
	@PostMapping(value = "/addViewCount/{id}")
	public Result<?> addViewCount(@PathVariable("id") String id){
		Integer i = jmReportDesignService.updateViewCount(id);
		boolean result = false;
		// The flag is true when at least one row was updated; zero means the id matched nothing.
		if (i>0) {
			result = true;
		}
		return Result.OK("",result);
	}
	/**
	 * 查看报表参数
	 *
	 * @param id
	 * @return
     */
	@GetMapping(value = "/checkParam/{id}")
	public Result<List<JmReportDbParam>> checkReportParam(@PathVariable(name = "id") String id){
		Result<List<JmReportDbParam>> res = new Result<>();
		List<JmReportDbParam> ls = jmReportDesignService.queryReportParam(id);
		// Null and empty lists both yield success false with no result, so the client only sees
		// the parameters on success.
		if(ls!=null && ls.size()!=0){
			res.setSuccess(true);
			res.setResult(ls);

		}else{
			res.setSuccess(false);

		}
		return res;
	}
	/**
	 * 查看报表
	 *
	 * @param id
	 * @param request
	 * @return
     */
	@GetMapping(value = "/show")
	public Result<?> showReport(@RequestParam(name = "id") String id, HttpServletRequest request) {
		String params = request.getParameter("params");
		String sheetId = request.getParameter("sheetId");
		try {
			// The raw params string is handed to the service unchanged; the third argument is left
			// null here.
			return jmReportDesignService.show(id, params,null,sheetId);
		} catch (Exception e) {
			logError(e);
			return Result.error(e.getMessage());
		}
	}
    /**
	 * 查看报表【POST接口】
	 *
	 * @param jsonObject
	 * @param request
	 * @return
     */
	@PostMapping(value = "/show")
	public Result<?> showReportWithForm(@RequestBody JSONObject jsonObject, HttpServletRequest request) { 
	    String id = jsonObject.getString("id");
	    String sheetId = jsonObject.getString("sheetId");
		try {
			String params = jsonObject.getString("params");
			Result showResp = jmReportDesignService.show(id, params,null,sheetId);
			// The show result is taken to be a JimuReport; form-fill data built from the full
			// request body replaces its JSON only when fillInRender returns something non-empty.
			JimuReport report = (JimuReport)showResp.getResult();
			JSONObject jsonStrJson = jmReportFormService.fillInRender(report, jsonObject);
			if(OkConvertUtils.isNotEmpty(jsonStrJson)){ report.setJsonStrJson(jsonStrJson); }
			return showResp;
		} catch (Exception e) {
			logError(e);
			return Result.error(e.getMessage());
		}
	}

	/**
	 * Report exceptions without a cause are logged as message only, avoiding stack traces for
	 * expected business errors; everything else is logged with its stack trace.
	 */
	private static void logError(Throwable e) {
		if (e instanceof JimuReportException && e.getCause() == null) {
			log.error(e.getMessage());
		} else {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Saas接口防御校验：仅在Saas模式（created/tenant）下校验数据归属
	 *
	 * @param request
	 * @param reportId
	 */
	private void checkSaasAccess(HttpServletRequest request, String reportId) {
		String saasMode = jmBaseConfig.getSaasMode();
		// Outside "created" and "tenant" modes no ownership check is made at all.
		if (!"created".equals(saasMode) && !"tenant".equals(saasMode)) {
			return;
		}
		JimuReport report = jmReportDesignService.getById(reportId);
		// A missing report passes, so callers acting on unknown ids are not rejected here.
		if (report == null) {
			return;
		}
		// Users with design-and-view rights pass; everyone else goes to rejectAccessSaasData for
		// the ownership decision.
		if (jmReportDesignService.izAllowDesignAndView(request)) {
			return;
		}
		saasModeSecurityUtil.rejectAccessSaasData(request, reportId);
	}

	/**
	 * 更新报表
	 *
	 * @param request
	 * @param excelJson
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:save")
	@PostMapping(value = "/save")
	public Result<?> saveReport(HttpServletRequest request, @RequestBody JSONObject excelJson) {
		try{
			JimuReport rep = jmReportDesignService.saveReport(excelJson,request);
			return  Result.OK(rep);
		}catch (Exception e) {
			logError(e);
			// When the exception has no message, the localized "save failed" text is used instead
			// of an empty error.
			return Result.error(OkConvertUtils.getString(e.getMessage(), JimuI18nUtils.get("jm.api.saveFail", "保存失败！")));
		}
	}
	/**
	 * 获取报表JSON
	 *
	 * @param request
	 * @param reportId
	 * @return
     */
	@GetMapping(value = "/get/{id}")
	public Result<?> getReportDesign(HttpServletRequest request, @PathVariable(value = "id") String reportId) {
		log.debug("============EXCEL JSON数据查询==========");

		// The ownership check runs before the report is returned, so a rejected user never
		// receives its JSON.
		checkSaasAccess(request, reportId);
		
		JimuReport rep = jmReportDesignService.getById(reportId);
		
		// 检查是否为多Sheet报表
		if (rep != null && jimuReportSheetService.isMultiSheet(rep)) {
			// 获取所有Sheet信息
			List<JimuReportSheet> sheetInfos = jimuReportSheetService.getAllSheets(rep);
			// Multi-sheet reports get a sheets list of {id, name, order} maps attached to the
			// returned entity.
			List<Map<String, Object>> sheets = new ArrayList<>();
			
			for (JimuReportSheet sheet : sheetInfos) {
				Map<String, Object> sheetMap = new HashMap<>();
				sheetMap.put("id", sheet.getId());
				sheetMap.put("name", sheet.getSheetName());
				sheetMap.put("order", sheet.getSheetOrder());
				sheets.add(sheetMap);
			}
			
			rep.setSheets(sheets);
		}
		
		return Result.OK(rep);
	}
	/**
	 * 模拟饼图数据(测试用)
	 *
	 * @return
     */
	@GetMapping(value = "/mockPieData")
	public Result<?> mockPieData() {
		log.debug("============模拟图表数据==========");
		List<Map<String, Object>> ls = new ArrayList<>();
		String[] typeArray = new String[] { "IE", "Safari", "Firefox", "Opera", "Chrome" };
		Random rd = new Random();
		for (String type : typeArray) {
			Map<String, Object> temp = new HashMap<>(5);
			temp.put("name", type);
			// nextInt(1901) gives 0..1900, so each value lies in 100..2000, e.g. 0 gives 100 and
			// 1900 gives 2000.
			temp.put("value", rd.nextInt(1901) + 100);
			ls.add(temp);
		}
		return Result.OK(ls);
	}
	/**
	 * 模拟图表数据(测试用)
	 *
	 * @return
     */
	@GetMapping(value = "/mockChartData")
	public Result<?> mockChartData() {
		log.debug("============模拟图表数据2==========");
		List<Map<String, Object>> ls = new ArrayList<>();
		String[] typeArray = new String[] { "邮件营销", "联盟广告", "视频广告", "直接访问", "搜索引擎" };
		Random rd = new Random();
		// Each series gets seven random values, each in the same 100..2000 range as the pie data.
		int mockSize = 7;
		for (String type : typeArray) {
			Map<String, Object> temp = new HashMap<>(5);
			temp.put("name", type);
			List<Integer> numLs = new ArrayList<>();
			for (int i = 0; i < mockSize; i++) {
				numLs.add(rd.nextInt(1901) + 100);
			}
			temp.put("data", numLs);
			ls.add(temp);
		}
		return Result.OK(ls);
	}
	/**
	 * 获取数据表和报表数量
	 *
	 * @return
     */
	@RequestMapping(value = "/getCount",method = RequestMethod.GET)
	public Result<Map> getCount(){
		Result<Map> result=new Result<>();
		try {
			Map<String,Object> map =new HashMap<>(5);
			Integer tableCount = jmReportDbSourceService.getTableNum();
			Integer reportCount = jmReportDesignService.getCount();
			map.put("tableCount", tableCount);
			map.put("reportCount", reportCount);
			result.setResult(map);
			result.setSuccess(true);
		}catch(JimuReportException e) {
			// On a report or SQL exception the result is returned with no payload and success
			// never set; other exceptions propagate to the caller.
			log.warn(e.getMessage(), e);
		}catch(SQLException e) {
			log.warn(e.getMessage(), e);
		}

		return result;
	}
	
	/**
	 * 文件上传接口，支持本地 阿里云OSS MINIO
	 * 
	 * @param request
	 * @return
	 */
	@PostMapping("/upload")
	public Result<?> uploadFile(HttpServletRequest request, HttpServletResponse response) {
		Result<?> result = new Result<>();
		try {
			// A request that is not multipart makes this cast fail, which the generic catch turns
			// into success false with an empty message.
			MultipartHttpServletRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
			MultipartFile multipartFile = multipartHttpServletRequest.getFile("file");
			// The upload is validated before the target is chosen, and validation errors are
			// JimuReportExceptions, which the catch below rethrows.
			FileUploadValidator.validateUpload(multipartFile);
			String bizType = request.getParameter("bizType");
			if(OkConvertUtils.isEmpty(bizType)){
				// A bizType request parameter overrides the configured upload type.
				bizType = jimuReportUploadConfig.getUploadType();
			}
			String url = "";
			log.debug("文件上传开始------------------------------uploadType  "+bizType);
			// "alioss" and "minio" store under "jimureport/images", "local" under "jimureport";
			// any other value leaves the url empty yet still reports success.
			if ("alioss".equals(bizType)) {
				log.debug("进入OSS方法----->CommonConstant.UPLOAD_TYPE_OSS  "+bizType);
				url = AliOssUploadUtil.upload(multipartFile,"jimureport/images");
			} else if("minio".equals(bizType)){
				log.debug("进入MINIO方法----->CommonConstant.UPLOAD_TYPE_MINIO  "+bizType);
				url = MinioFileUploader.upload(multipartFile,"jimureport/images");
			} else if("local".equals(bizType)){
				log.debug("进入LOCAL方法----->CommonConstant.UPLOAD_TYPE_LOCAL "+bizType);
				url = jimuFileUploadHandler.upload(multipartFile,"jimureport");
			}
			log.debug("文件上传结束------------------------------返回url",url);
			result.setMessage(url);
			result.setSuccess(true);
		} catch(JimuReportException jm) {
			// Report exceptions are rethrown rather than turned into a blank result, so validation
			// messages reach the caller.
			throw jm;
		}catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			logError(e);
		}
		return result;
	}

	/**
	 * 图片预览
	 * @param request
	 * @param response
	 */
	@JimuNoLoginRequired
	@CrossOrigin
	@GetMapping(value = "/img/**")
	public void showImage(HttpServletRequest request, HttpServletResponse response) {
		// The JPEG content type is set up front for every image, whatever its real format.
		response.setContentType("image/jpeg;charset=utf-8");
		String imgPath = extractImagePath(request);
		try{
			// The path is URL-decoded before sanitizing, so encoded sequences are checked in
			// decoded form; a decode failure keeps the raw path.
			imgPath = URLDecoder.decode(imgPath,"utf-8");
		}catch (UnsupportedEncodingException e) {
			log.error("图片地址[" + imgPath + "]decode失败",e.getMessage());
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// Removing ".." and a trailing comma happens before validatePath, so validation sees
			// the cleaned value.
			imgPath = imgPath.replace("..", "");
			
			if (imgPath.endsWith(",")) {
				imgPath = imgPath.substring(0, imgPath.length()-1);
			}
			FileUploadValidator.validatePath(imgPath);
			// Strips a leftover "/jmreport/img" prefix, with or without its leading slash, so
			// "jmreport/img/photos/a.png" and "/jmreport/img/photos/a.png" both resolve like
			// "photos/a.png".
			if (imgPath.startsWith("/jmreport/img")) {
				imgPath = imgPath.replaceFirst("/jmreport/img", "");
			}else if(imgPath.startsWith("/jmreport/img".substring(1))) {
				imgPath = imgPath.replaceFirst("/jmreport/img".substring(1), "");
			}
			String path = jimuReportUploadConfig.getPath().getUpload();
	        String imgurl = "";
	        // A leading slash is joined directly, otherwise the platform separator is inserted,
	        // e.g. upload dir plus "photos/a.png" becomes upload dir + separator + "photos/a.png".
	        if (imgPath.startsWith("/")) {
				imgurl = path + imgPath;
			}else {
				imgurl = path + File.separator + imgPath;
			}
			inputStream = new BufferedInputStream(new FileInputStream(imgurl));
			outputStream = response.getOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies the file in 1 KB chunks until read returns no more bytes.
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
			response.flushBuffer();
		} catch (IOException e) {
			// On an I/O failure, such as a missing file, the error is logged and the buffer
			// flushed, leaving a response with the JPEG type and whatever was written so far.
			log.error("预览图片失败" + e.getMessage(),e);
			try {
				response.flushBuffer();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}finally {
			
            // Both streams are closed independently so a failure closing one still closes the
            // other.
            if (inputStream != null) {
            	try {
            	  inputStream.close();
            	}catch (IOException e) {  
            		logError(e);
            	}
			}
            if (outputStream != null) {
            	try {
            		outputStream.close();
            	}catch (IOException e) {  
            		logError(e);
	            }
			}
        
		}
	}
	/**
	 * 读取文件内容
	 *
	 * @param file
	 * @return
	 */
	private String readFileText(File file) {
		Scanner scanner = null;
		// Lines are appended without separators, so a file with "a" and "b" on two lines yields
		// "ab"; on error the text read so far is returned.
		StringBuilder buffer = new StringBuilder();
		try {
			scanner = new Scanner(file, "utf-8");
			while (scanner.hasNextLine()) {
				buffer.append(scanner.nextLine());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return buffer.toString();
	}
	/**
	 * 视图渲染
	 *
	 * @param request
	 * @param response
	 * @param content
	 * @param viewName
     */
	private void renderView(HttpServletRequest request, HttpServletResponse response, Map<String, Object> content, String viewName) throws Exception {
		// Everything below runs inside one try: any failure is logged, its message stored under
		// "message", and the template is still rendered.
		try {
			log.debug(" JmReport Base Config JSON : {}",jmBaseConfig);
			content.put("base", request.getContextPath());
			content.put("viewTheme", OkConvertUtils.getString(jmBaseConfig.getViewTheme(), ""));
			content.put("viewThemeSwitchable", !Boolean.FALSE.equals(jmBaseConfig.getViewThemeSwitchable()));
			// When a signature secret is configured, a fresh signed ticket is set as the
			// JM_TICKET_X cookie scoped to the context path with SameSite=Lax.
			String jimuSignatureSecret = OkConvertUtils.trim(DatabaseUtil.getSignatureSecret());
			if(OkConvertUtils.isNotEmpty(jimuSignatureSecret)){
				ResponseCookie ticketCookie = ResponseCookie.from("JM_TICKET_X", SignTicketUtil.generate(jimuSignatureSecret)).path(request.getContextPath()).sameSite("Lax").build();
				response.addHeader("Set-Cookie", ticketCookie.toString());
			}
			// Overwrites a token already in the content only when a non-empty one is found;
			// otherwise the page keeps what the handler put there.
			if(jimuTokenClient!=null && !StringUtils.isEmpty(jimuTokenClient.getToken(request))){
				content.put("token", jimuTokenClient.getToken(request));
			}
			if(jimuTokenClient!=null && !StringUtils.isEmpty(jimuTokenClient.getTenantId())){
				content.put("tenantId", jimuTokenClient.getTenantId());
			}
			content.put("customPrePath",OkConvertUtils.getString((Object)request.getAttribute("customPrePath"), ""));
			// The whole base configuration is serialized for the page to read.
			content.put("reportConfig",JSON.toJSONString(jmBaseConfig));

			// getSession() creates a session when none exists, so every rendered page has one
			// after this check.
			if(null!=request.getSession() && OkConvertUtils.isNotEmpty(request.getSession().getAttribute("loginFrom"))){
				content.put("loginFrom", request.getSession().getAttribute("loginFrom"));
			}
			// Custom API headers are flattened to one value per name, turned into JSON and
			// Base64-encoded, e.g. {"X-A":"1"} becomes the Base64 of that JSON text.
			HttpHeaders customApiHeader = jimuTokenClient.customApiHeader();
			if(OkConvertUtils.isNotEmpty(customApiHeader)){
				Map<String, String> headerMap = customApiHeader.toSingleValueMap();
				String customHeaderJsonStr = JSONObject.toJSONString(headerMap);
				content.put("customApiHeader", Base64.encodeBase64String(customHeaderJsonStr.getBytes(StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			logError(e);
			content.put("message", e.getMessage());
		}
		// Rendering happens outside the try, so template errors propagate to the caller.
		this.renderTemplate(request, response, viewName, content);
	}
	/**
	 * 模板渲染
	 *
	 * @param request
	 * @param response
	 * @param viewName
	 * @param content
	 * @throws Exception
	 */
	private void renderTemplate(HttpServletRequest request, HttpServletResponse response, String viewName, Map<String, Object> content) throws Exception {
        Object[] os = {request,response,viewName,content};
        // The argument order request, response, viewName, content must match what the plugin
        // renderer's view method expects; it is located through the two encoded identifiers.
        PluginInvoker.getInstance().invoke("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMuYmFyX3ZmX3NldHRpbmc=", "Y29tbW9uLnV0aWwuVmlld0ZyZWVtYXJrZXI=", "view", os);
	}
	
	
	/**
	 * 获取 /img/** 匹配部分之后的图片路径
	 * @param request
	 * @return
	 */
	private static String extractImagePath(final HttpServletRequest request) {
		String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		String bestMatchPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		return new AntPathMatcher().extractPathWithinPattern(bestMatchPattern, path);
	}
	
	/**
	 * 加载表
	 *
	 * @param request
	 * @param dbKey
	 * @param pageNo
	 * @param pageSize
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:loadTable")
	@PostMapping(value = "/loadTable")
	public Result<?> loadDataSourceTables(HttpServletRequest request, @RequestParam("dbSource") String dbKey
			, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo
			, @RequestParam(name = "pageSize", defaultValue = "50") Integer pageSize ) {
		log.debug("============加载表信息loadTable()==========");
		// An unknown datasource key is rejected; an empty key skips this check and is passed on to
		// the table loader as is.
		if (OkConvertUtils.isNotEmpty(dbKey)) {
			JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
			if (dbSource == null) {
				return Result.error(JimuI18nUtils.get("jm.api.dsNotFound", "数据源不存在"));
			}
		}
		List<String> tableList = reportDbService.loadDataSourceTable(dbKey);
		// The full table list is loaded first and paged in memory.
		Map<Object, Object> objectMap = PaginationUtil.paginate(tableList,pageNo,pageSize);
		return Result.OK(objectMap);
	}
	
	/**
	 * 加载表数据信息
	 *
	 * @param jsonObject
	 * @return
     */
	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:loadTableData")
	@PostMapping(value = "/loadTableData")
	public Result<?> loadTableRows(@RequestBody JSONObject jsonObject) {
		log.debug("============加载表数据信息loadTableData()==========");
		String dbKey = jsonObject.getString("dbSource");
		String tableName = jsonObject.getString("tableName");
		Integer pageNo = jsonObject.getInteger("pageNo");
		Integer pageSize = jsonObject.getInteger("pageSize");

		String sql = jsonObject.getString("sql");
		String paramArray = jsonObject.getString("paramArray");
		
		// SQL注入校验
		SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey,sql);

		// Without a firewall configuration the safe mode counts as off, and an empty datasource
		// key is then allowed.
		boolean dataSourceSafe = jmBaseConfig.getFirewall() != null? jmBaseConfig.getFirewall().getDataSourceSafe():false;
		if(dataSourceSafe && OkConvertUtils.isEmpty(dbKey)){//安全模式下，数据源不能为空
			return Result.error(1001,JimuI18nUtils.get("jm.api.dsRequiredSelect", "数据源不允许为空，请选择数据源！"));
		}
		if (OkConvertUtils.isNotEmpty(dbKey)) {
			JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
			if (dbSource == null) {
				return Result.error(JimuI18nUtils.get("jm.api.dsNotFound", "数据源不存在"));
			}
		}
		Map<String, Object> map = null;
		try {
			// Any failure in loading is returned as a localized SQL error that includes the
			// exception message.
			map= reportDbService.loadTableData(dbKey,tableName,pageNo,pageSize,sql,paramArray);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.error(JimuI18nUtils.getAndReplace("jm.api.sqlExecFail", "SQL执行失败，{0}", e.getMessage()));
		}
		return Result.OK(map);
	}

	/**
	 * 解析sql
	 *
	 * @param jsonObject
	 * @param req
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@JimuSignature
	@RequiresPermissions("jmreport:design:parseField")
	@PostMapping(value = "/queryFieldBySql")
	public Result<?> parseFieldsFromSql(@RequestBody JSONObject jsonObject,HttpServletRequest req){
	    log.debug("============解析sql==========");
	    String sql = jsonObject.getString("sql");
	    String dbKey = jsonObject.getString("dbSource");
	    
		// SQL注入校验
		try{ SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey,sql);
		}catch (JimuReportException e){
			// Unlike loadTableData, an injection-check failure is returned as an error result
			// carrying the exception's code.
			logError(e);
			return Result.error(e.getExceptionCode(), JimuI18nUtils.getAndReplace("jm.api.sqlParseFail", "SQL解析失败：{0}", e.getMessage()));
		}

	    Object paramArray = jsonObject.get("paramArray");
		String type = jsonObject.getString("type");
		boolean isDataSourceSafe = jmBaseConfig.getFirewall() != null? jmBaseConfig.getFirewall().getDataSourceSafe():false;
		if(isDataSourceSafe && OkConvertUtils.isEmpty(dbKey)){
			return Result.error(JimuI18nUtils.get("jm.api.selectDs", "请选择数据源，不允许为空！"));
		}
		Integer connectTimes = 0;
		JmreportDynamicDataSourceVo dbSource = null;
		if (OkConvertUtils.isNotEmpty(dbKey)) {
			dbSource = jmReportDbSourceService.getByDbKey(dbKey);
			if (dbSource == null) {
				return Result.error(JimuI18nUtils.get("jm.api.dsNotFound", "数据源不存在"));
			}
			connectTimes = dbSource.getConnectTimes();
			// A datasource whose stored connect count exceeds 10, e.g. 11, is treated as
			// misconfigured and not parsed.
			if (connectTimes != null && connectTimes > 10) {
				return Result.error(JimuI18nUtils.get("jm.api.dsConfigWrong", "数据源配置不正确,请修改!"));
			}
		}
		try {
			String[] roles = jimuTokenClient.getRoles(req);
            // The caller's roles are passed to the parser together with the SQL, datasource key,
            // parameters and type.
            Map<String, Object> map = reportDbService.parseReportSql(sql, dbKey, paramArray, type, roles);
			// A message from the parser is returned as a success so the client can show it with
			// the other data.
			if(map.get("message")!=null){
				return Result.OK(map);
			}
			Object fieldList = map.get("fieldList");
			// Error code 1001 signals that the SQL ran but yielded no fields to build the report
			// from.
			if(OkConvertUtils.isEmpty(fieldList)){
				return Result.error(1001, JimuI18nUtils.get("jm.api.sqlNoDataNoFields", "执行成功，但是数据为空，无法解析报表字段！"));
			}
			return Result.OK(JimuI18nUtils.get("jm.api.parseSuccess", "解析成功"),map);
		} catch (Exception e) {
			logError(e);	
			if(e instanceof JimuReportException) {
				JimuReportException e1 = (JimuReportException)e;
				return Result.error(e1.getExceptionCode(), e1.getMessage());
			}else {
			return Result.error(e.getMessage());
			}
		}
	}

	/**
	 * 解析javaBean
	 *
	 * @param jsonObject
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:parseField")
	@PostMapping(value = "/queryFieldByBean")
	public Result<?> parseFieldsFromBean(@RequestBody JSONObject jsonObject) {
		String javaType = jsonObject.getString("javaType");
		String javaValue = jsonObject.getString("javaValue");
		Boolean isPage = jsonObject.getBoolean("isPage");
		JSONObject paramJson = jsonObject.getJSONObject("param");
		Map<String, String> param = JmReportUtil.jsonToMap(paramJson);
		try {
			Object obj = JmReportUtil.createJavaBean(javaType, javaValue);
			// Only beans implementing IDataSetFactory are accepted; anything else, including null,
			// gets the "must implement" error.
			if (obj != null && (obj instanceof IDataSetFactory)) {
				IDataSetFactory factory = (IDataSetFactory) obj;
				List<JmReportDbField> fieldList = JmReportUtil.buildFieldList(factory, param,
						isPage);
				if (fieldList == null || fieldList.size() == 0) {
					return Result.error(JimuI18nUtils.get("jm.api.parseNoData", "解析成功但是无数据!"));
				}
				return Result.OK(JimuI18nUtils.get("jm.api.parseSuccess", "解析成功"), fieldList);
			}
			return Result.error(JimuI18nUtils.get("jm.api.javabeanNeedFactory", "javabean数据集需要实现接口IDataSetFactory"));
		} catch (Exception e) {
			logError(e);
			return Result.error(e.getMessage());
		}
	}
	/**
	 * 执行select外部api函数
	 *
	 * @param request
	 * @param dataUrl
	 * @param method
	 * @return
     */
	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:parseField")
	@PostMapping(value = "/executeSelectApi")
    public Result<?> runSelectApi(HttpServletRequest request,@RequestParam("api") String dataUrl, @RequestParam("method") String method) {
	    String token = request.getParameter("token");
	    String apiConvert = request.getParameter("apiConvert");
	    String paramArray = request.getParameter("paramArray");
	    // Without a token parameter the request-less getToken() is used, so the service must find
	    // the token by itself.
	    if(OkConvertUtils.isEmpty(token)){
	        token = jimuTokenClient.getToken();
        }
        log.debug("报表executeSelectApi:: "+"api= "+dataUrl+", method= "+method);
        Map<String, Object> map = reportDbService.executeSelectApi(dataUrl, method, token,apiConvert,paramArray);
		// The raw API response is flattened into a list of maps keyed by the data URL's structure.
		List<Map<String, Object>> paramList = reportDbService.parseData(map,dataUrl);
        return Result.OK(paramList);
    }
	
	/**
	 * 保存数据集
	 *
	 * @param request
	 * @param reportDb
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:saveDb")
	@PostMapping(value = "/saveDb")
	public Result<?> saveReportDb(HttpServletRequest request, @RequestBody JmReportDb reportDb){
		log.debug("============saveDb==========");
		try {

			// dbType "0" marks SQL datasets; only they get the injection, safe-mode and whitespace
			// handling.
			if("0".equals(reportDb.getDbType())){
				// SQL注入校验
				SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(),reportDb.getDbDynSql());

				// 安全模式下，保存数据集 不允许使用平台数据源（请配置数据源）
				boolean dataSourceSafe = jmBaseConfig.getFirewall() != null? jmBaseConfig.getFirewall().getDataSourceSafe():false;
				if(dataSourceSafe && OkConvertUtils.isEmpty(reportDb.getDbSource())){
					throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModeSaveDb", "安全模式下，保存数据集 不允许使用平台数据源（请配置数据源）！"));
				}

				// 去除多余空行
				String dbDynSql = reportDb.getDbDynSql();
				if(OkConvertUtils.isNotEmpty(dbDynSql)) {
					// 去除多余换行
					dbDynSql = dbDynSql.replaceAll("\n{2,}", "\n");
					// Runs of blank lines collapse to one line break and the ends are trimmed,
					// e.g. "select\n\n\n*" becomes "select\n*".
					reportDb.setDbDynSql(dbDynSql.trim());
				}
			}
			
			// Creator and both timestamps are set from the same Date, so creation and update times
			// start equal.
			String userName = jimuTokenClient.getUsername(request);
			reportDb.setCreateBy(userName);
			Date now = new Date();
			reportDb.setCreateTime(now);
			reportDb.setUpdateTime(now);
			reportDb = reportDbService.saveDb(reportDb);
		} catch (Exception e) {
			logError(e);
            return Result.error(e.getMessage());           
        }
		return Result.OK(reportDb);
	}
	/**
	 * 加载报表字段树
	 *
	 * @param request
	 * @param reportId
	 * @return
     */
	@GetMapping(value = "/field/tree/{reportId}")
	public Result<?> getFieldTree(HttpServletRequest request, @PathVariable("reportId") String reportId){
		log.debug("============fieldTree==========");
		checkSaasAccess(request, reportId);
		List<Map<String, Object>> fieldTreeList = new ArrayList<>();
		try {
			// Failures are printed and an empty list is returned rather than an error.
			fieldTreeList = reportDbService.fieldTree(reportId);
		}catch (Exception e){
			e.printStackTrace();
		}
		return Result.OK(fieldTreeList);
	}
	/**
	 * 查询数据集是否分页
	 *
	 * @param request
	 * @param reportId
	 * @return
     */
	@GetMapping(value = "/queryIsPage/{reportId}")
	public Result<?> checkReportIsPage(HttpServletRequest request, @PathVariable("reportId") String reportId){
		String dbCode = request.getParameter("dbcode");
		// The dataset is identified by the lowercase dbcode request parameter together with the
		// report id.
		boolean bol= reportDbService.queryIsPage(reportId, dbCode);
		return Result.OK(bol);
	}
	/**
	 * 加载单个报表字段信息
	 *
	 * @param request
	 * @param dbId
	 * @param reportId
	 * @return
     */
	@GetMapping(value = "/loadDbData/{dbId}")
	public Result<?> loadDbData(HttpServletRequest request, @PathVariable("dbId") String dbId, @RequestParam(value = "reportId", required = false) String reportId){
			log.debug("============loadDbData==========");
			Map<String,Object> resultMap = reportDbService.loadDbData(dbId,reportId);
			return Result.OK(resultMap);
	}


	/**
	 * @description 获取报表签名票据
	 */
	@GetMapping(value = "/getSignTicket")
	public Result<?> getSignTicket(HttpServletResponse response){
		// no-store keeps the ticket out of caches; without a configured secret an error is
		// returned instead of a ticket.
		response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
		String jimuSignatureSecret = OkConvertUtils.trim(DatabaseUtil.getSignatureSecret());
		if (OkConvertUtils.isEmpty(jimuSignatureSecret)) {
			return Result.error(JimuI18nUtils.get("jm.api.noSignSecret", "未配置签名秘钥"));
		}
		return Result.OK(SignTicketUtil.generate(jimuSignatureSecret));
	}

	/**
	 * Only the filter matching the SaaS mode is set; in other modes both stay "" and the service
	 * receives no owner or tenant.
	 */
	@RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:query")
	@GetMapping(value = "/initDataSource")
	public Result<?> initDataSource(HttpServletRequest request){
		log.debug("============initDataSource==========");
		String userName = "";
		String tenantId = "";
		if("created".equals(jmBaseConfig.getSaasMode())) {
			userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
		}
		List<Map<String, Object>> dataSouList = reportDbService.initDataSource(userName,tenantId);
		return Result.OK(dataSouList);
	}
	/**
	 * 删除报表字段信息
	 *
	 * @param request
	 * @param dbId
	 * @return
     */
	@GetMapping(value = "/delDbData/{dbId}")
	public Result<?> deleteDbData(HttpServletRequest request, @PathVariable("dbId") String dbId){
		log.debug("============delDbData==========");
		// No ownership check is made here; the id goes straight to the service.
		reportDbService.delDbData(dbId);
		return Result.OK("");
	}
	/**
	 * 删除报表部分参数信息
	 *
	 * @param request
	 * @param deleParamsObj
	 * @return
     */
	@PostMapping(value = "/deleteParamByIds")
	public Result<?> deleteParamsByIds(HttpServletRequest request, @RequestBody JSONObject deleParamsObj){
		log.debug("============deleteParamByIds==========");
		JSONArray ids = deleParamsObj.getJSONArray("selectIds");
		String dbId = deleParamsObj.getString("id");
		String dbDynSql = deleParamsObj.getString("dbDynSql");
		// The service deletes the selected parameters and stores the new SQL in one call, keeping
		// both consistent.
		jmReportDbParamService.deleteParamByIdsAndUpdateDbSql(ids,dbId,dbDynSql);
		return Result.OK();
	}
	/**
	 * 根据id删除字段
	 *
	 * @param request
	 * @param deleParamsObj
	 * @return
     */
	@DeleteMapping(value = "/deleteFieldByIds")
	public Result<?> deleteFieldsByIds(HttpServletRequest request, @RequestBody String deleParamsObj){
		log.debug("============deleParams==========");
		// The raw request body string is passed to the service, which splits it into ids.
		jmReportDbFieldService.deleteByIds(deleParamsObj);
		return Result.OK();
	}
	/**
	 * 删除报表
	 *
	 * @param request
	 * @param id
	 * @return
     */
	@DeleteMapping(value = "/delete")
	public @ResponseBody
	Result<?> deleteReport(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
        // Soft delete: only delFlag is set to 1 on a fresh entity, so other columns are left
        // untouched by updateById.
        checkSaasAccess(request, id);
        JimuReport report = new JimuReport();
        report.setId(id);
        report.setDelFlag(1);
        jmReportDesignService.updateById(report);
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"), true);
	}
	/**
	 * 批量删除报表
	 *
	 * @param request
	 * @param ids
	 * @return
     */
	@DeleteMapping(value = "/deleteBatch")
	public @ResponseBody
	Result<?> deleteReportBatch(HttpServletRequest request, @RequestParam(name = "ids", required = true) String ids) {
        if(ids==null||ids.trim().length()==0){
            return Result.error(JimuI18nUtils.get("jm.api.paramUnknown", "参数不识别！"));
        }
        // Blank entries are skipped and ids trimmed, e.g. "a, ,b" processes "a" and "b"; each id
        // is checked and updated before the next, so a rejection thrown mid-list leaves earlier
        // ids already updated.
        for(String id:ids.split(",")){
            if(id==null||id.trim().length()==0){
                continue;
            }
            checkSaasAccess(request, id.trim());
            JimuReport report = new JimuReport();
            report.setId(id.trim());
            report.setDelFlag(1);
            jmReportDesignService.updateById(report);
        }
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"), true);
	}
	/**
	 * 复制报表
	 *
	 * @param request
	 * @param id
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:save")
	@GetMapping(value = "/reportCopy")
	public @ResponseBody
	Result<?> copyReport(HttpServletRequest request,@RequestParam(name = "id",required = true) String id) {
		//校验数据是否存在
		JimuReport source = jmReportDesignService.getById(id);
		// A missing source report is reported before any permission checks run.
		if(source==null) {
			return Result.error(JimuI18nUtils.get("jm.api.copyNotExist", "报表不存在，无法复制"));
		}
		//模板直接放行，或，允许打开
		if(JmConst.TEMPLATE_FLAG_1.equals(source.getTemplate()) || jmReportDesignService.izAllowDesignAndView(request)){
			//放行；
		}else{

			/**
			 * 校验是否为本人创建的数据
			 */
			try {
				// Non-template reports for users without design-and-view rights must pass the
				// ownership check; its exception is mapped to a 403 result.
				saasModeSecurityUtil.rejectAccessSaasData(request,id);
			} catch (JimuReportException e) {
				return Result.error(403, e.getMessage());
			}
		}
		try {
            String userName = jimuTokenClient.getUsername(request);
            // The copy request carries the source id plus the new creator and timestamps; the
            // service creates the copy from that.
            JimuReport report = new JimuReport();
            report.setCreateBy(userName);
            Date now = new Date();
            report.setCreateTime(now);
			report.setUpdateTime(now);
            report.setId(id);
            jmReportDesignService.reportCopy(report);
        } catch (Exception e) {
            logError(e);
            e.printStackTrace();
            return Result.error(403, JimuI18nUtils.get("jm.api.sysOpFail", "系统操作失败"));
        }
		return Result.OK(JimuI18nUtils.get("jm.api.copySuccess", "复制成功!"), true);
	}
	/**
	 * 设置模板
	 *
	 * @param request
	 * @param id
	 * @param template
	 * @return
     */
	@GetMapping(value = "/setTemplate")
	public @ResponseBody Result<?> setReportTemplate(HttpServletRequest request,
			@RequestParam(name = "id", required = true) String id,
			@RequestParam(name = "template", required = true) Integer template) {
		checkSaasAccess(request, id);
		JimuReport report = new JimuReport();
		report.setId(id);
		report.setTemplate(template);
		Integer i = jmReportDesignService.updateById(report);
		boolean tag = false;
		// The flag reports whether a row was updated, while the message always says success.
		if(i>0) {
			tag = true;
		}
		return Result.OK(JimuI18nUtils.get("jm.api.setSuccess", "设置成功!"), tag);
	}

	/**
	 * 导入 excel
	 *
 	 * @param request
	 * @return
	 */
	@PostMapping(value = "/importExcel")
	public @ResponseBody Result<Object> importExcelReport(HttpServletRequest request, @RequestParam("file") MultipartFile file) throws IOException {
		Result<Object> r = new Result<>();
		Map<String, String> map = jmReportDesignService.importExcel(file);

		if(map.size()>0 && !map.isEmpty()){
			r.setResult(map);
			r.setSuccess(true);
		}else{
			r.setSuccess(false);
		}
		return r;
	}

	/**
	 * 导出excel（返回base64）
	 *
	 * @param request
	 * @param response
	 * @param exportAllObj
	 */
	@PostMapping(value = "/exportAllExcel")
	public @ResponseBody Result<Object> exportAllExcel(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) throws IOException {
		// try-with-resources releases the permit even when building the export throws.
		try (JmExportConcurrencyLimiter.Permit permit = exportLimiter.acquire("Excel", exportAllObj.getString("excelConfigId"))) {
			return buildExcelExport(request, response, exportAllObj);
		}
	}

	private Result<Object> buildExcelExport(HttpServletRequest request, HttpServletResponse response, JSONObject exportAllObj) throws IOException {
		Map<String, Object> mapReq = new HashMap<>(request.getParameterMap());
		boolean bol = mapReq.containsKey("token");
		if(bol){
			mapReq.remove("token");
		}
		String excelConfigId = exportAllObj.getString("excelConfigId");
		// 请求参数 body 里面的 queryParam 为查询参数
		JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
		long startTime = System.currentTimeMillis();
		// body 里面的 base64Arry 是前端 echarts 图给后台的图片
		List<Object> echartBase = exportAllObj.getJSONArray("base64Arry");
		String sheetId = exportAllObj.getString("sheetId");
		Map<String, Object> map = exportExcel.exportExcel(excelConfigId,queryParam,echartBase,null, sheetId);
		// The File object is used only to take the last path segment as the download name.
		File file = new File(map.get("name").toString());
		OutputStream out = response.getOutputStream();
		SXSSFWorkbook workbook = (SXSSFWorkbook) map.get("workbook");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		Map<String, Object> mape = new HashMap<>(5);
        try {

            // The workbook is written into memory and returned as Base64 in the result, so the
            // whole file is held in memory at once.
            workbook.write(bos);
            String fileBase = Base64.encodeBase64String(bos.toByteArray());
            mape.put("file", fileBase);
            mape.put("success", true);
            mape.put("name", file.getName());

        } catch (IOException e) {
            e.printStackTrace();
            mape.put("error", e.getMessage());
        } finally {
            try {
                bos.close();
                // dispose removes the streaming workbook's temporary files before close.
                workbook.dispose();
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		long endTime = System.currentTimeMillis();
		long totalMills = endTime - startTime;
		long minute = totalMills / 60000;
		long sec = totalMills / 1000;

		return Result.OK(mape);
	}
	/**
	 * 导出excel（流式写出）
	 *
	 * @param request
	 * @param response
	 * @param exportAllObj
	 * @throws IOException
	 */
	@PostMapping(value = "/exportAllExcelStream")
	public void streamExcelExport(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) throws IOException {
        //设置输出格式
        response.setCharacterEncoding("utf-8");
        // Headers are set before any work; on failure response.reset below clears them again.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.addHeader("Content-Disposition", "attachment;filename=jmexport.xlsx");

		Map<String, Object> mapReq = new HashMap<>(request.getParameterMap());
		boolean bol = mapReq.containsKey("token");
		if(bol){
			mapReq.remove("token");
		}
		String excelConfigId = exportAllObj.getString("excelConfigId");
		// 请求参数 body 里面的 queryParam 为查询参数
		JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
		long startTime = System.currentTimeMillis();
		// body 里面的 base64Arry 是前端 echarts 图给后台的图片
		List<Object> echartBase = exportAllObj.getJSONArray("base64Arry");
		// 大数据模式
		Object bigDataMode = queryParam.get("bigDataMode");
		log.info("导出Excel开始，报表ID：{}，大数据模式：{}，前端图表图片：{}张，请求体：{}KB",
				excelConfigId, bigDataMode, echartBase == null ? 0 : echartBase.size(), request.getContentLengthLong() / 1024);
		boolean exportSuccess = false;
		OutputStream outputStream = null;
		JmExportConcurrencyLimiter.Permit permit = null;
		try {
			// The permit is acquired inside the try, so a refusal is reported as a JSON error like
			// any other failure.
			permit = exportLimiter.acquire("Excel", excelConfigId);
			outputStream = response.getOutputStream();
			String sheetId = exportAllObj.getString("sheetId");
			// bigDataMode is read from queryParam; absent or non-"true" values mean false, e.g.
			// "TRUE" gives true and null gives false.
			Map<String, Object> map = exportExcel.exportExcel(excelConfigId,queryParam,echartBase, Boolean.parseBoolean(OkConvertUtils.getString(bigDataMode, "false")), sheetId);
			SXSSFWorkbook workbook = (SXSSFWorkbook) map.get("workbook");
			long buildEndTime = System.currentTimeMillis();
			workbook.write(outputStream);
			long writeEndTime = System.currentTimeMillis();
			log.info("导出Excel耗时，报表ID：{}，生成：{}ms，写出（含网络传输）：{}ms，合计：{}ms",
					excelConfigId, buildEndTime - startTime, writeEndTime - buildEndTime, writeEndTime - startTime);
			//关闭连接
			outputStream.flush();
			// Closing the stream here commits the response, so later errors cannot be reported as
			// JSON.
			outputStream.close();
		    //关闭连接
			workbook.dispose();
			workbook.close();
			exportSuccess = true;
		} catch (Throwable e) {
			logError(e);
			// reset only works while the response is uncommitted; it clears the Excel headers so
			// the error can be sent as JSON.
			response.reset();
			response.setContentType("application/json; charset=utf-8");

			String msg = e.getMessage();
			// Memory and stack exhaustion get a localized data-too-large message instead of the
			// raw error text.
			if (e instanceof OutOfMemoryError || e instanceof StackOverflowError) {
				msg = JimuI18nUtils.get("jm.api.exportOutOfMemory", "数据量过大，内存溢出。");
			}
			response.getWriter().write(JSONObject.toJSONString(Result.error(msg)));
		} finally {
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} finally {
				// The inner finally releases the permit even if flushing or closing the stream
				// throws.
				if (permit != null) {
					permit.close();
				}
			}
			// An explicit System.gc() follows every Excel export and its duration is logged
			// separately.
			long gcStartTime = System.currentTimeMillis();
			// 尝试进行垃圾收集
			System.gc();
			long gcEndTime = System.currentTimeMillis();
			log.info("导出Excel结束，报表ID：{}，结果：{}，总耗时：{}ms（其中System.gc：{}ms）",
					excelConfigId, exportSuccess ? "成功" : "失败", gcEndTime - startTime, gcEndTime - gcStartTime);
		}
		long endTime = System.currentTimeMillis();
		double minutes = (endTime - startTime) / 60000.0;
		double seconds = (endTime - startTime) / 1000.0;
	}

	/**
	 * @description 打印页面
	 */
	@RequestMapping(value = "/print")
	public void  showPrint(HttpServletResponse response, HttpServletRequest request) throws Exception{
		Map<String, Object> content = new HashMap<>(5);
		// Renders the print page with only the shared keys from renderView.
		this.renderView(request, response, content, "jmreport/desreport/print.ftl");
	}

	/**
	 * 模板封面图
	 *
	 * @param request
	 * @param id
	 * @return
	 */
	@PostMapping(value = "/putFile")
	public @ResponseBody Result<JimuReport> uploadCoverImage(HttpServletRequest request, @RequestParam(value = "id") String id) {
		Result<JimuReport> result = new Result<>();
		try {
			MultipartHttpServletRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
			MultipartFile multipartFile = multipartHttpServletRequest.getFile("file");
			String url = "";
			// Uses only the configured upload type; unlike uploadFile, any other value falls back
			// to local storage.
			String uploadType = jimuReportUploadConfig.getUploadType();
			if ("alioss".equals(uploadType)) {
				url = AliOssUploadUtil.upload(multipartFile,"jimureport/images");
			} else if("minio".equals(uploadType)){
				url = MinioFileUploader.upload(multipartFile,"jimureport/images");
			} else {
				url = jimuFileUploadHandler.upload(multipartFile,"jimureport");
			}
			JimuReport design = new JimuReport();
			// The cover is stored only when both the url and id are non-empty; otherwise the
			// result is returned with no message or payload.
			if(OkConvertUtils.isNotEmpty(url) && OkConvertUtils.isNotEmpty(id)){
				design.setId(id);
				design.setThumb(url);
				jmReportDesignService.updateById(design);
				result.setMessage(JimuI18nUtils.get("jm.api.coverUploaded", "封面图上传成功!"));
				result.setResult(design);
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			logError(e);
		}
		return result;
	}

	/**
	 * 下载网络图片到本地上传目录
	 *
	 * @param request
	 * @return
	 */
	@JimuSignature
	@JimuNoLoginRequired
	@GetMapping(value = "/download/image")
	public @ResponseBody Result<String> downloadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String imageUrl = request.getParameter("imageUrl");
		Result<String> result = new Result<>();
		// An empty URL fails; a value without "http" is taken as an existing local path and
		// returned unchanged.
		if(OkConvertUtils.isEmpty(imageUrl)){result.setSuccess(false); return result;}
		if(!imageUrl.contains("http")){result.setSuccess(true); result.setResult(imageUrl); return result;}
		String filePath = File.separator+"designreport"+File.separator+"images"+File.separator;
		// The file name is the text after the last "/", cut before the last "?" when present, e.g.
		// ".../pic.png?v=2" gives "pic.png".
		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
		if(imageUrl.contains("?")) {
			fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.lastIndexOf("?"));
		}
		String uploadpath = jimuReportUploadConfig.getPath().getUpload();
		imageUrl = imageUrl.replace("..", "");
		// Only the derived file name is validated; the directory part is fixed.
		FileUploadValidator.validatePath(fileName);
		File imageDir = new File(uploadpath + filePath);
		//文件夹存在判断
		if (!imageDir.exists()) {
			// The target directory is created on demand under the upload path.
			imageDir.mkdirs();
		}
		log.debug("----fileName------"+fileName);
		log.debug("----downFilePath------"+uploadpath+filePath+fileName);
		File imageFile = new File(uploadpath + filePath + fileName);
		// An existing file with the same name is reused, so the URL is validated and downloaded
		// only on the first request.
		if (!imageFile.exists()) {
			JmReportUtil.validateUrl(imageUrl);
			JmReportUtil.downloadImageToFile(imageUrl, imageFile);
		}
		// Separators are normalized and the leading slash dropped, e.g.
		// "\designreport\images\pic.png" becomes "designreport/images/pic.png".
		String resultPath = (filePath+fileName).replace("\\", "/");
		if(resultPath.startsWith("/")){resultPath=resultPath.substring(1);}
		result.setResult(resultPath);
		result.setSuccess(true);
		return result;
	}
	/**
	 * 新增数据源
	 *
	 * @param request
	 * @param jmReportDataSource
	 * @return
	 */
	@RequiresRoles(value = {"admin", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:saveOrUpate")
	@PostMapping(value = "/addDataSource")
	public Result<?> addDataSource(HttpServletRequest request, @RequestBody JmReportDataSource jmReportDataSource) {
        // The service returns the complete Result, including validation errors.
        return reportDbService.addDataSource(jmReportDataSource, request);
	}
	/**
	 * 查询数据源
	 *
	 * @param request
	 * @param jmReportDataSource
	 * @return
	 */
	@RequiresRoles(value = {"admin", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:saveOrUpate")
	@PostMapping(value = "/querySourceCode")
	public Result<?> checkSourceCodeExists(HttpServletRequest request, @RequestBody JmReportDataSource jmReportDataSource) {
		// The boolean from the service is returned as the payload.
		boolean bol = reportDbService.querySourceCode(jmReportDataSource);
		return Result.OK(bol);
	}
	/**
	 * 删除数据源
	 *
	 * @param request
	 * @param sysDataSource
	 * @return
	 */
	@RequiresRoles(value = {"admin", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:delete")
	@PostMapping(value = "/delDataSource")
	public Result<?> deleteDataSource(HttpServletRequest request, @RequestBody JmReportDataSource sysDataSource) {
		// Deletion is delegated without any ownership check in this handler.
		reportDbService.delDataSource(sysDataSource);
		return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess2", "删除成功"), true);
	}
	/**
	 * 数据源编辑测连使用
	 *
	 * @param jmReportDataSource
	 * @return
	 */
	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:testConnection")
	@PostMapping(value = "/testConnection")
    public Result testDbConnection(@RequestBody JmreportDynamicDataSourceVo jmReportDataSource ,HttpServletRequest req) {
        Connection conn = null;
        String pwd = jmReportDataSource.getDbPassword();
        // A blank password with an id loads the stored password, so testing an existing source
        // without retyping it still works.
        if (OkConvertUtils.isEmpty(pwd) && OkConvertUtils.isNotEmpty(jmReportDataSource.getId())) {
            JmReportDataSource storedSource = jmReportDbSourceService.selectById(jmReportDataSource.getId());
            if (storedSource != null) {
                pwd = storedSource.getDbPassword();
                jmReportDataSource.setDbPassword(pwd);
            }
        }
        if (OkConvertUtils.isNotEmpty(pwd)) {
            // The password is decrypted by its prefix: the new prefix uses CryptoUtils, the legacy
            // prefix is stripped and passed to the legacy decryptor, and anything else is used as
            // plain text.
            if (pwd.startsWith(JmSecretKeyUtil.getPasswordPreNew())) {
                jmReportDataSource.setDbPassword(CryptoUtils.decryptPassword(pwd));
            } else if (pwd.startsWith(JmSecretKeyUtil.getPasswordPre())) {
                jmReportDataSource.setDbPassword(JimuUtil.decryptLegacyPassword(pwd.replace(JmSecretKeyUtil.getPasswordPre(), "")));
            }
        }
		// The cache key is the full settings string, so each distinct combination of URL, user,
		// driver and password has its own failure counter.
		String key = jmReportDataSource.toString();
		//连接次数校验
		jmReportDbSourceService.verifyConnectNumber();
        // An existing counter at or above the configured retry count blocks the test, unless the
        // count is 0, which disables the limit; a new key starts at 0 and expires after 3600000
        // ms, one hour.
        Object connetTimes = localCache.get(key);
        if (OkConvertUtils.isNotEmpty(connetTimes)) {
			int connetTime = OkConvertUtils.getInt(connetTimes);
			int numberOfRetries = jmBaseConfig.getFirewall() != null? OkConvertUtils.getInt(jmBaseConfig.getFirewall().getNumberOfRetries(), 0) : 0;
			if (connetTime >= numberOfRetries && numberOfRetries != 0) {
				return Result.error(JimuI18nUtils.getAndReplace("jm.api.dsTestRetryExceeded", "数据源连接失败已超过{0}次，请检查配置信息！", numberOfRetries));
			}
        } else {
             localCache.put(key, 0, 3600000L);
        }
		try {
			String dbType = jmReportDataSource.getDbType();
            if (jmReportDbSourceService.isHave(JmConst.NO_SQL, dbType)) {
                // NoSQL types are tested through the optional NoSQL service; a failure stores 1
                // under the settings key.
                boolean b1 = jmreportNoSqlService.testConnection(jmReportDataSource);
                if (b1) {
                    return Result.OK(JimuI18nUtils.get("jm.api.dbConnectSuccess", "数据库连接成功"), true);
                } else {
                    localCache.put(key, 1);
                    return Result.error(JimuI18nUtils.get("jm.api.dbConnectFailCheck", "数据库连接失败，请确认连接信息是否正确。"));
                }
            } else {
                // The driver class is loaded without initialization and must implement
                // java.sql.Driver before Class.forName below initializes it.
                if (!Driver.class.isAssignableFrom(Class.forName(jmReportDataSource.getDbDriver(), false, DesignReportController.class.getClassLoader()))) {
                    localCache.put(key, 1);
                    return Result.error("数据库连接失败：驱动类无效");
                }
                Class.forName(jmReportDataSource.getDbDriver());
                // DriverManager's login timeout is global, so the 60 second limit applies to every
                // later DriverManager connection in the JVM.
                DriverManager.setLoginTimeout(60);

                // 获得连接
                String dbUrl = CountSqlBuilder.prepareUrl(jmReportDataSource.getDbUrl());
                // The URL is prepared and cleaned, and the same cleaned URL is used both to
                // connect and to look up the driver.
                dbUrl = CountSqlBuilder.cleanUrl(dbUrl);
                conn = DriverManager.getConnection(dbUrl, jmReportDataSource.getDbUsername(), jmReportDataSource.getDbPassword());
                if (conn != null) {
                    // The driver DriverManager actually picked is compared with the declared one:
                    // for the MySQL family each type needs its driver, e.g. type "mysql5.7" with
                    // driver com.mysql.jdbc.Driver connects but returns the warning with false.
                    Driver driver = DriverManager.getDriver(dbUrl);
                    String name = driver.getClass().getName();
                    String mariadb = "org.mariadb.jdbc.Driver";
                    String mysql7 = "com.mysql.cj.jdbc.Driver";
                    String mysql5 = "com.mysql.jdbc.Driver";
                    String mariadbName = "MARIADB";
                    String mysqlName5 = "MYSQL5.5";
                    String mysqlName7 = "MYSQL5.7";
                    if (mariadb.equals(name) || mysql7.equals(name) || mysql5.equals(name)) {
                        if (mysqlName7.equals(jmReportDataSource.getDbType().toUpperCase()) && !mysql7.equals(jmReportDataSource.getDbDriver())) {
                            localCache.put(key, 1);
                            return Result.OK(JimuI18nUtils.get("jm.api.dbConnectDriverWarn", "数据库连接成功,数据库驱动可能不正确"), false);
                        }
                        if (mysqlName5.equals(jmReportDataSource.getDbType().toUpperCase()) && !mysql5.equals(jmReportDataSource.getDbDriver())) {
                            localCache.put(key, 1);
                            return Result.OK(JimuI18nUtils.get("jm.api.dbConnectDriverWarn", "数据库连接成功,数据库驱动可能不正确"), false);
                        }

                        if (mariadbName.equals(jmReportDataSource.getDbType().toUpperCase()) && !mariadb.equals(jmReportDataSource.getDbDriver())) {
                            localCache.put(key, 1);
                            return Result.OK(JimuI18nUtils.get("jm.api.dbConnectDriverWarn", "数据库连接成功,数据库驱动可能不正确"), false);
                        }
                    } else if (!name.equals(jmReportDataSource.getDbDriver())) {
                        localCache.put(key, 1);
                        return Result.OK(JimuI18nUtils.get("jm.api.dbConnectDriverWarn", "数据库连接成功,数据库驱动可能不正确"), false);
                    }
                    return Result.OK(JimuI18nUtils.get("jm.api.dbConnectSuccess", "数据库连接成功"), true);
                } else {
                    localCache.put(key, 1);
                    // A null connection yields an OK result with data true but the unknown-error
                    // message, and 1 is stored under the key.
                    return Result.OK(JimuI18nUtils.get("jm.api.dbConnectFailUnknown", "数据库连接失败：错误未知"), true);
                }
            }
        } catch (ClassNotFoundException e) {
			// A missing driver class is logged as a warning without a stack trace and stores 1
			// under the key.
			log.warn("数据库连接测试失败，驱动类不存在：{}", jmReportDataSource.getDbDriver());
			localCache.put(key, 1);
			return Result.error(JimuI18nUtils.get("jm.api.dbDriverNotFound", "数据库连接失败：驱动类不存在"));
        } catch (JimuReportException e) {
            log.error(e.toString(), e);
            localCache.put(key, 1);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.dbConnectFailMsg", "数据库连接失败：{0}", e.getMessage()));
        } catch (Exception e) {
            log.error(e.toString(), e);
            localCache.put(key, 1);
            return Result.error(JimuI18nUtils.getAndReplace("jm.api.dbConnectFailMsg", "数据库连接失败：{0}", e.getMessage()));
        } finally {
            try {
                // The connection is closed on every path, including the early returns above.
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error(e.toString(), e);
            }
        }

    }
	/**
	 * Qurest api预览
	 *
	 * @param jsonObject
	 * @param request
	 * @return
	 */
	@PostMapping("/qurestApi")
	public Result<?> queryApiData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// apiSelectId is removed so it is not forwarded as an API parameter.
		String apiSelectId = jsonObject.getString(API_SELECT_ID_KEY);
		jsonObject.remove(API_SELECT_ID_KEY);
		// 剥离需翻译的字段列表，仅透传给翻译逻辑
		List<String> i18nFields = fetchI18nFields(jsonObject);
		// An unknown dataset yields a success with an empty message and no data.
		JmReportDb jmReportDb = reportDbService.getById(apiSelectId);
		if(jmReportDb==null) {
			return Result.OK("", null);
		}
		// token 优先取请求参数，其次取请求头
		String token = request.getParameter("token");
		// A token parameter wins over a token header.
		if(OkConvertUtils.isEmpty(token)) {
			token = request.getHeader("token");
		}

		// token用户信息解析
		String apiUrl = jmReportDb.getApiUrl();
		// Resolves user info for the token and uses it with the configured API base path to fill
		// placeholders in the stored URL, which is then made absolute.
		Map<String,Object> systemParam = jimuTokenClient.getUserInfo(token);
		if(OkConvertUtils.isNotEmpty(apiUrl)){
			apiUrl =  JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
			apiUrl = JmReportUtil.toAbsoluteUrl(apiUrl);
		}

		// Loaded for every type but used only by the JavaBean branch.
		List<JmReportDbParam> list = jmReportDbParamService.list(jmReportDb.getId());
		// 0-sql数据集 1-restapi 2-javabean数据集 3-json数据集
		if("1".equals(jmReportDb.getDbType())) {
			log.debug("报表API 接口qurestApi(API解析接口)");
			@SuppressWarnings("unchecked")
			Map<String,String> dbParams = JmReportUtil.splitParamsByDbCode(jmReportDb,jsonObject);
			// Request values are split per dataset code, then merged with the dataset definition
			// into the request parameters sent to the API.
			JSONObject apiRequestParams = jmReportDesignService.getApiRequestParams(jmReportDb,dbParams,"true","");
			Map<String,Object> apiData = jmReportDesignService.getApiData(jmReportDb,token,apiRequestParams);
			Object dataList = apiData.get("dataList");
			translateReportData(jmReportDb, dataList, i18nFields);
			JSONObject resultObject = new JSONObject();
			resultObject.put("data", dataList);
			// Links are included only when the API data contains a linkList key.
			if(apiData.containsKey("linkList")){
				resultObject.put("links", apiData.get("linkList"));
			}
			return Result.OK(resultObject);
		} else if("3".equals(jmReportDb.getDbType())) {
			// JSON datasets return their stored document; only its data member is translated, and
			// a null parse skips translation.
			JSONObject jso =  JSONObject.parseObject(jmReportDb.getJsonData());
			if(jso != null) {
				// 取出 data 数据，维持原有返回结构
				translateReportData(jmReportDb, jso.get("data"), i18nFields);
			}
			return Result.OK(jso);
		} else if("2".equals(jmReportDb.getDbType())){
			Map<String,Object> map=new HashMap<>(5);
			// JavaBean parameters come from stored parameter values, not from the request body.
			for(JmReportDbParam dbParam:list) {
				map.put(dbParam.getParamName(), dbParam.getParamValue());
			}

			JSONObject jso =  JSONObject.parseObject(jmReportDb.getJsonData());
			IDataSetFactory factory = JmReportUtil.resolveDataSetFactory(jmReportDb.getJavaType(), jmReportDb.getJavaValue());
			// isPage "1" makes the factory return a page, of which only the records are sent;
			// otherwise the plain list is returned.
			if("1".equals(jmReportDb.getIsPage())){
				JmPage page = factory.createPageData(map);
				// 对返回数据集进行处理
				translateReportData(jmReportDb, page.getRecords(), i18nFields);
				return Result.OK(page.getRecords());
			}else{
				List<?> javaBeanList = factory.createData(map);
				// 对返回数据集进行处理
				translateReportData(jmReportDb, javaBeanList, i18nFields);
				return Result.OK(javaBeanList);
			}
		}
		// Any other dataset type, including SQL "0", gets a null response body here.
		return null;
	}

	/**
	 * 根据报表翻译配置对返回的列表数据做多语言翻译
	 *
	 * @param jmReportDb 数据集
	 * @param dataList   待翻译的数据列表
	 * @param fields     需要翻译的字段列表
	 */
	private void translateReportData(JmReportDb jmReportDb, Object dataList, List<String> fields) {
		// 仅处理元素为Map的非空列表数据
		if (!(dataList instanceof List) || ((List<?>) dataList).isEmpty()
				|| !(((List<?>) dataList).get(0) instanceof Map)) {
			// Only a non-empty List whose first element is a Map is translated; anything else is
			// returned untouched.
			return;
		}
		JimuReport report = jmReportDesignService.getById(jmReportDb.getJimuReportId());
		// 收集本次请求的翻译任务，结束后将任务ID写入响应头
        jimuReportAiTranslateService.startCollect();
        // finishCollect runs in finally so collection always ends, even when translation throws.
        try {
            jimuReportAiTranslateService.translateData(report, (List<Map<String, Object>>) dataList, fields);
        } finally {
            String taskId = jimuReportAiTranslateService.finishCollect();
            HttpServletResponse response = JimuSpringContextUtils.getHttpServletResponse();
            // The task id header is also listed in Access-Control-Expose-Headers, which browsers
            // require before scripts may read it across origins.
            if (taskId != null && response != null) {
                response.setHeader(I18N_TASK_HEADER, taskId);
                response.addHeader("Access-Control-Expose-Headers", I18N_TASK_HEADER);
            }
        }
    }

	/**
	 * 从请求参数中剥离并返回i18nFields字段列表
     *
     * @param jsonObject 请求参数
     * @return i18nFields字段列表，可能为空
     */
    private List<String> fetchI18nFields(JSONObject jsonObject) {
        // Removes i18nFields from the body so it is not sent as a query parameter; returns null
        // when the key is absent.
        JSONArray fields = jsonObject.getJSONArray(I18N_FIELDS_KEY);
        jsonObject.remove(I18N_FIELDS_KEY);
        return fields == null ? null : fields.toJavaList(String.class);
    }

    /**
     * 执行sql数据集预览接口
     *
     * @param jsonObject
     * @param request
     * @return
     */
	@PostMapping("/qurestSql")
	public Result<?> querySqlData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		String apiSelectId = jsonObject.getString("apiSelectId");
		jsonObject.remove("apiSelectId");
		// 剥离需翻译的字段列表，仅透传给翻译逻辑
		List<String> i18nFields = fetchI18nFields(jsonObject);
		JmReportDb jmReportDb = reportDbService.getById(apiSelectId);
		if(jmReportDb==null) {
			return Result.OK("", null);
		}
		try {
			// Dictionary codes are replaced and translation applied before normalization, so the
			// client gets translated, normalized rows.
			List<Map<String,Object>> dataList = reportDbService.qurestechSql(jmReportDb, jsonObject);
			jmReportDesignService.replaceDbCode(jmReportDb,dataList);
			// 对返回数据集进行处理
			translateReportData(jmReportDb, dataList, i18nFields);
			// 数据预处理
			return Result.OK(JmReportUtil.normalizeResultRows(dataList));
		} catch(Exception e){
			log.error("SQL数据集预览执行失败: {}", e.getMessage());
			// Failures are logged by message only and returned through ErrorMessageUtil.
			return Result.error(ErrorMessageUtil.build(e));
		}
	}

	/**
	 * 校验数据集编码是否存在;
	 * @param reportId
	 * @param code
	 * @return
	 */
	@GetMapping("/dataCodeExist")
	public Result<Boolean> isDataCodeExist(@RequestParam(name="reportId", required = false) String reportId, @RequestParam(name = "code") String code){
		// True when at least one dataset with this code exists; without reportId the scope is
		// decided by the service.
		int count = reportDbService.getCount(reportId, code);
		return Result.OK(count > 0);
	}

	/**
	 * 获取报表信息【POST接口】
	 *
	 * @param params
	 * @param req
	 * @return
     */
	@PostMapping("/getQueryInfo")
	public Result<Map<String,Object>> getQueryInfoFromBody(@RequestBody Map<String,String> params, HttpServletRequest req) {
		String reportId = params.get("reportId");
		String param = params.get("param");
		// Query controls come from the service for the report and the raw param string.
		List<?> ls = jmReportDesignService.getReportQueryInfo(reportId,param);
		Map<String,Object> res = new HashMap<>(5);
		res.put("list", ls);
		JimuReport rp = jmReportDesignService.getById(reportId);
		res.put("submitForm", rp.getSubmitForm());
		// 查询替换js
		Map<String,Object> userInformation = JmReportUtil.getSystemParam();
		// Hash placeholders in the report's JS are replaced with system parameters only when there
		// are any.
		if(!CollectionUtils.isEmpty(userInformation)){
			rp.setJsStr(JmReportUtil.replaceHashParams(rp.getJsStr(),userInformation));
		}
		// 检查是否为多Sheet报表
		if (jimuReportSheetService.isMultiSheet(rp)) {
			// 获取所有Sheet信息
			List<JimuReportSheet> sheetInfos = jimuReportSheetService.getAllSheets(rp);
			// Sheet info is returned as {id, name, order} maps plus an isMultiSheet flag for the
			// client.
			List<Map<String, Object>> sheets = new ArrayList<>();
			
			for (JimuReportSheet sheet : sheetInfos) {
				Map<String, Object> sheetMap = new HashMap<>();
				sheetMap.put("id", sheet.getId());
				sheetMap.put("name", sheet.getSheetName());
				sheetMap.put("order", sheet.getSheetOrder());
				sheets.add(sheetMap);
			}
			
			res.put("isMultiSheet", true);
			res.put("sheets", sheets);
		} else {
			res.put("isMultiSheet", false);
		}
		res.put("jsStr", rp.getJsStr());
		res.put("cssStr", rp.getCssStr());
		res.put("rpName", rp.getName());
		res.put("jsonStr", rp.getJsonStrJson());
		return Result.OK(res);
	}

	/**
	 * 获取报表信息【GET接口】
	 *
	 * @param reportId
	 * @param req
	 * @return
	 */
	@GetMapping("/getQueryInfo")
	@Deprecated
	public Result<Map<String,Object>> getQueryInfo(@RequestParam(name="reportId")String reportId, HttpServletRequest req, @RequestParam("param") String param) {
		// Same response shape as the POST variant, with param taken from the query string.
		List<?> ls = jmReportDesignService.getReportQueryInfo(reportId,param);
		Map<String,Object> res = new HashMap<>(5);
		res.put("list", ls);
		JimuReport rp = jmReportDesignService.getById(reportId);
		res.put("submitForm", rp.getSubmitForm());
		// 查询替换js
		Map<String,Object> userInformation = JmReportUtil.getSystemParam();
		if(!CollectionUtils.isEmpty(userInformation)){
			rp.setJsStr(JmReportUtil.replaceHashParams(rp.getJsStr(),userInformation));
		}
		
		// 检查是否为多Sheet报表
		if (jimuReportSheetService.isMultiSheet(rp)) {
			// 获取所有Sheet信息
			List<JimuReportSheet> sheetInfos = jimuReportSheetService.getAllSheets(rp);
			List<Map<String, Object>> sheets = new ArrayList<>();
			
			for (JimuReportSheet sheet : sheetInfos) {
				Map<String, Object> sheetMap = new HashMap<>();
				sheetMap.put("id", sheet.getId());
				sheetMap.put("name", sheet.getSheetName());
				sheetMap.put("order", sheet.getSheetOrder());
				sheets.add(sheetMap);
			}
			
			res.put("isMultiSheet", true);
			res.put("sheets", sheets);
		} else {
			res.put("isMultiSheet", false);
		}
		
		res.put("jsStr", rp.getJsStr());
		res.put("cssStr", rp.getCssStr());
		res.put("rpName", rp.getName());
		res.put("jsonStr", rp.getJsonStrJson());
		return Result.OK(res);
	}

	/**
	 * 添加图表
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping("/addChart")
	public Result<?> addChart(@RequestParam(name="chartType") String chartType, HttpServletRequest request){
		// The chart JSON is built by the service from the chart type alone.
		JSONObject chartObj = jmReportDesignService.addChart(chartType);
		return Result.OK(chartObj);
	}
	/**
	 * 根据数据库名模糊查询数据表名称
	 *
	 * @param request
	 * @param dbKey
	 * @param tableName
	 * @param pageNo
	 * @param pageSize
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:loadTable")
	@PostMapping(value = "/queryTableName")
	public Result<?> searchTableName(HttpServletRequest request, @RequestParam("dbSource") String dbKey
			, @RequestParam("tableName") String tableName
			, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo
			, @RequestParam(name = "pageSize", defaultValue = "50") Integer pageSize){
		// The filtered list is paged in memory like loadTable.
		List<String> tableList = reportDbService.queryTableName(dbKey,tableName);
		// 手动分割list
		Map<Object,Object> objectMap = PaginationUtil.paginate(tableList,pageNo,pageSize);
		return Result.OK(objectMap);
	}
	/**
	 *查询数据库表字段信息
	 *
	 * @param request
	 * @param dbKey
	 * @param tableName
	 * @return
     */
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:design:loadTable")
	@PostMapping(value = "/queryTableFields")
	public Result<?> queryTableFields(HttpServletRequest request, @RequestParam("dbSource") String dbKey
			, @RequestParam("tableName") String tableName){

		// Field metadata is loaded directly from the datasource for the given table.
		List<Map<String, String>> fieldsList =  reportDbService.loadDsTableFields(dbKey,tableName);
		return Result.OK(fieldsList);
	}

	/**
	 * 查询用户已加工过的报表
	 *
	 * @param req
	 * @param reportId
	 * @param template
     * @return
     */
	@GetMapping("/getReportByUser")
	public Result<List<JimuReport>> getReportByUser(HttpServletRequest req,@RequestParam(name="reportId") String reportId,@RequestParam(name="template",required=false)  Integer template) {
		Result<List<JimuReport>> result = new Result<>();
		String username = "";
		// The user name filter applies only in "created" mode and only when getToken() finds a
		// token; the missing-account placeholder keeps it non-empty.
		if("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
			username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
		}
		String tenantId = "";
		// The tenant filter follows the same rule in tenant mode.
		if("tenant".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
		}
		List<JimuReport> list = jmReportDesignService.getReportByUser(
				username,
				reportId,
				tenantId,
				template);
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}
	/**
	 * 获取报表的所有图表信息
	 *
	 * @param reportId
	 * @param charId
	 * @return
	 */
	@GetMapping("/getReportChars")
	public Result<List<JSONObject>> getReportCharts(@RequestParam(name = "reportId") String reportId
			,@RequestParam(name = "charId",required = false) String charId) {
		List<JSONObject> list = new ArrayList<>();
		JimuReport report = jmReportDesignService.getById(reportId);
		if (report!=null){
			JSONObject jsonObject = report.getJsonStrJson();
			//获取图表集合数据
			Object chartList = jsonObject.get("chartList");
			// chartList is re-parsed from its string form; a report without it yields an empty
			// list.
			if (null!=chartList){
				JSONArray jsonArray = JSONArray.parseArray(chartList.toString());
				for (int i = 0; i < jsonArray.size(); i++) {
					//新建对象，为了装id和图表名称
					JSONObject charObject = new JSONObject();
					// Each chart contributes its layer_id and config.title.text; entries missing
					// either are skipped.
					Object layerId = jsonArray.getJSONObject(i).get("layer_id");
					Object config = jsonArray.getJSONObject(i).get("config");
					JSONObject configObject = JSONObject.parseObject(config.toString());
					JSONObject titleObject = configObject.getJSONObject("title");
					//图表名称
					Object text = titleObject.get("text");
					if (null!=text && null!=layerId){
						//如果图表名称不为空，并且图表名称id也不为空，则装入集合
						if (OkConvertUtils.isNotEmpty(charId)){
							//如果传进来的charId不为空，并且charId不等于当前的图表id则装入集合
							if (!charId.equals(layerId)){
								// With a charId given, the chart whose layer_id equals it is left
								// out, e.g. charId "c1" over charts c1 and c2 returns only c2.
								charObject.put("id",layerId);
								charObject.put("name",text);
								list.add(charObject);
							}
						}
						// Without a charId every titled chart is returned.
						if (OkConvertUtils.isEmpty(charId)){
							//如果传进来的charId为空装入集合
							charObject.put("id",layerId);
							charObject.put("name",text);
							list.add(charObject);
						}
					}
				}
			}
		}
		return Result.OK(list);
	}
	/**
	 * 根据报表id和图表id查询对应图表数据
	 *
	 * @param jsonObject
	 * @param req
	 * @return
	 */
	@PostMapping("/getCharData")
	public Result<JSONObject> getCharData(@RequestBody JSONObject jsonObject,HttpServletRequest req){
		String token = req.getParameter("X-Access-Token");
		//报表id
		String reportId = jsonObject.getString("reportId");
		//图表id
		String charId = jsonObject.getString("charId");
		//筛选参数
		String params = jsonObject.getString("params");
		// The token comes from the X-Access-Token query parameter; sheetId defaults to "".
		String sheetId = OkConvertUtils.getString(jsonObject.get("sheetId"),"");
		JSONObject charData = jmReportDesignService.getCharData(reportId,charId, params, token,sheetId);
		return Result.OK(charData);
	}

	/**
	 *验证token
	 *
	 * @param request
	 */
	@JimuNoLoginRequired
	@GetMapping("/verificationToken")
	public void  verifyToken(HttpServletRequest request){
		// The Boolean result is discarded; the call's only effect is whatever the token service
		// does.
		jimuTokenClient.verifyToken(request);
	}

	/**
	 * 导出PDF流
	 *
	 * @param request
	 * @param response
	 * @param exportAllObj
	 */
	@PostMapping("/exportPdfStream")
	public void exportPdfStream(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj ){
		Map<String, Object> mapReq = new HashMap<>(request.getParameterMap());
		boolean bol = mapReq.containsKey("token");
		if(bol){
			mapReq.remove("token");
		}
		String excelConfigId = exportAllObj.getString("excelConfigId");
		// 请求参数 body 里面的 queryParam 为查询参数
		JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
		// startTime is taken before the permit so the logged total includes waiting for it.
		long startTime = System.currentTimeMillis();
		// body 里面的 base64Arry 是前端 echarts 图给后台的图片
		JSONArray startBase64Arry = exportAllObj.getJSONArray("base64Arry");
		log.info("导出PDF开始，报表ID：{}，前端图表图片：{}张，请求体：{}KB",
				excelConfigId, startBase64Arry == null ? 0 : startBase64Arry.size(), request.getContentLengthLong() / 1024);
		boolean exportSuccess = false;
		long showEndTime = 0;
		JmExportConcurrencyLimiter.Permit permit = null;
		try {
			// The permit is acquired inside the try so the finally releases it whenever it was
			// obtained; failures propagate after logging.
			permit = exportLimiter.acquire("PDF", excelConfigId);
			Integer maxExportData = jmBaseConfig.resolveExportMaxDataRows();
			// The page size is forced to the configured export maximum and the page to 1, so one
			// call fetches all rows up to that limit.
			queryParam.put("pageSize", maxExportData);
			queryParam.put("pageNo",1);
			String sheetId = exportAllObj.getString("sheetId");
			Result<?> show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null, sheetId);
			JimuReport result = (JimuReport) show.getResult();
			showEndTime = System.currentTimeMillis();
			// More rows than the maximum aborts the export, e.g. a limit of 1000 with 1001 rows
			// throws.
			if(result.getJsonStrJson()!=null && result.getJsonStrJson().getJSONObject("rows")!=null && result.getJsonStrJson().getJSONObject("rows").size()>maxExportData){
				throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.exportPdfTooMany", "导出PDF失败，数据超过{0}条，请减少导出数据量！", maxExportData));
			}
			JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport)show.getResult(), queryParam);
			result.setJsonStrJson(jsonObject);
			String dpiString = request.getParameter("dpi");
			// DPI defaults to 96 and is overridden by the dpi parameter parsed as a float.
			float dpi = 96;
			if(OkConvertUtils.isNotEmpty(dpiString)){
				dpi = Float.parseFloat(dpiString);
			}
			JSONArray baseData = exportAllObj.getJSONArray("base64Arry");
			baseExportPdf.exportPdf(result, baseData, dpi, response,queryParam);
			exportSuccess = true;
		} finally {
			if (permit != null) {
				permit.close();
			}
			long endTime = System.currentTimeMillis();
			// -1 marks a timing as unknown when show never finished.
			long showCost = showEndTime > 0 ? showEndTime - startTime : -1;
			long pdfCost = showEndTime > 0 ? endTime - showEndTime : -1;
			log.info("导出PDF结束，报表ID：{}，结果：{}，总耗时：{}ms（取数渲染：{}ms，生成并写出PDF（含网络传输）：{}ms）",
					excelConfigId, exportSuccess ? "成功" : "失败", endTime - startTime, showCost, pdfCost);
		}
	}
	/**
	 * 获取联动图表等信息
	 *
	 * @param request
	 * @return
     */
	@GetMapping("/getLinkageChartInfo")
	public Result<Object> getLinkageInfo(HttpServletRequest request) {
		String reportId = request.getParameter("reportId");// 报表id
		String dbCode = request.getParameter("dbCode");//接收与图表绑定的数据集的dbcode
		String linkageDbCode = request.getParameter("linkageDbCode");//接收联动图表绑定的数据集的dbcode
		// Parameters come from the linked chart's dataset and fields from the source chart's
		// dataset, so the client can map one to the other.
		List<JmReportDbParam> paramList = jmReportDbParamService.queryParamByDbcode(reportId,linkageDbCode);//联动图表绑定的数据集参数
		List<JmReportDbField> fieldList = jmReportDbFieldService.queryFieldsByDbcode(reportId,dbCode);//被联动图表绑定的数据集字段

		Map<String,Object> map = new HashMap<>(5);
		map.put("paramList",paramList);
		map.put("fieldList",fieldList);

		return Result.OK(map);

	}

	/**
	 * Builds a map from each dataset code to its parameter list for the report.
	 */
	@GetMapping(value = "/getListReportDb")
	public Result<Map<String,Object>> getReportDbParams(@RequestParam(name="reportId")String reportId) {
		Map<String,Object> endMap = new HashMap<>(5);
		List<JmReportDb> list = reportDbService.getListReportDb(reportId);
		Map<String,List<JmReportDbParam>> rMap = new HashMap<>(5);
		Map<String,List<JmReportDbParam>> paramMap = new HashMap<>(5);
		for(JmReportDb reportDb:list) {
			List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
			paramMap.put(reportDb.getDbCode(), paramList);
		}

		endMap.put("reportDbParam",paramMap);
		return Result.OK(endMap);
	}
	/**
	 * 字典数据查询
	 *
	 * @param key
	 * @param text
	 * @param reportId
	 * @param paramSearch
	 * @param params
	 * @param pageNo
	 * @return
	 */
    @JimuSignature
	@GetMapping(value = "/dictCodeSearch")
	public Result<List<JmDictModel>> searchDictCode(@RequestParam(name = "key") String key,
			@RequestParam(name = "text") String text,
			@RequestParam(name = "reportId") String reportId,
			@RequestParam(name = "paramSearch") String paramSearch,
			@RequestParam(name = "params") String params,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo) {
		Result<List<JmDictModel>> result = new Result<>();
		List<JmReportDb> listReportDb = reportDbService.getListReportDb(reportId);
		jimuTokenClient.getUsername();
		// An empty key yields a null body.
		if(OkConvertUtils.isEmpty(key)){
			return null;
		}
		// key has the form "dbCode__name", e.g. "orders__status" gives ["orders","status"]; other
		// shapes match nothing.
		String[] keys = key.split("__");
		// The report owner is bound before any dictionary lookup in this request.
		jmReportDictService.bindReportOwner(jmReportDesignService.getById(reportId));
		for (JmReportDb reportDb : listReportDb) {
			if (keys.length == 2 && keys[0].equals(reportDb.getDbCode())) {
				List<JmReportDbField> dbFields = jmReportDbFieldService.getByDbId(reportDb.getId());
				// "false" searches the field dictionary; any other value searches the dataset
				// parameters; no match leaves a null body.
				if ("false".equals(paramSearch)) {
					for (JmReportDbField dbField : dbFields) {
						if (dbField.getFieldName().equals(keys[1])){
							List<JmDictModel> jmDictModels = jmReportDesignService.queryQueryDictList(reportDb, dbField, text, params, pageNo);
							result.setResult(jmDictModels);
							result.setSuccess(true);
							return result;
						}
					}
				}else {
					List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
					for (JmReportDbParam dbParam : paramList) {
						if (dbParam.getParamName().equals(keys[1])) {
							List<JmDictModel> jmDictModels = jmReportDictService.queryDictListByCode(dbParam.getDictCode()
									, keys[1]
									, text
									, reportDb.getDbSource()
									, dbParam.getExtJson()
									, pageNo
									, false);
							result.setResult(jmDictModels);
							result.setSuccess(true);
							return result;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * 查询所有数据源
	 *
	 * @param request
	 * @param pageNo
	 * @param pageSize
	 * @return
     */
	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:query")
	@GetMapping(value = "/getDataSourceByPage")
	public Result<?> getDataSourcePage(HttpServletRequest request,
							  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
							  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
							  @RequestParam(name = "name",required=false) String name){
		String userName = "";
		log.debug("获取数据源列表，Saas模式: "+jmBaseConfig.getSaasMode());
		// In "created" mode a request without a user name gets an error instead of an unfiltered
		// list.
		if("created".equals(jmBaseConfig.getSaasMode())) {
			userName = jimuTokenClient.getUsername(request);
			if(OkConvertUtils.isEmpty(userName)) {
				return Result.error(JimuI18nUtils.get("jm.api.noLoginUser", "当前无登录用户"));
			}
		}
		JmPage dataSouList = reportDbService.getDataSourceByPages(userName,pageNo,pageSize,name);
	    return Result.OK(dataSouList);
	}

	/**
	 * 分页查询可维护的数据源
	 * @param request
	 * @param pageNo
	 * @param pageSize
	 * @param name
	 * @param type
	 * @param keyword
	 * @return
	 */
	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:query")
	@GetMapping(value = "/getMaintainDataSourceByPage")
	public Result<?> getMaintainDataSourcePage(HttpServletRequest request,
									  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									  @RequestParam(name = "name",required=false) String name,
										   @RequestParam(name = "type",required=false) String type,
										   @RequestParam(name = "keyword",required=false) String keyword){
		String userName = "";
		// Same rule as getDataSourceByPage: in "created" mode the user name is required.
		if("created".equals(jmBaseConfig.getSaasMode())) {
			userName = jimuTokenClient.getUsername(request);
			if(OkConvertUtils.isEmpty(userName)) {
				return Result.error(JimuI18nUtils.get("jm.api.noLoginUser", "当前无登录用户"));
			}
		}
		JmPage dataSouList = reportDbService.getMaintainDataSourceByPages(userName,pageNo,pageSize,name, type, keyword);
		return Result.OK(dataSouList);
	}
	/**
	 * 根据ID查询数据源
	 *
	 * @param request
	 * @param id
	 * @return
     */

	@JimuSignature
	@RequiresRoles(value = {"admin", "lowdeveloper","dbadeveloper"},logical = Logical.OR)
	@RequiresPermissions("jmreport:datasource:query")
	@GetMapping(value = "/getDataSourceById")
	public Result<?> getDataSourceById(HttpServletRequest request, @RequestParam(name = "id") String id){
		JmReportDataSource sysDataSource = jmReportDbSourceService.selectById(id);
		log.info("获取数据源信息，id:{}，source:{}",id,sysDataSource);
		// Ownership is checked against creator or tenant depending on mode, with the placeholder
		// text when the value is missing.
		if("created".equals(jmBaseConfig.getSaasMode())) {
			String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
			if(!userName.equals(sysDataSource.getCreateBy())) {
				return Result.error(JimuI18nUtils.get("jm.api.saasOwnDataOnly", "开启了Saas模式：用户只能看自己的数据！"));
			}
		}else if("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
			if(!tenantId.equals(sysDataSource.getTenantId())) {
				return Result.error(JimuI18nUtils.get("jm.api.saasTenantDataOnly2", "开启了Saas模式：用户只能看所属租户的数据！"));
			}
		}
		// The password is blanked before returning; testConnection reloads it by id when it comes
		// back empty.
		if(sysDataSource != null){
			sysDataSource.setDbPassword("");
		}
		return Result.OK(sysDataSource);
	}

	/**
	 * The configuration JSON is returned as UTF-8 Base64 inside the result map; failures are
	 * returned as an error key with success still OK.
	 */
	@GetMapping(value = "/exportReportConfig")
	public @ResponseBody Result<Object> exportReportConfig(HttpServletRequest request,
											 @RequestParam(name = "id",required=true) String id) {
		checkSaasAccess(request, id);
		Map<String, Object> map = new HashMap<>(5);
		try {
			String configJsonString = jmReportDesignService.getExportReportConfigJsonString(id);
			byte[] arr=configJsonString.getBytes("utf-8");
			String fileBase= Base64.encodeBase64String(arr);
			map.put("file", fileBase);
			map.put("success", true);
		} catch (Exception e) {
			log.error("导出文件文件出错，e:{}", e);
			map.put("error", e.getMessage());
		}
		return Result.OK(map);
	}

	/**
	 * Report exceptions pass their message through; other failures get the generic import-failed
	 * text.
	 */
	@RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
	@RequiresPermissions("jmreport:design:save")
	@RequestMapping(value = "/importReportConfig", method = RequestMethod.POST)
	public Result<Object> importReportConfig(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
		try {
			String type = request.getParameter("type");
			jmReportDesignService.importReportJson(file, type);
			return Result.OK(JimuI18nUtils.get("jm.api.importSuccess", "导入成功！"));
		}catch (JimuReportException e) {
			log.error("导入文件文件出错，e:{}", e);
			return Result.error(e.getMessage());
		} catch (Exception e) {
			log.error("导入文件文件出错，e:{}", e);
			return Result.error(JimuI18nUtils.get("jm.api.importFail", "导入失败！"));
		}
	}

	/**
	 * 根据设计器生成模板；
	 * @param desformId
	 * @param desformCode
	 * @param regeneration
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@GetMapping(value = "/generateTemplateByDesign")
	public void generateTemplateByDesign(@RequestParam(value = "desformId", required = false) String desformId, @RequestParam(value = "desformCode", required = false) String desformCode
	,@RequestParam("regeneration") Boolean regeneration, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String baseUrl = JimuUtil.getBaseUrl();
		// A trailing slash is removed so the paths below join cleanly.
		if(baseUrl.endsWith("/")){
			baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
		}
		Map<String,Object> paramMap = new HashMap<>();
		// The caller's token is forwarded as X-Access-Token on both form service requests.
		paramMap.put("X-Access-Token",jimuTokenClient.getToken(request));
		String getDeformIdUrl;
		String getDeformByIdUrl;
		// A form id takes priority over a form code; ${id} and ${token} stay in the data URL for
		// the generate service to fill.
		if(OkConvertUtils.isNotEmpty(desformId)){
			getDeformIdUrl = baseUrl + "/desform/queryByIdOrCode?id="+desformId;
			getDeformByIdUrl = baseUrl + "/desform/api/v2/data/${desformId}/queryById?id=${id}&token=${token}".replace("${desformId}",desformId);
		}else{
			getDeformIdUrl = baseUrl + "/desform/queryByIdOrCode?desformCode="+desformCode;
			getDeformByIdUrl = baseUrl + "/desform/api/data/${desformCode}/queryById?id=${id}&token=${token}".replace("${desformCode}",desformCode);
		}
		ResponseEntity<String> idAndCodeEntity = HttpRequestUtil.exchange(getDeformIdUrl, paramMap, String.class);
		String idCode = idAndCodeEntity.getBody();
		JSONObject idCodeJson = JSONObject.parseObject(idCode, Feature.OrderedField);
		Boolean success = idCodeJson.getBoolean("success");
		// On success the canonical code and id from the response replace the request values before
		// the fields, including sub-tables, are fetched.
		if(success){
			desformCode = idCodeJson.getJSONObject("result").getString("desformCode");
			desformId = idCodeJson.getJSONObject("result").getString("id");
			//获取表单字段,包含子表
			String getFiledsUrl = baseUrl + "/desform/api/fields/"+desformCode+"?subTable=true";
			ResponseEntity<String> responseEntity = HttpRequestUtil.exchange(getFiledsUrl, paramMap, String.class);
			String body = responseEntity.getBody();
			//根据设计器生成模板
			Map<String, Object> map = desGenerateService.generateTemplateByDesign(getDeformByIdUrl,desformId,desformCode,body, baseUrl, regeneration);
			// The generated report id is used to redirect into the designer with the token and
			// tenant in the query string.
			String reportId = String.valueOf(map.get("excelConfigId"));
			//跳转到报表设计器查看
			response.sendRedirect(baseUrl+"/jmreport/index/"+reportId+"?token="+jimuTokenClient.getToken(request)+"&tenantId="+jimuTokenClient.getTenantId());
		}else{
			throw new JimuReportException(JimuI18nUtils.get("jm.api.genTemplateFail", "生成模板失败"));
		}
	}

	/**
	 * 根据Online表单生成模板
	 *
	 * @param onlineId
	 * @param regeneration 是否重新生成
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@GetMapping(value = "/generateTemplateByOnline")
	public void generateTemplateByOnline(@RequestParam("onlineId") String onlineId
			, @RequestParam("regeneration") Boolean regeneration, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String baseUrl = JimuUtil.getBaseUrl();
		if(baseUrl.endsWith("/")){
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		String token = jimuTokenClient.getToken(request);
		// 根据列表数据生成模板
		Map<String, Object> map = onlineGenerateService.generateTemplateByOnline(onlineId,baseUrl, regeneration);
		// The redirect matches generateTemplateByDesign, with the token read before generation.
		String reportId = String.valueOf(map.get("excelConfigId"));
		//跳转到报表设计器查看
		response.sendRedirect(baseUrl+"/jmreport/index/"+reportId+"?token="+token+"&tenantId="+jimuTokenClient.getTenantId());
	}

	/**
	 * 根据ID删除报表
	 * @param request
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/deleteReportById")
	public Result<?> deleteReportById(HttpServletRequest request,
											 @RequestParam(name = "id",required=true) String id) {
		// Unlike /delete this removes the row permanently, after the ownership check.
		saasModeSecurityUtil.rejectAccessSaasData(request,id);
		jmReportDesignService.deleteById(id);
		return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"), true);
	}
	/**
	 * 报表回收站还原
	 *
	 * @param request
	 * @param jmReportDb
	 * @return
	 */
	@PostMapping(value = "/revertReportById")
	public Result<?> revertReportById(HttpServletRequest request,
								  @RequestBody JmReportDb jmReportDb) {
		// The body is used only for its id, which must pass the ownership check.
		saasModeSecurityUtil.rejectAccessSaasData(request,jmReportDb.getId());
		JimuReport report = new JimuReport();
		report.setId(jmReportDb.getId());
		report.setDelFlag(DelFlagConstant.DELETED);
		jmReportDesignService.updateById(report);
		return Result.OK(JimuI18nUtils.get("jm.api.restoreSuccess", "还原成功!"), true);
	}

	/**
	 * 根据字段自动生成测试数据
	 *
	 * @param fieldJson 字段json
	 * @return /
	 */
	@PostMapping(value = "/generateTestData")
	public Result<List<Map<String, Object>>> generateTestData(@RequestBody String fieldJson) {
		// The service builds sample rows from the field JSON.
		List<Map<String, Object>> maps = jmReportDesignService.generateTestData(fieldJson);
		return Result.OK(maps);
	}

	/**
	 * 清空回收站
	 * @param request
	 * @return
	 */
	@RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
	@RequiresPermissions("jmreport:category:completelyDelete")
	@DeleteMapping(value = "/clearRecycleBin")
	public Result<String> clearRecycleBin(HttpServletRequest request) {
		// The request is passed on so the service can scope the clearing.
		jmReportDesignService.clearRecycleBin(request);
		return Result.OK(JimuI18nUtils.get("jm.api.clearRecycleBinSuccess", "清空回收站成功！"));
	}

	/**
	 * 获取数据源类型
	 *
	 * @param dbKey 数据源Id
	 * @return
	 */
	@GetMapping(value = "/getDataSourceType")
	public Result<String> getDataSourceType(@RequestParam(value = "dbKey", required = false) String dbKey) {
		String dbName;
		// An unknown key or a datasource without a type falls back to "mysql"; no key uses the
		// system database type; the name is lowercased, e.g. "MYSQL" gives "mysql".
		if (OkConvertUtils.isNotEmpty(dbKey)) {
			JmReportDataSource dataSource = jmReportDbSourceService.getById(dbKey);
			if (null != dataSource && OkConvertUtils.isNotEmpty(dataSource.getDbType())) {
				dbName = dataSource.getDbType();
			}else {
				dbName = "mysql";
			}
		} else {
			dbName = DatabaseUtil.getDatabaseType(); // 当前系统数据库类型
		}
		return Result.OK(dbName.toLowerCase());
	}


	/**
	 * 修改报表名称
	 *
	 * @param jimuReport
	 * @return
	 */
	@PostMapping(value = "/updateNameById")
	public Result<String> updateReportName(@RequestBody JimuReport jimuReport) {
		// The name update is delegated without any ownership check here.
		jmReportDesignService.updateNameById(jimuReport);
		return Result.OK("");
	}
	/**
	 * 根据初始值获取Multiple多选类型字典数据查询
	 * @param key
	 * @param reportId
	 * @param paramSearch
	 * @param intValue
	 * @return
	 */
	@GetMapping("/query/multiple/initValue")
	public Result<List<JmDictModel>> queryMultipleInitValue(@RequestParam(name = "key") String key,
													  @RequestParam(name = "reportId") String reportId,
													  @RequestParam(name = "paramSearch") String paramSearch,
													  @RequestParam(name = "intValue") String intValue) {
		// An empty initial value or key yields a null body before any lookup.
		if(OkConvertUtils.isEmpty(intValue)){
			return null;
		}
		Result<List<JmDictModel>> result = new Result<>();
		List<JmReportDb> listReportDb = reportDbService.getListReportDb(reportId);
		if(OkConvertUtils.isEmpty(key)){
			return null;
		}
		String[] keys = key.split("__");
		for (JmReportDb reportDb : listReportDb) {
			if (keys.length == 2 && keys[0].equals(reportDb.getDbCode())) {
				List<JmReportDbField> dbFields = jmReportDbFieldService.getByDbId(reportDb.getId());
				if ("false".equals(paramSearch)) {
					for (JmReportDbField dbField : dbFields) {
						if (dbField.getFieldName().equals(keys[1])){
							// The dictionary datasource is derived from the field's extJson, with
							// the dataset's datasource passed as the other input.
							String dictDbSource = JmReportUtil.getDictDbSource(dbField.getExtJson(), reportDb.getDbSource());
							List<JmDictModel> jmDictModels = jmReportDictService.queryDictListByInitValue(dbField.getDictCode(),dbField.getFieldName(),intValue,dictDbSource);
							result.setResult(jmDictModels);
							result.setSuccess(true);
							return result;
						}
					}
				}else {
					List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
					for (JmReportDbParam dbParam : paramList) {
						if (dbParam.getParamName().equals(keys[1])) {
							String dictDbSource = JmReportUtil.getDictDbSource(dbParam.getExtJson(), reportDb.getDbSource());
							List<JmDictModel> jmDictModels = jmReportDictService.queryDictListByInitValue(dbParam.getDictCode(),dbParam.getParamName(),intValue,dictDbSource);
							result.setResult(jmDictModels);
							result.setSuccess(true);
							return result;
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * 导出报表 zip 包
	 *
	 * @param request
	 * @param response
	 * @param exportParams
	 */
	@GetMapping(value = "/exportReport")
	public void exportReport(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = "exportParams") String exportParams, @RequestParam(name = "zipName", required = false) String zipName ) {
		// Token verification runs before the permit is taken; its Boolean result is not used.
		jimuTokenClient.verifyToken(request);
		try (JmExportConcurrencyLimiter.Permit permit = exportLimiter.acquire("批量(exportReport)", zipName)) {
			jmReportExportService.exportReport(response, request, exportParams, zipName);
		}
	}

 	/**
     * @description 导出Word
     * @param request
     * @param response
     * @param exportAllObj {
     *      "excelConfigId":"报表ID",
     *      "queryParam":"查询参数",
     *      "base64Arry": "前端echarts 图给后台的图片",
 	 *      "sheetId": "子sheet报表id",
     * }
     */
    @PostMapping("/export/word")
    public void exportWord(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) {
        // try-with-resources frees the permit even when the export throws.
        try (JmExportConcurrencyLimiter.Permit permit = exportLimiter.acquire("Word", exportAllObj.getString("excelConfigId"))) {
            buildWordExport(request, response, exportAllObj);
        }
    }

    private void buildWordExport(HttpServletRequest request, HttpServletResponse response, JSONObject exportAllObj) {
        log.info("===============进入，报表Word导出逻辑===============");
        Map<String, Object> mapReq = new HashMap<>(request.getParameterMap());
        boolean bol = mapReq.containsKey("token");
		if(bol){
			mapReq.remove("token");
		}
        String excelConfigId = exportAllObj.getString("excelConfigId");
        log.info("Word导出，报表数据，ID: {}",excelConfigId);
        // 请求参数 body 里面的 queryParam 为查询参数
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        // Like the PDF export, all rows up to the configured maximum are requested on page 1.
        Integer maxExportData = jmBaseConfig.resolveExportMaxDataRows();
		queryParam.put("pageSize", maxExportData);
		queryParam.put("pageNo",1);
		String sheetId = exportAllObj.getString("sheetId");
		Result<?> show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null, sheetId);
        JimuReport result = (JimuReport) show.getResult();
        // A null show result aborts with a localized error before any Word output is written.
        if(result == null) {
            log.error("Word导出失败，未找到报表数据，ID: {}", excelConfigId);
            throw new JimuReportException(JimuI18nUtils.get("jm.api.exportWordNoData", "导出word失败，未找到报表数据！"));
        }
        // More rows than the maximum throws, e.g. 1001 rows against a limit of 1000.
        if(result.getJsonStrJson()!=null && result.getJsonStrJson().getJSONObject("rows")!=null && result.getJsonStrJson().getJSONObject("rows").size()>maxExportData){
            int actualRows = result.getJsonStrJson().getJSONObject("rows").size();
            log.warn("Word导出数据量超限[{}]: {}条 > {}条", result.getName(), actualRows, maxExportData);
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.exportWordTooMany", "导出word失败，数据超过{0}条，请减少导出数据量！", maxExportData));
        }
        JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport)show.getResult(), queryParam);
        result.setJsonStrJson(jsonObject);
        String dpiString = request.getParameter("dpi");
        // DPI defaults to 96 and here is parsed as an integer, so "96.5" fails where the PDF
        // export accepts it.
        int dpi = 96;
        if(OkConvertUtils.isNotEmpty(dpiString)){
            dpi = Integer.parseInt(dpiString);
        }

        JSONArray layerData = exportAllObj.getJSONArray("base64Arry");
        try {
        	ExportHandler exportHandler = new WordExporter(result, dpi, layerData, queryParam);
            exportHandler.export(response, result.getName());
        } catch (IOException e) {
            log.error("Word导出IO异常[{}]: {}", result.getName(), e.getMessage(), e);
            // Export failures are logged and answered with status 500 instead of being rethrown.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } catch (Exception e) {
            log.error("Word导出异常[{}]: {}", result.getName(), e.getMessage(), e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

}
