/*
 * Exposes REST endpoints under /busAqfxqd for the 安全风险清单 entity: a paged, filtered list, create,
 * update, single and comma-separated batch delete, lookup by id or by project id, and Excel export
 * and import. Each hand-written handler passes its work straight to IBusAqfxqdService, and export
 * and import reuse the generic logic inherited from JeecgController. Replies are wrapped in
 * Result, and queryById is the only handler that turns a missing record into an error. The write
 * handlers report success without checking what the service returned and do not catch exceptions.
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
import org.jeecg.modules.projectstart.entity.BusAqfxqd;
import org.jeecg.modules.projectstart.service.IBusAqfxqdService;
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
 * @Description: 安全风险清单
 */
@Api(tags="安全风险清单")
@RestController
@RequestMapping("/busAqfxqd")
public class BusAqfxqdController extends JeecgController<BusAqfxqd, IBusAqfxqdService> {
	private static final Logger log = LoggerFactory.getLogger(BusAqfxqdController.class);

	/**
	 * Injected service behind every hand-written handler here; the export and import calls go
	 * through the base class instead.
	 */
	@Autowired
	private IBusAqfxqdService busAqfxqdService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busAqfxqd
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "安全风险清单-分页列表查询")
	@ApiOperation(value="安全风险清单-分页列表查询", notes="安全风险清单-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusAqfxqd busAqfxqd,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the query conditions from the entity bound from the query string together with
		// the raw request parameter map.
		QueryWrapper<BusAqfxqd> queryWrapper = QueryGenerator.initQueryWrapper(busAqfxqd, req.getParameterMap());
		// pageNo and pageSize default to 1 and 10, so a bare /list call returns the first ten
		// matching rows.
		Page<BusAqfxqd> page = new Page<BusAqfxqd>(pageNo, pageSize);
		IPage<BusAqfxqd> pageList = busAqfxqdService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param busAqfxqd
	 * @return
	 */
	@AutoLog(value = "安全风险清单-添加")
	@ApiOperation(value="安全风险清单-添加", notes="安全风险清单-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusAqfxqd busAqfxqd) {
		// The body is saved as sent with no fields filled in here, and a failure propagates as an
		// exception rather than an error Result.
		busAqfxqdService.save(busAqfxqd);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busAqfxqd
	 * @return
	 */
	@AutoLog(value = "安全风险清单-编辑")
	@ApiOperation(value="安全风险清单-编辑", notes="安全风险清单-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusAqfxqd busAqfxqd) {
		// The row to update is chosen by the id in the request body; the update's outcome is
		// ignored, so the reply is the same whether or not a row matched.
		busAqfxqdService.updateById(busAqfxqd);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "安全风险清单-通过id删除")
	@ApiOperation(value="安全风险清单-通过id删除", notes="安全风险清单-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Physical delete by primary key; an unknown id still gets the success message because the
		// return value is not checked.
		busAqfxqdService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "安全风险清单-批量删除")
	@ApiOperation(value="安全风险清单-批量删除", notes="安全风险清单-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas with no trimming, so "a,b" becomes ["a","b"] but "a, b" becomes
		// ["a"," b"], and the second id keeps its leading space.
		this.busAqfxqdService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "安全风险清单-通过id查询")
	@ApiOperation(value="安全风险清单-通过id查询", notes="安全风险清单-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusAqfxqd busAqfxqd = busAqfxqdService.getById(id);
		// A null from the service means no row has this id, and this is the one case reported as
		// an error.
		if(busAqfxqd==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busAqfxqd);
	}
	
    /**
    * 导出excel
    *
    * @param request
    * @param busAqfxqd
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusAqfxqd busAqfxqd) {
        // Delegates to the inherited exporter, passing the bound entity, the entity class and the
        // title 安全风险清单.
        return super.exportXls(request, busAqfxqd, BusAqfxqd.class, "安全风险清单");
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
        // Reads the uploaded workbook through the inherited importer, mapping its rows onto
        // BusAqfxqd.
        return super.importExcel(request, response, BusAqfxqd.class);
    }

	/**
	 * 通过项目id 查询  合同验收策划
	 *
	 * @param projectId
	 * @return
	 */
	@AutoLog(value = "通过项目id 查询  合同验收策划")
	@ApiOperation(value="通过项目id 查询  合同验收策划", notes="通过项目id 查询  合同验收策划")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
		// Whatever list the service finds for the project id is wrapped as success, even when it
		// is empty.
		List<BusAqfxqd> list = busAqfxqdService.getByProjectId(projectId);
		return Result.OK(list);
	}

}
