/*
 * Exposes HTTP endpoints under /mall/smartmallOrder to page through, add, edit, delete, look up,
 * export and import order records. The CRUD handlers pass their input to the injected order
 * service and wrap the outcome in a Result. Export and import go to the inherited base controller
 * instead. Handlers share no state beyond the injected service, and none has to be called before
 * another.
 */
package org.jeecg.modules.mall.controller;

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
import org.jeecg.modules.mall.entity.SmartmallOrder;
import org.jeecg.modules.mall.service.ISmartmallOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

 /**
 * @Description: smartmall_order
 */
@Api(tags="smartmall_order")
@RestController
@RequestMapping("/mall/smartmallOrder")
public class SmartmallOrderController extends JeecgController<SmartmallOrder, ISmartmallOrderService> {
	private static final Logger log = LoggerFactory.getLogger(SmartmallOrderController.class);

	/**
	 * Injected by Spring. It has the service type the base controller is parameterized with, and
	 * every CRUD handler below calls it directly.
	 */
	@Autowired
	private ISmartmallOrderService smartmallOrderService;
	
	/**
	 * 分页列表查询
	 *
	 * @param smartmallOrder
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_order-分页列表查询")
	@ApiOperation(value="smartmall_order-分页列表查询", notes="smartmall_order-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallOrder smartmallOrder,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the filter from the fields Spring bound onto smartmallOrder together with the raw
		// request parameter map.
		QueryWrapper<SmartmallOrder> queryWrapper = QueryGenerator.initQueryWrapper(smartmallOrder, req.getParameterMap());
		// pageNo is 1-based and defaults to 1; pageSize defaults to 10. For example, pageNo=3 and
		// pageSize=10 asks for rows 21 to 30 of the filtered result.
		Page<SmartmallOrder> page = new Page<SmartmallOrder>(pageNo, pageSize);
		// Disables MyBatis-Plus count-SQL optimization, so the page total is counted from the
		// query as built rather than from a simplified form of it.
		page.setOptimizeCountSql(false);
		// The returned page holds both the records and the total, and the whole page object is
		// sent back to the client.
		IPage<SmartmallOrder> pageList = smartmallOrderService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param smartmallOrder
	 * @return
	 */
	@AutoLog(value = "smartmall_order-添加")
	@ApiOperation(value="smartmall_order-添加", notes="smartmall_order-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SmartmallOrder smartmallOrder) {
		// Stores the request body as a new order row. The reply carries only a message, not the
		// stored record or its id.
		smartmallOrderService.save(smartmallOrder);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param smartmallOrder
	 * @return
	 */
	@AutoLog(value = "smartmall_order-编辑")
	@ApiOperation(value="smartmall_order-编辑", notes="smartmall_order-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SmartmallOrder smartmallOrder) {
		// The row to change is chosen by the id inside the body, so a body without an id has no
		// row to match.
		smartmallOrderService.updateById(smartmallOrder);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_order-通过id删除")
	@ApiOperation(value="smartmall_order-通过id删除", notes="smartmall_order-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// id is required by the mapping, so a request without it is rejected before this line
		// runs.
		smartmallOrderService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "smartmall_order-批量删除")
	@ApiOperation(value="smartmall_order-批量删除", notes="smartmall_order-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated: "4,9" removes rows 4 and 9. String.split drops trailing empty
		// pieces, so "4,9," also yields just the two ids.
		this.smartmallOrderService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_order-通过id查询")
	@ApiOperation(value="smartmall_order-通过id查询", notes="smartmall_order-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		SmartmallOrder smartmallOrder = smartmallOrderService.getById(id);
		// An unknown id returns an error Result instead of a success with a null payload.
		if(smartmallOrder==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(smartmallOrder);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param smartmallOrder
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SmartmallOrder smartmallOrder) {
        // Delegates to the inherited export, passing the bound entity as the filter, the entity
        // class and the name smartmall_order.
        return super.exportXls(request, smartmallOrder, SmartmallOrder.class, "smartmall_order");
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
        // Delegates to the inherited import with SmartmallOrder as the row type.
        return super.importExcel(request, response, SmartmallOrder.class);
    }

}
