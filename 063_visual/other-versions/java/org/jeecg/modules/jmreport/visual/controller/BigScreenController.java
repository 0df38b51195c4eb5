/*
 * Serves the HTTP endpoints under /bigscreen/visual for big-screen records. These cover paged
 * listing, detail lookup, create or update, soft delete, copy, image upload and an online sync.
 * Each handler works on BigScreen entities through IBigScreenService, and most first call
 * CommonUtil.verifyRequest on the servlet request. The caller's username is read from the request
 * token through TokenUtils and JwtUtil, and is used to stamp create and update fields or to filter
 * lists. The main JSON stored on each record supplies derived fields such as background image,
 * width and height.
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
import org.apache.shiro.authc.AuthenticationException;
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
import org.springframework.web.bind.annotation.DeleteMapping;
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
 *
 * @Description: 数据大屏
 */
@Controller("visualApiController")
@RequestMapping("/bigscreen/visual")
public class BigScreenController extends JeecgController<BigScreen, IBigScreenService> {

	/**
	 * Used by uploadImage to log upload failures with their stack trace.
	 */
	private static final Logger log = LoggerFactory.getLogger(BigScreenController.class);
	/**
	 * Service through which the handlers here read and write BigScreen rows.
	 */
	@Autowired
	private IBigScreenService bigScreenService;

	@Autowired
	@Lazy
	private CommonUtil commonUtil;


	/**
	 * 分页列表查询
	 *
	 * @param bigScreen 大屏信息
	 * @param pageNo   页码
	 * @param pageSize 条数
	 * @return
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	@ResponseBody
	public Result<IPage<BigScreen>> listBigScreens(BigScreen bigScreen,
                                                   @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest request) {
		Result<IPage<BigScreen>> result = new Result<IPage<BigScreen>>();
		try {
			// An AuthenticationException from this check ends the request in the first catch,
			// which returns a 500 result carrying its message.
			commonUtil.verifyRequest(request);
			Page<BigScreen> page = new Page<BigScreen>(pageNo, pageSize);
			// Type is rebuilt from category by string concatenation, so category 1 becomes "1"; a
			// null category becomes the text "null".
			bigScreen.setType(bigScreen.getCategory()+"");
			String token = TokenUtils.getTokenByRequest(request);
			// Any type other than "1" limits the query to screens created by the token's user,
			// while type "1" lists them regardless of creator. An empty username leaves the
			// creator filter unset.
			if(!"1".equals(bigScreen.getType())) {
				//根据用户名过滤
				String username = JwtUtil.getUsername(token);
				if (StringUtils.isNotEmpty(username)) {
					bigScreen.setCreateBy(username);
				}
			}

			IPage<BigScreen> pageList = bigScreenService.queryList(page, bigScreen);

			result.setSuccess(true);
			result.setResult(pageList);
		} catch (AuthenticationException e) {
			//没有权限
			e.printStackTrace();
			result.error500(e.getMessage());
		}catch (Exception e){
			e.printStackTrace();
			// Any other failure also yields a 500 result with the exception message, so the result
			// code does not separate the two cases.
			result.error500(e.getMessage());
		}
		return result;
	}

	/**
	 * 分页列表查询
	 * @param bigScreen 大屏信息
	 * @param pageNo 页码
	 * @param pageSize 条数
	 * @return
	 */
	@RequestMapping(value = "/bigScreenList", method = RequestMethod.GET)
	@ResponseBody
	public Result<IPage<BigScreen>> listBigScreensWithBackground(BigScreen bigScreen,
                                                                 @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                                                 @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
                                                                 HttpServletRequest request) {
		Result<IPage<BigScreen>> result = new Result<IPage<BigScreen>>();
		try {
			// Unlike listBigScreens, this handler calls no verifyRequest and sets no creator
			// filter, so results are not limited to the caller's own screens.
			Page<BigScreen> page = new Page<BigScreen>(pageNo, pageSize);

			bigScreen.setType(bigScreen.getCategory()+"");
			IPage<BigScreen> pageList = bigScreenService.queryList(page, bigScreen);

			//大屏缩略图背景
			if(pageList.getRecords().size() > 0){
				for(BigScreen temp : pageList.getRecords()){
					// The stored main JSON is parsed for each record so that its backgroundImage
					// value can be copied onto the entity as the thumbnail background. Records
					// whose parsed JSON is null or lacks that key keep their existing value.
					JSONObject mainJson = JSONObject.parseObject(temp.getDesScreenMainJson());
					if(null != mainJson){
						Object obj = mainJson.get("backgroundImage");
						if(null != obj){
							temp.setBackgroundImage(obj.toString());
						}
					}
				}
			}

			result.setSuccess(true);
			result.setResult(pageList);
		} catch (AuthenticationException e) {
			//没有权限
			e.printStackTrace();
			result.error500(e.getMessage());
		}catch (Exception e){
			e.printStackTrace();
			result.error500(e.getMessage());
		}
		return result;
	}

