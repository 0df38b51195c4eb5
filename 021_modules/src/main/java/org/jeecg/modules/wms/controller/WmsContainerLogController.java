/*
 * Provides REST endpoints under /wms/wmsContainerLog to page through, fetch, add, edit, delete,
 * batch delete, export and import WmsContainerLog entries. Handlers hold no state of their own:
 * each passes its input to the injected service or to an inherited JeecgController method and
 * wraps the result in a Result. Permission checks under wms:wms_container_log sit on the add,
 * edit, delete, export and import handlers, and AutoLog on the four change handlers, whereas the
 * list and by-id reads have neither.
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

import lombok.extern.slf4j.Slf4j;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.WmsContainerLog;
import org.jeecg.modules.wms.service.IWmsContainerLogService;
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
 * @Description: 货箱库存库位变更记录
 */
@Api(tags="货箱库存库位变更记录")
@RestController
@RequestMapping("/wms/wmsContainerLog")
@Slf4j
public class WmsContainerLogController extends JeecgController<WmsContainerLog, IWmsContainerLogService> {
	 /**
	  * Service instance for the CRUD handlers below; exportXls and importExcel reach the data
	  * through the superclass instead.
	  */
	 @Autowired
	 private IWmsContainerLogService wmsContainerLogService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsContainerLog
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="货箱库存库位变更记录-分页列表查询", notes="货箱库存库位变更记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsContainerLog>> queryPageList(WmsContainerLog wmsContainerLog,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Query-string filters reach the database through this wrapper, built from the bound
		// entity plus the full parameter map.
		QueryWrapper<WmsContainerLog> queryWrapper = QueryGenerator.initQueryWrapper(wmsContainerLog, req.getParameterMap());
		// pageNo counts from 1, so pageNo=1 and pageSize=10 covers rows 1 to 10, and absent
		// parameters use those defaults.
		Page<WmsContainerLog> page = new Page<WmsContainerLog>(pageNo, pageSize);
		// Only that page of matching records is loaded and returned along with its paging data.
		IPage<WmsContainerLog> pageList = wmsContainerLogService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 *   添加
	 *
	 * @param wmsContainerLog
	 * @return
	 */
	@AutoLog(value = "货箱库存库位变更记录-添加")
	@ApiOperation(value="货箱库存库位变更记录-添加", notes="货箱库存库位变更记录-添加")
	@RequiresPermissions("wms:wms_container_log:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsContainerLog wmsContainerLog) {
		// Success is reported with fixed text regardless of the boolean from save; only a thrown
		// exception changes the outcome.
		wmsContainerLogService.save(wmsContainerLog);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsContainerLog
	 * @return
	 */
	@AutoLog(value = "货箱库存库位变更记录-编辑")
	@ApiOperation(value="货箱库存库位变更记录-编辑", notes="货箱库存库位变更记录-编辑")
	@RequiresPermissions("wms:wms_container_log:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsContainerLog wmsContainerLog) {
		// updateById matches the row on the primary key in the body, so the id must be present for
		// any row to change.
		wmsContainerLogService.updateById(wmsContainerLog);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "货箱库存库位变更记录-通过id删除")
	@ApiOperation(value="货箱库存库位变更记录-通过id删除", notes="货箱库存库位变更记录-通过id删除")
	@RequiresPermissions("wms:wms_container_log:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// The response does not reveal whether a row with this id existed.
		wmsContainerLogService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "货箱库存库位变更记录-批量删除")
	@ApiOperation(value="货箱库存库位变更记录-批量删除", notes="货箱库存库位变更记录-批量删除")
	@RequiresPermissions("wms:wms_container_log:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids come from a plain comma split: "p,q,,r" yields [p, q, "", r], and surrounding spaces
		// stay part of each id.
		this.wmsContainerLogService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="货箱库存库位变更记录-通过id查询", notes="货箱库存库位变更记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsContainerLog> queryById(@RequestParam(name="id",required=true) String id) {
		WmsContainerLog wmsContainerLog = wmsContainerLogService.getById(id);
		// A null lookup result is turned into an error Result rather than OK with no data.
		if(wmsContainerLog==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsContainerLog);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param wmsContainerLog
  */
  @RequiresPermissions("wms:wms_container_log:exportXls")
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, WmsContainerLog wmsContainerLog) {
      // Hands the request, the filter entity, the class and the title to the inherited export;
      // with no method set on the mapping, any HTTP method is accepted.
      return super.exportXls(request, wmsContainerLog, WmsContainerLog.class, "货箱库存库位变更记录");
  }

  /**
    * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
  @RequiresPermissions("wms:wms_container_log:importExcel")
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      // Reading and saving the uploaded sheet is left to the inherited importer for this entity
      // class, reachable only by POST.
      return super.importExcel(request, response, WmsContainerLog.class);
  }

}
