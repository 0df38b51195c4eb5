/*
 * Spring MVC controller mounted at /jmreport that serves the online report designer. Page
 * endpoints fill a content map and pass it to renderTemplate, which adds request-wide values
 * (context path, token, tenant, the serialized base config) and hands the view name and map to
 * renderViewWithRenderer for output through DynamicInvoker. The JSON endpoints unpack parameters
 * or bodies and delegate to the injected services for report design, datasets, parameters, fields,
 * data sources, dictionaries, charts, uploads and Excel, PDF and Word export, wrapping outcomes in
 * Result. The saas mode string from JmReportBaseConfig ("created" or "tenant") decides whether
 * access checks and lookups compare the current user name or the tenant id. Besides the services,
 * the one shared state the controller writes is LocalCache, where testConnection keeps failure
 * counters per data source that expire after an hour.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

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
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.DesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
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
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.pdf.export.strategy.ExportStrategy;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportExtDataService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmDesTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.FileSecurityUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecg.modules.jmreport.secure.DynamicInvoker;
import org.jeecg.modules.jmreport.export.layout.WordExporter;
import org.jeecg.modules.jmreport.export.writer.ExportHandler;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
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
 * 在线Excel设计器
 *
 */

@RestController("designReportController")
@RequestMapping("/jmreport")
public class DesignReportController {

    private static final Logger log = LoggerFactory.getLogger(DesignReportController .class);

    @Value("classpath:static/jmreport/desreport_/js/config/excel.virtual.json")
    private Resource virtualJson;

    @Autowired
    private IJimuReportService jmReportDesignService;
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
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    /**
     * Not required, so the application starts without a NoSQL implementation, and resolved lazily;
     * only testConnection calls it, and only for data sources whose type is in the NO_SQL list.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;
    /**
     * Holds the connection-failure counters of testConnection, keyed by the data source's string
     * form, each entry living for one hour.
     */
    @Autowired
    private LocalCache localCache;
    @Autowired
    private ExportStrategy baseExportPdf;
    @Autowired
    private IJmDesTemplateGenerateService desGenerateService;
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

    /**
     * 共享报表
     */
    @Autowired
    private IJimuReportShareService jimuReportShareService;
    
    /**
     * 多sheet支持服务
     */
    @Autowired
    private IJimuReportSheetService jimuReportSheetService;

    /**
     * Body key that carries the dataset id for qurestApi and qurestSql; both remove it so the
     * remaining keys can be treated as query parameters.
     */
    private static final String apiSelectIdKey = "apiSelectId";


