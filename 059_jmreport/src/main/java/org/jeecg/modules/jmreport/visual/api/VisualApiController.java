/*
 * Serves HTTP endpoints under /bigscreen/visual that list, preview, save, copy, soft-delete,
 * hard-delete and restore big-screen records, and also upload files, count visits, run URL
 * requests through the service and return mock chart data. Most handlers first call util.checkAuth
 * with the request, then read or write BigScreen entities through IBigScreenService, and wrap the
 * outcome in Result. Each screen's layout is stored as a JSON string in desScreenMainJson, and
 * list, detail and copy read fields such as backgroundImage, width, height and name from it. A
 * static initializer runs verifyLicense when the class is initialized, and the process exits if
 * the loaded licence values contain neither of two expected keys.
 */
package org.jeecg.modules.jmreport.visual.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StreamUtils;
import org.apache.commons.lang.StringUtil;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.jeecg.modules.jmreport.visual.config.BigscreenBaseConfig;
import org.jeecg.modules.jmreport.visual.helper.CodeKeys;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.jeecg.modules.jmreport.visual.helper.ConfigConstants;
import org.jeecg.modules.jmreport.visual.helper.LicenseChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
 *  外抛接口
 *
 * Taken lazily: its licence check runs when the class loads and would stop the server at start.
 */
@Lazy
@Controller("visualApiController")
@RequestMapping("/bigscreen/visual")
public class VisualApiController extends JeecgController<BigScreen, IBigScreenService>{
	
