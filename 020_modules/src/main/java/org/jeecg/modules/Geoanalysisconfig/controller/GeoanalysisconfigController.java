/*
 * Exposes HTTP endpoints for listing, creating, editing, deleting, looking up and
 * Excel-transferring Geoanalysisconfig records, each returned in a Result wrapper except the
 * export view. Handlers turn request data into calls on the injected MyBatis-Plus service. The
 * paged list merges bound entity fields with raw request parameters into one query. Export and
 * import go through the JeecgController base class, which is typed with the same entity and
 * service.
 */
package org.jeecg.modules.Geoanalysisconfig.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.Geoanalysisconfig.entity.Geoanalysisconfig;
import org.jeecg.modules.Geoanalysisconfig.service.IGeoanalysisconfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
 * @Description: 地图分析配置表
 */
@Api(tags = "地图分析配置表")
@RestController
@RequestMapping("/Geoanalysisconfig/geoanalysisconfig")
public class GeoanalysisconfigController extends JeecgController<Geoanalysisconfig, IGeoanalysisconfigService> {
	private static final Logger log=LoggerFactory.getLogger(GeoanalysisconfigController.class);
	
	/**
	 * Spring-injected service that backs all CRUD handlers here; its type matches the second type
	 * argument of the base controller.
	 */
	@Autowired
	private IGeoanalysisconfigService geoanalysisconfigService;
	
	/**
	 * 分页列表查询
	 *
	 * @param geoanalysisconfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="地图分析配置表-分页列表查询", notes="地图分析配置表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<Geoanalysisconfig>> queryPageList(Geoanalysisconfig geoanalysisconfig,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds filter conditions from the entity fields bound from the query string plus the
		// full request parameter map, so any extra parameters the generator recognises also narrow
		// the result.
		QueryWrapper<Geoanalysisconfig> queryWrapper = QueryGenerator.initQueryWrapper(geoanalysisconfig, req.getParameterMap());
		// Page numbers are 1-based: pageNo=2 with pageSize=10 asks for rows 11 to 20, and omitting
		// both gives the first ten rows.
		Page<Geoanalysisconfig> page = new Page<Geoanalysisconfig>(pageNo, pageSize);
		// The returned page holds the matching records for the requested page together with paging
		// totals.
		IPage<Geoanalysisconfig> pageList = geoanalysisconfigService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param geoanalysisconfig
	 * @return
	 */
	@AutoLog(value = "地图分析配置表-添加")
	@ApiOperation(value="地图分析配置表-添加", notes="地图分析配置表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody Geoanalysisconfig geoanalysisconfig) {
		// Inserts the deserialized JSON body as a new row through MyBatis-Plus save.
		geoanalysisconfigService.save(geoanalysisconfig);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param geoanalysisconfig
	 * @return
	 */
	@AutoLog(value = "地图分析配置表-编辑")
	@ApiOperation(value="地图分析配置表-编辑", notes="地图分析配置表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody Geoanalysisconfig geoanalysisconfig) {
		// Matches the row by the primary key carried in the body, so the body must include the id
		// for any row to change.
		geoanalysisconfigService.updateById(geoanalysisconfig);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "地图分析配置表-通过id删除")
	@ApiOperation(value="地图分析配置表-通过id删除", notes="地图分析配置表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes by primary key; an id that matches no row still produces the success message.
		geoanalysisconfigService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "地图分析配置表-批量删除")
	@ApiOperation(value="地图分析配置表-批量删除", notes="地图分析配置表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas without trimming: "a,b,c" becomes three ids, "a, b" yields " b" with a
		// leading space, and a trailing comma as in "a,b," is dropped by String.split.
		this.geoanalysisconfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="地图分析配置表-通过id查询", notes="地图分析配置表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<Geoanalysisconfig> queryById(@RequestParam(name="id",required=true) String id) {
		Geoanalysisconfig geoanalysisconfig = geoanalysisconfigService.getById(id);
		// A missing row is reported through an error Result rather than an HTTP error status.
		if(geoanalysisconfig==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(geoanalysisconfig);
	}
	
	/**
	 * 导出excel
	 *
	 * @param request
	 * @param geoanalysisconfig
	 */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Geoanalysisconfig geoanalysisconfig) {
        // Hands the entity class and the table title to the shared export, which uses the bound
        // entity as the filter.
        return super.exportXls(request, geoanalysisconfig, Geoanalysisconfig.class, "地图分析配置表");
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
        // Delegates parsing of the uploaded spreadsheet and saving of its rows to the base
        // controller, with Geoanalysisconfig as the target type.
        return super.importExcel(request, response, Geoanalysisconfig.class);
    }

}
