/*
 * Serves HTTP endpoints under /wms/wmsStation for WmsStation records: a paged, filterable list,
 * add, edit, delete by one id or a comma-separated list, lookup by id, and spreadsheet export and
 * import. Each handler makes one call, either on the injected IWmsStationService or on a helper
 * inherited from JeecgController, and returns what that call yields. Handlers other than list and
 * queryById need the Shiro permission wms:wms_station:<action> that matches the operation.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.WmsStation;
import org.jeecg.modules.wms.service.IWmsStationService;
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
 * @Description: 工作站
 */
@Api(tags="工作站")
@RestController
@RequestMapping("/wms/wmsStation")
public class WmsStationController extends JeecgController<WmsStation, IWmsStationService> {
	private static final Logger log = LoggerFactory.getLogger(WmsStationController.class);

	@Autowired
	private IWmsStationService wmsStationService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsStation
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="工作站-分页列表查询", notes="工作站-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsStation>> queryPageList(WmsStation wmsStation,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Search conditions are derived from the bound WmsStation fields along with every
		// parameter in the request map.
		QueryWrapper<WmsStation> queryWrapper = QueryGenerator.initQueryWrapper(wmsStation, req.getParameterMap());
		// Defaults are pageNo 1 and pageSize 10; because MyBatis-Plus numbers pages from 1,
		// pageNo=1 with pageSize=10 gives the first ten matching rows.
		Page<WmsStation> page = new Page<WmsStation>(pageNo, pageSize);
		// page returns an IPage holding the rows and the paging totals, which goes back unchanged
		// inside Result.OK.
		IPage<WmsStation> pageList = wmsStationService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsStation
	 * @return
	 */
	@AutoLog(value = "工作站-添加")
	@ApiOperation(value="工作站-添加", notes="工作站-添加")
	@RequiresPermissions("wms:wms_station:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsStation wmsStation) {
		// The JSON body becomes a WmsStation that save receives directly, and the fixed reply text
		// ignores save's result.
		wmsStationService.save(wmsStation);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsStation
	 * @return
	 */
	@AutoLog(value = "工作站-编辑")
	@ApiOperation(value="工作站-编辑", notes="工作站-编辑")
	@RequiresPermissions("wms:wms_station:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsStation wmsStation) {
		// updateById targets the row named by the body's primary key, so callers must send the id;
		// this mapping answers both PUT and POST.
		wmsStationService.updateById(wmsStation);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "工作站-通过id删除")
	@ApiOperation(value="工作站-通过id删除", notes="工作站-通过id删除")
	@RequiresPermissions("wms:wms_station:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// The required flag on id makes Spring turn away a request without it before any delete is
		// attempted.
		wmsStationService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "工作站-批量删除")
	@ApiOperation(value="工作站-批量删除", notes="工作站-批量删除")
	@RequiresPermissions("wms:wms_station:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Each comma-separated piece becomes one id, so "p,q,r" removes three rows; trailing
		// commas are dropped by split, though an empty string still produces a single empty id.
		this.wmsStationService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="工作站-通过id查询", notes="工作站-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsStation> queryById(@RequestParam(name="id",required=true) String id) {
		WmsStation wmsStation = wmsStationService.getById(id);
		// No matching row makes getById return null, and that case is answered with an error
		// Result rather than an OK result carrying null.
		if(wmsStation==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsStation);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsStation
    */
    @RequiresPermissions("wms:wms_station:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsStation wmsStation) {
        // Export runs in the base class from the filter fields bound into WmsStation, the entity
        // class and the title 工作站.
        return super.exportXls(request, wmsStation, WmsStation.class, "工作站");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_station:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The base class handles the upload using the raw request and response, with WmsStation as
        // the type each sheet row maps to.
        return super.importExcel(request, response, WmsStation.class);
    }

}