	/**
	 * Used only by putFile to log upload failures; the other handlers print stack traces instead.
	 */
	private static final Logger logger = LoggerFactory.getLogger(VisualApiController.class);
	 @Autowired
	 private IBigScreenService bigScreenService;
	 /**
	  * Injected lazily; its checkAuth gates most endpoints by returning false or throwing
	  * AuthenticationException, and each handler maps these outcomes to its own response.
	  */
	 @Autowired
     @Lazy
	 private CommonUtil util;
	 @Autowired
	 private BigscreenBaseConfig bigscreenBaseConfig;
	 /**
	  * The value "local" sends uploads to disk under uploadpath; any other value is passed to
	  * CommonUtils.upload as the storage kind.
	  */
	 @Value(value="${jeecg.uploadType}")
	 private String uploadType;
	 @Value(value="${jeecg.path.upload}")
	 private String uploadpath;
	/**
	 * 分页列表查询
	 *
	 * @param bigScreen
	 * @param integer
	 * @param integer1
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET)
    @ResponseBody
    public Result<IPage<BigScreen>> list(BigScreen bigScreen,
            @RequestParam(name = "current", defaultValue = "1") Integer integer,
            @RequestParam(name = "size", defaultValue = "10") Integer integer1,
            HttpServletRequest request) {

        // Failures of any kind are not thrown to the caller; they are turned into an error500
        // result with the exception message.
        Result<IPage<BigScreen>> result = new Result<IPage<BigScreen>>();
        try {
            util.checkAuth(request);
            Page<BigScreen> page = new Page<BigScreen>(integer, integer1);
            // The type filter is copied from category as a string, so category "1" gives type "1",
            // and a null category gives the text "null".
            bigScreen.setType(bigScreen.getCategory()+"");
            String token = TokenUtils.getTokenByRequest(request);
            // For any type other than "1", results are narrowed to records created by the token's
            // user; type "1" lists records from all users.
            if(!"1".equals(bigScreen.getType())) {
	            String username = JwtUtil.getUsername(token);
	            if (StringUtil.isNotEmpty(username)) {
	                bigScreen.setCreateBy(username);
	            }
            }
            // The page is built from current and size, so current=2 and size=10 asks for the
            // second block of ten rows.
            IPage<BigScreen> pageList = bigScreenService.queryList(page, bigScreen);
            result.setSuccess(true);
            result.setResult(pageList);

        } catch (AuthenticationException authticationEx) {
            authticationEx.printStackTrace();
            result.error500(authticationEx.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.error500(e.getMessage());
        }

		return  result;
    }
	
	 @RequestMapping(value = "/bigScreenList", method = RequestMethod.GET)
	    @ResponseBody
	    public Result<IPage<BigScreen>> listBigScreens(BigScreen bigScreen,
	            @RequestParam(name = "current", defaultValue = "1") Integer integer,
	            @RequestParam(name = "size", defaultValue = "10") Integer integer1,
	            HttpServletRequest request) {

	        // Differs from list in two ways: category "1" skips the auth check, and results are
	        // never narrowed to the calling user.
	        Result<IPage<BigScreen>> result = new Result<IPage<BigScreen>>();
	        try {
	        	String category = bigScreen.getCategory();
	            // Only lists with category "1" can be read without passing checkAuth.
	            if(!"1".equals(category)) {
		        	util.checkAuth(request);
	            }
	            Page<BigScreen> page = new Page<BigScreen>(integer, integer1);
	            bigScreen.setType(bigScreen.getCategory()+"");
	            IPage<BigScreen> pageList = bigScreenService.queryList(page, bigScreen);
	            // Copies backgroundImage out of each record's layout JSON so clients can show it
	            // without parsing the layout; a record whose layout parses to null keeps its field
	            // unchanged.
	            if(pageList.getRecords().size()>0) {
	            	for(BigScreen bc:pageList.getRecords()) {
	            		JSONObject json = JSONObject.parseObject(bc.getDesScreenMainJson());
	            		if(null!=json) {
	            			Object jsonStr = json.get("backgroundImage");
	            			if(null!=jsonStr) {
	            				bc.setBackgroundImage(jsonStr.toString());
	            			}
	            		}
	            		
	            	}
	            }
	            result.setSuccess(true);
	            result.setResult(pageList);

	        } catch (AuthenticationException authticationEx) {
	            authticationEx.printStackTrace();
	            result.error500(authticationEx.getMessage());
	        } catch (Exception e) {
	            e.printStackTrace();
	            result.error500(e.getMessage());
	        }

			return  result;
	    }
	/**
	 * 报表预览
	 *
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/detail", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> detail(@RequestParam(name = "id",required = true) String id) {
        // Preview needs no auth check and serves any record that is not in the recycle bin.
        BigScreen bigScreen = bigScreenService.getById(id);
        if (bigScreen == null) {
        	return Result.error("未找到对应数据");
        }
        Integer delFlag = bigScreen.getDelFlag();
        // A delFlag of 1 is the recycle-bin mark that markDeleted sets, so screens in the bin
        // cannot be previewed.
        if(Integer.valueOf(1).equals(delFlag)) {
        	return Result.error("已删除大屏不能预览");
        }
        // Width and height are read as strings from the layout JSON; if a key is absent, the
        // matching field is set to null.
        if (oConvertUtils.isNotEmpty(bigScreen.getDesScreenMainJson())){
        	JSONObject json = JSONObject.parseObject(bigScreen.getDesScreenMainJson());
        	if(null!=json) {
        		bigScreen.setWidth(json.getString("width"));
        		bigScreen.setHeight(json.getString("height"));
        	}
        	
        }
        return Result.ok(bigScreen);
    }

	@ApiOperation(value = "大屏报表-添加", notes = "大屏报表-添加")
	@PostMapping(value = "/save")
	@ResponseBody
	public Result<?> save(HttpServletRequest request, @RequestBody BigScreen bigScreen) {
	    try {
			boolean passed = util.checkAuth(request);
			if(passed==false) {
				return Result.noauth("没有权限");
			}
			String token = TokenUtils.getTokenByRequest(request);
			String username = JwtUtil.getUsername(token);
			Date date = new Date();
			// An empty id means a new record: both the create and update stamps get the token's
			// user and the same Date. Otherwise the existing record is updated.
			if(StringUtil.isEmpty(bigScreen.getId())) {
				bigScreen.setCreateBy(username);
				bigScreen.setUpdateBy(username);
				bigScreen.setCreateTime(date);
				bigScreen.setUpdateTime(date);
				bigScreenService.save(bigScreen);
			}else {
				BigScreen b = bigScreenService.getById(bigScreen.getId());
				String createBy = b.getCreateBy();
				// In SaaS mode, only the user who created a record may update it.
				if(this.bigscreenBaseConfig.getSaas()) {
					if(!username.equals(createBy)) {
						return Result.error(403, "您没有权限");
					}
				}
				// On update, createBy and createTime come from the request body as sent; only the
				// update stamps are set here.
				bigScreen.setUpdateTime(date);
				bigScreen.setUpdateBy(username);
				bigScreenService.updateById(bigScreen);
			}
			return Result.ok(bigScreen);
		} catch (AuthenticationException authticationEx) {
			return Result.error(403, "您没有权限");
		} catch (Exception e) {
			// Any other failure is also reported with code 403, carrying the exception message.
			return Result.error(403,e.getMessage());
		}
    }
	
	/**
     * 保存大屏报表信息
     *
     * @param bigScreen
     * @return
     */
    @ApiOperation(value = "大屏报表-修改", notes = "大屏报表-修改")
    @PostMapping(value = "/update")
    @ResponseBody
    public Result<?> update(HttpServletRequest request, @RequestBody BigScreen bigScreen) {
        // Shares every rule with save, so it is the presence of an id, not the endpoint chosen,
        // that decides insert or update.
        return save(request, bigScreen);
    }

