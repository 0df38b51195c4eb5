/*
 * REST endpoints under /orderData/syOrderDataItem that list, create, edit, delete, look up, export
 * and import order line items. Each handler passes its request to ISyOrderDataItemService or to
 * the JeecgController base class and wraps the outcome in Result.OK. /lists builds a generic
 * filter from the request, while /list filters by order number through the service's own
 * queryList. Every handler is stateless apart from the injected service, and the @AutoLog
 * annotation tags each operation for logging.
 */
package org.jeecg.modules.documents.orderData.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataItemService;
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
* @Description: 订单数据子表信息
*/
@Api(tags="订单数据子表信息")
@RestController
@RequestMapping("/orderData/syOrderDataItem")
public class SyOrderDataItemController extends JeecgController<SyOrderDataItem, ISyOrderDataItemService> {
	private static final Logger log = LoggerFactory.getLogger(SyOrderDataItemController.class);
	/**
	* @description:  订单数据子表信息Service
	*/
	@Autowired
	private ISyOrderDataItemService syOrderDataItemService;

	/**
	 * 分页列表单表查询
	 * @param syOrderDataItem
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "订单子表信息-分页列表单表查询")
	@ApiOperation(value="订单子表信息-分页列表单表查询", notes="订单子表信息-分页列表单表查询")
	@GetMapping(value = "/lists")
	public Result<?> queryPageLists(SyOrderDataItem syOrderDataItem,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		
		// Turns the fields bound onto the sample entity, together with the raw request parameters,
		// into WHERE conditions.
		QueryWrapper<SyOrderDataItem> queryWrapper = QueryGenerator.initQueryWrapper(syOrderDataItem, req.getParameterMap());
		// pageNo counts from 1. With the defaults of 1 and 10, the request returns rows 1 to 10.
		Page<SyOrderDataItem> page = new Page<SyOrderDataItem>(pageNo, pageSize);
		IPage<SyOrderDataItem> pageList = syOrderDataItemService.page(page, queryWrapper);
		// The whole page object is returned, so the client receives the total count and the page
		// settings as well as the rows.
		return Result.OK(pageList);
	}


	/**
	 * 分页列表查询
	 * @param orderNumber
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "订单子表信息-分页列表查询")
	@ApiOperation(value="订单子表信息-分页列表查询", notes="订单子表信息-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(String orderNumber,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// orderNumber has no @RequestParam, so it is optional and arrives as null when the
		// parameter is absent; queryList receives it unchanged.
		Page<SyOrderDataItem> page = new Page<SyOrderDataItem>(pageNo, pageSize);
		// Only the records are kept. The total and page metadata are dropped, so /list replies
		// with a bare array, unlike /lists.
		List<SyOrderDataItem> pageList = syOrderDataItemService.queryList(orderNumber, page).getRecords();
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 * @param syOrderDataItem
	 * @return
	 */
	@AutoLog(value = "订单子表信息-添加")
	@ApiOperation(value="订单子表信息-添加", notes="订单子表信息-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SyOrderDataItem syOrderDataItem) {
		// The reply is the same success message whatever save returns.
		syOrderDataItemService.save(syOrderDataItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 * @param syOrderDataItem
	 * @return
	 */
	@AutoLog(value = "订单子表信息-编辑")
	@ApiOperation(value="订单子表信息-编辑", notes="订单子表信息-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SyOrderDataItem syOrderDataItem) {
		// The row to update is located by the id carried in the request body.
		syOrderDataItemService.updateById(syOrderDataItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单子表信息-通过id删除")
	@ApiOperation(value="订单子表信息-通过id删除", notes="订单子表信息-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		syOrderDataItemService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "订单子表信息-批量删除")
	@ApiOperation(value="订单子表信息-批量删除", notes="订单子表信息-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated ids: "a,b,c" becomes ["a","b","c"]. String.split drops
		// trailing empty pieces, so "a,b," yields two ids.
		syOrderDataItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单子表信息-通过id查询")
	@ApiOperation(value="订单子表信息-通过id查询", notes="订单子表信息-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// getById gives null when no row has this id. The handler still answers OK, with a null
		// result.
		SyOrderDataItem syOrderDataItem = syOrderDataItemService.getById(id);

		return Result.OK(syOrderDataItem);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param syOrderDataItem
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, SyOrderDataItem syOrderDataItem) {
      // The base class builds the export filter from the bound entity and the request. The string
      // passed in is used as the spreadsheet title.
      return super.exportXls(request, syOrderDataItem, SyOrderDataItem.class, "订单子表信息");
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
      // The base class reads the uploaded spreadsheet files from the multipart request and maps
      // their rows onto SyOrderDataItem columns.
      return super.importExcel(request, response, SyOrderDataItem.class);
  }

}
