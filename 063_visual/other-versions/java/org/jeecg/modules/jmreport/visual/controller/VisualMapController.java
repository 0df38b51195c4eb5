/*
 * Serves the HTTP endpoints under /bigscreen/map for map records. These cover paged listing,
 * create, edit, single and batch delete, raw data lookup, detail, and Excel export and import.
 * Handlers pass VisualMap entities to IVisualMapService. The write, delete, detail and import
 * handlers first require CommonUtil.verifyRequest to return true and otherwise answer with a
 * no-auth result. Create and edit stamp audit fields with the username taken from the request
 * token.
 */
package org.jeecg.modules.jmreport.visual.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.visual.entity.VisualMap;
import org.jeecg.modules.jmreport.visual.service.IVisualMapService;
import org.jeecg.modules.jmreport.visual.util.CommonUtil;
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
@Api(tags="地图")
@RestController("visualMapController")
@RequestMapping("/bigscreen/map")
public class VisualMapController extends JeecgController<VisualMap, IVisualMapService>{
	private static final Logger log = LoggerFactory.getLogger(VisualMapController.class);

	@Autowired
	private IVisualMapService visualMapService;

	@Autowired
	@Lazy
	private CommonUtil commonUtil;


	/**
	 * 分页列表查询
	 *
	 * @param visualMap
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@AutoLog(value = "地图-分页列表查询")
	@ApiOperation(value="地图-分页列表查询", notes="地图-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> listVisualMaps(VisualMap visualMap,
                                    @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                    @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
                                    HttpServletRequest req) {
		// QueryGenerator builds conditions from the bound entity plus the raw request parameter
		// map. This listing runs no verifyRequest check.
		QueryWrapper<VisualMap> queryWrapper = QueryGenerator.initQueryWrapper(visualMap, req.getParameterMap());
		Page<VisualMap> page = new Page<VisualMap>(pageNo, pageSize);
		IPage<VisualMap> pageList = visualMapService.queryListByPage(page, queryWrapper);
		return Result.ok(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param visualMap
	 * @return
	 */
	@AutoLog(value = "地图-添加")
	@ApiOperation(value="地图-添加", notes="地图-添加")
	@PostMapping(value = "/save")
	public Result<?> saveVisualMap(@RequestBody VisualMap visualMap, HttpServletRequest request) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		String token = TokenUtils.getTokenByRequest(request);
		//获取用户信息,更新编辑删除所属用户信息
		String username = JwtUtil.getUsername(token);
		Date date = new Date();
		// All four audit fields share one user and timestamp, and delFlag is forced to "0"
		// whatever the body sent.
		visualMap.setCreateBy(username);
		visualMap.setUpdateBy(username);
		visualMap.setCreateTime(date);
		visualMap.setUpdateTime(date);
		visualMap.setDelFlag("0");
		visualMapService.save(visualMap);
		return Result.ok("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param visualMap
	 * @return
	 */
	@AutoLog(value = "地图-编辑")
	@ApiOperation(value="地图-编辑", notes="地图-编辑")
	@PostMapping(value = "/update")
	public Result<?> updateVisualMap(@RequestBody VisualMap visualMap, HttpServletRequest request) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		String token = TokenUtils.getTokenByRequest(request);
		String username = JwtUtil.getUsername(token);
		// Only the update audit fields are stamped, and the body's other fields go to updateById
		// as sent.
		visualMap.setUpdateBy(username);
		visualMap.setUpdateTime(new Date());
		visualMapService.updateById(visualMap);
		return Result.ok("编辑成功!");
	}
	
	/**
	 * 地图-通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图-通过id删除")
	@ApiOperation(value="地图-通过id删除", notes="地图-通过id删除")
	@DeleteMapping(value = "/remove")
	public Result<?> removeVisualMap(@RequestParam(name = "ids", required = true) String id, HttpServletRequest request) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		// Deletion is left to removeById rather than setting a flag, as the big-screen remove
		// handler does.
		visualMapService.removeById(id);
		return Result.ok("删除成功!");
	}
	
	/**
	 * 地图-批量删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图-批量删除")
	@ApiOperation(value="地图-批量删除", notes="地图-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteVisualMapsBatch(@RequestParam(name = "ids", required = true) String id, HttpServletRequest request) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		// The ids parameter is split on commas, so "a,b,c" gives three ids. An inner empty
		// segment, as in "a,,b", is passed on as an empty id, while trailing commas are dropped.
		this.visualMapService.removeByIds(Arrays.asList(id.split(",")));
		return Result.ok("批量删除成功！");
	}
	

	/**
	 * 地图-通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图-通过id查询")
	@ApiOperation(value="地图-通过id查询", notes="地图-通过id查询")
	@GetMapping(value = "/data")
	public JSONObject getVisualMapData(@RequestParam(name = "id", required = true) String id, HttpServletRequest req) {
		// Returns the stored data parsed as a JSON object, not wrapped in Result. It runs no
		// verifyRequest check and looks the map up through selectById.
		VisualMap map = visualMapService.selectById(id);
		if(map == null){
			JSONObject json = new JSONObject();
			// A missing map yields a plain object holding only a message key, with no error code.
			json.put("message","地图不存在");
			return json;
		}
		// The cast requires data to hold a String, and any other type throws ClassCastException.
		return JSONObject.parseObject((String) map.getData());
	}

	@GetMapping(value = "/detail")
	public Result<?> getVisualMapDetail(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		// An unknown id still returns ok, with a null result.
		VisualMap visualMap = visualMapService.getById(id);
		return Result.ok(visualMap);
	}
	

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param visualMap
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportVisualMapXls(HttpServletRequest request, VisualMap visualMap) {
		// Export runs without verifyRequest and hands the filter entity to the base class, passing
		// 地图 as the title argument.
		return super.exportXls(request, visualMap, VisualMap.class, "地图");
	}

	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importVisualMapExcel(HttpServletRequest request,HttpServletResponse response) {
		if(!commonUtil.verifyRequest(request)) {
			return Result.noauth("没有权限");
		}
		// Once verification passes, import is handled entirely by the base class.
		return super.importExcel(request, response, VisualMap.class);
	}

}
