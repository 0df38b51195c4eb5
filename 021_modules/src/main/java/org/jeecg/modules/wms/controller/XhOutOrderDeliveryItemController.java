/*
 * Provides REST endpoints under /wms/xhOutOrderDeliveryItem for paged listing, creation, update,
 * deletion, lookup by id, export and import of XhOutOrderDeliveryItem records. The list, add,
 * edit, delete and query handlers call the injected IXhOutOrderDeliveryItemService. Export and
 * import defer to the methods inherited from JeecgController. Results come back wrapped in Result,
 * except for export, which returns a ModelAndView. Read access through list and queryById has no
 * Shiro permission check. Each other handler demands its own wms:xh_out_order_delivery_item
 * permission. Requests share nothing but the injected service, so the handlers do not depend on
 * one another's order.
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
import org.jeecg.modules.wms.entity.XhOutOrderDeliveryItem;
import org.jeecg.modules.wms.service.IXhOutOrderDeliveryItemService;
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
 * @Description: 配送单详情
 */
@Api(tags="示例配送单详情")
@RestController
@RequestMapping("/wms/xhOutOrderDeliveryItem")
public class XhOutOrderDeliveryItemController extends JeecgController<XhOutOrderDeliveryItem, IXhOutOrderDeliveryItemService> {
	private static final Logger log = LoggerFactory.getLogger(XhOutOrderDeliveryItemController.class);
	/**
	 * Injected service that every CRUD handler here calls; the spreadsheet handlers go through the
	 * superclass.
	 */
	@Autowired
	private IXhOutOrderDeliveryItemService xhOutOrderDeliveryItemService;
	
	/**
	 * 分页列表查询
	 *
	 * @param xhOutOrderDeliveryItem
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="示例配送单详情-分页列表查询", notes="示例配送单详情-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<XhOutOrderDeliveryItem>> queryPageList(XhOutOrderDeliveryItem xhOutOrderDeliveryItem,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from two sources combined by QueryGenerator: the values bound onto the
		// entity from the request, and the full request parameter map.
		QueryWrapper<XhOutOrderDeliveryItem> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderDeliveryItem, req.getParameterMap());
		// MyBatis-Plus numbers pages from 1, so pageNo 4 with pageSize 25 covers rows 76 to 100;
		// the defaults of 1 and 10 give the first ten rows.
		Page<XhOutOrderDeliveryItem> page = new Page<XhOutOrderDeliveryItem>(pageNo, pageSize);
		// The page sent back carries the matching records and the total count used for paging.
		IPage<XhOutOrderDeliveryItem> pageList = xhOutOrderDeliveryItemService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param xhOutOrderDeliveryItem
	 * @return
	 */
	@AutoLog(value = "示例配送单详情-添加")
	@ApiOperation(value="示例配送单详情-添加", notes="示例配送单详情-添加")
	@RequiresPermissions("wms:xh_out_order_delivery_item:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhOutOrderDeliveryItem xhOutOrderDeliveryItem) {
		// The success text is returned whatever save reports; a failure only reaches the client if
		// the service throws.
		xhOutOrderDeliveryItemService.save(xhOutOrderDeliveryItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param xhOutOrderDeliveryItem
	 * @return
	 */
	@AutoLog(value = "示例配送单详情-编辑")
	@ApiOperation(value="示例配送单详情-编辑", notes="示例配送单详情-编辑")
	@RequiresPermissions("wms:xh_out_order_delivery_item:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhOutOrderDeliveryItem xhOutOrderDeliveryItem) {
		// Updates by the primary key set on the request body; both PUT and POST reach this
		// handler.
		xhOutOrderDeliveryItemService.updateById(xhOutOrderDeliveryItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "示例配送单详情-通过id删除")
	@ApiOperation(value="示例配送单详情-通过id删除", notes="示例配送单详情-通过id删除")
	@RequiresPermissions("wms:xh_out_order_delivery_item:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// The id parameter is required, so a request without it is refused by Spring before this
		// method runs.
		xhOutOrderDeliveryItemService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "示例配送单详情-批量删除")
	@ApiOperation(value="示例配送单详情-批量删除", notes="示例配送单详情-批量删除")
	@RequiresPermissions("wms:xh_out_order_delivery_item:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Each comma-separated piece becomes one id: "p,q,r" removes three rows, and trailing
		// empty pieces, as in "p,q,", are dropped by String.split.
		this.xhOutOrderDeliveryItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="示例配送单详情-通过id查询", notes="示例配送单详情-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<XhOutOrderDeliveryItem> queryById(@RequestParam(name="id",required=true) String id) {
		XhOutOrderDeliveryItem xhOutOrderDeliveryItem = xhOutOrderDeliveryItemService.getById(id);
		// A lookup that finds nothing returns an error Result instead of a successful reply with a
		// null body.
		if(xhOutOrderDeliveryItem==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(xhOutOrderDeliveryItem);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param xhOutOrderDeliveryItem
    */
    @RequiresPermissions("wms:xh_out_order_delivery_item:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderDeliveryItem xhOutOrderDeliveryItem) {
        // Passes the bound entity, the entity class and a title string to the inherited export,
        // and returns the resulting view as is.
        return super.exportXls(request, xhOutOrderDeliveryItem, XhOutOrderDeliveryItem.class, "示例配送单详情");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_out_order_delivery_item:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The inherited importExcel reads the uploaded workbook and stores its rows; this handler
        // supplies only the target entity class.
        return super.importExcel(request, response, XhOutOrderDeliveryItem.class);
    }

}
