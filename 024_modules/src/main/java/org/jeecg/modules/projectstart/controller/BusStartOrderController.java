/*
 * Serves project start orders over REST under /busStartOrder and keeps each order tied to the
 * product-service record whose id it carries as projectId. The three list endpoints filter by the
 * logged-in user's org code and report an empty result as an error. Adding an order sets that
 * product service's projectStatus and isEditFlag to 1. Deleting an order sets them back to 0 and
 * removes the order's file and funds rows by the same project id. The print query swaps stored
 * codes for readable values, and the type query maps the parent project type name to a short code.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusAssemblyPlant;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.entity.BusStartOrderMain;
import org.jeecg.modules.projectstart.service.IBusAssemblyPlantService;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictService;
import org.jeecg.modules.projectstart.service.IBusStartOrderFileService;
import org.jeecg.modules.projectstart.service.IBusStartOrderFundsService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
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
 * @Description: bus_start_order
 */
@Api(tags="bus_start_order")
@RestController
@RequestMapping("/busStartOrder")
public class BusStartOrderController extends JeecgController<BusStartOrder, IBusStartOrderService> {
	private static final Logger log = LoggerFactory.getLogger(BusStartOrderController.class);
	@Autowired
	private IBusStartOrderService busStartOrderService;
	@Autowired
	private IBusProductServiceService busProductServiceService;
	@Autowired
	private IBusAssemblyPlantService busAssemblyPlantService;
	@Autowired
	private IBusDictItemService busDictItemService;
	@Autowired
	private IBusStartOrderFileService busStartOrderFileService;
	@Autowired
	private IBusStartOrderFundsService busStartOrderFundsService;
	@Autowired
	private IBusProjectTypeDictService busProjectTypeDictService;

