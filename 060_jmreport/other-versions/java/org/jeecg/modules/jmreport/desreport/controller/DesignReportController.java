/*
 * Serves the report designer's endpoints under /design/report. These cover the designer, list,
 * preview and print pages; saving, listing, copying and deleting report designs; data sets with
 * their parameters and fields; data source management and connection tests; image upload, preview
 * and download; and Excel import and export. Many JSON endpoints first call checkToken. Some
 * return null when it fails. Others wrap it in a try whose catch answers 403, reading the user
 * name from the token with JwtUtil. Persistence goes through the injected report, data set,
 * parameter, field and data source services.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.MinioUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.jmreport.desreport.b.ReportConstants;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.DbSourceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Base64Utils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 在线excel设计器
 */
@RestController("designReportController")
@RequestMapping("/design/report")
public class DesignReportController {
    private static final Logger LOG = LoggerFactory.getLogger(DesignReportController.class);
    /**
     * Root folder for local files. showImage, downloadImage and saveUploadedFile all build their
     * paths under it, and it defaults to /opt/upload.
     */
    @Value("${jeecg.path.upload:/opt/upload}")
    private String uploadpath;
    @Value("classpath:static/jmreport/json/excel.virtual.json")
    private Resource virtualJson;
	/**
	 * Selects where upload and uploadCover store files: alioss, minio or local, with local as the
	 * default.
	 */
	@Value(value = "${jeecg.uploadType:local}")
	private String uploadType;
	/**
	 * Handed to the designer page as mode by showIndex. It defaults to dev.
	 */
	@Value(value = "${jeecg.jmreport.mode:dev}")
	private String reportMode;

	@Autowired
	private ISysBaseAPI sysBaseAPI;
	@Autowired
	@Lazy
	private RedisUtil redisUtil;
	@Autowired
	private IJimuReportService jmReportDesignService;
	@Autowired
	private IJmReportDbService reportDbService;

	@Autowired
	private IJmReportDbParamService jmReportDbParamService;

	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;

	@Autowired
	private IJmReportDbSourceService jmReportDbSourceService;


	/**
	 * Excel在线设计器
	 */
	public ModelAndView showDesigner(ModelAndView model, HttpServletRequest request){
		// Carries no request mapping of its own. The page comes from renderIndex, the same as for
		// showIndex, but without an id or mode.
		LOG.info(" --- 进入报表设计器 --- ");
		return this.renderIndex(model, request);
	}

	/**
	 * @Description: 示例跳转
	 */
	@RequestMapping(value = "/demo")
	public ModelAndView showDemo(ModelAndView model, HttpServletRequest req) {
		LOG.info(" --- 进入报表设计器demo --- ");
		// baseURL gives the view an absolute prefix for its requests. See buildBaseUrl for how it
		// is assembled.
		model.addObject("baseURL", buildBaseUrl(req));
		model.setViewName("jmreport/desreport/demo");
		return model;
	}

	/**
	 * @Description: 列表
	 */
	@RequestMapping(value = "/list")
	public ModelAndView showList(ModelAndView model, HttpServletRequest req) {
		LOG.info(" --- 进入报表设计器列表展示 --- ");
		model.addObject("baseURL", buildBaseUrl(req));
		model.setViewName("jmreport/desreport/list");
		return model;
	}

	/**
	 * @Description: 接收EXCEL在线设计器 vue-cli端发送的 模板 json 并保存
	 * 备注:excel模板创建或编辑
	 */
	@PostMapping(value = "/excelCreate")
	public Result<?> saveExcel(HttpServletRequest request, @RequestBody JimuReport jmReportDesign) {
		LOG.info("============EXCEL模板创建/编辑==========");
		// Any exception from token lookup, user-name extraction or the save itself is answered as
		// 403 with the no-permission message.
		try {
			this.checkToken(request);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			Date now = new Date();
			// Both branches mark the record as not deleted and stamp updateTime with the same
			// instant.
			jmReportDesign.setDelFlag(CommonConstant.DEL_FLAG_0);
			jmReportDesign.setUpdateTime(now);
			// A filled id means an edit: updateById runs and the empty ok at the end is returned.
			// An empty id means a create: save generates the id, and the saved record is returned
			// so the client learns that id.
			if (oConvertUtils.isNotEmpty(jmReportDesign.getId())) {
				jmReportDesign.setUpdateBy(userName);
				jmReportDesignService.updateById(jmReportDesign);
			} else {
				jmReportDesign.setCreateBy(userName);
				jmReportDesign.setCreateTime(now);
				jmReportDesignService.save(jmReportDesign); // 生成ID 并返回给前端
				return Result.ok(jmReportDesign);
			}
		}catch (Exception e) {
			return Result.error(403,"您没有权限");
		}
		return Result.ok();
	}

	/**
	 * @Description: 查询excel模板名称是否存在
	 */
	@PostMapping(value = "/excelQueryName")
	public Result<?> checkExcelName(HttpServletRequest request, @RequestBody JimuReport jmReportDesign) {
		// A failed token check returns null rather than an error Result. The other guarded
		// endpoints that check outside a try follow the same pattern.
		if (!this.checkToken(request)) {
			return null;
		}
		return Result.ok(jmReportDesignService.excelQueryName(jmReportDesign));
	}

