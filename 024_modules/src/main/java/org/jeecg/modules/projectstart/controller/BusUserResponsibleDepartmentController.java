/*
 * Serves REST endpoints under /busUserResponsibleDepartment that link users to departments: paged
 * listing, create with a repeat check, update, single and batch delete, lookup by id, and Excel
 * export and import. Handlers hand bound entities or ids to the injected
 * IBusUserResponsibleDepartmentService and wrap results in a Result. Export and import go to the
 * JeecgController base class. Create has its own logic. It asks the service about the user and org
 * code pair and refuses a true answer as a repeat. Otherwise it resolves the department id from
 * the org code before saving.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusUserResponsibleDepartment;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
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
 * @Description: 用户负责部门
 */
@Api(tags="用户负责部门")
@RestController
@RequestMapping("/busUserResponsibleDepartment")
public class BusUserResponsibleDepartmentController extends JeecgController<BusUserResponsibleDepartment, IBusUserResponsibleDepartmentService> {

	private static final Logger log = LoggerFactory.getLogger(BusUserResponsibleDepartmentController.class);

	/**
	 * Injected service for paging, the repeat check, the org code to department lookup, and CRUD.
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService busUserResponsibleDepartmentService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busUserResponsibleDepartment
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "用户负责部门-分页列表查询")
	@ApiOperation(value="用户负责部门-分页列表查询", notes="用户负责部门-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusUserResponsibleDepartment busUserResponsibleDepartment,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<BusUserResponsibleDepartment>> result = new Result<Page<BusUserResponsibleDepartment>>();
		// Page number and size default to 1 and 10, e.g. pageNo=2, pageSize=5 asks for rows 6 to
		// 10. pageByParamsPage filters by the bound entity and returns the filled page, which
		// replaces this one.
		Page<BusUserResponsibleDepartment> pageList = new Page<BusUserResponsibleDepartment>(pageNo, pageSize);
		pageList = busUserResponsibleDepartmentService.pageByParamsPage(pageList, busUserResponsibleDepartment);
		result.setSuccess(true);
		result.setResult(pageList);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param busUserResponsibleDepartment
	 * @return
	 */
	@AutoLog(value = "用户负责部门-添加")
	@ApiOperation(value="用户负责部门-添加", notes="用户负责部门-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusUserResponsibleDepartment busUserResponsibleDepartment) {
		// The user id and org code from the body are checked together. A true answer means the
		// pairing already exists, and the request gets a "cannot add again" error with nothing
		// saved.
		String orgCode = busUserResponsibleDepartment.getOrgCode();
		boolean b = busUserResponsibleDepartmentService.queryUnitByOrgCode(busUserResponsibleDepartment.getUserId(), orgCode);
		if(!b) {
			// departId is always derived from orgCode here, so any departId sent in the body is
			// replaced before the insert. Edit does no such lookup and writes the body's departId
			// as sent.
			String departId = busUserResponsibleDepartmentService.queryDepartIdByOrgCode(orgCode);
			busUserResponsibleDepartment.setDepartId(departId);
			busUserResponsibleDepartmentService.save(busUserResponsibleDepartment);
			return Result.OK("添加成功！");
		}else {
			return Result.error("不可重复添加！");
		}
	}
	
	/**
	 *  编辑
	 *
	 * @param busUserResponsibleDepartment
	 * @return
	 */
	@AutoLog(value = "用户负责部门-编辑")
	@ApiOperation(value="用户负责部门-编辑", notes="用户负责部门-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusUserResponsibleDepartment busUserResponsibleDepartment) {
		// Writes the body by id with no repeat check and no org code lookup, unlike add.
		busUserResponsibleDepartmentService.updateById(busUserResponsibleDepartment);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户负责部门-通过id删除")
	@ApiOperation(value="用户负责部门-通过id删除", notes="用户负责部门-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		busUserResponsibleDepartmentService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "用户负责部门-批量删除")
	@ApiOperation(value="用户负责部门-批量删除", notes="用户负责部门-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids, e.g. "a,b" removes two rows; trailing empty pieces are dropped by
		// String.split.
		this.busUserResponsibleDepartmentService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户负责部门-通过id查询")
	@ApiOperation(value="用户负责部门-通过id查询", notes="用户负责部门-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusUserResponsibleDepartment busUserResponsibleDepartment = busUserResponsibleDepartmentService.getById(id);
		// A missing row yields an error Result rather than an OK carrying null.
		if(busUserResponsibleDepartment==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busUserResponsibleDepartment);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busUserResponsibleDepartment
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusUserResponsibleDepartment busUserResponsibleDepartment) {
        // Delegates to the base class with the bound entity as the filter, the entity class and a
        // name string.
        return super.exportXls(request, busUserResponsibleDepartment, BusUserResponsibleDepartment.class, "用户负责部门");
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
        // Delegates the upload to the base class with BusUserResponsibleDepartment as the target
        // type.
        return super.importExcel(request, response, BusUserResponsibleDepartment.class);
    }
}
