/*
 * Serves REST endpoints under /jobHouseClass/jobHouseClass for JobHouseClass records that point to
 * their parent through the pid field. rootList treats pid "0" as the top level. Listing works in
 * three modes: paged children of one parent (top level when no pid is given), an unpaged search
 * when hasQuery is true, and unpaged child lists for one or several parents. Add, edit and single
 * delete call custom IJobHouseClassService methods. Batch delete, lookup, export and import use
 * the generic MyBatis-Plus or inherited JeecgController operations.
 */
package org.jeecg.modules.jobHouseClass.controller;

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
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jobHouseClass.entity.JobHouseClass;
import org.jeecg.modules.jobHouseClass.service.IJobHouseClassService;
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
 * @Description: 租房分类
 */
@Api(tags="租房分类")
@RestController
@RequestMapping("/jobHouseClass/jobHouseClass")
public class JobHouseClassController extends JeecgController<JobHouseClass, IJobHouseClassService> {
	/**
	 * Only getChildListBatch uses this logger, to record a failed query together with its stack
	 * trace.
	 */
	private static final Logger log = LoggerFactory.getLogger(JobHouseClassController.class);
	@Autowired
	private IJobHouseClassService jobHouseClassService;


	/**
	 * 分页列表查询
	 *
	 * @param jobHouseClass
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="租房分类-分页列表查询", notes="租房分类-分页列表查询")
	@GetMapping(value = "/rootList")
	public Result<IPage<JobHouseClass>> queryPageList(JobHouseClass jobHouseClass,
			  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			  HttpServletRequest req) {
		QueryWrapper<JobHouseClass> queryWrapper = null;
		IPage<JobHouseClass> pageList = null;

        // hasQuery switches the handler from browsing one level to a search through
        // queryTreeListNoPage. Any value other than exactly "true" keeps the browsing path.
        String hasQuery = req.getParameter("hasQuery");
        if(hasQuery != null && "true".equals(hasQuery)){
            queryWrapper = QueryGenerator.initQueryWrapper(jobHouseClass, req.getParameterMap());
            List<JobHouseClass> list = jobHouseClassService.queryTreeListNoPage(queryWrapper);
            // The whole result is wrapped into a Page with current 1, size 10 and total set to the
            // list length, so pageNo and pageSize are ignored here. For example, 37 matches give
            // total 37 and all 37 records.
            pageList = new Page<>(1, 10, list.size());
            pageList.setRecords(list);
            return Result.OK(pageList);
        }

        String parentId = jobHouseClass.getPid();

        // When oConvertUtils.isEmpty judges pid empty, the caller is browsing the top level,
        // stored as pid "0".
        if(oConvertUtils.isEmpty(parentId)) {
            parentId = "0";
        }
        // pid is cleared before the wrapper is built, so the entity adds no pid condition of its
        // own. The only pid filter is then the exact match added next.
        jobHouseClass.setPid(null);
        queryWrapper = QueryGenerator.initQueryWrapper(jobHouseClass, req.getParameterMap());
        // 使用 eq 防止模糊查询
        queryWrapper.eq("pid", parentId);
        // Unlike the search branch, this path really pages, using pageNo and pageSize as given
        // (defaults 1 and 10).
        Page<JobHouseClass> page = new Page<JobHouseClass>(pageNo, pageSize);
        pageList = jobHouseClassService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 获取子数据
	 * @param jobHouseClass
	 * @param req
	 * @return
	 */
	@ApiOperation(value="租房分类-获取子数据", notes="租房分类-获取子数据")
	@GetMapping(value = "/childList")
	public Result<IPage<JobHouseClass>> queryPageList(JobHouseClass jobHouseClass, HttpServletRequest req) {
		// This endpoint is separate from rootList but shares its method name. QueryGenerator
		// builds the filters from the bound entity and the request parameters, and every match is
		// returned without paging.
		QueryWrapper<JobHouseClass> queryWrapper = QueryGenerator.initQueryWrapper(jobHouseClass, req.getParameterMap());
		List<JobHouseClass> list = jobHouseClassService.list(queryWrapper);
		// Page(1, 10, total) only carries the full list in the same IPage shape rootList returns.
		// For example, 4 children give total 4 and 4 records.
		IPage<JobHouseClass> pageList = new Page<>(1, 10, list.size());
		pageList.setRecords(list);
		return Result.OK(pageList);
	}

     /**
     * 批量查询子节点
     * @param parentIds 父ID（多个采用半角逗号分割）
     * @return
     */
    @ApiOperation(value="租房分类-批量获取子数据", notes="租房分类-批量获取子数据")
    @GetMapping(value = "/getChildListBatch")
	public Result getChildListBatch(@RequestParam("parentIds") String parentIds) {
		try {
			QueryWrapper<JobHouseClass> queryWrapper = new QueryWrapper<>();
			// parentIds "p1,p2" yields pid IN ('p1','p2'). The children of all listed parents come
			// back together in one flat list, not grouped by parent.
			List<String> parentIdList = Arrays.asList(parentIds.split(","));
			queryWrapper.in("pid", parentIdList);
			List<JobHouseClass> list = jobHouseClassService.list(queryWrapper);
			IPage<JobHouseClass> pageList = new Page<>(1, 10, list.size());
			pageList.setRecords(list);
			return Result.OK(pageList);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Result.error("批量查询子节点失败：" + e.getMessage());
		}
	}
	
	/**
	 *   添加
	 *
	 * @param jobHouseClass
	 * @return
	 */
	@AutoLog(value = "租房分类-添加")
	@ApiOperation(value="租房分类-添加", notes="租房分类-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobHouseClass jobHouseClass) {
		// Creation goes through the service's own addJobHouseClass rather than the generic save.
		jobHouseClassService.addJobHouseClass(jobHouseClass);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param jobHouseClass
	 * @return
	 */
	@AutoLog(value = "租房分类-编辑")
	@ApiOperation(value="租房分类-编辑", notes="租房分类-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody JobHouseClass jobHouseClass) {
		// Updates go through the service's own updateJobHouseClass rather than the generic
		// updateById.
		jobHouseClassService.updateJobHouseClass(jobHouseClass);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "租房分类-通过id删除")
	@ApiOperation(value="租房分类-通过id删除", notes="租房分类-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Single delete uses the service's deleteJobHouseClass, whereas deleteBatch below calls
		// the generic removeByIds directly.
		jobHouseClassService.deleteJobHouseClass(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "租房分类-批量删除")
	@ApiOperation(value="租房分类-批量删除", notes="租房分类-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// For example, "x,y" gives keys x and y, and both are removed in one removeByIds call.
		this.jobHouseClassService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="租房分类-通过id查询", notes="租房分类-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobHouseClass> queryById(@RequestParam(name="id",required=true) String id) {
		JobHouseClass jobHouseClass = jobHouseClassService.getById(id);
		// A missing id returns an error Result rather than OK with null data.
		if(jobHouseClass==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobHouseClass);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param jobHouseClass
	 */
	@RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, JobHouseClass jobHouseClass) {
        // The inherited JeecgController helper does the export, given the filter entity, the
        // entity class and a title string.
        return super.exportXls(request, jobHouseClass, JobHouseClass.class, "租房分类");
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
        // The inherited helper does the import, with JobHouseClass as the target type.
        return super.importExcel(request, response, JobHouseClass.class);
    }

}
