/*
 * Serves HTTP endpoints under /wms/wmsSoItem for WmsSoItem records: a paged, filterable list, add,
 * edit, delete by one id or by a comma-separated list, lookup by id, and spreadsheet export and
 * import. Request data flows into a single call on the injected IWmsSoItemService or on a
 * JeecgController base-class helper, and that call's outcome becomes the response. Apart from list
 * and queryById, each handler requires a Shiro permission named wms:wms_so_item:<action>.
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
import org.jeecg.modules.wms.entity.WmsSoItem;
import org.jeecg.modules.wms.service.IWmsSoItemService;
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
 * @Description: 出库单子项
 */
@Api(tags="出库单子项")
@RestController
@RequestMapping("/wms/wmsSoItem")
public class WmsSoItemController extends JeecgController<WmsSoItem, IWmsSoItemService> {
	private static final Logger log = LoggerFactory.getLogger(WmsSoItemController.class);

	@Autowired
	private IWmsSoItemService wmsSoItemService;

	/**
	 * 分页列表查询
	 *
	 * @param wmsSoItem
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="出库单子项-分页列表查询", notes="出库单子项-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsSoItem>> queryPageList(WmsSoItem wmsSoItem,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come both from the WmsSoItem fields Spring bound from the query string and
		// from the whole request parameter map.
		QueryWrapper<WmsSoItem> queryWrapper = QueryGenerator.initQueryWrapper(wmsSoItem, req.getParameterMap());
		// Missing pageNo and pageSize fall back to 1 and 10; with 1-based pages, pageNo=2 and
		// pageSize=20 request rows 21 to 40 of the filtered result.
		Page<WmsSoItem> page = new Page<WmsSoItem>(pageNo, pageSize);
		// The returned IPage carries that page's rows and the paging totals, and it is wrapped as
		// is in Result.OK.
		IPage<WmsSoItem> pageList = wmsSoItemService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsSoItem
	 * @return
	 */
	@AutoLog(value = "出库单子项-添加")
	@ApiOperation(value="出库单子项-添加", notes="出库单子项-添加")
	@RequiresPermissions("wms:wms_so_item:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsSoItem wmsSoItem) {
		// The request body is deserialized straight into WmsSoItem and handed to save, and the
		// success text does not depend on save's return value.
		wmsSoItemService.save(wmsSoItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsSoItem
	 * @return
	 */
	@AutoLog(value = "出库单子项-编辑")
	@ApiOperation(value="出库单子项-编辑", notes="出库单子项-编辑")
	@RequiresPermissions("wms:wms_so_item:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsSoItem wmsSoItem) {
		// The row to change is found through the primary key in the body, so an edit body needs
		// its id; PUT and POST are both mapped here.
		wmsSoItemService.updateById(wmsSoItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "出库单子项-通过id删除")
	@ApiOperation(value="出库单子项-通过id删除", notes="出库单子项-通过id删除")
	@RequiresPermissions("wms:wms_so_item:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// With id marked required, a request missing it fails in Spring's binding and never
		// reaches this call.
		wmsSoItemService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "出库单子项-批量删除")
	@ApiOperation(value="出库单子项-批量删除", notes="出库单子项-批量删除")
	@RequiresPermissions("wms:wms_so_item:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is cut at commas, so "x,y" deletes two rows; trailing commas add nothing
		// because split drops trailing empty strings, but an empty string still yields one empty
		// id.
		this.wmsSoItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="出库单子项-通过id查询", notes="出库单子项-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsSoItem> queryById(@RequestParam(name="id",required=true) String id) {
		WmsSoItem wmsSoItem = wmsSoItemService.getById(id);
		// A null from getById means no row matched, and the client then gets an error Result
		// instead of an OK result with no data.
		if(wmsSoItem==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsSoItem);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param wmsSoItem
    */
    @RequiresPermissions("wms:wms_so_item:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsSoItem wmsSoItem) {
        // The base class produces the export from the bound filter object, the entity class and
        // the title 出库单子项.
        return super.exportXls(request, wmsSoItem, WmsSoItem.class, "出库单子项");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:wms_so_item:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Parsing and saving of the uploaded sheet happen in the base class, which receives the
        // raw request, the response and WmsSoItem as the row type.
        return super.importExcel(request, response, WmsSoItem.class);
    }

}
