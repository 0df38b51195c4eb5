/*
 * Serves REST endpoints under /lehuo/player for reading and changing LehuoPlayer rows. Paged
 * lists, single fetch, add, edit, single and batch delete each make one call on the injected
 * player service and wrap the outcome in a Result. Spreadsheet export and import are handed to the
 * inherited JeecgController methods with the LehuoPlayer class. The handlers share no mutable
 * state, so they can be called in any order.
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
import org.jeecg.modules.lehuo.entity.LehuoPlayer;
import org.jeecg.modules.lehuo.service.ILehuoPlayerService;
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
 * @Description: lehuo_player
 */
@Api(tags="lehuo_player")
@RestController
@RequestMapping("/lehuo/player")
public class LehuoPlayerController extends JeecgController<LehuoPlayer, ILehuoPlayerService> {
	 private static final Logger log = LoggerFactory.getLogger(LehuoPlayerController.class);
	
	/**
	 * Spring injects this field, and every handler below except export and import uses it for
	 * persistence.
	 */
	@Autowired
	private ILehuoPlayerService lehuoPlayerService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoPlayer
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_player-分页列表查询")
	@ApiOperation(value="lehuo_player-分页列表查询", notes="lehuo_player-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoPlayer lehuoPlayer,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the filter from two sources: the LehuoPlayer that Spring bound from query
		// parameters, and the raw parameter map, which QueryGenerator also reads for extra
		// conditions.
		QueryWrapper<LehuoPlayer> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPlayer, req.getParameterMap());
		// With no paging parameters, the defaults give page 1 with 10 rows; pageNo=3&pageSize=20
		// asks for rows 41 to 60.
		Page<LehuoPlayer> page = new Page<LehuoPlayer>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimisation, so the total is counted over the full
		// generated query and not a trimmed one.
		page.setOptimizeCountSql(false);
		// Runs a count query and a page query; the returned IPage carries the records plus total,
		// size and current page for the client.
		IPage<LehuoPlayer> pageList = lehuoPlayerService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoPlayer
	 * @return
	 */
	@AutoLog(value = "lehuo_player-添加")
	@ApiOperation(value="lehuo_player-添加", notes="lehuo_player-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoPlayer lehuoPlayer) {
		// Inserts the posted body as a new row; the reply is a fixed success message and does not
		// include the saved entity or its id.
		lehuoPlayerService.save(lehuoPlayer);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoPlayer
	 * @return
	 */
	@AutoLog(value = "lehuo_player-编辑")
	@ApiOperation(value="lehuo_player-编辑", notes="lehuo_player-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoPlayer lehuoPlayer) {
		// Updates the row whose primary key matches the id in the body; the reply is the same
		// success text whether or not a row matched.
		lehuoPlayerService.updateById(lehuoPlayer);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_player-通过id删除")
	@ApiOperation(value="lehuo_player-通过id删除", notes="lehuo_player-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Returns the success message even when no row has the given id.
		lehuoPlayerService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_player-批量删除")
	@ApiOperation(value="lehuo_player-批量删除", notes="lehuo_player-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated id list: "a,b" becomes [a, b], trailing commas are dropped by
		// String.split, and "a,,b" passes an empty id in the middle.
		this.lehuoPlayerService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_player-通过id查询")
	@ApiOperation(value="lehuo_player-通过id查询", notes="lehuo_player-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoPlayer lehuoPlayer = lehuoPlayerService.getById(id);
		// A missing row is reported as an error Result with a message, not as an exception or an
		// empty OK.
		if(lehuoPlayer==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoPlayer);
	}
	
	/**
	 *  导出excel
	 *
	 * @param request
	 * @param lehuoPlayer
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoPlayer lehuoPlayer) {
		// Passes the bound entity as the filter, the class for column mapping, and "lehuo_player"
		// as the export title to the base implementation.
		return super.exportXls(request, lehuoPlayer, LehuoPlayer.class, "lehuo_player");
	}
	
	/**
	 *  导入excel
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// The base class reads the uploaded file from the request and maps its rows onto
		// LehuoPlayer.
		return super.importExcel(request, response, LehuoPlayer.class);
	}

}
