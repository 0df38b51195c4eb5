/*
 * Serves REST endpoints for lehuo_match_viewer records, built on JeecgController with the same
 * edit, delete, batch delete, lookup and Excel export/import shape as the other match controllers.
 * The paged listing attaches each viewer's system user through ISysBaseAPI after the page is
 * loaded. The add endpoint differs: it hands the viewer to the service's addViewer and then
 * replies with the match's current viewer count as result data, not a success message.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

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
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchViewer;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchViewerService;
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
 * @Description: lehuo_match_viewer
 */
@Api(tags="lehuo_match_viewer")
@RestController
@RequestMapping("/lehuo/match/viewer")
public class LehuoMatchViewerController extends JeecgController<LehuoMatchViewer, ILehuoMatchViewerService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchViewerController.class);

	@Autowired
	private ILehuoMatchViewerService lehuoMatchViewerService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	@Autowired
	private ILehuoMatchUserService lehuoMatchUserService;
	/**
	 * Used only by the listing, to resolve each viewer's userId into a LoginUser.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchViewer
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-分页列表查询")
	@ApiOperation(value="lehuo_match_viewer-分页列表查询", notes="lehuo_match_viewer-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchViewer lehuoMatchViewer,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from both the entity bound from query parameters and the raw parameter
		// map.
		QueryWrapper<LehuoMatchViewer> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchViewer, req.getParameterMap());
		// Pages are 1-based with a default size of 10, so pageNo=3 returns rows 21 to 30.
		Page<LehuoMatchViewer> page = new Page<LehuoMatchViewer>(pageNo, pageSize);
		// Count optimisation is off, so the total is computed over the full generated query.
		page.setOptimizeCountSql(false);
		IPage<LehuoMatchViewer> pageList = lehuoMatchViewerService.page(page, queryWrapper);

		// The records are the page's own objects, so the user set on each item below ends up in
		// the returned page.
		List<LehuoMatchViewer> records = pageList.getRecords();

		// isNotEmpty is false for null or an empty list, which skips the lookups on an empty page.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			//处理table数据
			records.forEach(item -> {
				// Makes one user lookup per viewer row, so 10 rows means 10 calls.
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			});
		}

		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchViewer
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-添加")
	@ApiOperation(value="lehuo_match_viewer-添加", notes="lehuo_match_viewer-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchViewer lehuoMatchViewer) {

		// For a plain bean, Hutool's isNotEmpty only tests for null, so any parsed body goes
		// through addViewer.
		if (ObjectUtil.isNotEmpty(lehuoMatchViewer)) {
			//用户添加到观众列表里
			lehuoMatchViewerService.addViewer(lehuoMatchViewer);
		}

		// The count is read after addViewer, so it reflects whatever addViewer just changed for
		// the same matchId.
		Integer viewerCount = lehuoMatchViewerService.getViewerCount(lehuoMatchViewer.getMatchId());

		// Unlike the other writes, the data is the Integer count, not a message string.
		return Result.OK(viewerCount);
	}

	/**
	 * 编辑
	 *
	 * @param lehuoMatchViewer
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-编辑")
	@ApiOperation(value="lehuo_match_viewer-编辑", notes="lehuo_match_viewer-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchViewer lehuoMatchViewer) {
		// The row is matched by the id in the body. Under MyBatis-Plus defaults, null fields are
		// left unchanged.
		lehuoMatchViewerService.updateById(lehuoMatchViewer);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-通过id删除")
	@ApiOperation(value="lehuo_match_viewer-通过id删除", notes="lehuo_match_viewer-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is reported whether or not a row with this id existed.
		lehuoMatchViewerService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-批量删除")
	@ApiOperation(value="lehuo_match_viewer-批量删除", notes="lehuo_match_viewer-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids: "x,y" deletes two rows, and trailing commas add no empty id because
		// String.split drops trailing empty strings.
		this.lehuoMatchViewerService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_viewer-通过id查询")
	@ApiOperation(value="lehuo_match_viewer-通过id查询", notes="lehuo_match_viewer-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchViewer lehuoMatchViewer = lehuoMatchViewerService.getById(id);
		// An id with no row yields an error result.
		if(lehuoMatchViewer==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchViewer);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoMatchViewer
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoMatchViewer lehuoMatchViewer) {
      // Delegates export to the base class with the bound entity, the entity class and the table
      // name string.
      return super.exportXls(request, lehuoMatchViewer, LehuoMatchViewer.class, "lehuo_match_viewer");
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
      // The base class performs the import, given the raw request and response and the entity
      // class.
      return super.importExcel(request, response, LehuoMatchViewer.class);
  }

}
