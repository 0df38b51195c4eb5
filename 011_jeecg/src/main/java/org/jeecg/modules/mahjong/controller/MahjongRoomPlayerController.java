/*
 * REST endpoints under /mahjong/roomPlayer for room player records, most of them handing the
 * request straight to the room player service or to the inherited generic controller. The list
 * endpoint fills each page row with its user, loaded in one batch call through the system API, and
 * with a point total summed from the room's game point rows. The status and leave endpoints first
 * look up the row that matches the request's room id and the logged-in user, so they act only for
 * a user who has a row in that room. The edit, delete and query endpoints work on whatever id or
 * body the caller sends.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGameService;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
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
 * @Description: 房间球手
 */
@Api(tags="房间球手")
@RestController
@RequestMapping("/mahjong/roomPlayer")
public class MahjongRoomPlayerController extends JeecgController<MahjongRoomPlayer, IMahjongRoomPlayerService> {

	private static final Logger log = LoggerFactory.getLogger(MahjongRoomPlayerController.class);

	@Autowired
	private IMahjongRoomPlayerService mahjongRoomPlayerService;
	@Autowired
	private IMahjongRoomGameService roomGameService;
	@Autowired
	private IMahjongRoomGamePointService mahjongRoomGamePointService;
	/**
	 * Used only by the list endpoint, to load the users for a page in one call.
	 */
	@Autowired
    ISysBaseAPI sysBaseAPI;


	/**
	 * 分页列表查询
	 *
	 * @param mahjongRoomPlayer
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("房间球手-分页列表查询")
	@ApiOperation(value="房间球手-分页列表查询", notes="房间球手-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongRoomPlayer mahjongRoomPlayer,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the filter from the bound entity fields plus the raw request parameters; pageNo
		// and pageSize default to 1 and 10.
		QueryWrapper<MahjongRoomPlayer> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoomPlayer, req.getParameterMap());
		Page<MahjongRoomPlayer> page = new Page<>(pageNo, pageSize);
		IPage<MahjongRoomPlayer> pageList = mahjongRoomPlayerService.page(page, queryWrapper);

		List<MahjongRoomPlayer> listPlayer = pageList.getRecords();
		if(ObjectUtil.isNotEmpty(listPlayer) && listPlayer.size() > 0){
			// Only the user ids on the current page are gathered, so one batch lookup covers the
			// whole page.
			List<String> userIds = listPlayer.stream().map(MahjongRoomPlayer::getUserId).collect(Collectors.toList());
			List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
			// If a user id repeats, the first user returned is kept; a player whose user is not
			// returned gets a null user below.
			Map<String, LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, user -> user, (first, second) -> first));

			// Game points are fetched once, for the room id in the query filter, and every player
			// on the page is scored from this one list rather than with a query per player.
			List<MahjongRoomGamePoint> listGamePoint = mahjongRoomGamePointService.listByRoomId(mahjongRoomPlayer.getRoomId());
			listPlayer.forEach(player -> {
				player.setUser(mapUser.get(player.getUserId()));
				// The total starts at zero and adds each point row with the same user id and a
				// non-null score; for example, scores 3, null and -1.5 give 1.5.
				BigDecimal playerPoint = BigDecimal.ZERO;
				if(ObjectUtil.isNotEmpty(listGamePoint) && listGamePoint.size() > 0){
					for(MahjongRoomGamePoint gamePoint : listGamePoint){
						if(player.getUserId().equals(gamePoint.getUserId()) && gamePoint.getScore() != null){
							playerPoint = playerPoint.add(gamePoint.getScore());
						}
					}
				}
				// A player with no matching point rows gets zero, not null.
				player.setPoint(playerPoint);
			});
		}
		// The page object is returned as it was fetched, with its records filled in place.
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param mahjongRoomPlayer
	 * @return
	 */
	@AutoLog("房间球手-添加")
	@ApiOperation(value="房间球手-添加", notes="房间球手-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongRoomPlayer mahjongRoomPlayer) {
		// Saves the body as sent; nothing here checks for an existing row for the same room and
		// user.
		mahjongRoomPlayerService.save(mahjongRoomPlayer);
		return Result.OK("添加成功！");
	}

