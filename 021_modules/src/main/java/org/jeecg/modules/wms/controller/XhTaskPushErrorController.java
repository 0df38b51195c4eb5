/*
 * Serves REST endpoints under /wms/xhTaskPushError for paging, adding, editing, deleting,
 * fetching, exporting and importing XhTaskPushError records. The CRUD handlers pass straight to
 * the injected IXhTaskPushErrorService and wrap what comes back in Result. Export and import go to
 * the JeecgController base class with the entity class. Handlers keep no state between requests;
 * the only shared field is the service. Add, edit, both deletes, export and import require Shiro
 * permissions, while list and queryById declare none.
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
import org.jeecg.modules.wms.entity.XhTaskPushError;
import org.jeecg.modules.wms.service.IXhTaskPushErrorService;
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
 * @Description: 任务推送失败记录
 */
@Api(tags="任务推送失败记录")
@RestController
@RequestMapping("/wms/xhTaskPushError")
public class XhTaskPushErrorController extends JeecgController<XhTaskPushError, IXhTaskPushErrorService> {
	private static final Logger log = LoggerFactory.getLogger(XhTaskPushErrorController.class);
	/**
	 * Service used by the list, add, edit, delete, batch delete and queryById handlers.
	 */
	@Autowired
	private IXhTaskPushErrorService xhTaskPushErrorService;

	/**
	 * 分页列表查询
	 *
	 * @param xhTaskPushError
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="任务推送失败记录-分页列表查询", notes="任务推送失败记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<XhTaskPushError>> queryPageList(XhTaskPushError xhTaskPushError,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The request binds query-string values into xhTaskPushError, and the generator also
		// receives the raw parameter map, so filter conditions come from both sources.
		QueryWrapper<XhTaskPushError> queryWrapper = QueryGenerator.initQueryWrapper(xhTaskPushError, req.getParameterMap());
		// pageNo counts from 1, so with the defaults pageNo=1 and pageSize=10 the first ten rows
		// are fetched; pageNo=3 fetches rows 21 to 30.
		Page<XhTaskPushError> page = new Page<XhTaskPushError>(pageNo, pageSize);
		// Runs the filtered query for that one page and returns its records with the paging data.
		IPage<XhTaskPushError> pageList = xhTaskPushErrorService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param xhTaskPushError
	 * @return
	 */
	@AutoLog(value = "任务推送失败记录-添加")
	@ApiOperation(value="任务推送失败记录-添加", notes="任务推送失败记录-添加")
	@RequiresPermissions("wms:xh_task_push_error:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhTaskPushError xhTaskPushError) {
		// The boolean from save is not checked, so the success message is sent whenever save
		// throws no exception.
		xhTaskPushErrorService.save(xhTaskPushError);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param xhTaskPushError
	 * @return
	 */
	@AutoLog(value = "任务推送失败记录-编辑")
	@ApiOperation(value="任务推送失败记录-编辑", notes="任务推送失败记录-编辑")
	@RequiresPermissions("wms:xh_task_push_error:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhTaskPushError xhTaskPushError) {
		// Rows are matched by the id carried in the request body; a body without a matching id
		// still returns the success message.
		xhTaskPushErrorService.updateById(xhTaskPushError);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "任务推送失败记录-通过id删除")
	@ApiOperation(value="任务推送失败记录-通过id删除", notes="任务推送失败记录-通过id删除")
	@RequiresPermissions("wms:xh_task_push_error:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// An id that matches no row still gets the success message, because the removal result is
		// not examined.
		xhTaskPushErrorService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "任务推送失败记录-批量删除")
	@ApiOperation(value="任务推送失败记录-批量删除", notes="任务推送失败记录-批量删除")
	@RequiresPermissions("wms:xh_task_push_error:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas with no trimming, so "a,b,c" gives three ids, "a, b" gives "a" and "
		// b", and "a,b," gives two ids because String.split drops trailing empty strings.
		this.xhTaskPushErrorService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="任务推送失败记录-通过id查询", notes="任务推送失败记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<XhTaskPushError> queryById(@RequestParam(name="id",required=true) String id) {
		XhTaskPushError xhTaskPushError = xhTaskPushErrorService.getById(id);
		// getById returns null when no row has this id, and that case becomes an error Result
		// instead of OK with a null body.
		if(xhTaskPushError==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(xhTaskPushError);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param xhTaskPushError
   */
    @RequiresPermissions("wms:xh_task_push_error:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhTaskPushError xhTaskPushError) {
        // The base class builds the export from the bound filter entity, the entity class and this
        // title string.
        return super.exportXls(request, xhTaskPushError, XhTaskPushError.class, "任务推送失败记录");
    }

  /**
      * 通过excel导入数据
   *
   * @param request
   * @param response
   * @return
   */
    @RequiresPermissions("wms:xh_task_push_error:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The base class reads the uploaded file from the request and turns rows into
        // XhTaskPushError entities.
        return super.importExcel(request, response, XhTaskPushError.class);
    }

}
