/*
 * Serves REST endpoints under /lehuo/game/pk/kick for LehuoGamePkKick records: a filtered page
 * list, add, edit, delete by id, batch delete, fetch by id, and Excel export and import. The CRUD
 * handlers bind their input from the request, call the injected ILehuoGamePkKickService directly,
 * and return a Result. Export and import are passed to the JeecgController base class with the
 * entity class. Apart from the injected service there is no shared state, and no call order is
 * needed.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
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
 * @Description: lehuo_game_pk_kick
 */
@Api(tags="lehuo_game_pk_kick")
@RestController
@RequestMapping("/lehuo/game/pk/kick")
public class LehuoGamePkKickController extends JeecgController<LehuoGamePkKick, ILehuoGamePkKickService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoGamePkKickController.class);
	/**
	 * Injected service behind every CRUD handler in this controller.
	 */
	@Autowired
	private ILehuoGamePkKickService lehuoGamePkKickService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoGamePkKick
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk_kick-分页列表查询")
	@ApiOperation(value="lehuo_game_pk_kick-分页列表查询", notes="lehuo_game_pk_kick-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoGamePkKick lehuoGamePkKick,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Turns the bound entity fields and the raw request parameters into query conditions. Any
		// filter therefore reaches the query as a plain request parameter.
		QueryWrapper<LehuoGamePkKick> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGamePkKick, req.getParameterMap());
		// Page numbers start at 1. With the defaults pageNo=1 and pageSize=10 the first ten rows
		// come back, and pageNo=3 gives rows 21 to 30. Unlike the 8421 list, count-SQL
		// optimization is left at its default here.
		Page<LehuoGamePkKick> page = new Page<LehuoGamePkKick>(pageNo, pageSize);
		// Runs the count and the page query together. The returned IPage carries the records and
		// the total.
		IPage<LehuoGamePkKick> pageList = lehuoGamePkKickService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 */
	@AutoLog(value = "lehuo_game_pk_kick-添加")
	@ApiOperation(value="lehuo_game_pk_kick-添加", notes="lehuo_game_pk_kick-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoGamePkKick lehuoGamePkKick) {
		// Replies with the success message without checking the boolean result of save.
		lehuoGamePkKickService.save(lehuoGamePkKick);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 */
	@AutoLog(value = "lehuo_game_pk_kick-编辑")
	@ApiOperation(value="lehuo_game_pk_kick-编辑", notes="lehuo_game_pk_kick-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoGamePkKick lehuoGamePkKick) {
		// Updates the row whose id is in the request body. The reply does not depend on whether a
		// row matched.
		lehuoGamePkKickService.updateById(lehuoGamePkKick);
		return Result.OK("编辑成功!");
	}

	/**
	 *  通过id删除
	 */
	@AutoLog(value = "lehuo_game_pk_kick-通过id删除")
	@ApiOperation(value="lehuo_game_pk_kick-通过id删除", notes="lehuo_game_pk_kick-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The reply does not depend on whether a row with this id existed.
		lehuoGamePkKickService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 */
	@AutoLog(value = "lehuo_game_pk_kick-批量删除")
	@ApiOperation(value="lehuo_game_pk_kick-批量删除", notes="lehuo_game_pk_kick-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas exactly as given. "x,y" removes two ids, a trailing comma adds nothing,
		// and spaces stay part of the id.
		this.lehuoGamePkKickService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 */
	@AutoLog(value = "lehuo_game_pk_kick-通过id查询")
	@ApiOperation(value="lehuo_game_pk_kick-通过id查询", notes="lehuo_game_pk_kick-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoGamePkKick lehuoGamePkKick = lehuoGamePkKickService.getById(id);
		// Reports an error when no row has this id, rather than sending success with null.
		if (lehuoGamePkKick == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoGamePkKick);
	}

  /**
   * 导出excel
   *
   * @param request
   * @param lehuoGamePkKick
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoGamePkKick lehuoGamePkKick) {
      // The base class does the export, using the bound entity as the filter and the string as the
      // title.
      return super.exportXls(request, lehuoGamePkKick, LehuoGamePkKick.class, "lehuo_game_pk_kick");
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
      // The base class performs the import for LehuoGamePkKick and builds the Result.
      return super.importExcel(request, response, LehuoGamePkKick.class);
  }

}
