/*
 * Exposes REST endpoints under /openApi/dxpDataPlan for DxpDataPlan records: paged listing,
 * create, update, single and batch delete, lookup by id, and Excel export and import. Each handler
 * passes its input straight to the injected service or to the generic JeecgController helpers and
 * wraps the outcome in a Result. No endpoint adds validation or business rules of its own.
 */
package org.jeecg.modules.openApi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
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

@Api(tags="项目推单接口信息")
@RestController
@RequestMapping("/openApi/dxpDataPlan")
@Slf4j
public class DxpDataPlanController extends JeecgController<DxpDataPlan, IDxpDataPlanService> {
	/**
	 * This is the same service type the base controller is parameterised with, and the handlers
	 * here call it directly.
	 */
	@Autowired
	private IDxpDataPlanService dxpDataPlanService;

	/**
	 * 分页列表查询
	 *
	 * @param dxpDataPlan
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-分页列表查询")
	@ApiOperation(value="项目推单接口信息-分页列表查询", notes="项目推单接口信息-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(DxpDataPlan dxpDataPlan,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the fields bound onto dxpDataPlan from the query string,
		// together with the raw request parameters.
		QueryWrapper<DxpDataPlan> queryWrapper = QueryGenerator.initQueryWrapper(dxpDataPlan, req.getParameterMap());
		// MyBatis-Plus pages are 1-based, so pageNo=2 with pageSize=10 asks for rows 11 to 20.
		Page<DxpDataPlan> page = new Page<DxpDataPlan>(pageNo, pageSize);
		IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param dxpDataPlan
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-添加")
	@ApiOperation(value="项目推单接口信息-添加", notes="项目推单接口信息-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody DxpDataPlan dxpDataPlan) {
		// The boolean from save is not checked, so the reply text is the same whatever it returns.
		dxpDataPlanService.save(dxpDataPlan);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param dxpDataPlan
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-编辑")
	@ApiOperation(value="项目推单接口信息-编辑", notes="项目推单接口信息-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody DxpDataPlan dxpDataPlan) {
		// Updates by the id in the body, and an id that matches no row still gets the success
		// reply.
		dxpDataPlanService.updateById(dxpDataPlan);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-通过id删除")
	@ApiOperation(value="项目推单接口信息-通过id删除", notes="项目推单接口信息-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// An id that matches no row still yields the success reply, because the removal result is
		// discarded.
		dxpDataPlanService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-批量删除")
	@ApiOperation(value="项目推单接口信息-批量删除", notes="项目推单接口信息-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas without trimming, so "a,b,c" gives three ids while "a, b" keeps a
		// leading space on the second.
		this.dxpDataPlanService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目推单接口信息-通过id查询")
	@ApiOperation(value="项目推单接口信息-通过id查询", notes="项目推单接口信息-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// For an unknown id, getById returns null, which is sent back as OK with empty data.
		DxpDataPlan dxpDataPlan = dxpDataPlanService.getById(id);
		return Result.OK(dxpDataPlan);
	}

	/**
	* 导出excel
	*
	* @param request
	* @param dxpDataPlan
	*/
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, DxpDataPlan dxpDataPlan) {
        // Delegates to the base controller's export, passing the query-bound entity for filtering
        // along with the entity class and a title.
        return super.exportXls(request, dxpDataPlan, DxpDataPlan.class, "项目推单接口信息");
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
        // Delegates to the base controller's import, with the entity class used to map the
        // uploaded rows.
        return super.importExcel(request, response, DxpDataPlan.class);
    }

}