	/**
	 * @Description: 获取 excel在线设计器 模板的分页列表
	 */
	@GetMapping(value = "/excelQuery")
	public Result<?> queryExcelPage(HttpServletRequest request,
            @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "menuitem", required = false) String menuitem,
            @RequestParam(name = "name") String name) {
		if (!this.checkToken(request)) {
			return null;
		}
		String token = TokenUtils.getTokenByRequest(request);
		String userName = JwtUtil.getUsername(token);
		LOG.info("============EXCEL模板查询==========");
		// current and size drive the page, defaulting to page 1 with 10 rows.
		Page<JimuReport> pageList = new Page<>(pageNo, pageSize);
		LambdaQueryWrapper<JimuReport> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.orderByDesc(JimuReport::getCreateTime);
		JimuReport jimuReport = new JimuReport();
		// setEntity turns the probe's non-null fields into equality conditions: not deleted, not a
		// template, and created by the caller, plus type when it is set. A non-empty name becomes
		// a LIKE condition and menuitem is then ignored. For example, name=sales with
		// menuitem=chart filters on name only.
		jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
		jimuReport.setTemplate(ReportConstants.STATUS_OFF);
		if (StringUtils.isNotEmpty(name)) {
			queryWrapper.like(JimuReport::getName, name);
		} else if (StringUtils.isNotEmpty(menuitem)) {
			jimuReport.setType(menuitem);
		}
		jimuReport.setCreateBy(userName); // 登录用户只查询自己的excel模板
		queryWrapper.setEntity(jimuReport);
		pageList = jmReportDesignService.page(pageList, queryWrapper);
		return Result.ok(pageList);
	}

	/**
	 * @Description: 获取 excel在线设计器 模板下拉列表
	 */
	@GetMapping(value = "/excelQueryByTemplate")
	public Result<?> queryExcelByTemplate(HttpServletRequest request,
            @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "menuitem", required = false) String menuitem,
            @RequestParam(name = "name", required = false) String name) {
		// This is the same query as excelQuery but for templates (STATUS_ON). It has no token
		// check and no filter on the creator, so every user's templates are listed.
		Page<JimuReport> pageList = new Page<>(pageNo, pageSize);
		LambdaQueryWrapper<JimuReport> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.orderByDesc(JimuReport::getCreateTime);
		JimuReport jimuReport = new JimuReport();
		jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
		jimuReport.setTemplate(ReportConstants.STATUS_ON);
		if (StringUtils.isNotEmpty(name)) {
			queryWrapper.like(JimuReport::getName, name);
		} else if (StringUtils.isNotEmpty(menuitem)) {
			jimuReport.setType(menuitem);
		}
		queryWrapper.setEntity(jimuReport);
		pageList = jmReportDesignService.page(pageList, queryWrapper);
		return Result.ok(pageList);
	}

	/**
	 * （设计器）获取当前操作用户的信息
	 */
	@GetMapping(value = "/userinfo")
	public Result<?> getUserInfo(HttpServletRequest request) {
		// The user name travels as the message of an inner Result, which is then wrapped as the
		// payload of the outer ok Result.
		Result<?> result = Result.ok();
		// The name is read from the token whatever checkToken returns.
		this.checkToken(request);
		String token = TokenUtils.getTokenByRequest(request);
		String userName = JwtUtil.getUsername(token);
		result.setMessage(userName);
		return Result.ok(result);
	}

	/**
	 * 跳转到首页，在线设计构建器页面（编辑模式）
	 */
	@RequestMapping(value = "index/{id}")
	public ModelAndView showIndex(@PathVariable("id") String id, ModelAndView modelView, HttpServletRequest request){
		// id is added only when it is non-empty. mode carries the configured jeecg.jmreport.mode.
		if (oConvertUtils.isNotEmpty(id)) {
			modelView.addObject("id", id);
		}
		modelView.addObject("mode", reportMode);
		return this.renderIndex(modelView, request);
	}

	/**
	 * 跳转到预览报表的页面
	 */
	@RequestMapping(value = "view/{id}")
	public ModelAndView showView(@PathVariable("id") String id, ModelAndView modelView, HttpServletRequest req) {
		if (oConvertUtils.isNotEmpty(id)) {
			modelView.addObject("id", id);
		}
		modelView.addObject("baseURL", buildBaseUrl(req));
		modelView.setViewName("jmreport/desreport/view");
		return modelView;
	}

	/**
	 * 增加浏览次数
	 */
	@PostMapping(value = "addViewCount/{id}")
	public Result<?> addViewCount(@PathVariable("id") String id) {
		// Loads the report, treats a null viewCount as 0 and writes back the count plus one. For
		// example, null becomes 1 and 41 becomes 42.
		JimuReport jimuReport = (JimuReport) jmReportDesignService.getById(id);
		if (jimuReport == null) {
			return Result.error("未找到具体报表信息");
		}
		Long viewCount = jimuReport.getViewCount();
		if (viewCount == null) {
			viewCount = 0L;
		}
		// 这里做增量,每次增量1
		viewCount += 1;
		LOG.debug("新增浏览次数：" + viewCount + ",>>" + id);
		jimuReport.setViewCount(viewCount);
		jmReportDesignService.updateById(jimuReport);
		return Result.ok();
	}


	/**
	 * @Description: 根据id查询是否有参数
	 *
	 * @param id
	 * @return org.jeecg.common.api.vo.Result<java.util.List < org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam>>
	 */
	@GetMapping(value = "/checkParam/{id}")
	public Result<List<JmReportDbParam>> checkParam(@PathVariable(name = "id") String id) {
		Result<List<JmReportDbParam>> paramResult = new Result<>();
		// success=false here means the report has no parameters (a null or empty list), not that
		// an error occurred. When success is true, the list is in result.
		List<JmReportDbParam> jimuReportParams = jmReportDesignService.queryReportParam(id);
		if (jimuReportParams == null || jimuReportParams.size() == 0) {
			paramResult.setSuccess(false);
		} else {
			paramResult.setSuccess(true);
			paramResult.setResult(jimuReportParams);
		}
		return paramResult;
	}
	/**
	 * @Description: 展示报表，加载json数据-有参，load接口
	 */
	@RequestMapping(value = "/show")
	public Result<?> showReport(@RequestParam(name = "id") String id, HttpServletRequest req) {

		// params is an optional JSON object sent as a request parameter. When it is absent or
		// empty, the object stays empty, getString returns null and onlyPageData is false.
		String params = req.getParameter("params");
		JSONObject param = new JSONObject();
		if(StringUtils.isNotEmpty(params)){
			param = JSON.parseObject(params);
		}
		//是否是纯分页数据 1是
		boolean onlyPageData = "1".equals(param.getString("onlyPageData"));

		LOG.debug("============EXCEL JSON数据查询==========");
		try {
			// An unknown id makes getById return null and the next line throw. The catch turns
			// that into an error Result carrying the exception's message.
			JimuReport jimuReport = (JimuReport) jmReportDesignService.getById(id);
			String jsonStr = jimuReport.getJsonStr();
			LOG.debug("====配置的json字符串===" + jimuReport.getJsonStr());
			Result result = Result.ok();
			// getDataById receives the id, the parsed params and the page-only flag, and its data
			// is attached to the report before it is returned.
			jimuReport.setDataList(jmReportDesignService.getDataById(id,param,onlyPageData));

			result.setResult(jimuReport);

			// With onlyPageData set, dictionaries are skipped. Otherwise each distinct code in
			// jsonStr's dicts array is looked up once through sysBaseAPI, and only codes with at
			// least one item are kept. For example, dicts sex, sex, status gives at most two
			// lookups.
			if(!onlyPageData){
				//判断是否需要加载字典
				JSONArray javaDicts = JSONObject.parseObject(jsonStr).getJSONArray("dicts");
				Map<String, List<DictModel>> dictInfo = new HashMap<>();
				if (javaDicts != null && javaDicts.size() > 0) {
					//根据dicts查询字典项
					for (int j = 0; j < javaDicts.size(); j++) {
						Object item = javaDicts.get(j);
						if (item != null) {
							String code = item.toString();
							if (!dictInfo.containsKey(code)) {
								List<DictModel> items = sysBaseAPI.queryDictItemsByCode(code);
								if (items != null && items.size() > 0) {
									dictInfo.put(code, items);
								}
							}
						}
					}
				}
				//将字典存入
				jimuReport.setDictInfo(dictInfo);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error(e.getMessage());
		}
	}

	/**
	 * @Description: 接收报表-填报 vue-cli端发送的 模板 json 并保存
	 */
	@PostMapping(value = "/save")
	public Result<?> saveReport(HttpServletRequest request, @RequestBody JSONObject jsonObject) {
		// Any exception, from token handling through the save, is answered as 403 with the
		// illegal-token message.
		try {
			this.checkToken(request);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			LOG.debug("============EXCEL JSON数据正在保存==========");
			// excel_config_id names the report. designerObj carries its name and type and is
			// stripped from the JSON before the rest is stored as jsonStr.
			String ExcelId = jsonObject.getString("excel_config_id");
			LambdaQueryWrapper<JimuReport> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(JimuReport::getId, ExcelId);
			JimuReport jimuReport = jmReportDesignService.getOne(queryWrapper);
			JSONObject index = jsonObject.getJSONObject("designerObj");
			String name = "";
			String type = "";
			if (index != null) {
				name = index.getString("name");
				type = index.getString("type");
				jsonObject.remove("designerObj");
			}
			// The code is the current local time as fourteen digits, yyyyMMddHHmmss, and only new
			// reports receive it.
			String excelCode = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// When no stored report has this id, a new one is built. If excel_config_id was empty,
			// nothing is saved; instead a fresh id comes back for the client to send with its next
			// save.
			if (jimuReport == null) { // 新增
				jimuReport = new JimuReport();
				jimuReport.setId(ExcelId);
				jimuReport.setCode(excelCode);
				jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
				jimuReport.setTemplate(ReportConstants.STATUS_OFF);
				// jsonStr is captured before excel_config_id is removed, so the stored JSON of a
				// new report still contains that key.
				jimuReport.setJsonStr(jsonObject.toJSONString());
				jimuReport.setName(name);
				jimuReport.setType(type);
				jimuReport.setCreateBy(userName);
				Date now = new Date();
				jimuReport.setCreateTime(now);
				jimuReport.setUpdateTime(now);
				jsonObject.remove("excel_config_id");
				//新的，询问，生成ID
				if(StringUtils.isEmpty(jimuReport.getId())){
					JimuReport jimuReport_new = new JimuReport();
					//生成id
					jimuReport_new.setId(String.valueOf(IdUtil.getSnowflake(1, 1).nextId()));
					return Result.ok(jimuReport_new);
				}
				jmReportDesignService.save(jimuReport);
			} else { // 保存
				// On update, name and type are overwritten with designerObj's values. They become
				// empty text when designerObj was absent.
				jimuReport.setName(name);
				jimuReport.setType(type);
				jimuReport.setUpdateBy(userName);
				jimuReport.setUpdateTime(new Date());
				jimuReport.setJsonStr(jsonObject.toJSONString());
				jmReportDesignService.updateById(jimuReport);
			}
			return Result.ok(jimuReport);
		} catch (Exception e) {
			return Result.error(403, "token非法");
		}
	}

	/**
	 * @Description: 获取报表的json数据
	 */
	@GetMapping(value = "/get/{id}")
	public Result<?> getReport(HttpServletRequest request, @PathVariable("id") String id) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.debug("============EXCEL JSON数据查询==========");
		JimuReport jreport = null;
		// Lookup errors are printed and swallowed. The reply is then an ok with a null payload,
		// the same as when no report matches.
		try {
			LambdaQueryWrapper<JimuReport> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(JimuReport::getId, id);
			jreport = jmReportDesignService.getOne(queryWrapper);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.ok(jreport);
	}

	/**
	 * @Description: 模拟饼图数据
	 */
	@GetMapping(value = "/mockPieData")
	public Result<?> mockPieData() {
		LOG.info("============模拟图表数据==========");
		List<Map<String, Object>> reportPieData = new ArrayList<>();
		String[] dataname = {"IE", "Safari", "Firefox", "Opera", "Chrome"};
		Random random = new Random();
		for(String s : dataname) {
			Map<String, Object> mock = new HashMap<>();
			mock.put("name", s);
			// nextInt(1901) yields 0 to 1900, so each value lies between 100 and 2000.
			mock.put("value", random.nextInt(1901) + 100);//[100,2000]
			reportPieData.add(mock);
		}
		return Result.ok(reportPieData);
	}

	/**
	 * @Description: 模拟图表数据，每个分类7个值
	 */
	@GetMapping(value = "/mockChartData")
	public Result<?> mockChartData() {
		LOG.debug("============模拟图表数据2==========");
		List<Map<String, Object>> reportChartData = new ArrayList<>();
		String[] typeName = {"邮件营销", "联盟广告", "视频广告", "直接访问", "搜索引擎"};
		Random random = new Random();
		for(String s : typeName) {
			Map<String, Object> mock = new HashMap<>();
			mock.put("name", s);

			List<Object> data = new ArrayList<>();
			// Each of the five series gets seven values in the same 100 to 2000 range.
			for (int i = 0; i < 7; i++) {
				data.add(random.nextInt(1901) + 100);
			}
			mock.put("data", data);//[100,2000]

			reportChartData.add(mock);
		}
		return Result.ok(reportChartData);
	}

	/**
	 * @Description: offce上传图片
	 */
    @PostMapping(value = "/upload")
    public Result<?> uploadFile(HttpServletRequest request, HttpServletResponse response) {
    	Result<?> result = new Result();
		try {
			// The cast needs a multipart request. Any other request makes it throw, and the reply
			// becomes success=false with an empty message.
			MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");// 获取上传文件对象
			String dbPath="";
			// OSS and MinIO store the file under designreport/images, while local storage saves it
			// under excel_online. Any other uploadType leaves dbPath empty and still reports
			// success.
			if ("alioss".equals(uploadType)) {
				//上传到OSS
				dbPath = OssBootUtil.upload(file,"designreport/images");
			} else if ("minio".equals(uploadType)) {
				//上传到MinIO
				dbPath = MinioUtil.upload(file,"designreport/images");
			} else if ("local".equals(uploadType)) {
			    dbPath = this.saveUploadedFile(file, "excel_online");
			}
			// The stored path is returned in message, not in result.
			result.setMessage(dbPath);
			result.setSuccess(true);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			LOG.error(e.getMessage(), e);
		}
		return result;
    }

	/**
	 * @Description: excel预览图片
	 */
	@CrossOrigin
	@GetMapping(value = "/img/**")
	public void showImage(HttpServletRequest request, HttpServletResponse response) {
		// The part of the URL after /img/ is the file's path relative to uploadpath.
		String imgPath = extractRequestPath(request);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// Every ".." is removed and one trailing comma is dropped before the path is joined to
			// uploadpath. For example, a/../b.png, becomes a//b.png.
			imgPath = imgPath.replace("..", "");
			if (imgPath.endsWith(",")) {
				imgPath = imgPath.substring(0, imgPath.length() - 1);
			}
			// The content type is JPEG whatever the file's real format.
			response.setContentType("image/jpeg;charset=utf-8");
			imgPath = uploadpath +  File.separator + imgPath;
			inputStream = new BufferedInputStream(new FileInputStream(imgPath));
			outputStream = response.getOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies the file in 1 KB chunks until read stops returning bytes.
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
			// A missing file raises a FileNotFoundException, which lands in the IOException
			// branch. That branch only logs, so nothing has been written to the body.
			response.flushBuffer();
		} catch (IOException e) {
			LOG.error("预览图片失败" + e.getMessage());
		} finally {
			// The two streams are closed separately, so a failure closing one does not skip the
			// other.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}

		}
	}



	/**
	 * 读文件为字符串
	 * @param file
	 * @return
	 */
	private String readFileText(File file) {
		// Lines are joined without separators, so a file holding a and b on two lines yields ab. A
		// read error is swallowed and returns whatever was read so far, possibly empty text.
		Scanner sc = null;
		StringBuilder buffer = new StringBuilder();
		try {
			sc = new Scanner(file, "utf-8");
			// 按行读取字符串
			while (sc.hasNextLine()) {
				buffer.append(sc.nextLine());
			}
		} catch (Exception e) {

		} finally {
			if (sc != null) {
				sc.close();
			}
		}
		return buffer.toString();
	}

	/**
	 * 渲染主界面
	 * @param model
	 * @param req
	 * @return
	 */
	private ModelAndView renderIndex(ModelAndView model, HttpServletRequest req) {
		// Any error while building the model switches to the error view, with the exception's
		// message passed as message.
		try {
			model.addObject("baseURL", buildBaseUrl(req));
			model.setViewName("jmreport/desreport/index");
		} catch (Exception e) {
			e.printStackTrace();
			model.addObject("message", e.getMessage());
			model.setViewName("jmreport/desreport/error");
		}
		return model;
	}

	/**
	 * 组装请求 前缀
	 * @param req
	 * @return
	 */
	private String buildBaseUrl(HttpServletRequest req) {
		String protocol = req.getScheme();
		String address = req.getServerName();
		int port = req.getServerPort();
		String projPath = req.getContextPath();
		return protocol + "://" + address + ":" + port + projPath;
	}

	/**
	 * 解析请求地址
	 * @param req
	 * @return
	 */
	private static String extractRequestPath(HttpServletRequest req) {
		String servletPath = (String) req
				.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		String bestMatchPattern = (String) req
				.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		AntPathMatcher apm = new AntPathMatcher();
		String finalPath = apm.extractPathWithinPattern(bestMatchPattern,
				servletPath);
		return finalPath;
	}


	/**
	 * 执行sql 回显字段
	 *
	 * @param request
	 * @return
	 */
	@PostMapping("/executeSelectSql")
	public Result<?> executeSelectSql(HttpServletRequest request,
                                      @RequestParam("sql") String sql,
                                      @RequestParam("dbSource") String dbSource) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.debug("============解析sql==========");
		// 判断数据源是否有效
		if (StringUtils.isNotBlank(dbSource)) {
			JmReportDataSource byDbKey = jmReportDbSourceService.getByDbKey(dbSource);
			if (byDbKey == null) {
				return Result.error("数据源不存在");
			}
		}

		List<Map<String, Object>> list = new ArrayList<>();
		//解析sql
		Map<String, String> params = new HashMap<>();
		// The params map holds only jimuReportHeadId, set to empty text.
		params.put("jimuReportHeadId", "");
		Map<String, Object> result = reportDbService.executeSelectSql(sql, dbSource, params);
		// Field names come from the first record only. Each key of that row, in the row's own
		// order, becomes an entry with fieldText equal to the name, type String, shown, and
		// orderNum counting from 1. For example, a first row with id and name gives orderNums 1
		// and 2.
		ArrayList<LinkedHashMap> records = (ArrayList<LinkedHashMap>) result.get("records");
		// With no rows, the reply is an empty list and no fields are learned.
		if (records == null || records.size() < 1) {
			return Result.ok(list);
		} else {
			// 获取第一行
			LinkedHashMap<?, Object> linkedHashMap = records.get(0);
			Set<?> set = linkedHashMap.entrySet();
			Integer i = 1;
			for (Iterator<?> it = set.iterator(); it.hasNext(); ) {
				Map<String, Object> fieldMap = new LinkedHashMap<>();
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				fieldMap.put("fieldName", key);
				fieldMap.put("fieldText", key);
				fieldMap.put("widgetType", "String");
				fieldMap.put("isShow", true);
				fieldMap.put("orderNum", i++);
				list.add(fieldMap);
			}
		}
		return Result.ok(list);
	}

	/**
	 * 执行api 回显字段
	 *
	 * @param request
	 * @return
	 */
	@PostMapping("/executeSelectApi")
	public Result<?> executeSelectApi(HttpServletRequest request, @RequestParam("api") String api, @RequestParam("method") String method) {
		if (!this.checkToken(request)) {
			return null;
		}
		//解析api
		Map<String, Object> result = reportDbService.executeSelectApi(api, method);
		ArrayList<LinkedHashMap> records = (ArrayList<LinkedHashMap>) result.get("records");
		List<Map<String, Object>> list = new ArrayList<>();
		if (records == null || records.size() < 1) {
			return Result.ok(list);
		} else {
			// 获取第一行
			LinkedHashMap<?, Object> linkedHashMap = records.get(0);
			Set<?> set = linkedHashMap.entrySet();
			Integer i = 1;
			for (Iterator<?> it = set.iterator(); it.hasNext(); ) {
				Map<String, Object> fieldMap = new LinkedHashMap<>();
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				fieldMap.put("fieldName", key);
				fieldMap.put("fieldText", key);
				fieldMap.put("widgetType", "String");
				fieldMap.put("isShow", true);
				fieldMap.put("orderNum", i++);
				list.add(fieldMap);
			}
		}
		return Result.ok(list);
	}

	/**
	 * @Description: 创建数据集
	 */
	@PostMapping(value = "/saveDb")
	public Result<?> saveDb(HttpServletRequest request, @RequestBody JmReportDb jmReportDb) {
		LOG.info("============saveDb==========");
		JmReportDb db = null;
		// Creator and both timestamps are filled from the token and the current time. Any
		// exception, including one the service raises while saving, is answered as 403.
		try {
			this.checkToken(request);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			jmReportDb.setCreateBy(userName);
			Date now = new Date();
			jmReportDb.setCreateTime(now);
			jmReportDb.setUpdateTime(now);
			db = reportDbService.saveDb(jmReportDb);
		}catch (Exception e) {
			return Result.error(403,"您没有权限");
		}
		return Result.ok(db);
	}

	/**
	 * 获取 查询的字段列表
	 *
	 * @return
	 */
	@GetMapping("/field/tree/{reportId}")
	public Result<?> getFieldTree(HttpServletRequest request, @PathVariable("reportId") String reportId) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.info("============fieldTree==========");
		List<?> list = new ArrayList<>();
		// Errors are printed, and the reply is then ok with an empty list.
		try {
			list = reportDbService.fieldTree(reportId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.ok(list);
	}

	/**
	 * 判断是否是分页查询 如果是分页查询不走缓存
	 *
	 * @return
	 */
	@GetMapping("/queryIsPage/{reportId}")
	public Result<?> queryIsPage(HttpServletRequest request, @PathVariable("reportId") String reportId) {
		if (!this.checkToken(request)) {
			return null;
		}


		return Result.ok(reportDbService.queryIsPage(reportId));
	}

	/**
	 * 获取 当前数据库对象所有数据
	 *
	 * @return
	 */
	@GetMapping("loadDbData/{dbId}")
	public Result<?> loadDbData(HttpServletRequest request, @PathVariable("dbId") String dbId) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.info("============loadDbData==========");
		Map<String, Object> map = new HashMap<>();
		// On failure the reply is ok with an empty map.
		try {

			map = reportDbService.loadDbData(dbId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.ok(map);
	}

	/**
	 * 初始化当前用户的数据源列表
	 *
	 * @return
	 */
	@GetMapping("initDataSource")
	public Result<?> initDataSource(HttpServletRequest request) {
		// The data source list is built for the user named in the token.
		this.checkToken(request);
		String token = TokenUtils.getTokenByRequest(request);
		String userName = JwtUtil.getUsername(token);
		LOG.info("============initDataSource==========");
		List<Map<String, String>> dataSourceSelect = reportDbService.initDataSource(userName);
		return Result.ok(dataSourceSelect);
	}

	/**
	 * 删除 数据集下的所有数组
	 *
	 * @param dbId
	 * @return
	 */
	@GetMapping("delDbData/{dbId}")
	public Result<?> delDbData(HttpServletRequest request, @PathVariable("dbId") String dbId) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.info("============delDbData==========");

		reportDbService.delDbData(dbId);
		return Result.ok();
	}

	/**
	 * 批量删除参数
	 *
	 * @return
	 */
	@DeleteMapping("/deleteParamByIds")
	public Result<?> deleteParamByIds(HttpServletRequest request, @RequestBody JSONObject jsonParam) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.info("============deleteParamByIds==========");
		// selectIds holds the parameter ids. id and dbDynSql are handed to the service together
		// with them in a single call.
		JSONArray ids = jsonParam.getJSONArray("selectIds");
		String dbId = jsonParam.getString("id");
		String dbDynSql = jsonParam.getString("dbDynSql");
		jmReportDbParamService.deleteParamByIdsAndUpdateDbSql(ids, dbId, dbDynSql);

		return Result.ok();
	}

	/**
	 * 批量删除字段
	 *
	 * @return
	 */
	@DeleteMapping("/deleteFieldByIds")
	public Result<?> deleteFieldByIds(HttpServletRequest request, @RequestBody JSONObject jsonParam) {
		if (!this.checkToken(request)) {
			return null;
		}
		LOG.info("============deleteParamByIds==========");
		// Only selectIds is read from the body.
		JSONArray ids = jsonParam.getJSONArray("selectIds");
		jmReportDbFieldService.deleteFieldByIds(ids);

		return Result.ok();
	}

	/**
	 * 大屏设计报表-通过id删除
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "大屏设计报表-通过id删除", notes = "大屏设计报表-通过id删除")
	@DeleteMapping(value = "/delete")
	@ResponseBody
	public Result<?> deleteReport(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
		if (!this.checkToken(request)) {
			return null;
		}
		// Soft delete: a bare entity holding only id and delFlag 1 goes to updateById, which
		// writes only non-null fields. The list queries above filter on DEL_FLAG_0, so the report
		// drops out of them.
		JimuReport jimuReport = new JimuReport();
		jimuReport.setId(id);
		jimuReport.setDelFlag(1);
		jmReportDesignService.updateById(jimuReport);

		return Result.ok("删除成功!");

	}


	/**
	 * 大屏设计报表-通过id复制
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "大屏设计报表-通过id复制", notes = "大屏设计报表-通过id复制")
	@GetMapping(value = "/reportCopy")
	@ResponseBody
	public Result<?> copyReport(HttpServletRequest request, @RequestParam(name = "id", required = true) String id) {
		try {
			this.checkToken(request);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			// The entity carries the source id, the caller as creator, and the current time as
			// both timestamps for reportCopy. Any exception is answered as 403.
			JimuReport jimuReport = new JimuReport();
			jimuReport.setCreateBy(userName);
			Date now = new Date();
			jimuReport.setCreateTime(now);
			jimuReport.setUpdateTime(now);
			jimuReport.setId(id);
			jmReportDesignService.reportCopy(jimuReport);
		}catch (Exception e) {
			return Result.error(403,"您没有权限");
		}
		return Result.ok("复制成功!");

	}

	/**
	 * 设置模板状态
	 *
	 * @param id
	 * @return
	 */

	@GetMapping(value = "/setTemplate")
	@ResponseBody
	public Result<?> setTemplate(HttpServletRequest request,
			@RequestParam(name = "id", required = true) String id,
			@RequestParam(name = "template", required = true) Integer template
            ) {
		if (!this.checkToken(request)) {
			return null;
		}
		// The template value is written exactly as given. STATUS_ON makes the report appear in
		// excelQueryByTemplate, while STATUS_OFF returns it to its creator's excelQuery list.
		JimuReport jimuReport = new JimuReport();
		jimuReport.setId(id);
		jimuReport.setTemplate(template);
		jmReportDesignService.updateById(jimuReport);
		return Result.ok("设置成功!");

	}

	/**
	 * 导入Excel
	 *
	 * @param request
	 * @param file
	 * @return
	 * @throws IOException
	 */
	@PostMapping(value = "/importExcel")
	@ResponseBody
	public Result<Object> importExcel(HttpServletRequest request, @RequestParam("file") MultipartFile file) throws IOException {
		if (!this.checkToken(request)) {
			return null;
		}

		Result<Object> rst = new Result<>();
		Map<String, Object> resultMap = jmReportDesignService.importExcel(file);
		// success is true only when the service returns a non-empty map, which then becomes the
		// payload.
		if (resultMap.size() > 0 && !resultMap.isEmpty()) {
			rst.setResult(resultMap);
			rst.setSuccess(true);
		} else {
			rst.setSuccess(false);
		}
		return rst;
	}

	/**
	 * 已配置的excel模板不确认分页信息
	 *
	 * @param excelConfigId
	 * @param page
	 * @param pageSize
	 * @param request
	 * @return
	 * @throws IOException
	 */
	@GetMapping(value = "/exportExcel/{excelConfigId}/{page}/{pageSize}")
	@ResponseBody
	public Result<Object> exportExcel(@PathVariable(name = "excelConfigId") String excelConfigId,
									  @PathVariable(name = "page") String page,
	                                  @PathVariable(name = "pageSize") String pageSize,
	                                  HttpServletRequest request,
	                                  HttpServletResponse response) throws IOException {
		// 参数接受
		Map<String, String[]> parameterMap = request.getParameterMap();
		// The parameters are copied so that token can be dropped, because the servlet API's
		// parameter map cannot be modified.
		Map<String, String[]> params = new HashMap<>(parameterMap);
		if (params.containsKey("token")) {
			params.remove("token");
		}
		Map<String, Object> resultMap = jmReportDesignService.exportExcel(excelConfigId, page, pageSize, params);
		// path only supplies the download's file name. The bytes come from the workbook, which is
		// written straight to the response.
		Object path = resultMap.get("path");
		File file = new File(path.toString());
		// 设置请求头及文件信息
		response.setHeader("Content-Disposition",
				"attachment; fileName=" + file.getName() + ";filename*=utf-8''"
				+ URLEncoder.encode(file.getName(), "UTF-8"));
		ServletOutputStream outputStream = response.getOutputStream();
		XSSFWorkbook workbook = (XSSFWorkbook) resultMap.get("workbook");
		workbook.write(outputStream);
		outputStream.flush();
		// Returns null because the body has already been written to the response stream.
		return null;
	}

	/**
	 * Unlike exportExcel, the workbook comes back inside the JSON reply as Base64 text under file,
	 * with its name under name. If writing fails, error holds the exception's message instead.
	 */
	@PostMapping(value = "/exportAllExcel")
	@ResponseBody
	public Map<String, String> exportAllExcel(HttpServletRequest request,
	                                          HttpServletResponse response,
	                                          @RequestBody JSONObject jsonObject) throws IOException {
		// 参数接受
		Map<String, String[]> parameterMap = request.getParameterMap();
		Map<String, String[]> params = new HashMap<>(parameterMap);
		if (params.containsKey("token")) {
			params.remove("token");
		}
		String excelConfigId = jsonObject.getString("excelConfigId");
		JSONArray base64Arry = jsonObject.getJSONArray("base64Arry");
		Map<String, Object> resultMap = jmReportDesignService.exportAllExcel(excelConfigId, params, base64Arry);
		Object path = resultMap.get("name");
		File file = new File(path.toString());
		// 设置请求头及文件信息
		response.setContentType("application/force-download");// 设置强制下载不打开
		response.setHeader("Content-Disposition",
				"attachment; fileName=" + file.getName() + ";filename*=utf-8''"
				+ URLEncoder.encode(file.getName(), "UTF-8"));
		response.getOutputStream();
		XSSFWorkbook workbook = (XSSFWorkbook) resultMap.get("workbook");
		// The workbook is buffered in memory so it can be Base64-encoded as a whole.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, String> result = new HashMap<>();
		try {
			workbook.write(out);
			//返回Base64格式数据
			result.put("file", Base64Utils.encodeToString(out.toByteArray()));
			result.put("name", file.getName());
		} catch (IOException e) {
			e.printStackTrace();
			result.put("error", e.getMessage());
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the print page view with no model data and no token check.
	 */
	@RequestMapping(value = "/print")
	public ModelAndView showPrint(ModelAndView model, HttpServletRequest req) {
		model.setViewName("jmreport/desreport/print");
		return model;
	}


	/**
	 * 封面上传
	 *
	 */
	@PostMapping(value = "/putFile")
	@ResponseBody
	public Result<?> uploadCover(HttpServletRequest request, @RequestParam String id) {
		// Only OSS and MinIO set dbPath. With local storage it stays empty, so no thumb is
		// written.
		Result<?> result = new Result();
		try {
			this.checkToken(request);
			MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");// 获取上传文件对象
			String dbPath="";
			if ("alioss".equals(uploadType)) {
				//上传到OSS
				dbPath = OssBootUtil.upload(file,"designreport/images");
			} else if ("minio".equals(uploadType)) {
				//上传到MinIO
				dbPath = MinioUtil.upload(file,"designreport/images");
			}
			JimuReport jimuReport = new JimuReport();
			// thumb is written only when both the path and the id are present. Otherwise the reply
			// carries no message.
			if(StringUtils.isNotEmpty(dbPath)&&StringUtils.isNotEmpty(id)){
				jimuReport.setId(id);
				jimuReport.setThumb(dbPath);
				jmReportDesignService.updateById(jimuReport);
				result.setMessage("封面图上传成功!");
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			LOG.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 远程图片下载
	 *
	 */
	@GetMapping(value = "/download/image")
	@ResponseBody
	public Result<Object> downloadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!this.checkToken(request)) {
			return null;
		}
		// An imageUrl without http is returned unchanged. With http, the text after its last slash
		// becomes the cached file name under uploadpath/designreport/images, and an existing file
		// of that name is reused without downloading.
		String imageUrl = request.getParameter("imageUrl");
		Result<Object> result = new Result<>();
		if (StringUtils.isEmpty(imageUrl)) {
			result.setSuccess(false);
			return result;
		}
		//image 是 http 开头的时候代表远程地址
		if (!imageUrl.contains("http")) {
			result.setSuccess(true);
			result.setResult(imageUrl);
			return result;
		}
		String downloadPath = File.separator + "designreport" + File.separator + "images" + File.separator;
		String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		File savePath = new File(uploadpath + downloadPath);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		//本地缓存目录
		File file = new File(uploadpath + downloadPath + imageName);
		//本地缓存目录不为空就直接使用
		if (!file.exists()) {
			HttpUtil.downloadFile(imageUrl, file);
		}
		result.setSuccess(true);
		//返回真实地址
		result.setResult(downloadPath + imageName);
		return result;
	}

	/**
	 * 文件保存
	 * @return 文件名
	 */
	private String saveUploadedFile(MultipartFile uploadedFile,String fileType){
		try {
			String fileName;
			// Creates the uploadpath/fileType folder when it is missing.
			File file = new File(uploadpath +  File.separator+ fileType +  File.separator);
			if (!file.exists()){
				file.mkdirs();// 创建文件根目录
			}
			String orgName = CommonUtils.getFileName(uploadedFile.getOriginalFilename());// 获取文件名
			if(orgName.indexOf(".")!=-1){
				// The prefix ends at the last dot and the suffix starts at the first. With a clock
				// reading 12345 ms, photo.png becomes photo_12345.png, while report.v2.png becomes
				// report.v2_12345.v2.png.
				fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.indexOf("."));
			}else{
				fileName = orgName + "_" + System.currentTimeMillis();
			}
			String savePath = file.getPath() + File.separator + fileName;// 文件保存全路径
			File savefile = new File(savePath);
			FileCopyUtils.copy(uploadedFile.getBytes(), savefile);
			String dbpath = null;
			if (oConvertUtils.isNotEmpty(fileType)) {
				dbpath = fileType + File.separator + fileName;
			} else {
				dbpath = fileName;
			}
			// Backslashes become slashes so the returned path uses / on every OS.
			if (dbpath.contains("\\")) {
				dbpath = dbpath.replace("\\", "/");
			}
			return dbpath;
		} catch (IOException e) {
			LOG.error(e.getMessage(),e);
		}
		// An IO failure is logged and empty text is returned, which upload still reports as
		// success.
		return "";
	}

	/**
	 * 添加
	 *
	 * @param jmReportDataSource
	 * @return
	 */
	@ApiOperation(value = "多数据源管理-添加", notes = "多数据源管理-添加")
	@PostMapping(value = "/addDataSource")
	public Result<?> addDataSource(HttpServletRequest request, @RequestBody JmReportDataSource jmReportDataSource) {
		// Creator and both timestamps are filled before saveDbSource. Any exception is answered as
		// 403.
		try {
			this.checkToken(request);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			jmReportDataSource.setCreateBy(userName);
			Date now = new Date();
			jmReportDataSource.setCreateTime(now);
			jmReportDataSource.setUpdateTime(now);
			reportDbService.saveDbSource(jmReportDataSource);
		}catch (Exception e) {
			return Result.error(403,"您没有权限");
		}
		return Result.ok("添加成功！");
	}


	/**
	 * 	验证唯一字段
	 *
	 * @param jmReportDataSource
	 * @return
	 */
	@PostMapping(value = "/querySourceCode")
	public Result<?> checkSourceCode(HttpServletRequest request, @RequestBody JmReportDataSource jmReportDataSource){
		if (!this.checkToken(request)) {
			return null;
		}
		return Result.ok(reportDbService.querySourceCode(jmReportDataSource));
	}

	/**
	 * 	删除数据源
	 *
	 * @param jmReportDataSource
	 * @return
	 */
	@PostMapping(value = "/delDataSource")
	public Result<?> deleteDataSource(HttpServletRequest request, @RequestBody JmReportDataSource jmReportDataSource){
		if (!this.checkToken(request)) {
			return null;
		}
		reportDbService.delDataSource(jmReportDataSource);
		return Result.ok();
	}

	/**
	 * 	数据库连接测试
	 *
	 * @param dbSourceInfo
	 * @return Result
	 */
	@PostMapping("/testConnection")
	public Result testConnection(HttpServletRequest request, @RequestBody DbSourceInfo dbSourceInfo) {
		if (!this.checkToken(request)) {
			return null;
		}
		Connection conn = null;
		try {
			// The class is first loaded without running its initializer and must implement
			// java.sql.Driver. Only then is it initialized and used. A missing class ends in the
			// driver-not-found reply.
			if (!java.sql.Driver.class.isAssignableFrom(Class.forName(dbSourceInfo.getDbDriver(), false, DesignReportController.class.getClassLoader()))) {
				return Result.error("数据库连接失败：驱动类无效");
			}
			Class.forName(dbSourceInfo.getDbDriver());
			// URL, user and password are taken straight from the request body.
			conn = DriverManager.getConnection(dbSourceInfo.getDbUrl(), dbSourceInfo.getDbUsername(), dbSourceInfo.getDbPassword());
			if (conn != null) {
				return Result.ok("数据库连接成功");
			} else {
				return Result.ok("数据库连接失败：错误未知");
			}
		} catch (ClassNotFoundException e) {
			LOG.error(e.toString());
			return Result.error("数据库连接失败：驱动类不存在");
		} catch (Exception e) {
			LOG.error(e.toString());
			return Result.error("数据库连接失败："+e.getMessage());
		} finally {
			try {
				// An open connection is closed in finally on every path, and close errors are only
				// logged.
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.toString());
			}
		}
	}

	@RequestMapping(value = "/qurestApi")
	public Result<?> qurestApi(@RequestParam(name = "apiSelectId") String apiSelectId, HttpServletRequest req) {
		String resData = "";
		// apiMethod "0" sends a GET and any other value a POST to the data set's apiUrl. The
		// response body is parsed as a JSON object and returned.
		JmReportDb model = reportDbService.getById(apiSelectId);

		if ("0".equals(model.getApiMethod())) {
			//get请求
			 resData = HttpUtil.createRequest(Method.GET, model.getApiUrl()).execute().body();
		} else {
			//post请求
			 resData = HttpUtil.createRequest(Method.POST, model.getApiUrl()).execute().body();
		}
		return Result.OK(JSONObject.parseObject(resData));
	}

	@RequestMapping(value = "/qurestSql")
	public Result<?> qurestSql(@RequestParam(name = "apiSelectId") String apiSelectId, HttpServletRequest req) {

		// Loads the data set by id and returns what qurestechSql produces for it.
		JmReportDb model = reportDbService.getById(apiSelectId);
		Object o = reportDbService.qurestechSql(model);
		return Result.OK(o);
	}

	@RequestMapping(value = "/addChart")
	public Result<?> addChart(@RequestParam(name = "chartType") String chartType, HttpServletRequest req) {
		if (!this.checkToken(req)) {
			return null;
		}
		try {
			// Reads echartslist.json from the classpath on each call, decoding it with the
			// platform's default charset, and returns the entry keyed by chartType. An unknown
			// type gives an ok reply with null, and an IO error gives an empty ok.
			byte[] bytes = FileCopyUtils.copyToByteArray(new ClassPathResource("static/jmreport/desreport_/chartjson/echartslist.json").getInputStream());
			String chartList = new String(bytes);
			JSONObject chartListJsonObject = JSON.parseObject(chartList);
			Object chart = chartListJsonObject.get(chartType);
			return Result.OK((JSONObject) chart);
		} catch (IOException e) {
			e.printStackTrace();
			return Result.OK();
		}
	}

	/**
	 * check token
	 *
	 * @param req req
	 */
	private boolean checkToken(HttpServletRequest req) {
		// Delegates to TokenUtils.verifyToken with sysBaseAPI and redisUtil. Each caller decides
		// what a false result means.
		boolean verifyToken = TokenUtils.verifyToken(req, sysBaseAPI, redisUtil);
		return verifyToken;
	}

}
