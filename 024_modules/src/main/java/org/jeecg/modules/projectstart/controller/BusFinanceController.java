/*
 * Exposes REST endpoints under /busFinance for BusFinance records: paged filtered listing, create,
 * update, single and comma-separated bulk delete, lookup by id, and spreadsheet export and import.
 * Most handlers make one call on the injected IBusFinanceService and wrap the outcome in a Result.
 * Export and import instead go to the inherited JeecgController helpers. Nothing is stamped or
 * validated here, and the success message depends only on the service call not throwing; the
 * boolean results of save, update and remove are not read.
 */
package org.jeecg.modules.projectstart.controller;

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
import org.jeecg.modules.projectstart.entity.BusFinance;
import org.jeecg.modules.projectstart.service.IBusFinanceService;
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
 * @Description: bus_finance
 */
@Api(tags="bus_finance")
@RestController
@RequestMapping("/busFinance")
public class BusFinanceController extends JeecgController<BusFinance, IBusFinanceService> {
	 private static final Logger log = LoggerFactory.getLogger(BusFinanceController.class);
	/**
	 * Injected service; the same service type is also the generic argument of the JeecgController
	 * base, but the handlers below call this field directly.
	 */
	@Autowired
	private IBusFinanceService busFinanceService;
	 
	/**
	 * 分页列表查询
	 *
	 * @param busFinance
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_finance-分页列表查询")
	@ApiOperation(value="bus_finance-分页列表查询", notes="bus_finance-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusFinance busFinance,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the entity fields Spring bound from the query string together
		// with the full request parameter map.
		QueryWrapper<BusFinance> queryWrapper = QueryGenerator.initQueryWrapper(busFinance, req.getParameterMap());
		// Page numbers count from 1; with the defaults pageNo=1 and pageSize=10 the first ten
		// matching rows come back, while pageNo=3 would return rows 21 to 30.
		Page<BusFinance> page = new Page<BusFinance>(pageNo, pageSize);
		// MyBatis-Plus fills the page with that slice of records plus the total count for the
		// filter.
		IPage<BusFinance> pageList = busFinanceService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param busFinance
	 * @return
	 */
	@AutoLog(value = "bus_finance-添加")
	@ApiOperation(value="bus_finance-添加", notes="bus_finance-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusFinance busFinance) {
		// The body is stored as sent; this handler sets no id, time or user fields itself.
		busFinanceService.save(busFinance);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param busFinance
	 * @return
	 */
	@AutoLog(value = "bus_finance-编辑")
	@ApiOperation(value="bus_finance-编辑", notes="bus_finance-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusFinance busFinance) {
		// updateById locates the row by the id carried inside the body, so the body must hold the
		// id of the row to change.
		busFinanceService.updateById(busFinance);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_finance-通过id删除")
	@ApiOperation(value="bus_finance-通过id删除", notes="bus_finance-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removal by primary key; the same success message is returned whether or not a row
		// matched.
		busFinanceService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "bus_finance-批量删除")
	@ApiOperation(value="bus_finance-批量删除", notes="bus_finance-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list, so "a,b,c" becomes three ids removed in one call;
		// String.split drops trailing empty pieces, so "a,b," yields two.
		this.busFinanceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_finance-通过id查询")
	@ApiOperation(value="bus_finance-通过id查询", notes="bus_finance-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusFinance busFinance = busFinanceService.getById(id);
		// A missing row is reported as an error result rather than as OK carrying null.
		if(busFinance==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busFinance);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busFinance
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusFinance busFinance) {
        // The bound busFinance carries any filter fields from the request; the entity class and
        // label string go to the inherited export helper.
        return super.exportXls(request, busFinance, BusFinance.class, "bus_finance");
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
        // Import is handed to the inherited helper along with the request, the response and the
        // target entity class.
        return super.importExcel(request, response, BusFinance.class);
    }


}