    /**
     * Renders demo.ftl with nothing but the shared values renderTemplate adds.
     */
    @RequestMapping("/demo")
    public void showDemoPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map content = new HashMap<String, Object>(5);
        renderTemplate(request, response, content, "jmreport/desreport/demo.ftl");
    }

    /**
     * 报表列表页面渲染方法
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @throws Exception 异常处理
     */
    @RequestMapping("/list")
    public void showReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug(" --- 进入报表设计器列表展示 --- ");
        Map content = new HashMap<String, Object>(5);
        // 当前用户角色
        String[] roles = jimuTokenClient.getRoles(request);
        // Roles are joined with commas for the template, e.g. ["admin","dev"] becomes "admin,dev";
        // with no roles the value is an empty string.
        if(null != roles && roles.length > 0){
            content.put("roleAuth",String.join(",",roles));
        }else{
            content.put("roleAuth","");
            // The noTokenImpl flag is set only when there are no roles and the token service is
            // not implemented, letting the page tell that case apart from a user who simply has no
            // roles.
            if(!jimuTokenClient.isTokenServiceImplemented()){
                content.put("noTokenImpl","true");
            }
        }
        renderTemplate(request, response, content, "jmreport/desreport/list.ftl");
    }

    /**
     * 创建或编辑Excel模板
     *
     * @param request
     * @param design
     * @return
     */
    @PostMapping(value = "/excelCreate")
    public Result<?> createExcelReport(HttpServletRequest request, @RequestBody JimuReport design){
        log.debug("============EXCEL模板创建/编辑==========");
        try {
            // The creator is taken from the current token and written onto the body before
            // excelCreate, so whatever createBy the client sent is overwritten.
            String userName = jimuTokenClient.getUsername(request);//获取当前登录用户
            design.setCreateBy(userName);
            design = jmReportDesignService.excelCreate(design);
        } catch (Exception e) {
            // Any failure in the service is turned into Result.error with the exception message
            // instead of propagating to the framework.
            log.error(e.getMessage(),e);
            return Result.error(e.getMessage());
        }
        return Result.OK(design);
    }

    @Deprecated
    @PostMapping(value = "/excelQueryName")
    public Result<?> queryExcelName(HttpServletRequest request, @RequestBody JimuReport design){
        // Ignores the request and body and always answers with an empty success result.
        return Result.OK();
    }

    /**
     * 增强报表
     * @param request
     * @param json
     * @return
     */
    @PostMapping(value = "/editEnhance")
    public Result<?> enhanceReport(HttpServletRequest request, @RequestBody JSONObject json){
       // No try/catch here, so any exception from editEnhance reaches the framework's error
       // handling rather than a Result.error.
       JimuReport report = jmReportDesignService.editEnhance(json);
        return Result.OK(report);
    }

    /**
     * 查询所有的Excel文件
     *
     * @param name
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @GetMapping(value = "/excelQuery")
    public Result<?> queryExcelReports(@RequestParam(name = "reportType", required = false) String reportType,
                                       @RequestParam(name = "name", required = false) String name,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest request) {
        log.debug("============EXCEL模板查询==========");
        // Same service call as /query/report/folder; the trailing false asks for reports, while
        // the folder endpoint passes true.
        return jmReportDesignService.excelQuery(reportType, name, request, pageNo, pageSize, false);
    }
    /**
     * 查询所有的报表模版
     *
     * @param name
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @JimuNoLoginRequired
    @GetMapping(value = "/excelQueryByTemplate")
    public Result<?> queryExcelTemplates(@RequestParam(name = "reportType", required = false) String reportType,
                                   @RequestParam(name = "name") String name,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest request) {
        // Unlike excelQuery this endpoint carries JimuNoLoginRequired and makes name a required
        // parameter; the trailing false again selects reports rather than folders.
        return jmReportDesignService.excelQueryByTemplate(reportType, name, request, pageNo, pageSize, false);
    }

    /**
     * 查询所有的Excel文件的文件夹
     *
     * @param name
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @GetMapping(value = "/query/report/folder")
    public Result<?> queryReportFolders(@RequestParam(name = "reportType", required = false) String reportType,
                                       @RequestParam(name = "name", required = false) String name,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest request) {
        log.debug("============EXCEL模板查询==========");
        // Passes true as the last argument so the service returns folders instead of reports.
        return jmReportDesignService.excelQuery(reportType, name, request, pageNo, pageSize, true);
    }

    /**
     * 查询所有的Excel文件的文件夹模版
     * @param name
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @JimuNoLoginRequired
    @GetMapping(value = "/query/report/folder/template")
    public Result<?> queryReportFolderTemplates(@RequestParam(name = "reportType", required = false) String reportType,
                                        @RequestParam(name = "name") String name,
                                        @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                        @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                        HttpServletRequest request) {
        // Folder variant of excelQueryByTemplate: identical parameters with the last flag set to
        // true.
        return jmReportDesignService.excelQueryByTemplate(reportType, name, request, pageNo, pageSize, true);
    }

    /**
     * 获取当前登录人信息
     *
     * @param request
     * @return
     */
    @GetMapping(value = "/userinfo")
    public Result<?> getUserInfo(HttpServletRequest request) {
        // The user name is stored in the message of an inner Result, which is then wrapped as the
        // result of the outer one, so the client reads it at result.message.
        Result result = Result.OK();
        String userName = jimuTokenClient.getUsername(request);//获取当前登录用户
        result.setMessage(userName);
        return Result.OK(result);
    }

    /**
     * Carries no request mapping of its own; it renders index.ftl without an id, relying on
     * renderTemplate for the shared values.
     */
    public void showDesignerPage(HttpServletRequest request,  HttpServletResponse response) throws Exception {
        log.debug(" --- 进入报表设计器 --- ");
        Map content = new HashMap<String, Object>(5);
        renderTemplate(request, response, content, "jmreport/desreport/index.ftl");
    }


    /**
     * 打开报表设计
     *
     * @param id       id
     * @param request  request
     * @param response response
     * @throws Exception
     */
    @RequestMapping(value = "/index/{id}")
    public void showDesignerById(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug(" --- 进入报表设计器 --- ");
        Map content = new HashMap<String, Object>(5);
        // The id is put only when present, so the template sees no id key for an empty path
        // variable.
        if (OkConvertUtils.isNotEmpty(id)) {
            content.put("id", id);
        }

        String path = "jmreport/desreport/index.ftl";
        log.debug("进入设计器页面，Saas模式: " + this.jmBaseConfig.getSaasMode());
        // The report is loaded before the access checks; when it is null both checks below leave
        // the path unchanged and the designer page is rendered.
        JimuReport report = jmReportDesignService.getById(id);
        //判断是否为自定义nginx路径
        String customPrePath = jmBaseConfig.getCustomPrePath();
        // A configured prefix is given a leading slash, e.g. "report" becomes "/report", so the
        // denied path below reads "/report/jmreport/desreport/authority.ftl".
        if(OkConvertUtils.isNotEmpty(customPrePath)){
            if(!customPrePath.startsWith("/")){
                customPrePath = "/" + customPrePath;
            }
        }

        //允许设计和查看者权限 saas模式
        boolean allowDesignAndView = jmReportDesignService.izAllowDesignAndView(request);

        // In created mode, a user without design-and-view rights who is not the report's creator
        // gets the authority page; a missing user name falls back to a fixed placeholder so
        // equals() is never called on null.
        if ("created".equals(this.jmBaseConfig.getSaasMode()) && !allowDesignAndView){
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(request),"获取不到用户账号");
            if(null != report && !username.equals(report.getCreateBy())){
                path = "jmreport/desreport/authority.ftl";
                if(OkConvertUtils.isNotEmpty(customPrePath)){
                    path = customPrePath + "/" + path;
                }
            }
        }
        // Tenant mode applies the same rule by comparing the current tenant id with the report's
        // tenant id, again with a placeholder when no tenant id is available.
        if ("tenant".equals(this.jmBaseConfig.getSaasMode()) && !allowDesignAndView){
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
            if(null != report && !tenantId.equals(report.getTenantId())){
                path = "jmreport/desreport/authority.ftl";
                if(OkConvertUtils.isNotEmpty(customPrePath)){
                    path = customPrePath + "/" + path;
                }
            }
        }
        // The chosen path is either the designer template or the authority template, optionally
        // prefixed by customPrePath.
        renderTemplate(request, response, content, path);
    }

    /**
     * 访问报表
     *
     * @param id       id
     * @param request  request
     * @param response response
     * @throws Exception
     */
    @RequestMapping(value = {"/view/{id}", "view/{id}/{type}/{jmRecordId}"})
    public void showViewReport(@PathVariable("id") String id,
                               @PathVariable(value = "type", required = false) String type,
                               @PathVariable(value = "jmRecordId", required = false) String jmRecordId,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        Map content = new HashMap<String, Object>(5);
        if (OkConvertUtils.isNotEmpty(id)) {
            content.put("id", id);
        }
        // When the request limit check fails the method answers 429 and renders the error page
        // without looking up the report.
        boolean izOpenReqLimit = JmReportUtil.checkRequestLimit(request);
        if (!izOpenReqLimit) {
            response.setStatus(429);
            // The message text is kept Base64-encoded in the source and decoded as UTF-8 before
            // being handed to the error template.
            String decodedString = new String(Base64.getDecoder().decode("VG9vIG1hbnkgcmVxdWVzdHPvvIxQbGVhc2UgdXBncmFkZSB0aGUgY29tbWVyY2lhbCB2ZXJzaW9u77yB"), StandardCharsets.UTF_8);
            content.put("message",decodedString);
            renderTemplate(request, response, content, "jmreport/desreport/error.ftl");
            // Returning here matters: the error page is already rendered, so no second template
            // may be written to the response.
            return;
        }
        JimuReport jimuReport = jmReportDesignService.getById(id);
        String shareToken = "";
        // jmLink is Base64 text of the form "token||other"; only a split on the literal "||"
        // giving exactly two parts yields a share token, e.g. "abc||xyz" gives "abc", while "abc"
        // alone or three parts leave it empty.
        String link = request.getParameter("jmLink");
        if(OkConvertUtils.isNotEmpty(link)){
            byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(link);
            String str = new String(bytes, StandardCharsets.UTF_8);
            String[] split = str.split("\\|\\|");
            if(ArrayUtils.isNotEmpty(split) && split.length == 2){
                shareToken = split[0];
            }
        }
        //模板报表、分享链接及允许查看时不校验权限
        boolean izAllowView = jmReportDesignService.izAllowView(request);
        // Reports flagged with TEMPLATE_FLAG_1 skip the check; for all others (including a null
        // report) rejectAccessSaasData runs only when there is no share token and izAllowView is
        // false.
        if( null == jimuReport || !JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())){
            if(OkConvertUtils.isEmpty(shareToken) && !izAllowView){
                saasModeSecurityUtil.rejectAccessSaasData(request,id);
            }
        }
        content.put("shareToken",shareToken);

        // Token and tenant are put here from the request; renderTemplate later puts them again
        // when non-empty.
        content.put("token",jimuTokenClient.getToken(request));
        content.put("tenantId",jimuTokenClient.getTenantId());
        // Custom API headers are flattened to one value per name, serialized to JSON and
        // Base64-encoded so the template receives a single string, e.g. {"X-Key":"v"} as the
        // Base64 text of that JSON.
        HttpHeaders httpHeaders = jimuTokenClient.customApiHeader();
        if (OkConvertUtils.isNotEmpty(httpHeaders)) {
            Map<String, String> headerMap = httpHeaders.toSingleValueMap();
            String customHeaderJsonStr = JSONObject.toJSONString(headerMap);
            content.put("customApiHeader", org.apache.commons.codec.binary.Base64.encodeBase64String(customHeaderJsonStr.getBytes(StandardCharsets.UTF_8)));
        }
        // "0" marks a normal view; the shared-view endpoint renders the same template with "1".
        content.put("shareView","0");
        content.put("enableSaveAsOpen", this.jmBaseConfig.getEnableSaveAsOpen());
        // exportTimeout is only passed when configured, and as a string.
        if (OkConvertUtils.isNotEmpty(this.jmBaseConfig.getExportTimeout())) {
            content.put("exportTimeout", this.jmBaseConfig.getExportTimeout().toString());
        }
        if (OkConvertUtils.isNotEmpty(type)) {
            content.put("pageType", type);
        }
        if (OkConvertUtils.isNotEmpty(jmRecordId)) {
            // A record id that AesCryptoUtil reports as Base64 is decoded to UTF-8 text; any other
            // value is used as given.
            if (AesCryptoUtil.isBase64(jmRecordId)) {
                byte[] decodeDataId = org.apache.commons.codec.binary.Base64.decodeBase64(jmRecordId);
                jmRecordId = new String(decodeDataId, StandardCharsets.UTF_8);
            }
            content.put("jmRecordId", jmRecordId);
        }

        // reportName is always present in the map, empty when the report was not found.
        if(jimuReport != null){
            content.put("reportName", jimuReport.getName());
        }else{
            content.put("reportName", "");
        }
        renderTemplate(request, response, content, "jmreport/desreport/view.ftl");
    }

    /**
     * 分享-访问报表
     *
     * @param id       id
     * @param request  request
     * @throws Exception
     */
    @RequestMapping(value = {"/shareView/{id}", "/shareView/{id}/{type}/{jmRecordId}"})
    public void showSharedView(@PathVariable("id") String id,
                               @PathVariable(value = "type", required = false) String type,
                               @PathVariable(value = "jmRecordId", required = false) String jmRecordId,
                               HttpServletResponse response,
                               HttpServletRequest request) throws Exception {
        Map content = new HashMap<String, Object>(5);
        if (OkConvertUtils.isNotEmpty(id)) {
            content.put("id", id);
        }

        content.put("shareView","1");

        //处理分享访问的权限校验
        jimuReportShareService.processShareView(id, request, response);

        // The share token here comes from a plain shareToken query parameter, not from a decoded
        // jmLink as in the normal view.
        String shareToken = "";
        if (OkConvertUtils.isNotEmpty(request.getParameter("shareToken"))) {
            shareToken = request.getParameter("shareToken");
        }
        content.put("shareToken", shareToken);
        content.put("token",jimuTokenClient.getToken(request));
        content.put("tenantId",jimuTokenClient.getTenantId());
        content.put("enableSaveAsOpen", this.jmBaseConfig.getEnableSaveAsOpen());

        if (OkConvertUtils.isNotEmpty(type)) {
            content.put("pageType", type);
        }
        if (OkConvertUtils.isNotEmpty(jmRecordId)) {
            if (AesCryptoUtil.isBase64(jmRecordId)) {
                byte[] decodeDataId = org.apache.commons.codec.binary.Base64.decodeBase64(jmRecordId);
                jmRecordId = new String(decodeDataId, StandardCharsets.UTF_8);
            }
            content.put("jmRecordId", jmRecordId);
        }

        // No report is loaded on this path, so the name is always empty.
        content.put("reportName", "");
        renderTemplate(request, response, content, "jmreport/desreport/view.ftl");
    }

    /**
     * 报表分组预览页面
     * 用于显示同一分组下的多个报表
     *
     * @param request 任意HTTP请求对象，可以通过参数 id 传递分组ID
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/group/view")
    public void showReportGroupView(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        log.debug(" --- 进入报表分组预览界面 --- ");

        Map content = new HashMap<String, Object>(5);
        content.put("token", jimuTokenClient.getToken(request));
        content.put("tenantId", jimuTokenClient.getTenantId());

        // 获取报表列表数据
        List<Map<String, Object>> reportList = new ArrayList<>();

        // 1. 获取分组ID参数（从请求中获取）
        String groupId = request.getParameter("id");

        // 2. 如果有分组ID，从数据库获取分组信息
        if (OkConvertUtils.isNotEmpty(groupId)) {
            // The group is a row of the extension table whose dataValue is a JSON array like
            // [{"reportId":"r1","params":{"a":1}}]; each entry with a reportId becomes one entry
            // of the list.
            try {
                // 通过扩展表查询分组信息
                JimuReportExtData reportGroup = jimuReportExtDataService.getById(groupId);
                // 分组信息不为空，且数据值不为空
                if (reportGroup != null && OkConvertUtils.isNotEmpty(reportGroup.getDataValue())) {
                    // A dataValue that is not a JSON array throws here and lands in the outer
                    // catch, leaving the list empty so the fallback below is used.
                    JSONArray reportDataArray = JSONArray.parseArray(reportGroup.getDataValue());
                    for (int i = 0; i < reportDataArray.size(); i++) {
                        JSONObject reportData = reportDataArray.getJSONObject(i);
                        // 3. 从分组信息中获取报表ID列表
                        if (reportData != null && reportData.containsKey("reportId")) {
                            // Entries without a reportId key or with an empty id are skipped
                            // silently.
                            String reportId = reportData.getString("reportId");
                            // 4. 根据报表ID获取报表配置信息
                            if (OkConvertUtils.isNotEmpty(reportId)) {
                                // Each lookup has its own try/catch so one failing report only
                                // logs a warning and the rest of the group still loads.
                                try {
                                    JimuReport report = jmReportDesignService.getById(reportId);
                                    if (report != null) {
                                        Map<String, Object> reportMap = new HashMap<>(5);
                                        reportMap.put("id", reportId);
                                        reportMap.put("name", report.getName());
                                        // 处理参数
                                        if (reportData.containsKey("params")) {
                                            JSONObject params = reportData.getJSONObject("params");
                                            // params is copied only when it is a non-empty object,
                                            // so reports without parameters carry just id and
                                            // name.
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
                // A failure of the whole group lookup is logged and the list keeps whatever was
                // added before the failure.
                log.warn("获取报表组信息失败，groupId: " + groupId, e);
            }
        }

        // 5. 如果分组报表列表为空，使用默认的两个报表ID进行示例
        if (reportList.isEmpty()) {
            // When no report resolved (no id, unknown group, bad JSON or all ids missing) two
            // fixed report ids are used instead; ids that do not exist are skipped, so the list
            // can still end up empty.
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

        // The list is passed as a JSON string, e.g. [{"id":"r1","name":"Sales"}], not as a Java
        // list.
        content.put("reportList", JSON.toJSONString(reportList));
        renderTemplate(request, response, content, "jmreport/desreport/groupView.ftl");
    }


    @PostMapping(value = "/addViewCount/{id}")
    public Result<?> addViewCount(@PathVariable("id") String id) {
        // Reports true only when the service reports at least one updated row; an unknown id gives
        // 0 and therefore false.
        Integer updatedRows = jmReportDesignService.updateViewCount(id);
        boolean result = false;
        if (updatedRows > 0) {
            result = true;
        }
        return Result.OK("", result);
    }


    /**
     * 判断是否需要显示报表参数
     * @return List
     */
    @GetMapping(value = "/checkParam/{id}")
    public Result<List<JmReportDbParam>> checkReportParams(@PathVariable(name = "id") String id) {
        // An empty or null parameter list gives success false with no message; the flag is a
        // signal that no parameter form is needed, not an error.
        Result<List<JmReportDbParam>> res = new Result<>();
        List<JmReportDbParam> ls = jmReportDesignService.queryReportParam(id);
        if (ls != null && ls.size() != 0) {
            res.setSuccess(true);
            res.setResult(ls);
        } else {
            res.setSuccess(false);
        }
        return res;
    }


    /**
     * 构造报表，显示数据
     * @param id
     * @param request
     * @return
     */
    @GetMapping(value = "/show")
    public Result<?> showReport(@RequestParam(name = "id") String id,
                                HttpServletRequest request) {
        // params is passed as the raw query string value; the third argument of show is null on
        // this path and sheetId selects a sheet of a multi-sheet report.
        String params = request.getParameter("params");
        String sheetId = request.getParameter("sheetId");//多sheet支持
        try {
            return this.jmReportDesignService.show(id, params, null, sheetId);
        }catch (Exception e){
            // Exceptions from show are logged and returned as Result.error carrying the exception
            // message.
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
    }

    /**
     * 构造报表(增加json数据源，兼容填报)
     * 显示数据
     * @param jsonObject
     * @param request
     * @return
     */
    @PostMapping(value = "/show")
    public Result<?> showReportByJson(@RequestBody JSONObject jsonObject,
                                HttpServletRequest request) {
        // The POST variant takes id, sheetId and params from the JSON body; the whole body is
        // later given to fillInRender for form-fill data.
        String id = jsonObject.getString("id");
        String sheetId = jsonObject.getString("sheetId");//多sheet支持
        try {
            String params = jsonObject.getString("params");
            Result showResp = this.jmReportDesignService.show(id, params, null, sheetId);
            // The result is assumed to be a JimuReport; fillInRender's output replaces its JSON
            // only when non-empty, and because the report is changed in place the original
            // showResp carries the change.
            JimuReport report = (JimuReport) showResp.getResult();
            JSONObject jsonStrJson = jmReportFormService.fillInRender(report, jsonObject);
            if (OkConvertUtils.isNotEmpty(jsonStrJson)) {
                report.setJsonStrJson(jsonStrJson);
            }
            return showResp;
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
    }

    /**
     * 保存excel json数据,保存excel json定义数据
     *
     * @param json
     * @param request
     * @return
     */
    @PostMapping(value = "/save")
    public Result<?> saveReport(HttpServletRequest request, @RequestBody JSONObject json) {
        try {
            // The service receives the request as well, so it can read the current user itself.
            JimuReport design = jmReportDesignService.saveReport(json, request);
            return Result.OK(design);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // When the exception carries no message the client gets the fixed fallback text
            // instead of null.
            return Result.error(OkConvertUtils.getString(e.getMessage(),"保存失败！"));
        }
    }

    /**
     * 获取json数据
     *
     * @param request
     * @param id
     * @return
     */
    @GetMapping(value = "/get/{id}")
    public Result<?> getReportDesign(HttpServletRequest request, @PathVariable("id") String id) {
        log.debug("============EXCEL JSON数据查询==========");
        // A missing id yields Result.OK with a null result rather than an error.
        JimuReport design = jmReportDesignService.getById(id);

        // 如果是多sheet报表，获取所有子sheet信息
        if (design != null && jimuReportSheetService.isMultiSheet(design)) {
            // For multi-sheet reports a light list of {id, name, order} maps is attached;
            // single-sheet reports are returned unchanged.
            List<JimuReportSheet> sheetInfos = jimuReportSheetService.getAllSheets(design);
            
            // 构建简化的sheet信息列表
            List<Map<String, Object>> sheets = new ArrayList<>();
            for (JimuReportSheet sheet : sheetInfos) {
                Map<String, Object> sheetMap = new HashMap<>();
                sheetMap.put("id", sheet.getId());
                sheetMap.put("name", sheet.getSheetName());
                sheetMap.put("order", sheet.getSheetOrder());
                sheets.add(sheetMap);
            }
            
            design.setSheets(sheets);
        }

        return Result.OK(design);
    }

    /**
     * 模拟图表数据，饼图
     *
     * @param
     * @return
     */
    @GetMapping(value = "/mockPieData")
    public Result<?> mockPieData() {
        log.debug("============模拟图表数据==========");
        List<Object> ls = new ArrayList<>();
        String[] typeArray = new String[]{"IE", "Safari", "Firefox", "Opera", "Chrome"};
        // 产生[100-2000]随机数
        Random rd = new Random();
        // Produces one pie slice per label, five in all.
        for (String type : typeArray) {
            Map<String, Object> pieItem = new HashMap<String, Object>(5);
            pieItem.put("name", type);
            // nextInt(1901) returns 0 to 1900, so adding 100 gives values from 100 to 2000
            // inclusive.
            pieItem.put("value", rd.nextInt(1901) + 100);
            ls.add(pieItem);
        }
        return Result.OK(ls);
    }

    @GetMapping(value = "/mockChartData")
    public Result<?> mockChartData() {
        log.debug("============模拟图表数据2==========");
        List<Object> ls = new ArrayList<>();
        String[] typeArray = new String[]{"邮件营销", "联盟广告", "视频广告", "直接访问", "搜索引擎"};
        // 产生[100-2000]随机数
        Random rd = new Random();
        // 模拟数据个数
        int mockSize = 7;
        // Produces five series, each with seven random values in the same 100 to 2000 range.
        for (String type : typeArray) {
            Map<String, Object> seriesItem = new HashMap<String, Object>(5);
            seriesItem.put("name", type);
            List<Object> numLs = new ArrayList<>();
            for (int i=0; i<mockSize; i++) {
                numLs.add(rd.nextInt(1901) + 100);
            }
            seriesItem.put("data", numLs);
            ls.add(seriesItem);
        }
        return Result.OK(ls);
    }

    /**
     * 获取首页报表数量和表单数量
     * @return
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount(){
        // On JimuReportException or SQLException only a warning is logged and the Result goes out
        // with its default flags and a null result; other exceptions propagate.
        Result result = new Result<>();
        try{
            Map map = new HashMap<String, Object>(5);
            // tableCount comes from the data source service and reportCount from the report
            // service, both placed under fixed keys.
            Integer tableCount = jmReportDbSourceService.getTableNum();
            Integer reportCount = jmReportDesignService.getCount();
            map.put("tableCount", tableCount);
            map.put("reportCount", reportCount);
            result.setResult(map);
            result.setSuccess(true);
        }catch (JimuReportException e){
            log.warn(e.getMessage(), e);
        }catch (SQLException e){
            log.warn(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 上传文件
     *
     * @param request
     * @param response
     * @return
     */
    @PostMapping(value = "/upload")
    public Result<?> uploadFile(HttpServletRequest request, HttpServletResponse response) {
        Result<String> result = new Result<>();
        try {
            // The cast requires a multipart request; a plain request throws ClassCastException,
            // which the generic catch turns into success false.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile multipartFile = multipartRequest.getFile("file");
            // 校验上传文件
            FileSecurityUtil.verifyUploadFile(multipartFile);

            // A bizType parameter overrides the configured upload type for this one call.
            String bizType = request.getParameter("bizType");
            if (OkConvertUtils.isEmpty(bizType)) {
                bizType = jimuReportUploadConfig.getUploadType();
            }
            String url = "";
            log.debug("文件上传开始------------------------------uploadType  " + bizType);
            // "alioss" and "minio" store under "jimureport/images", "local" uses the file handler
            // under "jimureport"; any other value skips storage and the response carries an empty
            // url with success true.
            if ("alioss".equals(bizType)) {
                log.debug("进入OSS方法----->CommonConstant.UPLOAD_TYPE_OSS  alioss");
                url = OssUploader.upload(multipartFile,"jimureport/images");
            }
            else if ("minio".equals(bizType)) {
                log.debug("进入MINIO方法----->CommonConstant.UPLOAD_TYPE_MINIO  minio");
                url = MinioUploader.upload(multipartFile,"jimureport/images");
            }
            else if("local".equals(bizType)){
                log.debug("进入LOCAL方法----->CommonConstant.UPLOAD_TYPE_LOCAL local");
                url = jimuFileUploadHandler.upload(multipartFile, "jimureport");
            }
            log.debug("文件上传结束------------------------------返回url", url);
            result.setMessage(url);
            result.setSuccess(true);
        }catch (JimuReportException jm){
            //上传文件根据异常区分提示
            throw jm;
        }catch (Exception e){
            // Failures other than JimuReportException are swallowed and reported as success false
            // with an empty message; JimuReportException is rethrown so its specific message
            // reaches the caller.
            result.setSuccess(false);
            result.setMessage("");
            log.error(e.getMessage(), e);
        }
        return result;
    }


    @JimuNoLoginRequired
    @CrossOrigin
    @GetMapping(value = "/img/**")
    public void showImage(HttpServletRequest request, HttpServletResponse response) {
        // The content type is always image/jpeg, whatever the file's real format.
        response.setContentType("image/jpeg;charset=utf-8");
        String imgPath = getImagePath(request);
        try {
            // The path is URL-decoded once; when decoding fails the error is logged and the
            // still-encoded path is used.
            imgPath = URLDecoder.decode(imgPath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error("图片地址["+ imgPath+"]decode失败", e.getMessage());
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // ".." sequences are removed and one trailing comma is stripped, e.g. "a/b.png,"
            // becomes "a/b.png", before verifyPath is applied.
            imgPath = imgPath.replace("..","");
            if (imgPath.endsWith(",")) {
                imgPath = imgPath.substring(0, imgPath.length() - 1);
            }
            FileSecurityUtil.verifyPath(imgPath);

            // A leading "/jmreport/img" or "jmreport/img" prefix (substring(1) drops the slash) is
            // removed, e.g. "jmreport/img/x.png" becomes "/x.png".
            if (imgPath.startsWith("/jmreport/img")) {
                imgPath = imgPath.replaceFirst("/jmreport/img","");
            } else if (imgPath.startsWith("/jmreport/img".substring((1)))) {
                imgPath = imgPath.replaceFirst("/jmreport/img".substring((1)),"");
            }
            // The path is resolved against the configured upload root.
            String localPath = jimuReportUploadConfig.getPath().getUpload();
            String imgurl = "";
            // A path that starts with "/" is appended directly, others get File.separator, e.g.
            // root "/data/up" with "x.png" gives "/data/up/x.png" on Unix.
            if (imgPath.startsWith("/")) {
                imgurl = localPath + imgPath;
            } else {
                imgurl = localPath + File.separator + imgPath;
            }
            inputStream = new BufferedInputStream(new FileInputStream(imgurl));
            outputStream = response.getOutputStream();
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            response.flushBuffer();
        } catch (IOException e) {
            // A missing file surfaces here as FileNotFoundException; the error is logged and the
            // buffer flushed, so the client receives whatever was written, possibly nothing.
            log.error("预览图片失败" + e.getMessage(), e);
            try {
                response.flushBuffer();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }finally {
            //关闭流
            if(inputStream!=null){
                // Both streams are closed in finally, each in its own try so a failure closing one
                // still closes the other.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(),e);
                }
            }
            if(outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(),e);
                }
            }
        }
    }

    private String readFileToString(File file) {
        Scanner scanner = null;
        StringBuilder buffer = new StringBuilder();
        try {
            scanner = new Scanner(file, "utf-8");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                buffer.append(line);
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
     * 自定义模板渲染方法
     * @param request HTTP请求对象，用于获取请求上下文和令牌信息
     * @param response HTTP响应对象，用于渲染模板输出
     * @param content 模板渲染所需的数据内容Map
     * @param viewName 模板视图名称，相对于模板根目录的路径
     * @throws Exception 异常处理，包括模板渲染异常和其他运行时异常
     */
    private void renderTemplate(HttpServletRequest request, HttpServletResponse response, Map content, String viewName) throws Exception {
        // Building the shared values is wrapped so that a failure is logged and the page is still
        // rendered.
        try {
            log.debug(" JmReport Base Config JSON : {}",this.jmBaseConfig);
            // base is the servlet context path, used by templates to build URLs.
            content.put("base", request.getContextPath());
            // token and tenantId are only written when non-empty, so they overwrite values a
            // caller already put only with a real value.
            if (this.jimuTokenClient != null && !StringUtils.isEmpty(this.jimuTokenClient.getToken(request))) {
                content.put("token", this.jimuTokenClient.getToken(request));
            }
            if (this.jimuTokenClient != null && !StringUtils.isEmpty(this.jimuTokenClient.getTenantId())) {
                content.put("tenantId", this.jimuTokenClient.getTenantId());
            }
            // customPrePath is read from a request attribute and defaults to an empty string.
            content.put("customPrePath",OkConvertUtils.getString(request.getAttribute("customPrePath"),""));
            // The whole base config is serialized to JSON for the page, so every field of
            // JmReportBaseConfig becomes visible to the template.
            content.put("reportConfig", JSON.toJSONString(this.jmBaseConfig));
            // request.getSession() with no argument creates a session when none exists, so this
            // check can start a session.
            if(null!=request.getSession() && OkConvertUtils.isNotEmpty(request.getSession().getAttribute("loginFrom"))){
                content.put("loginFrom", request.getSession().getAttribute("loginFrom"));
            }
        } catch (Exception e) {
            // The exception message is placed under "message", where templates can show it.
            log.error(e.getMessage(), e);
            content.put("message", e.getMessage());
        }
        // Rendering always runs, even after a failure while collecting the shared values.
        renderViewWithRenderer(request, response, viewName, content);
    }

    /**
     * Output goes through DynamicInvoker rather than a direct renderer call.
     */
    private void renderViewWithRenderer(HttpServletRequest request, HttpServletResponse response, String viewName, Map content) throws Exception {
        // The array order request, response, view name, content is the argument order passed to
        // the invoked "view" method.
        Object[] os = {request, response, viewName, content};
        // The target is named by the two string identifiers and the method name "view".
        DynamicInvoker.getInstance().invokeMethod("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMuYmFyX3ZmX3NldHRpbmc=",
                "Y29tbW9uLnV0aWwuVmlld0ZyZWVtYXJrZXI=", "view", os);
    }

    /**
     * Extracts the part of the request path below the matched pattern.
     */
    private static String getImagePath(final HttpServletRequest request) {
        // Spring stores the path within the handler mapping as a request attribute during
        // dispatch.
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        String bestMatchPattern = (String ) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE );

        AntPathMatcher apm = new AntPathMatcher();
        String finalPath = apm.extractPathWithinPattern(bestMatchPattern, path);

        return finalPath;
    }

    /**
     * 加载表，用于数据填充面板的选择表
     * @param request
     * @param dbKey
     * @param pageNo
     * @param pageSize
     * @return
     */
    @PostMapping(value = "/loadTable")
    public Result<?> loadTable(HttpServletRequest request,
                              @RequestParam(value = "dbSource") String dbKey,
                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                              @RequestParam(name = "pageSize", defaultValue = "50") Integer pageSize) {
        log.debug("============加载表信息loadTable()==========");
        // A non-empty key must name an existing data source; an empty key skips the check and is
        // passed to loadDataSourceTable as is.
        if(OkConvertUtils.isNotEmpty(dbKey)){
            JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
            if(dbSource == null){
                return Result.error("数据源不存在");
            }
        }
        List<Map<String, Object>> tableList = reportDbService.loadDataSourceTable(dbKey);
        // Paging is applied by PageUtil to the already loaded table list rather than in the
        // database query.
        Map<String, Object> objectMap = PageUtil.paginate(tableList, pageNo, pageSize);
        return Result.OK(objectMap);
    }

    /**
     * 加载表中的数据
     * @param jsonObject
     * @return
     */
    @JimuSignature
    @RequiresRoles(value={"admin","lowdeveloper","dbadeveloper"}, logical=Logical.OR)
    @PostMapping(value = "/loadTableData")
    public Result<?> loadTableData(@RequestBody JSONObject jsonObject) {
        log.debug("============加载表数据信息loadTableData()==========");
        String dbKey = jsonObject.getString("dbSource");
        String tableName = jsonObject.getString("tableName");
        Integer pageNo = jsonObject.getInteger("pageNo");
        Integer pageSize = jsonObject.getInteger("pageSize");
        String sql = jsonObject.getString("sql");
        String paramArray = jsonObject.getString("paramArray");
        // The SQL filter runs before any other check, so a rejected statement fails before the
        // data source is even looked up.
        SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey, sql);
        // Safe mode is off when no firewall config exists.
        boolean dataSourceSafe = this.jmBaseConfig.getFirewall() != null ? this.jmBaseConfig.getFirewall().getDataSourceSafe() : false;
        // In safe mode an empty data source is refused with code 1001.
        if (dataSourceSafe && OkConvertUtils.isEmpty(dbKey)) {
            return Result.error(1001, "数据源不允许为空，请选择数据源！");
        }
        if(OkConvertUtils.isNotEmpty(dbKey)){
            JmreportDynamicDataSourceVo dbSource = jmReportDbSourceService.getByDbKey(dbKey);
            if(dbSource == null){
                return Result.error("数据源不存在");
            }
        }
        Map map = null;
        try {
            // Any failure while loading is returned as an error result carrying the exception
            // message.
            map = reportDbService.loadTableData(dbKey, tableName, pageNo, pageSize, sql, paramArray);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("SQL执行失败，{}" + e.getMessage());
        }
        return Result.OK(map);
    }

    /**
     * 解析sql
     * @param jsonObject 包含以下字段的JSON对象:
     *                   - sql: 需要解析的SQL语句
     *                   - dbSource: 数据源标识
     *                   - paramArray: 可选的查询参数数组
     *                   - type: 可选的解析类型标识
     * @param req HTTP请求对象，用于获取令牌信息
     * @return Result<?> 统一返回结果，包含解析结果或错误信息
     */
    @JimuSignature
    @PostMapping("/queryFieldBySql")
    public Result<?> parseSqlFields(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        log.debug("============解析sql==========");
        // sql and dbSource are read before filtering; a filter failure is returned with the
        // exception's own code.
        String sql = jsonObject.getString("sql");

        String dbKey = jsonObject.getString("dbSource");
        try {
            SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey, sql);
        } catch (JimuReportException e) {
            log.error(e.getMessage(), e);
            return Result.error(e.getExceptionCode(), "SQL解析失败：" + e.getMessage());
        }
        // paramArray is taken as a raw object so the service can accept whatever JSON shape the
        // designer sends.
        Object paramArray = jsonObject.get("paramArray");
        String type = jsonObject.getString("type");
        //安全模式下不允许为空
        boolean isDataSourceSafe = this.jmBaseConfig.getFirewall() != null ? this.jmBaseConfig.getFirewall().getDataSourceSafe() : false;
        // Unlike loadTableData, safe mode here throws instead of returning an error result.
        if (isDataSourceSafe && OkConvertUtils.isEmpty(dbKey)) {
            throw new JimuReportException("请选择数据源，不允许为空！");
        }
        // Without a data source key connectTimes stays 0 and the parse runs against the default
        // source.
        Integer connectTimes = 0;
        JmreportDynamicDataSourceVo dbSource = null;
        if(OkConvertUtils.isNotEmpty(dbKey)){
            dbSource = jmReportDbSourceService.getByDbKey(dbKey);
            if (dbSource ==null){
                return Result.error("数据源不存在");
            }
            //连接失败次数过多时不允许解析
            connectTimes = dbSource.getConnectTimes();
            // More than 10 recorded connection attempts block parsing, e.g. 11 blocks while 10 is
            // still allowed; a null count is allowed.
            if (connectTimes != null && connectTimes.intValue()>10){
                return Result.error("数据源配置不正确,请修改!");
            }
        }

        try {

            // The caller's roles go to parseReportSql so the service can apply role-based limits.
            String[] roles = jimuTokenClient.getRoles(req);
            Map resultMap = reportDbService.parseReportSql(sql, dbKey, paramArray, type, roles);
            // A "message" entry means the SQL was rejected by the service's checks; it is sent
            // back as a success so the page can show that text.
            if(resultMap.get("message")!=null){
                //返回sql语句校验不通过消息给前端
                return Result.OK(resultMap);
            }else{
                Object fieldList = resultMap.get("fieldList");
                // A parse that runs but yields no fields is reported as error code 1001.
                if(OkConvertUtils.isEmpty(fieldList)){
                    return Result.error(1001, "执行成功，但是数据为空，无法解析报表字段！");
                }
                return Result.OK("解析成功", resultMap);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // JimuReportException keeps its own error code; other exceptions get the default error
            // code.
            if (e instanceof JimuReportException) {
                JimuReportException e1 = (JimuReportException) e;
                return Result.error(e1.getExceptionCode(), e1.getMessage());
            } else {
                return Result.error(e.getMessage());
            }
        }
    }

    /**
     * 解析javabean
     *
     * @param jsonObject
     * @return
     */
    @PostMapping(value = "/queryFieldByBean")
    public Result<?> queryFieldsByBean(@RequestBody JSONObject jsonObject){
        // javaType and javaValue name the bean to create; isPage may be null and is passed on
        // unchanged.
        String javaType = jsonObject.getString("javaType");
        String javaValue = jsonObject.getString("javaValue");
        Boolean isPage = jsonObject.getBoolean("isPage");
        JSONObject paramJson = jsonObject.getJSONObject("param");
        // The optional param object is converted to a map for the data set factory.
        Map param = JmReportUtil.jsonToMap(paramJson);
        try {
            Object obj = JmReportUtil.createJavaBean(javaType, javaValue);
            // Only objects implementing IDataSetFactory are accepted; anything else, including
            // null, gets the interface error.
            if (obj != null && obj instanceof IDataSetFactory) {
                IDataSetFactory factory = (IDataSetFactory) obj;
                List datalist = JmReportUtil.buildFieldList(factory, param, isPage);
                // A factory that returns nothing is reported as an error even though parsing
                // succeeded.
                if (datalist == null || datalist.size() == 0) {
                    return Result.error("解析成功但是无数据!");
                } else {
                    return Result.OK("解析成功", datalist);
                }
            } else {
                return Result.error("javabean数据集需要实现接口IDataSetFactory");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
    }

    /**
     * 执行API
     *
     * @param request
     * @param api
     * @param method
     * @return
     */
    @JimuSignature
    @PostMapping(value = "/executeSelectApi")
    public Result<?> executeSelectApi(HttpServletRequest request, @RequestParam("api") String api, @RequestParam("method") String method) {
        // The token query parameter wins; when empty the token client supplies the current token.
        String token = request.getParameter("token");
        // 参数是否转换，用于设计器
        String apiConvert = request.getParameter("apiConvert");
        // 动态参数
        String paramArray = request.getParameter("paramArray");
        if (OkConvertUtils.isEmpty(token)) {
            token = jimuTokenClient.getToken();
        }
        log.debug("报表executeSelectApi:: api= "+ api + ", method= " + method);
        // apiConvert and paramArray are optional and passed through raw.
        Map<String, Object> map = reportDbService.executeSelectApi(api, method, token, apiConvert, paramArray);
        // parseData turns the raw API response into the list of maps the designer expects.
        List<Map> paramList = reportDbService.parseData(map, api);
        return Result.OK(paramList);
    }

    /**
     * 保存数据集
     *
     * @param request
     * @param reportDb
     * @return
     */
    @PostMapping(value = "/saveDb")
    public Result<?> saveDb(HttpServletRequest request, @RequestBody JmReportDb reportDb) {
        log.debug("============saveDb==========");
        // Validation and saving share one try, so rule violations become Result.error with their
        // message.
        try {
            //如果是sql类型
            if ("0".equals(reportDb.getDbType())) {
                //判断sql是否合法
                SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(), reportDb.getDbDynSql());
                //安全模式下：不允许使用平台数据源
                boolean dataSourceSafe = this.jmBaseConfig.getFirewall() != null ? this.jmBaseConfig.getFirewall().getDataSourceSafe() : false;
                // For SQL datasets ("0") in safe mode an empty dbSource (the platform's own data
                // source) is rejected.
                if (dataSourceSafe && OkConvertUtils.isEmpty(reportDb.getDbSource())) {
                    throw new JimuReportException("安全模式下，保存数据集 不允许使用平台数据源（请配置数据源）！");
                }
            }
            // Creator, create time and update time are set on every call, all to the same instant.
            String userName = jimuTokenClient.getUsername(request);//获取当前登录用户
            reportDb.setCreateBy(userName);
            Date now = new Date();
            reportDb.setCreateTime(now);
            reportDb.setUpdateTime(now);
            // The saved entity returned by the service replaces the request object, so the client
            // gets it back.
            reportDb = reportDbService.saveDb(reportDb);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
        return Result.OK(reportDb);
    }

    /**
     * 获取树
     *
     * @param request
     * @param reportId
     * @return
     */
    @GetMapping(value = "/field/tree/{reportId}")
    public Result<?> getFieldTree(HttpServletRequest request, @PathVariable("reportId") String reportId) {
        log.debug("============fieldTree==========");
        List<List<Map>> fieldTreeList = new ArrayList<>();

        try {
            // A failure is printed and an empty list is returned as a success.
            fieldTreeList = reportDbService.fieldTree(reportId);
        } catch (Exception e) {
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
    public Result<?> queryIsPage(HttpServletRequest request, @PathVariable("reportId") String reportId) {
        // The dataset code comes from the lowercase "dbcode" query parameter.
        String dbCode = (String) request.getParameter("dbcode");
        boolean bol = reportDbService.queryIsPage(reportId, dbCode);
        return Result.OK(bol);
    }

    /**
     * 加载数据集
     *
     * @param request
     * @param dbId
     * @return
     */
    @GetMapping(value = "/loadDbData/{dbId}")
    public Result<?> loadDbData(HttpServletRequest request, @PathVariable("dbId") String dbId, @RequestParam(value = "reportId", required = false) String reportId) {
        log.debug("============loadDbData==========");
        Map resultMap = reportDbService.loadDbData(dbId, reportId);
        return Result.OK(resultMap);
    }

    /**
     * 初始化数据源
     *
     * @param request
     * @return
     */
    @GetMapping(value = "/initDataSource")
    public Result<?> initDataSource(HttpServletRequest request) {
        log.debug("============initDataSource==========");
        String userName = "";
        String tenantId = "";
        // Created mode filters by the current user and tenant mode by the tenant; in other modes
        // both filters stay empty strings.
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request),"获取不到用户账号");
        }
        if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
        }
        // Placeholder strings are passed when the user or tenant cannot be resolved, so the filter
        // still receives a value.
        List<JmReportDataSource> dataSouList = reportDbService.initDataSource(userName, tenantId);
        return Result.OK(dataSouList);
    }

    /**
     * 删除数据集
     *
     * @param request
     * @param dbId
     * @return
     */
    @GetMapping(value = "/delDbData/{dbId}")
    public Result<?> deleteDbData(HttpServletRequest request, @PathVariable("dbId") String dbId) {
        log.debug("============delDbData==========");
        // Deletion runs on a GET mapping and the result is success with an empty message.
        reportDbService.delDbData(dbId);
        return Result.OK("");
    }

    /**
     * 删除参数, 同时修改sql
     *
     * @param request
     * @param deleParamsObj
     * @return
     */
    @PostMapping(value = "/deleteParamByIds")
    public Result<?> deleteParamsByIds(HttpServletRequest request, @RequestBody JSONObject deleParamsObj) {
        log.debug("============deleteParamByIds==========");
        // Parameter ids, dataset id and the new SQL text go together so the service can delete the
        // parameters and update the SQL in one call.
        JSONArray ids = deleParamsObj.getJSONArray("selectIds");
        String dbId = deleParamsObj.getString("id");
        String dbDynSql = deleParamsObj.getString("dbDynSql");
        jmReportDbParamService.deleteParamByIdsAndUpdateDbSql(ids, dbId, dbDynSql);
        return Result.OK();
    }

    /**
     * 删除字段
     *
     * @param request
     * @param deleParamsObj
     * @return
     */
    @DeleteMapping(value = "/deleteFieldByIds")
    public Result<?> deleteFieldsByIds(HttpServletRequest request, @RequestBody String deleParamsObj) {
        log.debug("============deleParams==========");
        // The raw request body is passed as is; its format is left to deleteByIds.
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
    @ResponseBody
    public Result<?> deleteReport(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
        // The access check runs before any change, so a rejected caller leaves the report
        // untouched.
        saasModeSecurityUtil.rejectAccessSaasData(request, id);
        // A partial entity carrying only id and delFlag is used so updateById changes just the
        // flag; 1 marks the report deleted, and revertReportById sets it back.
        JimuReport report = new JimuReport();
        report.setId(id);
        report.setDelFlag(1);
        jmReportDesignService.updateById(report);
        return Result.OK("删除成功!", true);
    }
    /**
     * 复制
     *
     * @param request
     * @param id
     * @return
     */
    @GetMapping(value = "/reportCopy")
    @ResponseBody
    public Result<?> copyReport(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
        try{
            //获取当前登录的用户
            String userName = jimuTokenClient.getUsername(request);
            // The report with the source id, new creator and current timestamps is handed to
            // reportCopy, which does the copying.
            JimuReport report = new JimuReport();
            report.setCreateBy(userName);
            Date now = new Date();
            report.setCreateTime(now);
            report.setUpdateTime(now);
            report.setId(id);
            jmReportDesignService.reportCopy(report);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            e.printStackTrace();
            // Any failure becomes error code 403 with a generic message; the detail goes only to
            // the log.
            return Result.error(403,"系统操作失败");
        }
        return Result.OK("复制成功!", true);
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
    @ResponseBody
    public Result<?> setReportTemplate(HttpServletRequest request, @RequestParam(name = "id", required = true) String id, @RequestParam(name = "template", required = true) Integer template) {
        // Partial update with only id and template; the success flag is true only when a row was
        // updated.
        JimuReport report = new JimuReport();
        report.setId(id);
        report.setTemplate(template);
        Integer updatedRows = jmReportDesignService.updateById(report);
        boolean tag = false;
        if (updatedRows > 0) {
            tag = true;
        }
        return Result.OK("设置成功!", tag);
    }

    /**
     * 导入Excel，返回解析后的数据
     *
     * @param request
     * @return
     */
    @PostMapping(value = "/importExcel")
    @ResponseBody
    public Result<Object> importExcel(HttpServletRequest request, @RequestParam("file") MultipartFile file) throws IOException {
        Result<Object> r = new Result<>();
        Map jsonMap = jmReportDesignService.importExcel(file);
        // Success is set only when the parsed map has entries; otherwise the result carries no
        // data and success false.
        if (jsonMap.size() > 0 && !jsonMap.isEmpty()) {
            r.setResult(jsonMap);
            r.setSuccess(true);
        } else {
            r.setSuccess(false);
        }
        return r;
    }

    /**
     * 保存后立即导出excel数据
     *
     * @param request
     * @param exportAllObj
     * @return
     */
    @PostMapping(value = "/exportAllExcel")
    @ResponseBody
    public Result<Object> exportAllExcel(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) throws IOException {
        Map mapReq = new HashMap(request.getParameterMap());
        boolean bol = mapReq.containsKey("token");
        if (bol) {
            mapReq.remove("token");
        }
        String excelConfigId = exportAllObj.getString("excelConfigId");
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        long start = System.currentTimeMillis();
        JSONArray base64Arry = exportAllObj.getJSONArray("base64Arry");
        String sheetId = exportAllObj.getString("sheetId");//多sheet支持
        // bigDataMode is passed as null here, unlike the stream endpoint.
        Map map = this.exportExcel.exportExcel(excelConfigId, queryParam, base64Arry, null, sheetId);

        // The name is wrapped in File only to take its last segment, e.g. "/tmp/a/report.xlsx"
        // gives "report.xlsx".
        File file = new File(map.get("name").toString());

        OutputStream out = response.getOutputStream();
        // The service is expected to put an SXSSFWorkbook under "workbook".
        SXSSFWorkbook workbook = (SXSSFWorkbook) map.get("workbook");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Map mape = new HashMap<String, Object>(5);
        try {
            // The workbook is written to memory and returned as Base64 under "file".
            workbook.write(bos);
            String fileBase = org.apache.commons.codec.binary.Base64.encodeBase64String(bos.toByteArray());
            mape.put("file", fileBase);
            mape.put("success", true);
            mape.put("name", file.getName());
        } catch (IOException e) {
            e.printStackTrace();
            mape.put("error", e.getMessage());
        } finally {
            // dispose() removes the temporary files SXSSF uses to stream rows; it runs in finally
            // so they are removed even when writing fails.
            try {
                bos.close();
                workbook.dispose();
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long end = System.currentTimeMillis();
        // Write failures are reported under the "error" key of a result that is still OK.
        return Result.OK(mape);
    }

    /**
     * 保存后立即导出excel数据
     * @param request
     * @param exportAllObj
     * @return
     */
    @PostMapping(value = "/exportAllExcelStream")
    public void exportAllExcelStream(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) throws IOException {
        // Headers are set before anything is written; the download name is always jmexport.xlsx.
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.addHeader("Content-Disposition", "attachment;filename=jmexport.xlsx");
        Map mapReq = new HashMap<String, Object>(request.getParameterMap());
        boolean bol = mapReq.containsKey("token");
        if (bol) {
            mapReq.remove("token");
        }
        String excelConfigId = exportAllObj.getString("excelConfigId");
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        long start = System.currentTimeMillis();
        JSONArray base64Arry = exportAllObj.getJSONArray("base64Arry");
        // queryParam must be present in the body, otherwise reading bigDataMode fails before the
        // try.
        Object bigDataMode = queryParam.get("bigDataMode");
        OutputStream outputStream = null;
        try {
            outputStream = response.getOutputStream();
            String sheetId = exportAllObj.getString("sheetId");//多sheet支持
            // bigDataMode becomes true only for the text "true" in any case, e.g. null is read as
            // "false".
            Map map = this.exportExcel.exportExcel(excelConfigId, queryParam, base64Arry, Boolean.parseBoolean(OkConvertUtils.getString(bigDataMode, "false")), sheetId);
            SXSSFWorkbook workbook = (SXSSFWorkbook) map.get("workbook");
            // The workbook is streamed straight to the response instead of being buffered as in
            // exportAllExcel.
            workbook.write(outputStream);
            outputStream.flush();
            outputStream.close();
            workbook.dispose();
            workbook.close();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            // Catching Throwable also covers OutOfMemoryError; reset() clears headers and buffered
            // output, which is only possible while the response is not yet committed.
            response.reset();
            response.setContentType("application/json; charset=utf-8");
            String msg = e.getMessage();
            // Memory and stack overflows get a fixed message, since their own message is not
            // meaningful to the user.
            if(e instanceof OutOfMemoryError || e instanceof StackOverflowError){
                // 内存溢出时给出友好提示
                msg = "数据量过大，内存溢出。";
            }
            // The error is sent as a JSON Result in place of the spreadsheet.
            response.getWriter().write(JSONObject.toJSONString(Result.error(msg)));
        } finally {
            // The stream is flushed and closed here again, covering the paths where the try ended
            // early.
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            // System.gc() only asks the JVM for a collection after a possibly large export.
            System.gc();
        }
        long end = System.currentTimeMillis();
        double minute = (Double.valueOf(end) - Double.valueOf(start)) / (60 * 1000);
        double second = (Double.valueOf(end) - Double.valueOf(start)) / 1000;
    }

    @RequestMapping("/print")
    public void showPrintPage(HttpServletResponse response, HttpServletRequest request) throws Exception {
        // Renders print.ftl with only the shared values.
        Map content = new HashMap<String, Object>(5);
        renderTemplate(request, response, content, "jmreport/desreport/print.ftl");
    }

    @PostMapping("/putFile")
    @ResponseBody
    public Result<JimuReport> uploadCoverImage(HttpServletRequest request, @RequestParam("id")String id){
        Result<JimuReport> result = new Result<>();
        try {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile multipartFile = multipartRequest.getFile("file");
            String url = "";
            // Only the configured type is used here; any value other than "alioss" or "minio" goes
            // to the local handler, unlike /upload where an unknown type stores nothing.
            String uploadType = jimuReportUploadConfig.getUploadType();
            if("alioss".equals(uploadType)){
                url = OssUploader.upload(multipartFile,"jimureport/images");
            }
            else if ("minio".equals(uploadType)){
                url = MinioUploader.upload(multipartFile,"jimureport/images");
            }
            else {
                url = jimuFileUploadHandler.upload(multipartFile, "jimureport");
            }
            JimuReport design = new JimuReport();
            // The thumbnail is saved only when both url and id are present; otherwise the result
            // is returned without a message or report.
            if(OkConvertUtils.isNotEmpty(url) && OkConvertUtils.isNotEmpty(id)){
                design.setId(id);
                design.setThumb(url);
                jmReportDesignService.updateById(design);
                result.setMessage("封面图上传成功!");
                result.setResult(design);
            }
        } catch (Exception e) {
            // Failures are reported as success false with an empty message and only logged.
            result.setSuccess(false);
            result.setMessage("");
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 下载网络图片接口
     * @param request
     * @param response
     * @return
     */
    @JimuSignature
    @JimuNoLoginRequired
    @GetMapping(value = "/download/image")
    @ResponseBody
    public Result<Object> downloadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String imageUrl = request.getParameter("imageUrl");
        Result<Object> result = new Result<>();
        // A missing imageUrl gives success false with no result.
        if (OkConvertUtils.isEmpty(imageUrl)){
            result.setSuccess(false);
            return result;
        }
        // Values that do not contain "http" are taken to be local paths and returned unchanged as
        // a success.
        if (!imageUrl.contains("http")){
            result.setSuccess(true);
            result.setResult(imageUrl);
            return result;
        }
        // 将imageUrl下载到本地 designreport/images 下
        String filePath = File.separator + "designreport" + File.separator + "images" + File.separator;
        String fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
        //图片地址带参数时，截取正确的文件名
        if (imageUrl.contains("?")){
            fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.lastIndexOf("?"));
        }
        // 1.文件上传的物理路径
        String uploadpath = jimuReportUploadConfig.getPath().getUpload();
        // ".." is removed from the URL and verifyPath is applied to the file name before any file
        // is created.
        imageUrl = imageUrl.replace("..","");
        FileSecurityUtil.verifyPath(fileName);
        // 2.判断路径是否存在
        File imageDir = new File(uploadpath + filePath);
        // The target directory is created on first use.
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        log.debug("----fileName------"+fileName);
        log.debug("----downFilePath------"+uploadpath + filePath + fileName);
        File imageFile = new File(uploadpath + filePath + fileName);
        // An existing file with the same name is reused without downloading, so different URLs
        // that end in the same name share one file.
        if (!imageFile.exists()){
            // The URL goes through validateUrl before the download runs.
            JmReportUtil.validateUrl(imageUrl);
            JmReportUtil.downloadImageToFile(imageUrl,imageFile);
        }
        result.setSuccess(true);
        // The returned value is the path relative to the upload root, e.g.
        // "/designreport/images/a.png" with Unix separators.
        result.setResult(filePath + fileName);
        return result;
    }

    /**
     * 添加数据源
     *
     * @param request
     * @return
     */
    @PostMapping(value = "/addDataSource")
    public Result<?> addDataSource(HttpServletRequest request, @RequestBody JmReportDataSource sysDataSource) {
        // The request is passed so the service can read the current user and tenant.
        return reportDbService.addDataSource(sysDataSource, request);
    }

    /**
     * 验证sourceCode重复
     * @param request
     * @param sysDataSource
     * @return
     */
    @PostMapping(value = "/querySourceCode")
    public Result<?> checkSourceCode(HttpServletRequest request, @RequestBody JmReportDataSource sysDataSource) {
        // The boolean from querySourceCode is returned as is.
        boolean bol = reportDbService.querySourceCode(sysDataSource);
        return Result.OK(bol);
    }

    /**
     * 删除数据源
     * @param request
     * @param sysDataSource
     * @return
     */
    @PostMapping(value = "/delDataSource")
    public Result<?> deleteDataSource(HttpServletRequest request, @RequestBody JmReportDataSource sysDataSource) {
        // Deletes through the service and always answers success.
        reportDbService.delDataSource(sysDataSource);
        return Result.OK("删除成功", true);
    }

    /**
     * 测试连接
     * @param dbSource
     * @param req
     * @return
     */
    @JimuSignature
    @PostMapping(value = "/testConnection")
    public Result testConnection(@RequestBody JmreportDynamicDataSourceVo dbSource, HttpServletRequest req) {
        Connection conn = null;
        //数据源连接异常，只尝试连接三次
        String key = dbSource.toString();
        // verifyConnectNumber runs before the failure counter is consulted.
        jmReportDbSourceService.verifyConnectNumber();
        // Counter trace: the first call stores 0 and tries; a failure raises it to 1, the next two
        // calls try again and raise it to 2 and 3, and the fourth is refused until the entry
        // expires.
        Object storedFailures = this.localCache.get(key);
        // A stored 0 means an earlier attempt in the same hour did not fail, so success is
        // returned without opening a connection.
        if (OkConvertUtils.isNotEmpty(storedFailures)) {
            int failures = OkConvertUtils.getInt(storedFailures);
            if (failures >= 3) {
                return Result.error("数据源连接失败已超过3次，请检查配置信息！");
            } else if (failures == 0) {
                return Result.OK("数据库连接成功", true);
            }
        }else{
            // The entry lives for 3600 × 1000 ms, i.e. one hour.
            this.localCache.putWithExpiry(key, 0, 3600L * 1000L);
        }
        try {
            String dbType = dbSource.getDbType();
            //nosql数据源没有驱动类，单独校验
            boolean b1 = jmReportDbSourceService.isHave(JmConst.NO_SQL, dbType);
            // NoSQL types have no JDBC driver class, so they are checked through the NoSQL service
            // instead.
            if(b1){
                boolean b = jmreportNoSqlService.testConnection(dbSource);
                if (b) {
                    return Result.OK("数据库连接成功", true);
                }else {
                    // A failed NoSQL check raises the counter by one.
                    this.localCache.increment(key, 1);
                    return Result.error("数据库连接失败，请确认连接信息是否正确。");
                }
            }else{//走关系型数据库的逻辑
                // Loading with initialize=false checks that the named class implements
                // java.sql.Driver without running its static initializer.
                if (!Driver.class.isAssignableFrom(Class.forName(dbSource.getDbDriver(), false, DesignReportController.class.getClassLoader()))) {
                    this.localCache.increment(key, 1);
                    return Result.error("数据库连接失败：驱动类无效");
                }
                // The second Class.forName initializes the class, which is how JDBC drivers
                // usually register with DriverManager.
                Class.forName(dbSource.getDbDriver());
                // The login timeout is a DriverManager-wide setting, so it applies to every
                // connection opened through DriverManager in this JVM.
                DriverManager.setLoginTimeout(60);
                // The URL is passed through sanitizeJdbcUrl, and the same URL is later used to
                // find the driver.
                String dbUrl = JdbcSqlUtil.sanitizeJdbcUrl(dbSource.getDbUrl());
                // Credentials come straight from the submitted data source; the password is used
                // as given.
                conn = DriverManager.getConnection(dbUrl, dbSource.getDbUsername(), dbSource.getDbPassword());
                if (conn != null) {
                    // getDriver returns the registered driver that accepts the URL; its class name
                    // is compared with the configured driver.
                    Driver driver = DriverManager.getDriver(dbUrl);
                    String name = driver.getClass().getName();
                    //判断mysql、mariadb驱动和驱动类型是否匹配
                    String mariadb = "org.mariadb.jdbc.Driver";
                    String mysql7 = "com.mysql.cj.jdbc.Driver";
                    String mysql5 = "com.mysql.jdbc.Driver";
                    String mariadbName = "MARIADB";
                    String mysqlName5 = "MYSQL5.5";
                    String mysqlName7 = "MYSQL5.7";
                    // For MySQL-family drivers, a declared type that does not match its expected
                    // driver class returns data false and counts as a failure, e.g. type
                    // "mysql5.7" with com.mysql.jdbc.Driver.
                    if (mariadb.equals(name) || mysql7.equals(name) || mysql5.equals(name)){
                        if (mysqlName7.equals(dbSource.getDbType().toUpperCase()) && !mysql7.equals(dbSource.getDbDriver())) {
                            this.localCache.increment(key, 1);
                            return Result.OK("数据库连接成功,数据库驱动可能不正确", false);
                        } else if (mysqlName5.equals(dbSource.getDbType().toUpperCase()) && !mysql5.equals(dbSource.getDbDriver())) {
                            this.localCache.increment(key, 1);
                            return Result.OK("数据库连接成功,数据库驱动可能不正确", false);
                        } else if (mariadbName.equals(dbSource.getDbType().toUpperCase()) && !mariadb.equals(dbSource.getDbDriver())) {
                            this.localCache.increment(key, 1);
                            return Result.OK("数据库连接成功,数据库驱动可能不正确", false);
                        }
                    }
                    else if (!name.equals(dbSource.getDbDriver())) {
                        // For any other driver the class selected by DriverManager must equal the
                        // configured class, otherwise the same warning is returned.
                        this.localCache.increment(key, 1);
                        return Result.OK("数据库连接成功,数据库驱动可能不正确", false);
                    }
                    // Reaching this point leaves the counter unchanged.
                    return Result.OK("数据库连接成功", true);
                } else {
                    this.localCache.increment(key, 1);
                    return Result.OK("数据库连接失败：错误未知", true);
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing driver class counts as a failure.
            log.error(e.toString(), e);
            this.localCache.increment(key, 1);
            return Result.error("数据库连接失败：驱动类不存在");
        } catch (JimuReportException e) {
            // JimuReportException, for example from verifyConnectNumber, is returned without
            // raising the counter.
            log.error(e.toString(), e);
            return Result.error("数据库连接失败：" + e.getMessage());
        } catch (Exception e) {
            // Any other exception counts as a failure and its message is returned.
            log.error(e.toString(), e);
            this.localCache.increment(key, 1);
            return Result.error("数据库连接失败：" + e.getMessage());
        } finally {
            try {
                // The connection is closed whatever branch returned, and close errors are only
                // logged.
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error(e.toString(), e);
            }
        }
    }

    /**
     * 报表API数据集的API接口,解析后返回数据（动态参数）
     *
     * @param jsonObject
     * @param request
     * @return
     */
    @PostMapping(value = "/qurestApi")
    public Result<?> queryApiData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        // The dataset id is removed from the body so the rest of the body holds only query
        // parameters.
        String apiSelectId = jsonObject.getString(apiSelectIdKey);
        jsonObject.remove(apiSelectIdKey);
        JmReportDb jmReportDb = this.reportDbService.getById(apiSelectId);
        // An unknown dataset gives success with a null result, not an error.
        if (jmReportDb == null) {
            return Result.OK("", null);
        }
        //获取token
        String token = request.getParameter("token");
        // The token is read from the query parameter first and from the "token" header second.
        if (OkConvertUtils.isEmpty(token)) {
            token = request.getHeader("token");
        }
        String apiUrl = jmReportDb.getApiUrl();
        Map systemParam = this.jimuTokenClient.getUserInfo(token);
        if (OkConvertUtils.isNotEmpty(apiUrl)) {
            apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, this.jmBaseConfig.getApiBasePath());
            apiUrl = JmReportUtil.encodeQueryString(apiUrl);
        }

        // The stored parameters of the dataset are used only by the java-bean branch below.
        List<JmReportDbParam> list = jmReportDbParamService.list(jmReportDb.getId());
        // Type "1" is an API dataset: the body is split into parameters per dataset code, turned
        // into request parameters and the API is called with the token.
        if ("1".equals(jmReportDb.getDbType())) {
            log.debug("报表API 接口qurestApi(API解析接口)");
            Map dbParams = JmReportUtil.splitParamsByDbCode(jmReportDb, jsonObject);
            JSONObject jsonObjectParams = this.jmReportDesignService.getApiRequestParams(jmReportDb, dbParams, "true", "");
            Map map = this.jmReportDesignService.getApiData(jmReportDb, token, jsonObjectParams);
            Object dataList = map.get("dataList");
            JSONObject resultObject = new JSONObject();
            resultObject.put("data", dataList);
            // links is added only when the service returned a linkList, so the response is {data}
            // or {data, links}.
            if (map.containsKey("linkList")) {
                resultObject.put("links", map.get("linkList"));
            }
            return Result.OK(resultObject);
        } else if ("3".equals(jmReportDb.getDbType())) {
            // Type "3" returns the dataset's stored JSON as a parsed object.
            JSONObject jso = JSONObject.parseObject(jmReportDb.getJsonData());
            return Result.OK(jso);
        } else if ("2".equals(jmReportDb.getDbType())) {
            // Type "2" builds its parameters from each stored parameter's name and default value,
            // not from the request body.
            Map params = new HashMap<String, Object>(5);
            //java类数据集参数取值
            for (JmReportDbParam param : list) {
                params.put(param.getParamName(), param.getParamValue());
            }
            List<Map<String, Object>> datalist = null;
            JSONObject.parseObject(jmReportDb.getJsonData());
            // The factory is resolved from the stored java type and value.
            IDataSetFactory factory = JmReportUtil.resolveDataSetFactory(jmReportDb.getJavaType(), jmReportDb.getJavaValue());
            // An isPage of "1" returns only the records of the first page object; otherwise the
            // full list.
            if ("1".equals(jmReportDb.getIsPage())) {
                JmPage jimuPage = factory.createPageData(params);
                return Result.OK(jimuPage.getRecords());
            } else {
                datalist = factory.createData(params);
                return Result.OK(datalist);
            }
        }
        // Any other dataset type returns null, giving an empty response body.
        return null;
    }

    @PostMapping(value = "/qurestSql")
    public Result<?> querySqlData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        String apiSelectId = jsonObject.getString(apiSelectIdKey);
        jsonObject.remove(apiSelectIdKey);
        JmReportDb jmReportDb = this.reportDbService.getById(apiSelectId);
        // The dataset is run with the remaining body keys as parameters, its codes are replaced
        // and the rows are normalized before returning.
        List<Map<String, Object>> dataList = this.reportDbService.qurestechSql(jmReportDb, jsonObject);
        this.jmReportDesignService.replaceDbCode(jmReportDb, dataList);
        return Result.OK(JmReportUtil.normalizeResultRows(dataList));
    }

    /**
     * 验证dbCode是否存在,存在则不能新增
     *
     * @param reportId
     * @param code
     * @return
     */
    @GetMapping("/dataCodeExist")
    public Result<Boolean> checkDataCodeExist(
            @RequestParam(name = "reportId", required = false) String reportId,
            @RequestParam(name = "code") String code) {
        // reportId is optional; true means the code is already used and must not be added again.
        int count = reportDbService.getCount(reportId, code);
        return Result.OK(count > 0);
    }

    /**
     * 运行预览接口
     *
     * @param params
     * @param req
     * @return
     */
    @PostMapping("/getQueryInfo")
    public Result<Map<String, Object>> queryReportInfo(@RequestBody Map<String, String> params, HttpServletRequest req) {
        // reportId and param come from a JSON body of string values.
        String reportId = params.get("reportId");
        String param = params.get("param");
        // The query controls are built from the report's parameters and the param string.
        List<QueryVO> ls = this.jmReportDesignService.getReportQueryInfo(reportId, param);
        Map<String, Object> res = new HashMap<>(5);
        res.put("list", ls);
        // The report must exist; submitForm, JS, CSS, name and JSON are all read from it.
        JimuReport rp = this.jmReportDesignService.getById(reportId);
        res.put("submitForm", rp.getSubmitForm());
        // Placeholders in the report's JS are filled from the system parameters, but only when
        // that map is not empty.
        Map userInformation = JmReportUtil.getSystemParam();
        if (!CollectionUtils.isEmpty(userInformation)) {
            rp.setJsStr(JmReportUtil.replaceHashParams(rp.getJsStr(), userInformation));
        }
        
        // 检查是否为多sheet报表
        if (this.jimuReportSheetService.isMultiSheet(rp)) {
            // Multi-sheet reports add isMultiSheet true and a list of {id, name, order}; others
            // get isMultiSheet false only.
            List<JimuReportSheet> sheetInfos = this.jimuReportSheetService.getAllSheets(rp);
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
        
        // The JS returned here is the substituted version, since setJsStr replaced it above.
        res.put("jsStr", rp.getJsStr());
        res.put("cssStr", rp.getCssStr());
        res.put("rpName", rp.getName());
        res.put("jsonStr", rp.getJsonStrJson());
        return Result.OK(res);
    }

    /**
     * 运行预览接口，旧版本
     *
     * @param reportId
     * @param param
     * @param req
     * @return
     */
    @Deprecated
    @GetMapping("/getQueryInfo")
    public Result<Map<String, Object>> queryReportInfoLegacy(@RequestParam(name = "reportId") String reportId, HttpServletRequest req,
                                                       @RequestParam("param") String param) {
        // GET form of getQueryInfo with the same steps and response keys as the POST form; any
        // change to one should be made to the other.
        List<QueryVO> ls = this.jmReportDesignService.getReportQueryInfo(reportId, param);
        Map<String, Object> res = new HashMap<>(5);
        res.put("list", ls);
        JimuReport rp = this.jmReportDesignService.getById(reportId);
        res.put("submitForm", rp.getSubmitForm());
        Map userInformation = JmReportUtil.getSystemParam();
        if (!CollectionUtils.isEmpty(userInformation)) {
            rp.setJsStr(JmReportUtil.replaceHashParams(rp.getJsStr(), userInformation));
        }
        
        // 检查是否为多sheet报表
        if (this.jimuReportSheetService.isMultiSheet(rp)) {
            List<JimuReportSheet> sheetInfos = this.jimuReportSheetService.getAllSheets(rp);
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
     * 新增图表
     *
     * @param chartType
     * @param request
     * @return
     */
    @RequestMapping(value = "/addChart")
    public Result<?> addChart(@RequestParam(name = "chartType") String chartType, HttpServletRequest request) {
        // The chart JSON for the given type is built by the service and returned unchanged.
        JSONObject chartObj = jmReportDesignService.addChart(chartType);
        return Result.OK(chartObj);
    }

    /**
     * 查询表名
     *
     * @param request
     * @param dbKey
     * @param tableName
     * @param pageNo
     * @param pageSize
     * @return
     */
    @PostMapping(value = "/queryTableName")
    public Result<?> queryTableName(HttpServletRequest request,
                                    @RequestParam(value = "dbSource") String dbKey,
                                    @RequestParam(value = "tableName") String tableName,
                                    @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                    @RequestParam(name = "pageSize", defaultValue = "50") Integer pageSize) {
        // Table names matching tableName are loaded in full and then paged in memory by PageUtil.
        List<Map<String, Object>> tableList = reportDbService.queryTableName(dbKey, tableName);
        Map<String, Object> objectMap = PageUtil.paginate(tableList, pageNo, pageSize);
        return Result.OK(objectMap);
    }

    /**
     * 查询表中字段
     *
     * @param request
     * @param dbKey
     * @param tableName
     * @return
     */
    @PostMapping(value = "/queryTableFields")
    public Result<?> queryTableFields(HttpServletRequest request,
                                      @RequestParam(value = "dbSource") String dbKey,
                                      @RequestParam(value = "tableName") String tableName) {
        // Fields of one table of the chosen data source are returned as a list of maps.
        List<Map<String, Object>> fieldsList = reportDbService.loadDsTableFields(dbKey, tableName);
        return Result.OK(fieldsList);
    }

    /**
     * 查询用户拥有权限的所有报表
     *
     * @param req
     * @param reportId
     * @return
     */
    @GetMapping(value = "/getReportByUser")
    public Result<List<JimuReport>> getReportByUser(HttpServletRequest req,
                                                    @RequestParam(name = "reportId") String reportId) {
        Result<List<JimuReport>> result = new Result<>();
        String username="";
        // The user filter applies only in created mode and only when the token client has a
        // current token; tenant mode works the same with the tenant id.
        if ("created".equals(this.jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
            username = OkConvertUtils.getString(jimuTokenClient.getUsername(req),"获取不到用户账号");
        }
        String tenantId="";
        if ("tenant".equals(this.jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
        }
        // Empty strings mean no filter on that dimension.
        List<JimuReport> list = jmReportDesignService.getReportByUser(username, reportId, tenantId);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 获取控件
     *
     * @param reportId
     * @return
     */
    @GetMapping(value = "/getReportChars")
    public Result<List<JSONObject>> getReportCharts(@RequestParam(name = "reportId") String reportId,
                                                    @RequestParam(name = "charId", required = false) String charId) {
        List<JSONObject> list = new ArrayList<>();
        JimuReport report = jmReportDesignService.getById(reportId);
        // An unknown report gives an empty list, not an error.
        if (report == null) {
            // 返回空列表
            return Result.OK(list);
        }
        // Charts are read from chartList in the report JSON; each entry needs layer_id and
        // config.title.text to be listed.
        JSONObject jsonObject = report.getJsonStrJson();
        Object chartList = jsonObject.get("chartList");
        if (null != chartList) {
            JSONArray jsonArray = JSONArray.parseArray(chartList.toString());
            for(int i=0; i<jsonArray.size(); i++){
                JSONObject charObject = new JSONObject();
                Object layerId = jsonArray.getJSONObject(i).get("layer_id");
                Object config = jsonArray.getJSONObject(i).get("config");
                // config is read from each entry's string form, so it may be stored either as a
                // JSON string or as an object.
                JSONObject configObject = JSONObject.parseObject(config.toString());
                JSONObject titleObject = configObject.getJSONObject("title");
                Object text = titleObject.get("text");
                if (null != text && null != layerId) {
                    // With charId set, every chart except the one with that layer id is listed,
                    // e.g. charts L1 and L2 with charId L1 give only L2; without charId all are
                    // listed.
                    if (OkConvertUtils.isNotEmpty(charId) && !charId.equals(layerId)) {
                        charObject.put("id",layerId);
                        charObject.put("name",text);
                        list.add(charObject);
                    }
                    if(OkConvertUtils.isEmpty(charId)) {
                        charObject.put("id",layerId);
                        charObject.put("name",text);
                        list.add(charObject);
                    }
                }
            }
        }
        return Result.OK(list);
    }

    /**
     * 获取图表数据
     *
     * @param jsonObject
     * @param req
     * @return
     */
    @PostMapping(value = "/getCharData")
    public Result<JSONObject> getChartData(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        // The token is taken from the X-Access-Token query parameter, not from a header.
        String token = req.getParameter("X-Access-Token");
        String reportId = jsonObject.getString("reportId");
        String charId = jsonObject.getString("charId");
        String params = jsonObject.getString("params");
        // sheetId defaults to an empty string when absent.
        String sheetId = OkConvertUtils.getString(jsonObject.get("sheetId"), "");//多sheet支持
        JSONObject charData = this.jmReportDesignService.getCharData(reportId, charId, params, token, sheetId);
        return Result.OK(charData);
    }

    @JimuNoLoginRequired
    @GetMapping(value = "/verificationToken")
    public void verifyToken(HttpServletRequest request){
        jimuTokenClient.verifyToken(request);
    }

    /**
     * 导出pdf
     * @param request
     * @param exportAllObj
     */
    @PostMapping(value = "/exportPdfStream")
    public void exportPdfStream(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj){
        Map mapReq = new HashMap<String, Object>(request.getParameterMap());
        boolean bol = mapReq.containsKey("token");
        if (bol) {
            mapReq.remove("token");
        }
        String excelConfigId = exportAllObj.getString("excelConfigId");
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        // The row cap comes from config and defaults to 10000 when unset.
        Integer maxExportData = this.jmBaseConfig.getPageSizeNumber();
        if(OkConvertUtils.isEmpty(maxExportData)){
            maxExportData = 10000;
        }
        // pageSize is forced to the cap and pageNo to 1, so show returns the first page of at most
        // that many rows.
        queryParam.put("pageSize",maxExportData);
        queryParam.put("pageNo",1);
        String sheetId = exportAllObj.getString("sheetId");//多sheet支持
        Result show = this.jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null, sheetId);
        JimuReport result = (JimuReport) show.getResult();
        // 数据超过一定限制 不允许导出
        if(result.getJsonStrJson()!=null && result.getJsonStrJson().getJSONObject("rows") != null && result.getJsonStrJson().getJSONObject("rows").size()>maxExportData){
            throw new JimuReportException("导出PDF失败，数据超过1万条，请减少导出数据量！");
        }
        // Form-fill data from the query parameters replaces the report JSON before the PDF is
        // drawn.
        JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport) show.getResult(),queryParam);
        result.setJsonStrJson(jsonObject);
        // 导出分辨率设置
        String dpiString = request.getParameter("dpi");
        // dpi defaults to 96; a non-numeric dpi parameter throws NumberFormatException.
        float dpi = 96;
        if(OkConvertUtils.isNotEmpty(dpiString)){
            dpi = Float.parseFloat(dpiString);
        }
        JSONArray baseData = exportAllObj.getJSONArray("base64Arry");
        // The chart images sent as base64Arry go to the PDF exporter with the report, dpi,
        // response and parameters.
        baseExportPdf.export(result, baseData , dpi, response, queryParam);
    }

    /**
     * 获取联动图表的信息
     *
     * @param request
     * @return
     */
    @GetMapping(value = "/getLinkageChartInfo")
    public Result<Object> getLinkageChartInfo(HttpServletRequest request) {
        String reportId = request.getParameter("reportId");
        String dbCode = request.getParameter("dbCode");
        String linkageDbCode = request.getParameter("linkageDbCode");
        // Parameters are taken from the linked dataset (linkageDbCode) and fields from the source
        // dataset (dbCode), both of the same report.
        List<JmReportDbParam> paramList = jmReportDbParamService.queryParamByDbcode(reportId, linkageDbCode);
        List<JmReportDbField> fieldList = jmReportDbFieldService.queryFieldsByDbcode(reportId, dbCode);
        Map map = new HashMap<String, Object>(5);
        map.put("paramList",paramList);
        map.put("fieldList",fieldList);
        return Result.OK(map);
    }

    /**
     * 返回数据集的配置的参数
     *
     * @param reportId
     * @return
     */
    @GetMapping(value = "/getListReportDb")
    public Result<Map<String, Object>> getListReportDb(@RequestParam(name = "reportId") String reportId) {
        Map<String, Object> endMap = new HashMap<>(5);
        List<JmReportDb> list = reportDbService.getListReportDb(reportId);
        Map<String, Object> paramMap = new HashMap<String, Object>(5);
        Map<String, Object> reportDbParam = new HashMap<String, Object>(5);
        // Each dataset's parameter list is stored under its dataset code; if two datasets share a
        // code, the later one wins.
        for (JmReportDb reportDb : list) {
            List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
            reportDbParam.put(reportDb.getDbCode(), paramList);
        }
        endMap.put("reportDbParam",reportDbParam);
        return Result.OK(endMap);
    }

    /**
     * 查询字典
     *
     * @param key
     * @param reportId
     * @param text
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
        Result result = new Result();
        List<JmReportDb> listReportDb = this.reportDbService.getListReportDb(reportId);
        String loginName = jimuTokenClient.getUsername();
        // An empty key gives a null result, i.e. an empty response body.
        if(OkConvertUtils.isEmpty(key)){
            return null;
        }
        // The key has the form "datasetCode__name", e.g. "order__status" splits into
        // ["order","status"]; other shapes match no dataset.
        String[] keys = key.split("__");
        for (JmReportDb reportDb : listReportDb) {
            if(keys.length == 2 && keys[0].equals(reportDb.getDbCode())){
                List<JmReportDbField> dbFields = this.jmReportDbFieldService.getByDbId(reportDb.getId());
                // paramSearch "false" looks the name up among the dataset's fields; any other
                // value looks it up among its parameters.
                if("false".equals(paramSearch)){
                    for (JmReportDbField dbField : dbFields) {
                        if(dbField.getFieldName().equals(keys[1])){
                            List<JmDictModel> jmDictModels = this.jmReportDesignService.queryQueryDictList(reportDb,dbField,text, params, pageNo);
                            result.setResult(jmDictModels);
                            result.setSuccess(true);
                            return result;
                        }
                    }
                }else{
                    List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
                    for (JmReportDbParam dbParam : paramList) {
                        if(dbParam.getParamName().equals(keys[1])){
                            // The parameter branch passes the parameter's dict code, extJson, the
                            // data source and the page number to the dictionary service.
                            List<JmDictModel> jmDictModels = this.jmReportDictService.queryDictListByCode(dbParam.getDictCode(), keys[1],text, reportDb.getDbSource(), dbParam.getExtJson(), pageNo, false);
                            result.setResult(jmDictModels);
                            result.setSuccess(true);
                            return result;
                        }
                    }
                }
            }
        }
        // Returns null when no dataset, field or parameter matches.
        return null;
    }

    /**
     * 滚动获取数据源
     *
     * @param request
     * @return
     */
    @GetMapping(value = "/getDataSourceByPage")
    public Result<?> getDataSourceByPage(HttpServletRequest request,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {
        String userName = "";
        // Only created mode requires a user here; other modes page over data sources with an empty
        // user name.
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            userName = jimuTokenClient.getUsername(request);//获取当前登录用户
            if (OkConvertUtils.isEmpty(userName)){
                return Result.error("当前无登录用户");
            }
        }
        // 分页获取当前用户下的数据源
        JmPage dataSouList = reportDbService.getDataSourceByPages(userName, pageNo, pageSize, null);
        // The last argument of getDataSourceByPages is passed as null.
        return Result.OK(dataSouList);
    }
    /**
     * 根据id获取数据源
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/getDataSourceById")
    public Result<?> getDataSourceById(HttpServletRequest request, @RequestParam(name = "id") String id) {
        JmReportDataSource source = jmReportDbSourceService.selectById(id);
        // Created mode allows only the creator of the data source; tenant mode allows only its
        // tenant.
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request),"获取不到用户账号");
            if(!userName.equals(source.getCreateBy())){
                return Result.error("开启了Saas模式：用户只能看自己的数据！");
            }
        } else if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            // The placeholder tenant id is used when none is available, so the comparison never
            // runs on null.
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
            if(!tenantId.equals(source.getTenantId())){
                return Result.error("开启了Saas模式：用户只能看所属租户的数据！");
            }
        }
        // 密码按库中带前缀的密文返回，不解密；原样保存时 addDataSource 认出前缀，不再加密
        return Result.OK(source);
    }

    /**
     * 导出文件接口
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/exportReportConfig")
    @ResponseBody
    public Result<Object> exportReportConfig(@RequestParam(name = "id") String id) {
        Map map = new HashMap<String, Object>(5);
        try {
            // The exported config JSON is encoded as UTF-8 bytes and then as Base64 under "file".
            String configJsonString = this.jmReportDesignService.getExportReportConfigJsonString(id);
            byte[] arr = configJsonString.getBytes("utf-8");
            String fileBase = org.apache.commons.codec.binary.Base64.encodeBase64String(arr);
            map.put("file", fileBase);
            map.put("success", true);
        } catch (Exception e) {
            log.error("导出文件文件出错，e:{}",e);
            // Failures are reported under "error" inside a result that is still OK.
            map.put("error", e.getMessage());
        }
        return Result.OK(map);
    }

    /**
     * 导入json文件
     *
     * @param file
     * @return
     */
    @RequestMapping(value = "/importReportConfig" ,method = RequestMethod.POST)
    public Result<Object> importReportConfig(@RequestParam("file") MultipartFile file,HttpServletRequest request) {
        try {
            String type = request.getParameter("type");
            // type is an optional query parameter passed to the importer as is.
            this.jmReportDesignService.importReportJson(file,type);
            return Result.OK("导入成功！");
        } catch (JimuReportException e) {
            // JimuReportException messages reach the client; other failures get a generic message.
            log.error("导入文件文件出错，e:{}",e);
            return Result.error(e.getMessage());
        } catch (Exception e) {
            log.error("导入文件文件出错，e:{}",e);
            return Result.error("导入失败！");
        }
    }
    
    /**
     * 根据设计模版报表标识，动态生成JimuReport报表模版
     * @param desformId     用户定义id
     * @param desformCode   用户定义编码
     * @param regeneration  模版是否重新生成
     * @return
     */
    @GetMapping(value = "/generateTemplateByDesign")
    public void generateTemplateByDesign(@RequestParam(value = "desformId", required = false) String desformId,
                                               @RequestParam(value = "desformCode", required = false) String desformCode,
                                               @RequestParam(value = "regeneration") Boolean regeneration,
                                               HttpServletRequest request, HttpServletResponse response) throws Exception {
        String baseUrl = DesCryptoUtil.getBaseUrl();
        if(baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        }
        String getDeformIdUrl;
        String getDeformByIdUrl;
        Map paramMap = new HashMap<>();
        // The caller's token is sent as the X-Access-Token header on the outgoing requests.
        paramMap.put("X-Access-Token",jimuTokenClient.getToken(request));
        //判断参数desformId是否存在
        if (OkConvertUtils.isNotEmpty(desformId)) {
            // With an id the v2 data URL is used; only ${desformId} is replaced here, leaving
            // ${id} and ${token} in the URL for the service to fill.
            getDeformIdUrl = baseUrl + "/desform/queryByIdOrCode?id=" + desformId;
            // 以下api 默认使用v2版本
            getDeformByIdUrl = baseUrl + "/desform/api/v2/data/${desformId}/queryById?id=${id}&token=${token}".replace("${desformId}", desformId);
        }
        else{
            // Without an id the code-based URL is used with ${desformCode} replaced.
            getDeformIdUrl = baseUrl + "/desform/queryByIdOrCode?desformCode=" + desformCode;
            getDeformByIdUrl = baseUrl + "/desform/api/data/${desformCode}/queryById?id=${id}&token=${token}".replace("${desformCode}", desformCode);
        }

        //获取对应模版报表的字定义主键和报表编码
        ResponseEntity idAndCodeEntity = HttpClientUtil.getForEntity(getDeformIdUrl, paramMap, String.class);
        String idCode = (String) idAndCodeEntity.getBody();
        // OrderedField keeps the keys of the response in their original order.
        JSONObject idCodeJson = JSONObject.parseObject(idCode, Feature.OrderedField);
        Boolean success = idCodeJson.getBoolean("success");
        // On success the canonical code and id from the response replace the request values before
        // the field URL is built.
        if (success) {
            desformCode = idCodeJson.getJSONObject("result").getString("desformCode");
            desformId = idCodeJson.getJSONObject("result").getString("id");
            //获取报表对应的字段
            String getFiledsUrl = baseUrl + "/desform/api/fields/" + desformCode + "?subTable=" + true;
            // The field definitions, including sub-tables, are fetched as a raw string and passed
            // to the template generator.
            ResponseEntity responseEntity = HttpClientUtil.getForEntity(getFiledsUrl, paramMap, String.class);
            String body = (String) responseEntity.getBody();
            //生成JimuReport模版
            Map map = desGenerateService.generateTemplateByDesign(getDeformByIdUrl, desformId, desformCode, body, baseUrl, regeneration);
            // The generator returns the new report id under excelConfigId.
            String reportId = String.valueOf(map.get("excelConfigId"));
            // The client is redirected to the designer for the new report with the token and
            // tenant id in the query string.
            response.sendRedirect(baseUrl + "/jmreport/index/" + reportId+"?token="+jimuTokenClient.getToken(request)+"&tenantId="+jimuTokenClient.getTenantId());
        }else{
            // A response whose success flag is false ends with an exception instead of a redirect.
            throw new JimuReportException("生成模板失败");
        }
    }

    /**
     * 删除报表
     *
     * @param request
     * @param id
     * @return
     */
    @DeleteMapping(value = "/deleteReportById")
    public Result<?> deleteReportById(HttpServletRequest request, @RequestParam(name = "id") String id) {
        // The access check runs first; deleteById then removes the report, unlike /delete, which
        // only sets delFlag.
        saasModeSecurityUtil.rejectAccessSaasData(request, id);
        // 删除报表
        jmReportDesignService.deleteById(id);
        return Result.OK("删除成功!", true);
    }

    /**
     * 还原报表
     *
     * @param request
     * @param jmReportDb
     * @return
     */
    @PostMapping(value = "/revertReportById")
    public Result<?> revertReport(HttpServletRequest request, @RequestBody JmReportDb jmReportDb) {
        // Restoring sets delFlag back to DEL_FLAG_NORMAL through a partial update; the id comes
        // from a JmReportDb body.
        saasModeSecurityUtil.rejectAccessSaasData(request, jmReportDb.getId());
        JimuReport report = new JimuReport();
        report.setId(jmReportDb.getId());
        report.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
        jmReportDesignService.updateById(report);
        return Result.OK("还原成功!", true);
    }

    /**
     * 生成测试数据
     * @param fieldJson
     * @return
     */
    @PostMapping(value = "/generateTestData")
    public Result<List<Map<String, Object>>> generateTestData(@RequestBody String fieldJson) {
        // The raw JSON body describing the fields is passed to the service as a string.
        List<Map<String, Object>> maps = this.jmReportDesignService.generateTestData(fieldJson);
        return Result.OK(maps);
    }

    /**
     * 清空回收站
     * @param request
     * @return
     */
    @DeleteMapping(value = "/clearRecycleBin")
    public Result<String> clearRecycleBin(HttpServletRequest request) {
        // The request is passed so the service can scope the clean-up to the caller.
        this.jmReportDesignService.clearRecycleBin(request);
        return Result.OK("清空回收站成功！");
    }

    /**
     * 获取数据库类型
     * 传入报表数据源查询出当前数据源的数据类型
     *
     * @param dbKey
     * @return
     */
    @GetMapping(value = "/getDataSourceType")
    public Result<String> getDataSourceType(@RequestParam(value = "dbKey", required = false) String dbKey){
        String dbName;
        // With a key the data source's own type is used, falling back to "mysql" when it is
        // missing or has no type; without a key the platform database type is used.
        if(OkConvertUtils.isNotEmpty(dbKey)){
            //报表提供动态切换数据源列表的需求
            JmReportDataSource dataSource = jmReportDbSourceService.getById(dbKey);
            if(null != dataSource && OkConvertUtils.isNotEmpty(dataSource.getDbType())){
                dbName = dataSource.getDbType();
            }else{
                dbName = "mysql";
            }
        }else{
            dbName = ReportUtil2.getDatabaseType();
        }
        // The name is lowercased, e.g. "MYSQL5.7" becomes "mysql5.7".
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
        // The service reads the id and new name from the body; the response message is empty.
        this.jmReportDesignService.updateNameById(jimuReport);
        return Result.OK("");
    }

    /**
     * 字典型参数获取多选的text文本接口
     *
     * @param key
     * @param reportId
     * @return
     */
    @GetMapping(value = "/query/multiple/initValue")
    public Result<List<JmDictModel>> queryMultipleInitValue(@RequestParam(name = "key") String key,
                                                    @RequestParam(name = "reportId") String reportId,
                                                    @RequestParam(name = "paramSearch") String paramSearch,
                                                    @RequestParam(name = "intValue") String intValue) {
        // 初始值为空 直接返回
        if(OkConvertUtils.isEmpty(intValue)){
            // An empty initial value returns null at once, before any dataset is loaded.
            return null;
        }
        Result result = new Result();
        List<JmReportDb> listReportDb = this.reportDbService.getListReportDb(reportId);
        if(OkConvertUtils.isEmpty(key)){
            return null;
        }
        // Same "datasetCode__name" key format as dictCodeSearch.
        String[] keys = key.split("__");
        for (JmReportDb reportDb : listReportDb) {
            if(keys.length == 2 && keys[0].equals(reportDb.getDbCode())){
                List<JmReportDbField> dbFields = this.jmReportDbFieldService.getByDbId(reportDb.getId());
                if("false".equals(paramSearch)){
                    for (JmReportDbField dbField : dbFields) {
                        if(dbField.getFieldName().equals(keys[1])){
                            // Field lookups use the field's dict code and name; the parameter
                            // branch below uses the parameter's dict code and name.
                            List<JmDictModel> jmDictModels = this.jmReportDictService.queryDictListByInitValue(dbField.getDictCode(),dbField.getFieldName(), intValue, reportDb.getDbSource());
                            result.setResult(jmDictModels);
                            result.setSuccess(true);
                            return result;
                        }
                    }
                }else{
                    List<JmReportDbParam> paramList = jmReportDbParamService.list(reportDb.getId());
                    for (JmReportDbParam dbParam : paramList) {
                        if(dbParam.getParamName().equals(keys[1])){
                            List<JmDictModel> jmDictModels = this.jmReportDictService.queryDictListByInitValue(dbParam.getDictCode(), dbParam.getParamName(), intValue, reportDb.getDbSource());
                            result.setResult(jmDictModels);
                            result.setSuccess(true);
                            return result;
                        }
                    }
                }
            }
        }
        // Returns null when nothing matches.
        return null;
    }

    @GetMapping(value = "/exportReport")
    public void exportReport(HttpServletRequest request,
                             HttpServletResponse response,
                             @RequestParam(name = "exportParams") String exportParams,
                             @RequestParam(name = "zipName", required = false) String zipName) {
        // The token is verified here before the export starts.
        jimuTokenClient.verifyToken(request);
        // The service writes the export straight to the response, optionally under zipName.
        jmReportExportService.exportReport(response, request, exportParams, zipName);
    }

    /**
     * 导出word报表接口
     * 
     * @param request
     * @param response
     * @param exportAllObj
     */
    @PostMapping(value = "/export/word")
    public void exportWord(HttpServletRequest request, HttpServletResponse response, @RequestBody JSONObject exportAllObj) {
        // Follows the PDF export steps, but checks for a missing report and catches export
        // failures.
        log.info("===============进入，报表Word导出逻辑===============");
        
        // 复制请求参数
        Map mapReq = new HashMap<String, Object>(request.getParameterMap());
        boolean bol = mapReq.containsKey("token");
        if (bol) {
            mapReq.remove("token");
        }
        
        // 获取报表配置ID和查询参数
        String excelConfigId = exportAllObj.getString("excelConfigId");
        // excelConfigId identifies the report to export.
        log.info("Word导出，报表数据，ID: {}", excelConfigId);
        
        // queryParam must be present; the row cap and page are written into it below.
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        // 获取最大导出数据条数限制
        Integer maxExportData = this.jmBaseConfig.getPageSizeNumber();
        // Same default cap of 10000 as the PDF export.
        if(OkConvertUtils.isEmpty(maxExportData)){
            maxExportData = 10000;
        }
        // The first page is requested with pageSize set to the cap.
        queryParam.put("pageSize", maxExportData);
        queryParam.put("pageNo", 1);
        
        String sheetId = exportAllObj.getString("sheetId");
        // 调用服务获取报表数据
        Result show = this.jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null, sheetId);
        // A null result means the report could not be built and ends the export with an exception.
        JimuReport result = (JimuReport) show.getResult();
        
        // 检查报表数据是否存在
        if(result == null) {
            // The error is logged with the report id before the exception is thrown.
            log.error("Word导出失败，未找到报表数据，ID: {}", excelConfigId);
            throw new org.jeecg.modules.jmreport.common.expetion.JimuReportException("导出word失败，未找到报表数据！");
        }
        
        // 数据超过一定限制 不允许导出
        if(result.getJsonStrJson()!=null && result.getJsonStrJson().getJSONObject("rows") != null && result.getJsonStrJson().getJSONObject("rows").size()>maxExportData){
            // The actual row count is logged together with the cap before refusing the export.
            int actualRows = result.getJsonStrJson().getJSONObject("rows").size();
            log.warn("Word导出数据量超限[{}]: {}条 > {}条", result.getName(), actualRows, maxExportData);
            throw new org.jeecg.modules.jmreport.common.expetion.JimuReportException("导出word失败，数据超过1万条，请减少导出数据量！");
        }
        
        // 填充表单数据
        JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport) show.getResult(), queryParam);
        // Form-fill data is merged in the same way as for PDF.
        result.setJsonStrJson(jsonObject);
        
        // 获取导出分辨率
        String dpiString = request.getParameter("dpi");
        // dpi is parsed as an integer here, so a value like "150.5" throws NumberFormatException,
        // whereas the PDF export accepts it.
        int dpi = 96;
        if(OkConvertUtils.isNotEmpty(dpiString)){
            dpi = Integer.parseInt(dpiString);
        }
        
        // 获取图表图层数据
        JSONArray layerData = exportAllObj.getJSONArray("base64Arry");
        
        try {
            // 使用底层WordExporter进行导出
            ExportHandler exportHandler = new WordExporter( result, dpi, layerData, queryParam);
            // The report name is used as the file name of the Word document.
            exportHandler.export(response, result.getName());
        } catch (IOException e) {
            log.error("Word导出IO异常[{}]: {}", result.getName(), e.getMessage(), e);
            // I/O failures are logged and answered with status 500 and no body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            log.error("Word导出异常[{}]: {}", result.getName(), e.getMessage(), e);
            // Any other failure is handled the same way, with status 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
