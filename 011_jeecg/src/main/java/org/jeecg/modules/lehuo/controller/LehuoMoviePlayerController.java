/*
 * Exposes the /lehuo/moviePlayer REST endpoints for the link rows that join a movie to a player,
 * with Excel import and export inherited from JeecgController. Each endpoint hands its parameters
 * or body straight to the movie-player service and wraps the outcome in a Result. Unlike the movie
 * controller, nothing here attaches player objects to the links or checks for duplicate pairs.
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
import org.jeecg.modules.lehuo.entity.LehuoMoviePlayer;
import org.jeecg.modules.lehuo.service.ILehuoMoviePlayerService;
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
 * @Description: lehuo_movie_player
 */
@Api(tags="lehuo_movie_player")
@RestController
@RequestMapping("/lehuo/moviePlayer")
public class LehuoMoviePlayerController extends JeecgController<LehuoMoviePlayer, ILehuoMoviePlayerService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMoviePlayerController.class);
	@Autowired
	private ILehuoMoviePlayerService lehuoMoviePlayerService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMoviePlayer
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-分页列表查询")
	@ApiOperation(value="lehuo_movie_player-分页列表查询", notes="lehuo_movie_player-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMoviePlayer lehuoMoviePlayer,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity fields plus the request parameters, so filtering
		// by movieId or playerId works through ordinary query parameters.
		QueryWrapper<LehuoMoviePlayer> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMoviePlayer, req.getParameterMap());
		// The count optimization is left at its default here, unlike the movie list endpoints.
		Page<LehuoMoviePlayer> page = new Page<LehuoMoviePlayer>(pageNo, pageSize);
		IPage<LehuoMoviePlayer> pageList = lehuoMoviePlayerService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoMoviePlayer
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-添加")
	@ApiOperation(value="lehuo_movie_player-添加", notes="lehuo_movie_player-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMoviePlayer lehuoMoviePlayer) {
		// This inserts without the existence check that addPlayers performs, so the same
		// movie-player pair can be stored more than once.
		lehuoMoviePlayerService.save(lehuoMoviePlayer);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoMoviePlayer
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-编辑")
	@ApiOperation(value="lehuo_movie_player-编辑", notes="lehuo_movie_player-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMoviePlayer lehuoMoviePlayer) {
		// The update is keyed by the id in the body, and the fields sent there are written back to
		// that row.
		lehuoMoviePlayerService.updateById(lehuoMoviePlayer);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-通过id删除")
	@ApiOperation(value="lehuo_movie_player-通过id删除", notes="lehuo_movie_player-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The link row is removed by its own id, not by a movie and player pair.
		lehuoMoviePlayerService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-批量删除")
	@ApiOperation(value="lehuo_movie_player-批量删除", notes="lehuo_movie_player-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The comma-separated ids string is split into individual ids, so "x,y" removes two links.
		this.lehuoMoviePlayerService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_movie_player-通过id查询")
	@ApiOperation(value="lehuo_movie_player-通过id查询", notes="lehuo_movie_player-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMoviePlayer lehuoMoviePlayer = lehuoMoviePlayerService.getById(id);
		// A missing row returns an error Result rather than a null payload.
		if(lehuoMoviePlayer==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMoviePlayer);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMoviePlayer
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMoviePlayer lehuoMoviePlayer) {
        // The bound entity acts as the export filter, and the table name is passed as the title.
        return super.exportXls(request, lehuoMoviePlayer, LehuoMoviePlayer.class, "lehuo_movie_player");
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
        // Upload parsing and row saving are handled by the base class for the LehuoMoviePlayer
        // type.
        return super.importExcel(request, response, LehuoMoviePlayer.class);
    }

}
