/*
 * Exposes REST endpoints under /wms/wmsContainerGoods for paged search, single fetch, add, edit,
 * single and batch delete, and Excel export and import of WmsContainerGoods rows. Every handler
 * forwards straight to the injected service or to a JeecgController helper and returns a Result,
 * keeping no state beyond that service. Changes, export and import are guarded by
 * wms:wms_container_goods permissions, and the change handlers also carry AutoLog, while the two
 * read handlers have neither.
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
import org.jeecg.modules.wms.entity.WmsContainerGoods;
import org.jeecg.modules.wms.service.IWmsContainerGoodsService;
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
 * @Description: 容器货品
 */
@Api(tags="容器货品")
@RestController
@RequestMapping("/wms/wmsContainerGoods")
@Slf4j
public class WmsContainerGoodsController extends JeecgController<WmsContainerGoods, IWmsContainerGoodsService> {
	 /**
	  * Injected service that the CRUD handlers call directly; the export and import paths use the
	  * superclass's copy of the same interface.
	  */
	 @Autowired
	 private IWmsContainerGoodsService wmsContainerGoodsService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsContainerGoods
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="容器货品-分页列表查询", notes="容器货品-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsContainerGoods>> queryPageList(WmsContainerGoods wmsContainerGoods,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Combines the bound filter entity with the request's parameter map, so any filter sent on
		// the query string shapes the WHERE clause.
		QueryWrapper<WmsContainerGoods> queryWrapper = QueryGenerator.initQueryWrapper(wmsContainerGoods, req.getParameterMap());
		// Page numbers start at 1; pageNo=2 and pageSize=20 select rows 21 to 40.
		Page<WmsContainerGoods> page = new Page<WmsContainerGoods>(pageNo, pageSize);
		// Executes the filtered query for just that page and returns the page's records with its
		// paging data.
		IPage<WmsContainerGoods> pageList = wmsContainerGoodsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 *   添加
	 *
	 * @param wmsContainerGoods
	 * @return
	 */
	@AutoLog(value = "容器货品-添加")
	@ApiOperation(value="容器货品-添加", notes="容器货品-添加")
	@RequiresPermissions("wms:wms_container_goods:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsContainerGoods wmsContainerGoods) {
		// The returned boolean is ignored, so the fixed success message goes out unless save
		// throws.
		wmsContainerGoodsService.save(wmsContainerGoods);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsContainerGoods
	 * @return
	 */
	@AutoLog(value = "容器货品-编辑")
	@ApiOperation(value="容器货品-编辑", notes="容器货品-编辑")
	@RequiresPermissions("wms:wms_container_goods:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsContainerGoods wmsContainerGoods) {
		// The row is chosen by the id in the request body, so the body must include it.
		wmsContainerGoodsService.updateById(wmsContainerGoods);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "容器货品-通过id删除")
	@ApiOperation(value="容器货品-通过id删除", notes="容器货品-通过id删除")
	@RequiresPermissions("wms:wms_container_goods:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Whether or not a row matched, the same success text is returned.
		wmsContainerGoodsService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "容器货品-批量删除")
	@ApiOperation(value="容器货品-批量删除", notes="容器货品-批量删除")
	@RequiresPermissions("wms:wms_container_goods:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The raw string is split on commas without trimming: "x,y" removes ids x and y, while "x,
		// y" passes " y" with its leading space.
		this.wmsContainerGoodsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="容器货品-通过id查询", notes="容器货品-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsContainerGoods> queryById(@RequestParam(name="id",required=true) String id) {
		WmsContainerGoods wmsContainerGoods = wmsContainerGoodsService.getById(id);
		// Null from getById is reported as an error Result, not as OK with an empty payload.
		if(wmsContainerGoods==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsContainerGoods);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param wmsContainerGoods
  */
  @RequiresPermissions("wms:wms_container_goods:exportXls")
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, WmsContainerGoods wmsContainerGoods) {
      // Forwards the request, the bound filter entity, the class and the sheet title to the base
      // export; the mapping names no HTTP method, so it answers any.
      return super.exportXls(request, wmsContainerGoods, WmsContainerGoods.class, "容器货品");
  }

  /**
    * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
  @RequiresPermissions("wms:wms_container_goods:importExcel")
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      // Delegates reading the uploaded file to the base importer, parameterised by the entity
      // class; mapped for POST only.
      return super.importExcel(request, response, WmsContainerGoods.class);
  }

}