	@RequestMapping(value = "/queryStartOrderAll", method = RequestMethod.GET)
	public Result<List<Map>> queryStartOrderAll() {
		Result<List<Map>> result = new Result<>();
		try {
			// The service gets the caller's org code, so each user sees only rows for their own
			// organization.
			List<Map> list = busStartOrderService.queryStartOrderAll(LoginUtil.getLoginUserOrgCode());
			// A null or empty list is sent back as a 500-style error rather than an empty success,
			// so clients must treat "no data" and failure alike.
			if (list != null && list.size() > 0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到产品和服务要求评审表信息");
			}
		} catch (Exception e) {
			// Any exception is logged with its stack trace and replaced by a generic failure
			// message, so the client never receives exception text.
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	@RequestMapping(value = "/queryStartOrder", method = RequestMethod.GET)
	public Result<List<Map>> queryStartOrder() {
		Result<List<Map>> result = new Result<>();
		try {
			// Same flow as queryStartOrderAll, but it calls the service's queryStartOrder query
			// and returns a different not-found message.
			List<Map> list = busStartOrderService.queryStartOrder(LoginUtil.getLoginUserOrgCode());
			if (list != null && list.size() > 0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到项目启动单");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}


	@RequestMapping(value = "/queryStartOrderFinsh", method = RequestMethod.GET)
	public Result<List<Map>> queryStartOrderFinsh() {
		Result<List<Map>> result = new Result<>();
		try {
			// Same flow again with the service's queryStartOrderFinsh query.
			List<Map> list = busStartOrderService.queryStartOrderFinsh(LoginUtil.getLoginUserOrgCode());
			if (list != null && list.size() > 0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到项目启动单");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 分页列表查询
	 *
	 * @param busStartOrder
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_start_order-分页列表查询")
	@ApiOperation(value="bus_start_order-分页列表查询", notes="bus_start_order-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusStartOrder busStartOrder,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<BusStartOrder>> result = new Result<>();
		Page<BusStartOrder> pageList = new Page<BusStartOrder>(pageNo, pageSize);
		// Paging and filtering are done by the service's pageByParamsPage, with the bound entity's
		// fields as filter values; the Page passed in carries pageNo and pageSize, which default
		// to 1 and 10.
		pageList = busStartOrderService.pageByParamsPage(pageList, busStartOrder);
		result.setSuccess(true);
		result.setResult(pageList);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param busStartOrder
	 * @return
	 */
	@AutoLog(value = "bus_start_order-添加")
	@ApiOperation(value="bus_start_order-添加", notes="bus_start_order-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusStartOrderMain busStartOrder) {
		try {
			BusProductService byId = busProductServiceService.getById(busStartOrder.getProjectId());
			busStartOrder.setIsEditFlag(0);
			busStartOrder.setDelFlag(0);
			// The order's department is copied from the product service's task-bearing department,
			// not taken from the request.
			busStartOrder.setDepartmentCode(byId.getTaskBearingDepartment());
			busStartOrder.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busStartOrder.setCreateUser(LoginUtil.getLoginUserId());
			// productServiceId is set equal to projectId, which is the link queryPrintById later
			// follows to read the project source.
			busStartOrder.setProductServiceId(busStartOrder.getProjectId());
			// The product service is marked only after saveMain returns. If the save throws, the
			// catch returns before the status change.
			busStartOrderService.saveMain(busStartOrder);
			// Status 1 and edit flag 1 are the values that delete and deleteBatch reset to 0.
			byId.setProjectStatus(1);
			byId.setIsEditFlag(1);
			busProductServiceService.updateById(byId);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("添加失败");
		}
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param busStartOrder
	 * @return
	 */
	@AutoLog(value = "bus_start_order-编辑")
	@ApiOperation(value="bus_start_order-编辑", notes="bus_start_order-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusStartOrderMain busStartOrder) {
		try {
			// Only the update time and user are stamped here. Creation fields and the
			// product-service flags are left as they are on edit.
			busStartOrder.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busStartOrder.setUpdateUser(LoginUtil.getLoginUserId());
			busStartOrderService.updateBusStartOrderMainById(busStartOrder);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败");
		}
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order-通过id删除")
	@ApiOperation(value="bus_start_order-通过id删除", notes="bus_start_order-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The order is read before removal because its projectId is still needed to clear child
		// rows and reset the product service.
		BusStartOrder busStartOrder = busStartOrderService.getById(id);
		busStartOrderService.removeById(id);
		// File and funds rows are removed by parent id, using the project id rather than the order
		// id, so every such row for that project goes.
		busStartOrderFileService.removeByPid(busStartOrder.getProjectId());
		busStartOrderFundsService.removeByPid(busStartOrder.getProjectId());
		BusProductService byId = busProductServiceService.getById(busStartOrder.getProjectId());
		// Undoes what add set, so the product service is shown as having no start order again.
		byId.setProjectStatus(0);
		byId.setIsEditFlag(0);
		busProductServiceService.updateById(byId);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "bus_start_order-批量删除")
	@ApiOperation(value="bus_start_order-批量删除", notes="bus_start_order-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas. Each id is looked up first so its child rows and product
		// service can be handled before the orders themselves are removed.
		for (String id : ids.split(",")) {
			BusStartOrder busStartOrder = busStartOrderService.getById(id);
			// Ids with no stored order are skipped. For "a,b" where only a exists, only a's
			// children are cleared, yet removeByIds still receives both ids.
			if (busStartOrder == null) {
				continue;
			}
			busStartOrderFileService.removeByPid(busStartOrder.getProjectId());
			busStartOrderFundsService.removeByPid(busStartOrder.getProjectId());
			BusProductService byId = busProductServiceService.getById(busStartOrder.getProjectId());
			// The product service may be gone, so it is reset only when found.
			if (byId != null) {
				byId.setProjectStatus(0);
				byId.setIsEditFlag(0);
				busProductServiceService.updateById(byId);
			}
		}
		// All ids are removed in one call after the loop, because the loop still needs the orders'
		// projectId values.
		this.busStartOrderService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order-通过id查询")
	@ApiOperation(value="bus_start_order-通过id查询", notes="bus_start_order-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusStartOrder busStartOrder = busStartOrderService.getById(id);
		if(busStartOrder==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busStartOrder);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param busStartOrder
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, BusStartOrder busStartOrder) {
		// Export is delegated to JeecgController, with the bound entity as the filter and
		// "bus_start_order" as the sheet title.
		return super.exportXls(request, busStartOrder, BusStartOrder.class, "bus_start_order");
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
		return super.importExcel(request, response, BusStartOrder.class);
	}
	/**
	 * 项目启动单 通过项目id查询
	 */
	@AutoLog(value = "项目启动单 通过项目id查询")
	@ApiOperation(value="项目启动单 通过项目id查询", notes="项目启动单 通过项目id查询")
	@GetMapping(value = "/queryPrintById")
	public Result<?> queryPrintById(@RequestParam(name="projectId",required=true) String projectId) {
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// Looks the order up by project id, not by order id, and returns at most the single order
		// the service gives back.
		BusStartOrder busStartOrder = busStartOrderService.getByProJectId(projectId);
		if(busStartOrder==null) {
			return Result.error("未找到对应数据");
		}
		// The assemblyPlant field stores a plant id. When a plant with a non-blank id is found,
		// the field is overwritten with the plant's name; otherwise the stored value is kept.
		BusAssemblyPlant busAssemblyPlant = busAssemblyPlantService.getById(StringUtils.strTrim(busStartOrder.getAssemblyPlant()));
		if(busAssemblyPlant!=null&&!"".equals(StringUtils.strTrim(busAssemblyPlant.getId())))
		{
			busStartOrder.setAssemblyPlant(StringUtils.strTrim(busAssemblyPlant.getName()));
		}
		//项目来源
		BusProductService byId = busProductServiceService.getById(busStartOrder.getProductServiceId());
		// Reads the dictionary item under "project_source" for the product service's source code,
		// and uses it, trimmed, as the start basis.
		String startBasis = busDictItemService.getPidAndCode("project_source", byId.getProjectSource());
		busStartOrder.setStartBasis(StringUtils.strTrim(startBasis));
		// Picks the description field by source code: other_code gives projectSourceOther,
		// fax_code gives czAddr, contract_code gives htNote, and any other code gives an empty
		// string.
		if("other_code".equals(byId.getProjectSource())) {
			busStartOrder.setStartBasisDescription(StringUtils.strTrim(byId.getProjectSourceOther()));
		}else if("fax_code".equals(byId.getProjectSource())){
			busStartOrder.setStartBasisDescription(StringUtils.strTrim(byId.getCzAddr()));
		}else if("contract_code".equals(byId.getProjectSource())) {
			busStartOrder.setStartBasisDescription(StringUtils.strTrim(byId.getHtNote()));
		}else {
			busStartOrder.setStartBasisDescription("");
		}
		// The response map always has "obj", the modified order, and "fatherCode". The order is
		// changed only in memory and is not saved.
		returnMap.put("obj", busStartOrder);

		//查询父code
		if(!"".equals(busStartOrder.getProjectType())) {
			String fatherCode = busProjectTypeDictService.getFatherCode(busStartOrder.getProjectType());
			returnMap.put("fatherCode", fatherCode);
		}else {
			returnMap.put("fatherCode", "");
		}

		return Result.OK(returnMap);
	}


	/**
	 * 根据启动单id查询项目类型
	 */
	@AutoLog(value = "根据启动id 查询其项目类型 确定其  风险分析识别与管理策划")
	@ApiOperation(value="根据启动id 查询其项目类型 确定其  风险分析识别与管理策划", notes="根据启动id 查询其项目类型 确定其  风险分析识别与管理策划")
	@GetMapping(value = "/queryTypeById")
	public Result<?> queryTypeById(@RequestParam(name="id",required=true) String id) {
		String returnStr = "";
		BusStartOrder busStartOrder = busStartOrderService.getById(id);
		if(busStartOrder==null) {
			return Result.error("未找到对应数据");
		}
		//查询父级名称
		if(!"".equals(busStartOrder.getProjectType())) {
			// Parent type name "技术服务" gives "1", "综合保障" gives "2", and any other name gives "0".
			// An empty project type also gives "0".
			String name = busProjectTypeDictService.getFatherName(busStartOrder.getProjectType());
			if("技术服务".equals(name)) {
				returnStr = "1";
			}else if("综合保障".equals(name)) {
				returnStr = "2";
			}else {
				returnStr = "0";
			}
		}else {
			returnStr = "0";
		}

		return Result.OK(returnStr);
	}

}
