/*
 * Serves REST endpoints under /map for map records: paged query, add, edit, single and batch
 * delete, fetching a record's data JSON or the whole record, and Excel export and import through
 * the JeecgController base class. Every handler except exportXls checks util.verifyToken first and
 * returns a no-auth answer when it fails. add and edit stamp the audit fields with the user name
 * read from the request token. All handlers return a Result, except queryById, which returns the
 * parsed contents of the record's data field directly.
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
 * @Description: 地图
 */
@Api(tags="地图")
@RestController("jmreportVisualMapController")
@RequestMapping("/map")
public class VisualMapController extends JeecgController<VisualMap, IVisualMapService> {

	/**
	 * Declared but not used by any handler here.
	 */
	private static final Logger log = LoggerFactory.getLogger(VisualMapController.class);

	@Autowired
	private IVisualMapService visualMapService;

	/**
	 * Lazily injected; it supplies the token check used by the handlers.
	 */
	@Autowired
	@Lazy
	private CommonUtil util;

	/**
	 * 分页列表查询
	 *
	 * @param visualMap
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "地图-分页列表查询")
	@ApiOperation(value="地图-分页列表查询", notes="地图-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(VisualMap visualMap,
								   @RequestParam(name="current", defaultValue="1") Integer pageNo,
								   @RequestParam(name="size", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {

		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}

		// QueryGenerator builds the conditions from the bean's filled fields and the raw request
		// parameters.
		QueryWrapper<VisualMap> queryWrapper = QueryGenerator.initQueryWrapper(visualMap, req.getParameterMap());
		// current and size default to 1 and 10; for example, current=3 and size=10 asks for rows
		// 21 to 30.
		Page<VisualMap> page = new Page<VisualMap>(pageNo, pageSize);
		// The service's own paged query runs with the built conditions.
		IPage<VisualMap> pageList = visualMapService.queryListByPage(page, queryWrapper);

		return Result.ok(pageList);
	}

	/**
	 * 添加
	 *
	 * @param visualMap
	 * @return
	 */
	@AutoLog(value = "地图-添加")
	@ApiOperation(value="地图-添加", notes="地图-添加")
	@PostMapping(value = "/save")
	public Result<?> add(@RequestBody VisualMap visualMap, HttpServletRequest req) {

		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}

		String token = TokenUtils.getTokenByRequest(req);
		// The user name comes from the JWT carried by the request and is used for both creator and
		// updater.
		String userName = JwtUtil.getUsername(token);

		Date now = new Date();
		visualMap.setCreateBy(userName);
		visualMap.setUpdateBy(userName);
		visualMap.setCreateTime(now);
		visualMap.setUpdateTime(now);
		// New maps start with the string delete flag "0".
		visualMap.setDelFlag("0");

		visualMapService.save(visualMap);
		return Result.ok("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param visualMap
	 * @return
	 */
	@AutoLog(value = "地图-编辑")
	@ApiOperation(value="地图-编辑", notes="地图-编辑")
	@PostMapping(value = "/update")
	public Result<?> edit(@RequestBody VisualMap visualMap, HttpServletRequest req) {
		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}

		String token = TokenUtils.getTokenByRequest(req);
		String userName = JwtUtil.getUsername(token);

		// Only the update fields are stamped. Creation fields go through as they arrived in the
		// body.
		visualMap.setUpdateBy(userName);
		visualMap.setUpdateTime(new Date());

		// updateById matches the row by the id in the body.
		visualMapService.updateById(visualMap);
		return Result.ok("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图-通过id删除")
	@ApiOperation(value="地图-通过id删除", notes="地图-通过id删除")
	@PostMapping(value = "/remove")
	public Result<?> delete(@RequestParam(name="ids",required=true) String id, HttpServletRequest req) {
		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}
		// The value of the ids parameter is passed as one id.
		visualMapService.removeById(id);
		return Result.ok("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "地图-批量删除")
	@ApiOperation(value="地图-批量删除", notes="地图-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids, HttpServletRequest req) {
		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}

		// The ids are split on commas, so "a,b" deletes the records a and b.
		this.visualMapService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.ok("批量删除成功！");
	}


	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图-通过id查询")
	@ApiOperation(value="地图-通过id查询", notes="地图-通过id查询")
	@GetMapping(value = "/data")
	public JSONObject queryById(@RequestParam(name="id",required=true) String id, HttpServletRequest req) {
		// The method returns a JSONObject, so the no-auth answer is a bare object with a message
		// key instead of a Result.
		if(!this.util.verifyToken(req)){
			JSONObject result = new JSONObject();
			result.put("message","没有权限");
			return result;
		}
		VisualMap visualMap = visualMapService.getById(id);
		// The data column holds JSON text, which is parsed and returned as the whole response.
		return JSONObject.parseObject(visualMap.getData());
	}

	@GetMapping(value = "/detail")
	public Result<?> detailById(@RequestParam(name = "id", required = true) String id,HttpServletRequest req) {
		if(!this.util.verifyToken(req)){
			return Result.noauth("没有权限");
		}

		VisualMap visualMap = visualMapService.getById(id);
		// Unlike /data, this returns the full entity wrapped in a Result.
		return Result.ok(visualMap);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param visualMap
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, VisualMap visualMap) {
		// Delegates to the base class export, with 地图 as the title.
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
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		if(!this.util.verifyToken(request)){
			return Result.noauth("没有权限");
		}
		// After the token check, the base class reads the uploaded workbook into VisualMap rows.
		return super.importExcel(request, response, VisualMap.class);
	}

}