	/**
	 *   设置房间球手状态
	 *
	 * @param mahjongRoomPlayer
	 * @return
	 */
	@AutoLog("房间球手-设置状态")
	@ApiOperation(value="房间球手-设置状态", notes="房间球手-设置状态")
	@PutMapping(value = "/editStatus")
	public Result<?> editStatus(@RequestBody MahjongRoomPlayer mahjongRoomPlayer) {
		// 查找当前登录用户在该房间的球手记录
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		// The row is matched on the requested room and the logged-in user, so a caller can change
		// only their own status; getOne expects at most one row for this pair.
		LambdaQueryWrapper<MahjongRoomPlayer> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(MahjongRoomPlayer::getRoomId, mahjongRoomPlayer.getRoomId());
		wrapper.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
		MahjongRoomPlayer player = mahjongRoomPlayerService.getOne(wrapper);
		// Without a row nothing is updated and an error is returned.
		if(ObjectUtil.isEmpty(player)){
			return Result.error("参数错误，请稍后重试!");
		}
		// Only the status is taken from the body; the update goes through the loaded row's own id,
		// so any other field or id in the body is ignored.
		player.setStatus(mahjongRoomPlayer.getStatus());
		mahjongRoomPlayerService.updateById(player);
		return Result.OK("操作成功!");
	}

	/**
	 *   离开房间
	 *
	 * @param mahjongRoomPlayer
	 * @return
	 */
	@AutoLog("房间球手-设置状态")
	@ApiOperation(value="房间球手-设置状态", notes="房间球手-设置状态")
	@PutMapping(value = "/leaveRoom")
	public Result<?> leaveRoom(@RequestBody MahjongRoomPlayer mahjongRoomPlayer) {
		// 判断自己是不是玩家
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		// Same room-and-current-user lookup as in editStatus, used here only to check that the
		// caller is still in the room.
		LambdaQueryWrapper<MahjongRoomPlayer> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(MahjongRoomPlayer::getRoomId, mahjongRoomPlayer.getRoomId());
		wrapper.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
		MahjongRoomPlayer player = mahjongRoomPlayerService.getOne(wrapper);
		// No row is reported as having already left, and the service is not called.
		if(ObjectUtil.isEmpty(player)){
			return Result.error("您已退出该房间！");
		}

		// Only the room id is passed on; the rest of the body is not used.
		mahjongRoomPlayerService.leaveRoom(mahjongRoomPlayer.getRoomId());
		return Result.OK("操作成功!");
	}

	/**
	 *  编辑
	 *
	 * @param mahjongRoomPlayer
	 * @return
	 */
	@AutoLog("房间球手-编辑")
	@ApiOperation(value="房间球手-编辑", notes="房间球手-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongRoomPlayer mahjongRoomPlayer) {
		// The row is chosen by the id inside the body, without checking who owns it.
		mahjongRoomPlayerService.updateById(mahjongRoomPlayer);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("房间球手-通过id删除")
	@ApiOperation(value="房间球手-通过id删除", notes="房间球手-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes by the given id without first checking that the row exists.
		mahjongRoomPlayerService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("房间球手-批量删除")
	@ApiOperation(value="房间球手-批量删除", notes="房间球手-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are comma separated; for example "a,,b" becomes ["a", "", "b"], while trailing empty
		// parts are dropped by split.
		this.mahjongRoomPlayerService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("房间球手-通过id查询")
	@ApiOperation(value="房间球手-通过id查询", notes="房间球手-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongRoomPlayer mahjongRoomPlayer = mahjongRoomPlayerService.getById(id);
		// An unknown id gives an error result instead of an OK result with no data.
		if(mahjongRoomPlayer==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongRoomPlayer);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param mahjongRoomPlayer
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, MahjongRoomPlayer mahjongRoomPlayer) {
        // The inherited export builds the sheet from the filter entity and the request, under the
        // given title.
        return super.exportXls(request, mahjongRoomPlayer, MahjongRoomPlayer.class, "房间球手");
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
        // The inherited import reads the uploaded Excel file from the request and stores rows of
        // this entity type.
        return super.importExcel(request, response, MahjongRoomPlayer.class);
    }

}