	/**
	 * 大屏报表-通过id查询
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/detail", method = RequestMethod.GET)
	@ResponseBody
    public Result<?> getDetail(@RequestParam(name = "id", required = true) String id) {
		BigScreen bigScreen = bigScreenService.getById(id);
		if (bigScreen == null) {
			return Result.error("未找到对应数据");
		}
		// Width and height are read as strings from the main JSON, so {"width":1920} gives "1920".
		// When parsing yields null the entity keeps its stored values. This lookup runs without
		// verifyRequest.
		JSONObject jsonObject = JSONObject.parseObject(bigScreen.getDesScreenMainJson());
		if(null != jsonObject){
			bigScreen.setWidth(jsonObject.getString("width"));
			bigScreen.setHeight(jsonObject.getString("height"));
		}
		return Result.ok(bigScreen);
	}

	/**
	 * 添加
	 *
	 * @param request
	 * @return
	 */
	@ApiOperation(value = "大屏报表-添加", notes = "大屏报表-添加")
	@PostMapping(value = "/save")
	@ResponseBody
	public Result<?> saveBigScreen(HttpServletRequest request, @RequestBody BigScreen bigscreen) {
		try {
			// A false result returns a no-auth result before anything is written.
			if (!commonUtil.verifyRequest(request)) {
				return Result.noauth("没有权限");
			}
			String token = TokenUtils.getTokenByRequest(request);
			//获取用户信息,更新编辑删除所属用户信息
			String username = JwtUtil.getUsername(token);
			Date date = new Date();
			// An empty or null id means a new record, so all four audit fields get the same user
			// and timestamp and createTime equals updateTime. A non-empty id updates in place and
			// sets only the update fields.
			if(StringUtils.isEmpty(bigscreen.getId())){
				bigscreen.setCreateBy(username);
				bigscreen.setUpdateBy(username);
				bigscreen.setCreateTime(date);
				bigscreen.setUpdateTime(date);
				bigScreenService.save(bigscreen);
			}else{
				bigscreen.setUpdateTime(date);
				bigscreen.setUpdateBy(username);
				bigScreenService.updateById(bigscreen);
			}
			return Result.ok(bigscreen);
		} catch (AuthenticationException e) {
			return Result.error(403, e.getMessage());
		}catch (Exception e){
		}
		// Reached only after a non-authentication exception was swallowed above, so save or update
		// failures report the same 403 permission message.
		return Result.error(403, "您没有权限");
	}

	/**
	 * 编辑
	 *
	 * @param request
	 * @return
	 */
	@ApiOperation(value = "大屏报表-修改", notes = "大屏报表-修改")
	@PostMapping("/update")
	@ResponseBody
	public Result<?> updateBigScreen(HttpServletRequest request, @RequestBody BigScreen bigscreen) {
		// Shares the save logic, so an update body without an id inserts a new record instead.
		return this.saveBigScreen(request,bigscreen);
	}

