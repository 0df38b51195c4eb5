/*
 * Serves HTTP endpoints under /wms/wmsStockLocSku to page, add, edit, delete, fetch, export and
 * import stock records that pair a location with a goods item. Most handlers hand request data to
 * the injected service's MyBatis-Plus methods and wrap the outcome in Result, while export and
 * import are delegated to the JeecgController superclass. Requests share no mutable state, and the
 * handlers can be called in any order. Changes, export and import each need a distinct Shiro
 * permission; listing and lookup by id need none.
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
import org.jeecg.modules.wms.entity.WmsStockLocSku;
import org.jeecg.modules.wms.service.IWmsStockLocSkuService;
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
 * @Description: 库位货品库存
 */
@Api(tags="库位货品库存")
@RestController
@RequestMapping("/wms/wmsStockLocSku")
public class WmsStockLocSkuController extends JeecgController<WmsStockLocSku, IWmsStockLocSkuService> {
    private static final Logger log = LoggerFactory.getLogger(WmsStockLocSkuController.class);
	/**
	 * Service behind the CRUD handlers; export and import go through super's methods instead.
	 */
	@Autowired
	private IWmsStockLocSkuService wmsStockLocSkuService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsStockLocSku
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="库位货品库存-分页列表查询", notes="库位货品库存-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsStockLocSku>> queryPageList(WmsStockLocSku wmsStockLocSku,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Search conditions come from the bound entity's fields combined with the request's raw
		// parameter map.
		QueryWrapper<WmsStockLocSku> queryWrapper = QueryGenerator.initQueryWrapper(wmsStockLocSku, req.getParameterMap());
		// Page numbers start at 1, so pageNo=3 with pageSize=10 selects rows 21 to 30.
		Page<WmsStockLocSku> page = new Page<WmsStockLocSku>(pageNo, pageSize);
		// The page carries this slice of records together with the total count of matches.
		IPage<WmsStockLocSku> pageList = wmsStockLocSkuService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsStockLocSku
	 * @return
	 */
	@AutoLog(value = "库位货品库存-添加")
	@ApiOperation(value="库位货品库存-添加", notes="库位货品库存-添加")
	@RequiresPermissions("wms:wms_stock_loc_sku:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsStockLocSku wmsStockLocSku) {
		// The JSON body becomes a new entity, which the service inserts as a new row.
		wmsStockLocSkuService.save(wmsStockLocSku);
		// The boolean returned by save does not change this reply.
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsStockLocSku
	 * @return
	 */
	@AutoLog(value = "库位货品库存-编辑")
	@ApiOperation(value="库位货品库存-编辑", notes="库位货品库存-编辑")
	@RequiresPermissions("wms:wms_stock_loc_sku:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsStockLocSku wmsStockLocSku) {
		// The row to change is located by the primary key inside the body.
		wmsStockLocSkuService.updateById(wmsStockLocSku);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "库位货品库存-通过id删除")
	@ApiOperation(value="库位货品库存-通过id删除", notes="库位货品库存-通过id删除")
	@RequiresPermissions("wms:wms_stock_loc_sku:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// An id that matches nothing still yields this success message.
		wmsStockLocSkuService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "库位货品库存-批量删除")
	@ApiOperation(value="库位货品库存-批量删除", notes="库位货品库存-批量删除")
	@RequiresPermissions("wms:wms_stock_loc_sku:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// For example, "x,y" gives two ids and "x,y," also gives two, because split drops trailing
		// empty strings; "x,,y" yields an empty id between them.
		this.wmsStockLocSkuService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="库位货品库存-通过id查询", notes="库位货品库存-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsStockLocSku> queryById(@RequestParam(name="id",required=true) String id) {
		WmsStockLocSku wmsStockLocSku = wmsStockLocSkuService.getById(id);
		// Null means no row has that id, so an error Result replaces OK.
		if(wmsStockLocSku==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsStockLocSku);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsStockLocSku
    */
    @RequiresPermissions("wms:wms_stock_loc_sku:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsStockLocSku wmsStockLocSku) {
        // The entity bound from the query string filters the exported rows, and the string is the
        // title handed to the export.
        return super.exportXls(request, wmsStockLocSku, WmsStockLocSku.class, "库位货品库存");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_stock_loc_sku:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The superclass reads the uploaded workbook from the request and maps each row onto
        // WmsStockLocSku.
        return super.importExcel(request, response, WmsStockLocSku.class);
    }

}
