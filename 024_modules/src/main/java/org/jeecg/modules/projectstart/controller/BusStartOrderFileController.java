/*
 * Exposes REST endpoints under /busStartOrderFile for the file rows attached to project start
 * orders. Apart from queryByProjectId, each endpoint passes its input straight to the generic
 * service or to JeecgController methods, with no stamping of users or times and no checks on
 * related records. Paging builds its conditions from the request, while lookup by project id goes
 * through a dedicated service query.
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
import org.jeecg.modules.projectstart.entity.BusStartOrderFile;
import org.jeecg.modules.projectstart.service.IBusStartOrderFileService;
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
 * @Description: bus_start_order_file
 */
@Api(tags="bus_start_order_file")
@RestController
@RequestMapping("/busStartOrderFile")
public class BusStartOrderFileController extends JeecgController<BusStartOrderFile, IBusStartOrderFileService> {
	private static final Logger log = LoggerFactory.getLogger(BusStartOrderFileController.class);

	@Autowired
	private IBusStartOrderFileService busStartOrderFileService;

	/**
	 * 分页列表查询
	 *
	 * @param busStartOrderFile
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-分页列表查询")
	@ApiOperation(value="bus_start_order_file-分页列表查询", notes="bus_start_order_file-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusStartOrderFile busStartOrderFile,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the conditions from the bound entity's fields together with the
		// raw request parameters, so callers filter by passing field names as query parameters.
		QueryWrapper<BusStartOrderFile> queryWrapper = QueryGenerator.initQueryWrapper(busStartOrderFile, req.getParameterMap());
		// pageNo counts from 1. A request with no paging parameters gets page 1 with 10 rows.
		Page<BusStartOrderFile> page = new Page<BusStartOrderFile>(pageNo, pageSize);
		IPage<BusStartOrderFile> pageList = busStartOrderFileService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 通过项目id查询
	 */
	@AutoLog(value = "根据 项目id查询 项目启动单-文件集合")
	@ApiOperation(value="根据 项目id查询 项目启动单-文件集合", notes="根据 项目id查询 项目启动单-文件集合")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String startOrderId) {
		// The request parameter is named projectId, and its value is passed unchanged to the
		// service's queryByProjectId. A project with no files returns whatever the service gives,
		// wrapped as success.
		List<BusStartOrderFile> list = busStartOrderFileService.queryByProjectId(startOrderId);
		return Result.OK(list);
	}

	/**
	 * 添加
	 *
	 * @param busStartOrderFile
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-添加")
	@ApiOperation(value="bus_start_order_file-添加", notes="bus_start_order_file-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusStartOrderFile busStartOrderFile) {
		// The row is saved exactly as received. Unlike adding a start order, no flags, times or
		// users are filled in here.
		busStartOrderFileService.save(busStartOrderFile);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param busStartOrderFile
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-编辑")
	@ApiOperation(value="bus_start_order_file-编辑", notes="bus_start_order_file-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusStartOrderFile busStartOrderFile) {
		// Updates by the id inside the body, so the body must carry the row's id.
		busStartOrderFileService.updateById(busStartOrderFile);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-通过id删除")
	@ApiOperation(value="bus_start_order_file-通过id删除", notes="bus_start_order_file-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes only this one file row. The start order controller's delete instead clears all
		// of a project's files by parent id.
		busStartOrderFileService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-批量删除")
	@ApiOperation(value="bus_start_order_file-批量删除", notes="bus_start_order_file-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas and removed in one call, with no lookup of each id first. For
		// example, "a,b" becomes the list [a, b].
		this.busStartOrderFileService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_start_order_file-通过id查询")
	@ApiOperation(value="bus_start_order_file-通过id查询", notes="bus_start_order_file-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing row is reported as an error message rather than a null result.
		BusStartOrderFile busStartOrderFile = busStartOrderFileService.getById(id);
		if(busStartOrderFile==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busStartOrderFile);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param busStartOrderFile
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, BusStartOrderFile busStartOrderFile) {
		// Export is delegated to JeecgController, with the bound entity as the filter and
		// "bus_start_order_file" as the sheet title.
		return super.exportXls(request, busStartOrderFile, BusStartOrderFile.class, "bus_start_order_file");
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
		// Import is handled entirely by JeecgController, which reads the uploaded sheet into
		// BusStartOrderFile rows.
		return super.importExcel(request, response, BusStartOrderFile.class);
	}

}
