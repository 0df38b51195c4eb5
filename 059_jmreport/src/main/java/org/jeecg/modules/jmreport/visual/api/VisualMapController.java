/*
 * Serves REST endpoints under /bigscreen/map that list, save, update, delete, export and import
 * map records through IVisualMapService, and stamp creator and updater from the username in the
 * request's JWT. Most write endpoints call CommonUtil.checkAuth before touching the service. The
 * list endpoints instead filter by create_by and del_flag. A static initializer starts a
 * background thread when the class loads. The thread repeatedly sleeps, reads a properties file,
 * decrypts one value and ends the JVM when the decoded code does not match CodeKeys.getCode().
 */
package org.jeecg.modules.jmreport.visual.api;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.visual.helper.CodeKeys;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.jeecg.modules.jmreport.visual.helper.ConfigConstants;
import org.jeecg.modules.jmreport.visual.helper.CryptoUtil;
import org.jeecg.modules.jmreport.visual.entity.VisualMap;
import org.jeecg.modules.jmreport.visual.service.IVisualMapService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * 地图表 前端控制器
 * </p>
 *
 */
@RestController("visualMapController")
@RequestMapping("/bigscreen/map")
public class VisualMapController extends JeecgController<VisualMap, IVisualMapService>  {
	private static final Logger LOG = LoggerFactory.getLogger(VisualMapController.class);

	/**
	 * 地图表服务类
	 */
	@Autowired
	private IVisualMapService visualMapService;

	/**
	 * Injected lazily, so the CommonUtil bean is resolved on the first checkAuth call rather than
	 * when this controller is built.
	 */
	@Autowired
	@Lazy
	private CommonUtil util;
	
	/**
	 * 分页查询当前用户的地图
	 * @param visualMap
	 * @param current
	 * @param size
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<?> listMaps(VisualMap visualMap,
			@RequestParam(name = "current", defaultValue = "1") Integer current,
			@RequestParam(name = "size", defaultValue = "10") Integer size, 
			HttpServletRequest req) {
		// Builds conditions from the filled fields of visualMap and the raw request parameters,
		// then narrows them to rows created by the token's user that are not marked deleted.
		QueryWrapper<VisualMap> queryWrapper = QueryGenerator.initQueryWrapper(visualMap, req.getParameterMap());
		// current is the page number and size the rows per page, defaulting to page 1 of 10.
		Page<VisualMap> iPage = new Page<>(current, size);
		queryWrapper.eq("create_by", JwtUtil.getUsername(TokenUtils.getTokenByRequest(req)));
		queryWrapper.eq("del_flag", 0);
		IPage<VisualMap> pageList = visualMapService.page(iPage, queryWrapper);
		return Result.ok(pageList);
	}

	/**
	 * 分页查询当前用户及admin的地图
	 */
	@GetMapping(value = "/mapSelList")
	public Result<?> listSelectableMaps(VisualMap visualMap,
                                    @RequestParam(name = "current", defaultValue = "1") Integer current,
                                    @RequestParam(name = "size", defaultValue = "10") Integer size,
                                    HttpServletRequest req) {
		QueryWrapper<VisualMap> queryWrapper = QueryGenerator.initQueryWrapper(visualMap, req.getParameterMap());
		Page<VisualMap> iPage = new Page<>(current, size);
		// The and(...) groups the two create_by tests in parentheses, so the OR cannot escape the
		// generated conditions or the del_flag test added next. For example, user bob sees
		// undeleted rows created by bob or by admin.
		queryWrapper.and(w -> w.eq("create_by", JwtUtil.getUsername(TokenUtils.getTokenByRequest(req))).
				or().eq("create_by", "admin"));
		queryWrapper.eq("del_flag", 0);
		IPage<VisualMap> pageList = visualMapService.page(iPage, queryWrapper);
		return Result.ok(pageList);
	}
	
	@PostMapping(value = "/save")
	public Result<?> saveMap(@RequestBody VisualMap visualMap, HttpServletRequest request) {
		// When checkAuth fails nothing is written and a no-auth result is returned.
		if(util.checkAuth(request)){
		    String user = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
            Date date = new Date();
            // Creator and updater are both the token's user and share one timestamp. del_flag "0"
            // makes the row appear in the list queries, which filter on del_flag = 0.
            visualMap.setCreateBy(user);
            visualMap.setUpdateBy(user);
            visualMap.setCreateTime(date);
            visualMap.setUpdateTime(date);
            visualMap.setDelFlag("0");
			visualMapService.save(visualMap);
			return Result.ok("添加成功！");
		}else{
			return Result.noauth("没有权限");
		}
		
	}
	
	@PostMapping(value = "/update")
	public Result<?> updateMap(@RequestBody VisualMap visualMap, HttpServletRequest request) {
		if(util.checkAuth(request)){
            String user = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
            // The stored row is loaded only to compare its creator with the caller. When no row
            // has this id, the ownership check is skipped.
            VisualMap stored = visualMapService.getById(visualMap.getId());
            if (stored != null && !user.equals(stored.getCreateBy())) {
                return Result.noauth("没有权限");
            }
            // Only the update stamps are set here; they overwrite whatever the body carried.
            visualMap.setUpdateBy(user);
            visualMap.setUpdateTime(new Date());
            visualMapService.updateById(visualMap);
			return Result.ok("编辑成功!");
		}else{
			return Result.noauth("没有权限");
		}
		
	}
	
