/*
 * Exposes REST endpoints under /mahjong/roomGame for game records: paged listings, create, update,
 * delete, single lookup and Excel import and export. Both list endpoints page games through the
 * game service, then run one extra query for the score rows of the returned games. They group
 * those rows by game id and attach each game's rows sorted by userNo. The "mine" listing first
 * finds the games where the logged-in user has a score row with a non-null score and limits the
 * page to those games; it also attaches each game's room. Export and import are handed to the
 * JeecgController base class.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomGame;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGameService;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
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
 * @Description: 对局表
 */
@Api(tags="对局表")
@RestController
@RequestMapping("/mahjong/roomGame")
public class MahjongRoomGameController extends JeecgController<MahjongRoomGame, IMahjongRoomGameService> {

	private static final Logger log = LoggerFactory.getLogger(MahjongRoomGameController.class);

	/**
	 * Used only by the logged-in user's listing, to load the rooms of the paged games.
	 */
	@Autowired
	private IMahjongRoomService mahjongRoomService;
	@Autowired
	private IMahjongRoomGameService mahjongRoomGameService;
	/**
	 * Supplies the score rows that are attached to each listed game.
	 */
	@Autowired
	private IMahjongRoomGamePointService roomGamePointService;
	@Autowired
	private IMahjongRoomPlayerService roomPlayerService;

	/**
	 * 分页列表查询
	 *
	 * @param mahjongRoomGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "对局表-分页列表查询")
	@ApiOperation(value="对局表-分页列表查询", notes="对局表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongRoomGame mahjongRoomGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="1000") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions are built from the bound entity together with the request's raw
		// parameter map.
		QueryWrapper<MahjongRoomGame> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoomGame, req.getParameterMap());
		// The defaults give page 1 with up to 1000 games, so a caller who sends no paging
		// parameters gets up to 1000 games in one page.
		Page<MahjongRoomGame> page = new Page<>(pageNo, pageSize);
		IPage<MahjongRoomGame> pageList = mahjongRoomGameService.page(page, queryWrapper);
		List<MahjongRoomGame> records = pageList.getRecords();
		// Skips the extra score query when the page holds no games.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			// 对局积分
			List<String> gameIds = records.stream().map(MahjongRoomGame::getId).collect(Collectors.toList());
			// Fetches all games on the page in one query rather than one query per game; grouping
			// by gameId then lets each game pick up its own rows.
			List<MahjongRoomGamePoint> listPoint = roomGamePointService.listByGameIds(gameIds);
			Map<String, List<MahjongRoomGamePoint>> mapPoints = listPoint.stream().collect(Collectors.groupingBy(MahjongRoomGamePoint::getGameId));

			records.forEach(game -> {
				List<MahjongRoomGamePoint> playerPoints = mapPoints.get(game.getId());
				// Orders each game's rows by ascending userNo by subtracting the two values; for
				// example, userNo 3 against 1 gives 2, so 1 comes first.
				Collections.sort(playerPoints, (a, b) -> (a.getUserNo() - b.getUserNo()));
				game.setPlayersPoint(playerPoints);
			});
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询（当前登录用户已录入得分的对局）
	 *
	 * @param mahjongRoomGame
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "对局表-分页列表查询")
	@ApiOperation(value="对局表-分页列表查询", notes="对局表-分页列表查询")
	@GetMapping(value = "/listMine")
	public Result<?> queryPageListMine(MahjongRoomGame mahjongRoomGame,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<MahjongRoomGame> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoomGame, req.getParameterMap());
		// The logged-in user comes from the Shiro subject, and its id selects the user's own score
		// rows.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper<>();
		wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
		// Only rows with a recorded score count, so a game where the user holds a row but has no
		// score yet is left out of this listing.
		wrapperPoint.isNotNull(MahjongRoomGamePoint::getScore);
		List<MahjongRoomGamePoint> listPoint = roomGamePointService.list(wrapperPoint);
		// When the user has no scored games, an empty Page is returned and the game query is never
		// run.
		if (ObjectUtil.isEmpty(listPoint) || listPoint.size() ==0) {
			return Result.OK(new Page<>());
		}

		List<String> gameIds = listPoint.stream().map(MahjongRoomGamePoint::getGameId).collect(Collectors.toList());
		// Adds the user's game ids on top of any conditions taken from the request parameters.
		queryWrapper.in("id", gameIds);
		// Defaults to 10 games per page here, not the 1000 used by the general list.
		Page<MahjongRoomGame> page = new Page<>(pageNo, pageSize);
		IPage<MahjongRoomGame> pageList = mahjongRoomGameService.page(page, queryWrapper);
		List<MahjongRoomGame> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			List<String> roomIds = records.stream().map(MahjongRoomGame::getRoomId).collect(Collectors.toList());
			List<MahjongRoom> listRoom = mahjongRoomService.listByIds(roomIds);

			// 对局积分
			List<MahjongRoomGamePoint> listGamePoint = roomGamePointService.listByGameIds(gameIds);
			Map<String, List<MahjongRoomGamePoint>> mapPoints = listGamePoint.stream().collect(Collectors.groupingBy(MahjongRoomGamePoint::getGameId));
			// Keyed by room id so each game can look up its own room.
			Map<String, MahjongRoom> mapRoom = listRoom.stream().collect(Collectors.toMap(MahjongRoom::getId, a-> a));

			records.forEach(game -> {
				List<MahjongRoomGamePoint> playerPoints = mapPoints.get(game.getId());
				Collections.sort(playerPoints, (a, b) -> (a.getUserNo() - b.getUserNo()));
				game.setPlayersPoint(playerPoints);
				// A game whose room is not returned by listByIds gets a null room.
				game.setRoom(mapRoom.get(game.getRoomId()));
			});
		}
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param mahjongRoomGame
	 * @return
	 */
	@AutoLog(value = "对局表-添加")
	@ApiOperation(value="对局表-添加", notes="对局表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongRoomGame mahjongRoomGame) {
		// Only roomId and roomNo are passed to the service; any other fields in the body are not
		// used here.
		mahjongRoomGameService.add(mahjongRoomGame.getRoomId(), mahjongRoomGame.getRoomNo());
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param mahjongRoomGame
	 * @return
	 */
	@AutoLog(value = "对局表-编辑")
	@ApiOperation(value="对局表-编辑", notes="对局表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongRoomGame mahjongRoomGame) {
		// Writes the body to the row with the body's id, with no validation in this method.
		mahjongRoomGameService.updateById(mahjongRoomGame);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "对局表-通过id删除")
	@ApiOperation(value="对局表-通过id删除", notes="对局表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		mahjongRoomGameService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "对局表-批量删除")
	@ApiOperation(value="对局表-批量删除", notes="对局表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive as one comma-separated string; for example, "a,b" becomes the list [a, b].
		mahjongRoomGameService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "对局表-通过id查询")
	@ApiOperation(value="对局表-通过id查询", notes="对局表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongRoomGame mahjongRoomGame = mahjongRoomGameService.getById(id);
		// An unknown id returns an error Result rather than an empty success.
		if(mahjongRoomGame==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongRoomGame);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param mahjongRoomGame
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, MahjongRoomGame mahjongRoomGame) {
      // Export is delegated to the base controller with the entity class and a title string.
      return super.exportXls(request, mahjongRoomGame, MahjongRoomGame.class, "对局表");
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
      // Import is delegated to the base controller, which parses the upload into MahjongRoomGame
      // rows.
      return super.importExcel(request, response, MahjongRoomGame.class);
  }

}
