/*
 * Serves REST endpoints under /lehuo/game/viewer for LehuoGameViewer records, plus Excel export
 * and import through the JeecgController base class. The page list adds a LoginUser to each record
 * by fetching it from ISysBaseAPI with the record's userId. Add goes through the service's
 * addViewer and replies with the viewer count for that game instead of a message. Edit, delete,
 * batch delete and fetch by id pass straight to the service.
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
import org.jeecg.modules.lehuo.entity.LehuoGameViewer;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoGameViewerService;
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
 * @Description: 球局围观的人
 */
@Api(tags="球局围观的人")
@RestController
@RequestMapping("/lehuo/game/viewer")
public class LehuoGameViewerController extends JeecgController<LehuoGameViewer, ILehuoGameViewerService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoGameViewerController.class);
	/**
	 * Viewer service used for paging, adding, counting and the other CRUD calls.
	 */
	@Autowired
	private ILehuoGameViewerService lehuoGameViewerService;

	@Autowired
	private ILehuoGameService lehuoGameService;
	@Autowired
	private ILehuoGameUserService lehuoGameUserService;

	/**
	 * Used by the list handler to look up a user for each viewer record.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoGameViewer
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球局围观的人-分页列表查询")
	@ApiOperation(value="球局围观的人-分页列表查询", notes="球局围观的人-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoGameViewer lehuoGameViewer,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the conditions from the bound entity and the raw request parameters, so a client
		// can filter by passing a field such as a game id as a query parameter.
		QueryWrapper<LehuoGameViewer> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGameViewer, req.getParameterMap());
		// Page numbers start at 1. With pageSize=10, pageNo=2 covers rows 11 to 20.
		Page<LehuoGameViewer> page = new Page<LehuoGameViewer>(pageNo, pageSize);
		// Turns off count-SQL optimization, so the total is counted over the full generated query.
		page.setOptimizeCountSql(false);
		IPage<LehuoGameViewer> pageList = lehuoGameViewerService.page(page, queryWrapper);
		// The records list belongs to pageList, so the changes made below show up in the response.
		List<LehuoGameViewer> records=pageList.getRecords();
		// Skips the user lookups when the page comes back with no records.
		if(ObjectUtil.isNotEmpty(records) &&records.size()>0){
			records.forEach(item->{
				// Makes one lookup for each record, so a full page of 10 costs 10 calls. Each call
				// uses the record's stored userId.
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			});
		}
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 */
	@AutoLog(value = "球局围观的人-添加")
	@ApiOperation(value="球局围观的人-添加", notes="球局围观的人-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoGameViewer lehuoGameViewer) {
		// The service's addViewer is called only when the body is present.
		if (ObjectUtil.isNotEmpty(lehuoGameViewer)){
			lehuoGameViewerService.addViewer(lehuoGameViewer);
		}
		// Counts the game's viewers after the add. The reply carries this number, for example 5,
		// instead of a success message.
		Integer viewerCount=lehuoGameViewerService.getViewerCount(lehuoGameViewer.getGameId());
		return Result.OK(viewerCount);
	}
	
	/**
	 * 编辑
	 */
	@AutoLog(value = "球局围观的人-编辑")
	@ApiOperation(value="球局围观的人-编辑", notes="球局围观的人-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoGameViewer lehuoGameViewer) {
		// Updates the row whose id is in the request body. The reply is the same even if no row
		// matched.
		lehuoGameViewerService.updateById(lehuoGameViewer);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *  通过id删除
	 */
	@AutoLog(value = "球局围观的人-通过id删除")
	@ApiOperation(value="球局围观的人-通过id删除", notes="球局围观的人-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		lehuoGameViewerService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 */
	@AutoLog(value = "球局围观的人-批量删除")
	@ApiOperation(value="球局围观的人-批量删除", notes="球局围观的人-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas without trimming. "a,b" removes two ids, and "a, b" keeps the leading
		// space in " b".
		this.lehuoGameViewerService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 */
	@AutoLog(value = "球局围观的人-通过id查询")
	@ApiOperation(value="球局围观的人-通过id查询", notes="球局围观的人-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoGameViewer lehuoGameViewer = lehuoGameViewerService.getById(id);
		// An unknown id gets an error Result instead of a success with null.
		if (lehuoGameViewer == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoGameViewer);
	}

  /**
   * 导出excel
   *
   * @param request
   * @param lehuoGameViewer
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoGameViewer lehuoGameViewer) {
      // The base class does the export, using the bound entity as the filter and the string as the
      // title.
      return super.exportXls(request, lehuoGameViewer, LehuoGameViewer.class, "球局围观的人");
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
      // Hands the request, the response and the entity class to the base class, which performs the
      // import and builds the Result.
      return super.importExcel(request, response, LehuoGameViewer.class);
  }

}