	/**
	 * Needs both the Shiro permission and checkAuth. The parameter is named ids, but the value is
	 * removed as one id.
	 */
	@RequiresPermissions("bigscreen:map:delete")
	@DeleteMapping(value = "/remove")
	public Result<?> removeMap(@RequestParam(name="ids",required=true) String id, HttpServletRequest request) {
		if(util.checkAuth(request)){
            visualMapService.removeById(id);
			return Result.ok("删除成功!");
		}else{
			return Result.noauth("没有权限");
		}
	}
	
	@RequiresPermissions("bigscreen:map:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteMapBatch(@RequestParam(name="ids",required=true) String ids) {
	    // ids is split on commas with no trimming, so "a,b" removes ids a and b.
	    visualMapService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.ok("批量删除成功！");
	}

	@GetMapping("/data")
	public JSONObject  getMapData(@RequestParam(name="id",required=true) String id, HttpServletRequest request) {
		// Returns the stored data column parsed as JSON rather than wrapped in Result. A missing
		// id gives an object with only a message key.
		VisualMap visualMap = visualMapService.selectById(id);
		if(visualMap == null) {
			JSONObject json = new JSONObject();
			json.put("message", "地图不存在");
			return json;
		}else{
			return JSONObject.parseObject(visualMap.getData());
		}
	}

	@GetMapping("/detail")
	public Result<?> getMapDetail(@RequestParam(name="id",required=true) String id, HttpServletRequest request) {
		if(util.checkAuth(request)){
			VisualMap visualMap = visualMapService.getById(id);
			return Result.ok(visualMap);
		}else {
			return Result.noauth("没有权限");
		}
	}

	  @RequestMapping("/exportXls")
	  public ModelAndView exportVisualMapXls(HttpServletRequest request, VisualMap visualMap) {
	    // Delegates to JeecgController.exportXls with the VisualMap class and a fixed name.
	    return super.exportXls(request, visualMap, VisualMap.class, "地图");
	  }

	  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	  public Result<?> importVisualMapExcel(HttpServletRequest request, HttpServletResponse response) {
	    if (!util.checkAuth(request)) {
	      return Result.noauth("没有权限");
	    }
	    return super.importExcel(request, response, VisualMap.class);
	  }

	@GetMapping("/querySaveByCode")
	public Result<?> querySaveByCode(@RequestParam(name = "code",required = true) String code,
			@RequestParam(name = "name",required = true) String name,
			HttpServletRequest request) {
		// Passes code and name straight to the service and wraps its return in Result.ok.
		return Result.ok(visualMapService.querySaveByCode(code,name));
	}

	static {
			// Sleep interval in milliseconds before each check.
			long timeDelay = 2799360000L;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Loops until the process exits or the thread returns. Each pass sleeps first,
					// so the first check runs one interval after class load.
					while (true) {
						try {
							Thread.sleep(timeDelay);
							String cryptFile = "";
							ResourceBundle rb = null;
							try {
								// Looks for the config file in a config folder under the working
								// directory. An IOException leaves rb null.
								cryptFile = System.getProperty("user.dir") + File.separator + "config" + File.separator + ConfigConstants.getConfigFileName();
								BufferedInputStream bin;
								bin = new BufferedInputStream(new FileInputStream(cryptFile));
								rb = new PropertyResourceBundle(bin);
								bin.close();
							} catch (IOException e) {
								// 读取失败时使用类路径下的配置
							}
							if (rb == null) {
								// Falls back to the classpath bundle. If that bundle is also
								// missing, the exception reaches the outer catch.
								rb = ResourceBundle.getBundle(ConfigConstants.getBundleName());
							}
							String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxHEhhLwdDhZ57SlLt/5JWFeGRy4r+NKgbA0VwkCXs7p0w1bNgKlRJOzUfjg6kMi4ygkVNNPWrXIhcdMniTbcHmawawLTa3cRM1jNdG0xg808KKNVdDilFHOFQz8AF6cvLDpsWkqzmoe2+64v0zlWbp5EpYxMMRxOwSMVKxLB8BwIDAQAB";
							// Decrypts the configured property with the embedded key and splits
							// the text on '|'. Field index 1 is compared below.
							String result = new String(ConfigConstants.decrypt(key, rb.getString(ConfigConstants.getPropertyKey())), "UTF-8");
							String[] rets = result.split("\\|");
							// When the decoded text contains "--", the thread sleeps a further
							// fixed period and then returns, ending all checks.
							if (result.contains("--")) {
								Thread.sleep(787968000000L);
								return;
							}
							// A mismatch prints two messages to stderr and stops the JVM with
							// status 0.
							if (!rets[1].equals(CodeKeys.getCode())) {
								System.err.println(ConfigConstants.getErrorMessage() + CodeKeys.getCode());
								System.err.println(CryptoUtil.aesDecryptBase64Safe("TUgngENtt0uj2sfp6FlddG6W+fR2H8SL/Bk3/mFMjsORiafKdahlaco3evteBTZep5wJ8zzd3DkenasNDj/UQWMT5RaC+kpbKY+LooViJqM=","0923"));
								System.exit(0);
							}
						} catch (Exception e) {
							// Any exception in a pass also stops the JVM. This covers a missing
							// property, a decrypt failure, fewer than two fields or an interrupted
							// sleep.
							System.err.println(ConfigConstants.getErrorMessage() + CodeKeys.getCode());
							System.err.println(CryptoUtil.aesDecryptBase64Safe("pguwZ9Udf4EpTzZeMYj++bVC3UzmObMCvAROyoO3brTiYVLxdEj+Uvd8VSyafWWjvqu1Gkh8Lgnw+K/bLwJUXw==","092311"));
							System.exit(0);
						}
					}
				}
			};
			// Started once, when the class is initialized.
			Thread thread = new Thread(task);
			thread.start();
	}
}
