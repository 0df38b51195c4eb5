/*
 * Serves HTTP endpoints under /visual for big-screen records: paged listing, fetch by id,
 * create-or-update, image upload to object storage, soft delete, copying and an online sync. Every
 * handler except detail first calls util.verifyToken on the request and stops with a no-auth
 * answer when it fails. Handlers that write records take the user name from the request's token
 * through TokenUtils and JwtUtil and stamp it into the audit fields. All persistence goes through
 * IBigScreenService. update forwards to add, so both run one path that branches on whether the
 * body has an id.
 */
package org.jeecg.modules.jmreport.visual.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.jeecg.modules.jmreport.visual.util.CommonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 *  大屏报表的rest调用
 */
@Controller("jmreportVisualApiController")
@RequestMapping("/visual")
public class VisualApiController  extends JeecgController<BigScreen, IBigScreenService>{
	
	/**
	 * Used only by putFile, to log upload failures with their stack trace.
	 */
	private static final Logger log = LoggerFactory.getLogger(VisualApiController.class);
	
	@Autowired
	private IBigScreenService bigScreenService;


	/**
	 * Injected lazily; its verifyToken result decides whether each guarded handler runs.
	 */
	@Autowired
	@Lazy
	private CommonUtil util;

	@RequestMapping(value = "/list", method = RequestMethod.GET)
	@ResponseBody
	public Result<IPage<BigScreen>> queryPageList(BigScreen bigScreen,
										  @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
										  @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
										  HttpServletRequest req) {
		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}
		Result<IPage<BigScreen>> result = new Result<>();
		// Page takes the 1-based current and size from the query string, defaulting to 1 and 10;
		// for example current=2 and size=10 asks for rows 11 to 20.
		Page<BigScreen> page = new Page<>(pageNo, pageSize);
		// 按分类查询
		bigScreen.setType(bigScreen.getCategory()+"");
		// The filter bean now carries the category text in its type field, and queryList applies
		// it together with the page.
		IPage<BigScreen> pageList = this.bigScreenService.queryList(page, bigScreen);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/detail", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> detail(@RequestParam(name = "id", required = true) String id) {
		// getById gives null when no row has this id, and that null is wrapped in an ok Result.
		BigScreen jmReport = this.bigScreenService.getById(id);
		return Result.ok(jmReport);
	}
	
	@ApiOperation(value="大屏报表-添加", notes="大屏报表-添加")
	@PostMapping(value = "/save")
	@ResponseBody
	public Result<?> add(HttpServletRequest request,@RequestBody BigScreen jmReport) {
		try {

			if(!this.util.verifyToken(request)){
				return Result.noauth("没有权限");
			}
			// The token is read again here to get the user name for the audit fields.
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			Date now = new Date();
			// StringUtils.isEmpty is true for both null and "", so either one means insert, and
			// all four audit fields get the same timestamp.
			if(StringUtils.isEmpty(jmReport.getId())){
				jmReport.setCreateBy(userName);
				jmReport.setUpdateBy(userName);
				jmReport.setCreateTime(now);
				jmReport.setUpdateTime(now);
				this.bigScreenService.save(jmReport);
			}else{
				// For an existing row only the update fields are set; createBy and createTime go
				// through as they came in the body.
				jmReport.setUpdateTime(now);
				jmReport.setUpdateBy(userName);
				this.bigScreenService.updateById(jmReport);
			}

			return Result.ok(jmReport);
		} catch (Exception e) {
			// Any exception from token parsing or persistence is answered with code 403.
			return Result.error(403,"您没有权限");
		}
	}
	
	@ApiOperation(value="大屏报表-修改", notes="大屏报表-修改")
	@PostMapping(value = "/update")
	@ResponseBody
	public Result<?> update(HttpServletRequest request,@RequestBody BigScreen jmReport) {
		// Same handling as save, so a body without an id sent here creates a new record.
		return this.add(request,jmReport);
	}
	
	@PostMapping(value = "/put-file")
	@ResponseBody
	public Result<?> putFile(HttpServletRequest request, HttpServletResponse response) {
		// The uploaded file's URL is returned in the message field, not in result.
		Result<?> result = new Result<>();
		try {

			if(!this.util.verifyToken(request)){
				return Result.noauth("没有权限");
			}
			// The cast needs a multipart request; otherwise the exception is caught below and the
			// answer is success false with an empty message.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
			MultipartFile multipartFile = multipartRequest.getFile("file");
			// Uploads the part named "file" under the bigscreen/images folder.
			String url = OssBootUtil.upload(multipartFile,"bigscreen/images");
			result.setMessage(url);
			result.setSuccess(true);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			log.error(e.getMessage(), e);
		}
		return result;
	}
	
	@ApiOperation(value="大屏报表-通过id删除", notes="大屏报表-通过id删除")
	@PostMapping(value = "/remove")
	@ResponseBody
	public Result<?> delete(HttpServletRequest request,@RequestParam(name="ids",required=true) String ids) {

		if(!this.util.verifyToken(request)){
			return null;
		}

		// Soft delete: the bean holds only the id and delFlag 1, and updateById writes its
		// non-null fields, so other columns are left as they are. The whole ids value is used as a
		// single id.
		BigScreen bigScreen = new BigScreen();
		bigScreen.setId( ids);
		bigScreen.setDelFlag(1);
		this.bigScreenService.updateById(bigScreen);
		return Result.ok("删除成功!");
	}



	/** 复制大屏报表
	 * @param request
	 * @param jmReport
	 * @return
	 */
	@ApiOperation(value = "大屏报表-复制", notes = "大屏报表-复制")
	@PostMapping(value = "/copy")
	@ResponseBody
	public Result<?> copyReport(HttpServletRequest request, BigScreen jmReport) {
		// jmReport is bound from request parameters, not the body, and only its id is read.
		try {

			if(!this.util.verifyToken(request)){
				return Result.noauth("没有权限");
			}

			BigScreen source =  this.bigScreenService.getById(jmReport.getId());
			// If no record has that id, nothing is saved and the request bean is echoed back.
			if(source==null){
				return Result.ok(jmReport);
			}
			// For example, a screen named Sales becomes Sales_副本. Clearing the id makes save
			// insert a new row.
			source.setScreenName(source.getScreenName()+"_副本");
			source.setId(null);
			String token = TokenUtils.getTokenByRequest(request);
			String userName = JwtUtil.getUsername(token);
			source.setCreateBy(userName);
			source.setCreateTime(new Date());
			source.setUpdateBy(null);
			source.setUpdateTime(null);
			source.setProtectionCode(null);


			// The main JSON repeats the name and protection code, so both are updated to match the
			// entity before saving.
			String mainJsonStr = source.getDesScreenMainJson();
			JSONObject mainJson = JSONObject.parseObject(mainJsonStr);
			mainJson.put("name",source.getScreenName());
			mainJson.put("protectionCode",null);

			source.setDesScreenMainJson(mainJson.toJSONString());
			this.bigScreenService.save(source);
			// Returns the request bean, not the saved copy.
			return Result.ok(jmReport);
		} catch (Exception e) {
			return Result.error(403, "您没有权限");
		}
	}

	/**
	 * 同步线上大屏数据
	 * @return
	 */
	@ApiOperation(value="同步线上大屏数据", notes="同步线上大屏数据")
	@GetMapping(value = "/sync/online/report")
	@ResponseBody
	public Result<?> syncOnlineReport(HttpServletRequest request){

		if(!this.util.verifyToken(request)){
			return Result.noauth("没有权限");
		}

		// Passes on the service's sync summary as is.
		JSONObject syncResult = this.bigScreenService.syncOnlineReport();
		return Result.ok(syncResult);
	}
}
