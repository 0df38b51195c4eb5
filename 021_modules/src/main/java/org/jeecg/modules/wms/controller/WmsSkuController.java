/*
 * Serves HTTP endpoints under /wms/wmsSku for WmsSku records: a paged, filterable list, add, edit,
 * delete by one id or a comma-separated list, lookup by id, and spreadsheet export and import.
 * Each handler turns request data into one call on the injected IWmsSkuService or on an inherited
 * JeecgController helper and returns its outcome. Every handler except list and queryById also
 * needs a Shiro permission of the form wms:wms_sku:<action>.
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
import org.jeecg.modules.wms.entity.WmsSku;
import org.jeecg.modules.wms.service.IWmsSkuService;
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

@Api(tags="货品SKU")
@RestController
@RequestMapping("/wms/wmsSku")
public class WmsSkuController extends JeecgController<WmsSku, IWmsSkuService> {
	private static final Logger log = LoggerFactory.getLogger(WmsSkuController.class);

	@Autowired
	private IWmsSkuService wmsSkuService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsSku
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="货品SKU-分页列表查询", notes="货品SKU-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsSku>> queryPageList(WmsSku wmsSku,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the query-bound WmsSku fields together with the full request
		// parameter map.
		QueryWrapper<WmsSku> queryWrapper = QueryGenerator.initQueryWrapper(wmsSku, req.getParameterMap());
		// pageNo and pageSize default to 1 and 10 when absent; MyBatis-Plus pages start at 1, so
		// pageNo=3 with pageSize=10 asks for the third block of ten rows.
		Page<WmsSku> page = new Page<WmsSku>(pageNo, pageSize);
		// The IPage result holds the page's rows plus the paging totals and is returned to the
		// client inside Result.OK.
		IPage<WmsSku> pageList = wmsSkuService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsSku
	 * @return
	 */
	@AutoLog(value = "货品SKU-添加")
	@ApiOperation(value="货品SKU-添加", notes="货品SKU-添加")
	@RequiresPermissions("wms:wms_sku:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsSku wmsSku) {
		// The JSON body is bound directly to WmsSku and passed to save, and the reply text is the
		// same whatever save returns.
		wmsSkuService.save(wmsSku);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsSku
	 * @return
	 */
	@AutoLog(value = "货品SKU-编辑")
	@ApiOperation(value="货品SKU-编辑", notes="货品SKU-编辑")
	@RequiresPermissions("wms:wms_sku:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsSku wmsSku) {
		// updateById finds the row by the entity's primary key, so the body must carry the id;
		// both PUT and POST reach this handler.
		wmsSkuService.updateById(wmsSku);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "货品SKU-通过id删除")
	@ApiOperation(value="货品SKU-通过id删除", notes="货品SKU-通过id删除")
	@RequiresPermissions("wms:wms_sku:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Because id is marked required, Spring rejects a request without it before this line
		// runs.
		wmsSkuService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "货品SKU-批量删除")
	@ApiOperation(value="货品SKU-批量删除", notes="货品SKU-批量删除")
	@RequiresPermissions("wms:wms_sku:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splitting "a,b,c" gives three ids; String.split drops trailing empty pieces, so "a,b,"
		// also gives two, while an empty string gives one empty id.
		this.wmsSkuService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="货品SKU-通过id查询", notes="货品SKU-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsSku> queryById(@RequestParam(name="id",required=true) String id) {
		WmsSku wmsSku = wmsSkuService.getById(id);
		// getById returns null when no row has this id, and that case becomes an error Result
		// rather than an OK result with an empty payload.
		if(wmsSku==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsSku);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsSku
    */
    @RequiresPermissions("wms:wms_sku:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsSku wmsSku) {
        // Export is left to the base class, given the entity class and the sheet title, with the
        // bound WmsSku carrying the request's filter fields.
        return super.exportXls(request, wmsSku, WmsSku.class, "货品SKU");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_sku:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is left to the base class, which gets the raw request and response and WmsSku as
        // the target type.
        return super.importExcel(request, response, WmsSku.class);
    }

}