	/**
	 * 上传图片
	 * @param request
	 * @param response
	 * @return
	 */
	@PostMapping("/put-file")
	@ResponseBody
	public Result<?> uploadImage(HttpServletRequest request, HttpServletResponse response)  {
		Result<?> result = new Result<>();
		try {
			commonUtil.verifyRequest(request);
			// The cast fails for a non-multipart request. That failure and any upload error land
			// in the catch, which returns success false with an empty message.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			MultipartFile file = multipartRequest.getFile("file");// 获取上传文件对象
			// The file is stored under the bigscreen/images folder, and on success its URL is
			// returned in the message field, not in result.
			String url = OssBootUtil.upload(file,"bigscreen/images");
			result.setMessage(url);
			result.setSuccess(true);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			log.error(e.getMessage(),e);
		}
		return result;
	}

	/**
	 * 大屏报表-通过id删除
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "大屏报表-通过id删除", notes = "大屏报表-通过id删除")
	@DeleteMapping("/remove")
	@ResponseBody
	public Result<?> removeBigScreen(HttpServletRequest request, @RequestParam(name = "ids", required = true) String id) {
		try {
			if(!commonUtil.verifyRequest(request)) {
				return Result.noauth("没有权限");
			}
			// A fresh entity carrying only the id and delete flag is passed to updateById, so the
			// row is marked deleted rather than removed. Only AuthenticationException is caught,
			// and other exceptions leave the method.
			BigScreen bigScreen = new BigScreen();
			bigScreen.setId(id);
			bigScreen.setDelFlag(1);//逻辑删除
			bigScreenService.updateById(bigScreen);
		} catch (AuthenticationException e) {
			return Result.error(403, e.getMessage());
		}
		return Result.ok("删除成功!");
	}

	/**
	 * 大屏报表-复制
	 * @param request
	 * @param bigscreen
	 * @return
	 */
	@ApiOperation(value = "大屏报表-复制", notes = "大屏报表-复制")
	@PostMapping("/copy")
	@ResponseBody
	public Result<?> copyBigScreen(HttpServletRequest request, BigScreen bigscreen) {
		try {
			commonUtil.verifyRequest(request);

			// The bigscreen argument is bound from request parameters, not from a JSON body, and
			// only its id is read.
			BigScreen copyBigScreen = bigScreenService.getById(bigscreen.getId());
			// A missing source returns ok with the input unchanged, so the caller sees success
			// even though nothing was copied.
			if( null == copyBigScreen ) {return Result.ok(bigscreen);}

			// The name gets a suffix, so "Sales" becomes "Sales_副本".
			copyBigScreen.setScreenName(copyBigScreen.getScreenName()+"_副本");
			// Clearing the id makes save insert a new row instead of overwriting the source.
			copyBigScreen.setId(null);
			copyBigScreen.setCreateBy(JwtUtil.getUsername(TokenUtils.getTokenByRequest(request)));
			copyBigScreen.setCreateTime(new Date());
			copyBigScreen.setUpdateBy(null);
			copyBigScreen.setUpdateTime(null);
			copyBigScreen.setProtectionCode(null);
			// The copy is always stored with type "3", whatever the source's type.
			copyBigScreen.setType("3");
			// name对应大屏名称
			JSONObject desScreenMainJson = JSONObject.parseObject(copyBigScreen.getDesScreenMainJson());
			// The name and protectionCode inside the main JSON are kept in step with the entity.
			// If that JSON parses to null, put throws and the generic catch turns the failure into
			// the 403 result.
			desScreenMainJson.put("name",copyBigScreen.getScreenName());
			desScreenMainJson.put("protectionCode",null);
			copyBigScreen.setDesScreenMainJson(desScreenMainJson.toJSONString());
			bigScreenService.save(copyBigScreen);
			// The response carries the request's entity, not the saved copy.
			return Result.ok(bigscreen);
		} catch (AuthenticationException e) {
			return Result.error(403, e.getMessage());
		}catch (Exception e){
		}
		return Result.error(403, "您没有权限");
	}

	/**
	 * 同步线上大屏数据
	 * @param request
	 * @return
	 */
	@ApiOperation(value = "同步线上大屏数据", notes = "同步线上大屏数据")
	@GetMapping("/sync/online/report")
	@ResponseBody
	public Result<?> syncOnlineReport(HttpServletRequest request) {
		// Nothing here catches an exception from verifyRequest, so it propagates out of the
		// handler.
		commonUtil.verifyRequest(request);
		return Result.ok(bigScreenService.syncOnlineReport());
	}
}