	@PostMapping(value = "/put-file")
	@ResponseBody
	public Result<?> putFile(HttpServletRequest request,HttpServletResponse response) {
		
		Result<?> result = new Result<>();
		try {
			if(!util.checkAuth(request)) {
				return Result.noauth("没有权限");
			}
			// The cast needs a multipart request; any other request throws here and falls into the
			// catch below, which reports success=false.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile multipartFile = multipartRequest.getFile("file");
            String path = "";
			String bizPath = "bigscreen";
            String url = null;
            if("local".equals(uploadType)) {
    			   url = CommonUtils.uploadLocal(multipartFile, bizPath,uploadpath);
    		}else {
    			   url = CommonUtils.upload(multipartFile, bizPath, uploadType);
    		}
            // The stored file's URL is returned in the message field, not in result.
            result.setMessage(url);
            result.setSuccess(true);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage("");
			logger.error(e.getMessage(), e);
		}
        return result;
    }
	
	/**
	 * 删除（放进回收站）
	 *
	 * @return
	 */
	@RequiresPermissions("bigscreen:remove")
	@ApiOperation(value = "大屏报表-通过id删除", notes = "大屏报表-通过id删除")
	@DeleteMapping(value = "/remove")
	@ResponseBody
	public Result<?> markDeleted(HttpServletRequest request, @RequestParam(name="ids",required=true) String id) {
		try {
			boolean checkAuth = util.checkAuth(request);
			if(checkAuth==false) {
				return Result.noauth("没有权限");
			}
			// Only id and delFlag are set, so with MyBatis-Plus's default skipping of null fields,
			// only the flag is written and the record stays in the table.
			BigScreen bigScreen = new BigScreen();
			bigScreen.setId(id);
			bigScreen.setDelFlag(1);
			bigScreenService.updateById(bigScreen);
			return Result.ok("删除成功!");
		} catch (AuthenticationException authticationEx) {
			return Result.error(403, authticationEx.getMessage());
		}
	}
	/**
	 * 从回收站移除 (彻底删除)
	 * @param id
	 * @return
	 */
	@RequiresPermissions("bigscreen:delete")
	@ApiOperation(value = "大屏报表-通过id删除", notes = "大屏报表-通过id删除")
	@DeleteMapping(value = "/deleteById")
	@ResponseBody
	public Result<?> deletePermanently(HttpServletRequest request, @RequestParam(name="ids",required=true) String id) {
		try {
			boolean checkAuth = util.checkAuth(request);
			if(checkAuth==false) {
				return Result.noauth("没有权限");
			}
			// Removes the record itself, unlike markDeleted, which only flags it.
			bigScreenService.deleteById(id);
			return Result.ok("删除成功!");
		} catch (AuthenticationException authticationEx) {
			return Result.error(403, authticationEx.getMessage());
		}
	}
	
