/*
 * Serves HTTP endpoints under /wms/wmsStationPoint to page, add, edit, delete, fetch, export and
 * import station point records. Most handlers pass request data straight to the injected service's
 * MyBatis-Plus methods and wrap the outcome in Result, while export and import go through the
 * JeecgController superclass. Each handler is independent: no call order is needed and no mutable
 * state is shared between requests. Adding, editing, deleting, exporting and importing each
 * require their own Shiro permission string, but listing and lookup by id carry none.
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
import org.jeecg.modules.wms.entity.WmsStationPoint;
import org.jeecg.modules.wms.service.IWmsStationPointService;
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
 * @Description: 工作站点
 */
@Api(tags="工作站点")
@RestController
@RequestMapping("/wms/wmsStationPoint")
public class WmsStationPointController extends JeecgController<WmsStationPoint, IWmsStationPointService> {
    private static final Logger log = LoggerFactory.getLogger(WmsStationPointController.class);
	/**
	 * Service behind the CRUD handlers; the export and import handlers use super's methods
	 * instead.
	 */
	@Autowired
	private IWmsStationPointService wmsStationPointService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsStationPoint
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="工作站点-分页列表查询", notes="工作站点-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsStationPoint>> queryPageList(WmsStationPoint wmsStationPoint,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Search conditions are built from the fields bound onto the entity from the query string,
		// together with the raw parameter map.
		QueryWrapper<WmsStationPoint> queryWrapper = QueryGenerator.initQueryWrapper(wmsStationPoint, req.getParameterMap());
		// MyBatis-Plus pages start at 1, so pageNo=2 with pageSize=10 selects rows 11 to 20 of the
		// filtered result.
		Page<WmsStationPoint> page = new Page<WmsStationPoint>(pageNo, pageSize);
		// The returned page holds the matching records for this page plus the total count used by
		// paging controls.
		IPage<WmsStationPoint> pageList = wmsStationPointService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsStationPoint
	 * @return
	 */
	@AutoLog(value = "工作站点-添加")
	@ApiOperation(value="工作站点-添加", notes="工作站点-添加")
	@RequiresPermissions("wms:wms_station_point:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsStationPoint wmsStationPoint) {
		// The body is bound by Jackson onto a new entity, and the service inserts it as a new row.
		wmsStationPointService.save(wmsStationPoint);
		// The reply does not depend on the boolean returned by save.
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsStationPoint
	 * @return
	 */
	@AutoLog(value = "工作站点-编辑")
	@ApiOperation(value="工作站点-编辑", notes="工作站点-编辑")
	@RequiresPermissions("wms:wms_station_point:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsStationPoint wmsStationPoint) {
		// The row to update is found by the primary key carried in the body.
		wmsStationPointService.updateById(wmsStationPoint);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "工作站点-通过id删除")
	@ApiOperation(value="工作站点-通过id删除", notes="工作站点-通过id删除")
	@RequiresPermissions("wms:wms_station_point:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// A missing id still reaches this line and returns the same success message.
		wmsStationPointService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "工作站点-批量删除")
	@ApiOperation(value="工作站点-批量删除", notes="工作站点-批量删除")
	@RequiresPermissions("wms:wms_station_point:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// For example, "a,b,c" becomes three ids and "a,b," becomes two, because String.split
		// drops trailing empty strings; "a,,b" keeps an empty id in the middle.
		this.wmsStationPointService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="工作站点-通过id查询", notes="工作站点-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsStationPoint> queryById(@RequestParam(name="id",required=true) String id) {
		WmsStationPoint wmsStationPoint = wmsStationPointService.getById(id);
		// A null result means no row has that primary key, so an error Result is returned instead
		// of OK with null data.
		if(wmsStationPoint==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsStationPoint);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsStationPoint
    */
    @RequiresPermissions("wms:wms_station_point:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsStationPoint wmsStationPoint) {
        // The bound entity acts as the filter for the exported rows, and the last argument is the
        // title passed to the export.
        return super.exportXls(request, wmsStationPoint, WmsStationPoint.class, "工作站点");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_station_point:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The uploaded file is taken from the request, and each row is mapped onto WmsStationPoint
        // by the superclass.
        return super.importExcel(request, response, WmsStationPoint.class);
    }

}
