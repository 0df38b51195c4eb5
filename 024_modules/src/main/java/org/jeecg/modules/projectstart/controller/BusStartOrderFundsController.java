/*
 * Exposes REST endpoints under /busStartOrderFunds for funds records: paged and filtered listing,
 * create, update, single and batch delete, lookup by id, Excel export and import, and a list by
 * project id. Each handler binds request data to a BusStartOrderFunds entity or an id, passes it
 * to the injected IBusStartOrderFundsService, and wraps the outcome in a Result. Export and import
 * go straight to the JeecgController base class along with the entity class. The controller keeps
 * no state of its own between calls, so handlers can be called in any order.
 */
package org.jeecg.modules.projectstart.controller;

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
import org.jeecg.modules.projectstart.entity.BusStartOrderFunds;
import org.jeecg.modules.projectstart.service.IBusStartOrderFundsService;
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
 * @Description: bus_start_order_funds
 */
@Api(tags="bus_start_order_funds")
@RestController
@RequestMapping("/busStartOrderFunds")
public class BusStartOrderFundsController extends JeecgController<BusStartOrderFunds, IBusStartOrderFundsService> {

	private static final Logger log = LoggerFactory.getLogger(BusStartOrderFundsController.class);

	/**
	 * Injected service behind the CRUD and query handlers; the base class is typed on the same
	 * entity and service interface.
	 */
	@Autowired
	private IBusStartOrderFundsService busStartOrderFundsService;

	/**
	 * 分页列表查询
	 *
	 * @param busStartOrderFunds
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-分页列表查询")
	@ApiOperation(value="bus_start_order_funds-分页列表查询", notes="bus_start_order_funds-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusStartOrderFunds busStartOrderFunds,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the filter from the fields bound onto the entity together with the raw request
		// parameter map.
		QueryWrapper<BusStartOrderFunds> queryWrapper = QueryGenerator.initQueryWrapper(busStartOrderFunds, req.getParameterMap());
		// Page numbers start at 1, and with no parameters the first 10 rows are asked for; e.g.
		// pageNo=3, pageSize=20 asks for rows 41 to 60.
		Page<BusStartOrderFunds> page = new Page<BusStartOrderFunds>(pageNo, pageSize);
		IPage<BusStartOrderFunds> pageList = busStartOrderFundsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param busStartOrderFunds
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-添加")
	@ApiOperation(value="bus_start_order_funds-添加", notes="bus_start_order_funds-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusStartOrderFunds busStartOrderFunds) {
		// Inserts the request body as a new row, then answers with a fixed success message.
		busStartOrderFundsService.save(busStartOrderFunds);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param busStartOrderFunds
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-编辑")
	@ApiOperation(value="bus_start_order_funds-编辑", notes="bus_start_order_funds-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusStartOrderFunds busStartOrderFunds) {
		// Updates the row whose id is carried in the body, then replies with a fixed success
		// message.
		busStartOrderFundsService.updateById(busStartOrderFunds);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-通过id删除")
	@ApiOperation(value="bus_start_order_funds-通过id删除", notes="bus_start_order_funds-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		busStartOrderFundsService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-批量删除")
	@ApiOperation(value="bus_start_order_funds-批量删除", notes="bus_start_order_funds-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated ids, e.g. "a,b,c" gives three ids; String.split drops
		// trailing empty pieces, so "a,b," gives two.
		this.busStartOrderFundsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order_funds-通过id查询")
	@ApiOperation(value="bus_start_order_funds-通过id查询", notes="bus_start_order_funds-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusStartOrderFunds busStartOrderFunds = busStartOrderFundsService.getById(id);
		// A missing row yields an error Result ("no matching data") rather than an OK carrying
		// null.
		if(busStartOrderFunds==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busStartOrderFunds);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busStartOrderFunds
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusStartOrderFunds busStartOrderFunds) {
        // Delegates to the base class, passing the bound entity as the filter along with the
        // entity class and a name string.
        return super.exportXls(request, busStartOrderFunds, BusStartOrderFunds.class, "bus_start_order_funds");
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
		// Hands the whole request and response to the base class, with BusStartOrderFunds as the
		// target type for imported rows.
		return super.importExcel(request, response, BusStartOrderFunds.class);
	}

	/**
	 * Returns the service's list for the project id without paging, wrapped in OK even when the
	 * list holds nothing.
	 */
	@AutoLog(value = "根据项目id查询经费构成")
	@ApiOperation(value="根据项目id查询经费构成", notes="根据项目id查询经费构成")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
		List<BusStartOrderFunds> list = busStartOrderFundsService.getByProjectId(projectId);
		return Result.OK(list);
	}

 }