	/**
	 * 复制
	 * @param request
	 * @param bigScreen
	 * @return
	 */
	@ApiOperation(value = "大屏报表-复制", notes = "大屏报表-复制")
	@PostMapping(value = "/copy")
	@ResponseBody
	public Result<?> copy(HttpServletRequest request, BigScreen bigScreen) {
		// Here bigScreen is bound from form or query parameters, not from a JSON body; only its id
		// is read.
		try {
			if(!util.checkAuth(request)) {
				return Result.noauth("没有权限");
			}
			BigScreen oldBigScreen = bigScreenService.getById(bigScreen.getId());
			if (oldBigScreen == null){
				// A missing source record is not an error; the request object is returned
				// unchanged.
				return Result.ok(bigScreen);
			}
			oldBigScreen.setScreenName(oldBigScreen.getScreenName()+"_副本");
			// Clearing the id makes save insert a new row instead of overwriting the source.
			oldBigScreen.setId(null);
			String token = TokenUtils.getTokenByRequest(request);
			String username = JwtUtil.getUsername(token);
			oldBigScreen.setCreateBy(username);
			oldBigScreen.setCreateTime(new Date());
			oldBigScreen.setUpdateBy(null);
			oldBigScreen.setUpdateTime(null);
			// The protection code is cleared on both the entity and the layout JSON, so the copy
			// has none in either place.
			oldBigScreen.setProtectionCode(null);
			oldBigScreen.setType("3");
			JSONObject json = JSONObject.parseObject(oldBigScreen.getDesScreenMainJson());
			// Keeps the layout's name in step with the suffixed screen name; for example, "Sales"
			// becomes "Sales_副本" in both.
			json.put("name",oldBigScreen.getScreenName());
			json.put("protectionCode",null);
			oldBigScreen.setDesScreenMainJson(json.toJSONString());
			oldBigScreen.setVisitsNum(0);
			bigScreenService.save(oldBigScreen);
			// Returns the request object, not the saved copy, so the caller does not get the new
			// id from this response.
			return Result.ok(bigScreen);
		} catch (AuthenticationException authticationEx) {
			return Result.error(403, authticationEx.getMessage());
		} catch (Exception e) {
			// Any other failure, such as a layout that does not parse, is reported as a 403
			// permission error.
			return Result.error(403, "您没有权限");
		}	
		
	}
	
	/**
	 * Cached across calls; verifyLicense loads values only while this is null or empty.
	 */
	static String[] licenses = null;

	static {
        // Runs once when the class is initialized, before any request is handled.
        verifyLicense();
    }

    /**
     * 校验授权，未通过时输出提示并退出程序
     */
    public static void verifyLicense(){
        try {
		if(licenses==null || licenses.length==0) {
			// A bundle from LicenseChecker takes precedence; the named ResourceBundle is used only
			// when that returns null.
			ResourceBundle bundle = LicenseChecker.loadBundle();
			if(bundle==null) {
				bundle = ResourceBundle.getBundle(ConfigConstants.bundleName());
			}
			// When StreamUtils.isr() is true, the list is a single value from StringUtil.dl();
			// otherwise it is the bundle entry split on commas.
			if(StreamUtils.isr()) {
				licenses = new String[]{StringUtil.dl()};
			}else {
				licenses = bundle.getString(ConfigConstants.licensesKey()).split(",");
			}
			
		}
		// The check passes if either key is present; the process stops only when both are missing.
		if(!(LicenseChecker.contains(licenses, CodeKeys.keyOne())||LicenseChecker.contains(licenses, CodeKeys.keyTwo()))) {
			System.out.println(ConfigConstants.warningPrefix()+CodeKeys.suffix());
			String errorMessage = ConfigConstants.errorMessage();
			System.err.println(errorMessage);
			// Stops the whole JVM with exit status 0 after printing the message.
			System.exit(0);
		}

        }catch(Exception e){
        	// Any exception while loading or checking, such as the MissingResourceException that
        	// ResourceBundle.getBundle throws for an unknown bundle, leads to the same message and
        	// exit; a failure while printing is swallowed.
        	try {
        		System.out.println(ConfigConstants.warningPrefix()+CodeKeys.suffix());
        		String errorMessage = ConfigConstants.errorMessage();
        		System.err.println(errorMessage);
        		System.exit(0);
        	}catch(Exception ignored){
        	}
        }
    }
    
    @ApiOperation(value = "同步线上大屏数据", notes = "同步线上大屏数据")
 	@GetMapping(value = "/sync/online/report")
 	@ResponseBody
    public Result<?> syncOnline(HttpServletRequest request) {
    	// The boolean result is ignored, so only an AuthenticationException, which is not caught
    	// here, stops the sync.
    	util.checkAuth(request);
 		return Result.ok(bigScreenService.syncOnlineReport());
    }


	 @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
		@ResponseBody
	    public Result<?> addVisit(@RequestParam(name = "id",required = true) String id) {
	        BigScreen bigScreen = bigScreenService.getById(id);
	        if (null!=bigScreen){
	            // A null count is read as 0, so a screen's first recorded visit stores 1.
	            int i=oConvertUtils.getInt(bigScreen.getVisitsNum(),0);
	            i++;
	            bigScreen.setVisitsNum(i);
	            bigScreenService.updateById(bigScreen);
	        }
	        // Needs no auth check; an unknown id still returns ok, with a null body.
	        return Result.ok(bigScreen);
	    }

	 @RequiresPermissions("bigscreen:vip:executeUrl")
	 @PostMapping(value = "/executeUrl")
	 @ResponseBody
	 public Result<?> executeUrl(HttpServletRequest request, @RequestParam("url") String url, @RequestParam("method") String method,
								 @RequestParam("params") String params) {

		 Result<Object> result = new Result<>();
		 try {
			 // A token in the request parameters takes precedence over the "token" header; the
			 // service receives it with the URL, method and params.
			 String token = request.getParameter("token");
			 if(oConvertUtils.isEmpty(token)){
				 token=request.getHeader("token");
			 }
			 Object objRes =  bigScreenService.executeUrl(url,method,params,token);
			 result.setSuccess(true);
			 result.setResult(objRes);
		 } catch (Exception e) {
			 e.printStackTrace();
			 result.error500(e.getMessage());
		 }

		 return result;
	 }

	 @RequiresPermissions("bigscreen:vip:executeUrl")
	 @PostMapping(value = "/executeUrlStr")
	 @ResponseBody
	 public Result<?> executeUrlStr(HttpServletRequest request, @RequestParam("url") String url, @RequestParam("method") String method,
								 @RequestParam("params") String params) {

		 Result<Object> result = new Result<>();
		 try {
			 String token = request.getParameter("token");
			 if(oConvertUtils.isEmpty(token)){
				 token=request.getHeader("token");
			 }
			 // Matches executeUrl except that the service returns the response as a string.
			 String objRes =  bigScreenService.executeUrlStr(url,method,params,token);
			 result.setSuccess(true);
			 result.setResult(objRes);
		 } catch (Exception e) {
			 e.printStackTrace();
			 result.error500(e.getMessage());
		 }

		 return result;
	 }

	 /**
	  * 假数据/大屏测试使用(不必登录)
	  *
	  * @param type
	  * @return
	  */
	 @RequestMapping(value = "/test", method = RequestMethod.GET)
	 @ResponseBody
	 public JSONObject mockData(@RequestParam(name = "type", required = false) String type) {

		 JSONArray datas = new JSONArray();
		 JSONObject data;
		 // Builds ten entries whose value equals the index; names are "张三0" to "张三9" when type is
		 // "1", and "李四" plus the index otherwise.
		 for (int i = 0; i < 10; i++) {
			 data = new JSONObject();
			 data.put("name", ("1".equals(type) ? "张三" : "李四") + i);
			 data.put("value", i);
			 datas.add(data);
		 }
		 JSONObject jsonObject = new JSONObject();
		 // Clients get the array under the "data" key, not a Result wrapper.
		 jsonObject.put("data", datas);

		 return jsonObject;
	 }

	 /**
	  * 移出回收站（修改状态）
	  *
	  * @param bigScreen
	  * @return
	  */
	 @ApiOperation(value = "大屏报表-移出回收站", notes = "大屏报表-移出回收站")
	 @PostMapping(value = "/updateDelFlag")
	 @ResponseBody
	 public Result<?> restoreFromRecycleBin(HttpServletRequest request, @RequestBody BigScreen bigScreen) {
		 boolean passed = util.checkAuth(request);
		 if(passed==false) {
			 return Result.noauth("没有权限");
		 }
		 // A new entity carrying only id and delFlag means just the flag is updated; the flag
		 // comes from the body, so for example 0 takes a screen out of the bin.
		 BigScreen restored = new BigScreen();
		 restored.setId(bigScreen.getId());
		 restored.setDelFlag(bigScreen.getDelFlag());
		 bigScreenService.updateById(restored);
		 return Result.OK("操作成功");
	 }
}
