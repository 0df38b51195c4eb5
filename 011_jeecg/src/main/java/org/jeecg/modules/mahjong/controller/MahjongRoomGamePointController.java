/*
 * Serves REST endpoints under /mahjong/roomGamePoint for the per-player score rows of a game:
 * paged listing, create, delete, single lookup, Excel import and export, and two score-writing
 * paths. Both edit and savePoint load every row of the target game and add the incoming point to
 * the points already entered on the other rows. When this write would complete the game, they
 * require the total to be 105000 for a three-row game and 100000 otherwise before calling
 * editPoint. savePoint also ties the write to the logged-in user: it can only claim an unowned row
 * or update the user's own row, and the user may hold just one row per game.
 */
package org.jeecg.modules.mahjong.controller;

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

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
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
 * @Description: 牌局得分
 */
@Api(tags="牌局得分")
@RestController
@RequestMapping("/mahjong/roomGamePoint")
public class MahjongRoomGamePointController extends JeecgController<MahjongRoomGamePoint, IMahjongRoomGamePointService> {

	private static final Logger log = LoggerFactory.getLogger(MahjongRoomGamePointController.class);

	@Autowired
	private IMahjongRoomGamePointService mahjongRoomGamePointService;

	/**
	 * 分页列表查询
	 *
	 * @param mahjongRoomGamePoint
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "牌局得分-分页列表查询")
	@ApiOperation(value="牌局得分-分页列表查询", notes="牌局得分-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongRoomGamePoint mahjongRoomGamePoint,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the bound entity and the request parameters, with 10 rows
		// per page by default.
		QueryWrapper<MahjongRoomGamePoint> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoomGamePoint, req.getParameterMap());
		Page<MahjongRoomGamePoint> page = new Page<MahjongRoomGamePoint>(pageNo, pageSize);
		IPage<MahjongRoomGamePoint> pageList = mahjongRoomGamePointService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param mahjongRoomGamePoint
	 * @return
	 */
	@AutoLog(value = "牌局得分-添加")
	@ApiOperation(value="牌局得分-添加", notes="牌局得分-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongRoomGamePoint mahjongRoomGamePoint) {
		// Saves the body as given, without the total check that edit and savePoint apply.
		mahjongRoomGamePointService.save(mahjongRoomGamePoint);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param mahjongRoomGamePoint
	 * @return
	 */
	@AutoLog(value = "牌局得分-编辑")
	@ApiOperation(value="牌局得分-编辑", notes="牌局得分-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongRoomGamePoint mahjongRoomGamePoint) {
		// Loads all rows of the game named in the body, including the row being edited.
		List<MahjongRoomGamePoint> listPoint = mahjongRoomGamePointService.listByGameId(mahjongRoomGamePoint.getGameId());
		Integer scoredCount = 0;
		Integer totalScore = 0;
		for (MahjongRoomGamePoint gamePoint : listPoint) {
			// Skips rows that have no point, and skips the row being edited because the incoming
			// point replaces its stored one.
			if (gamePoint.getPoint() == null || gamePoint.getId().equals(mahjongRoomGamePoint.getId())) {
				continue;
			}
			scoredCount++;
			totalScore += gamePoint.getPoint();
		}
		// For example, with four rows where the others hold 30000, 25000 and 20000, scoredCount is
		// 3 and totalScore is 75000. An incoming 25000 makes 100000 and passes, while 26000 makes
		// 101000 and is rejected.
		totalScore += mahjongRoomGamePoint.getPoint();
		// 所有玩家都已录入时校验总分：三人局105000，其余100000
		if ((scoredCount+1) == listPoint.size()) {
			// Reached only when every other row already has a point, so partial entries are never
			// checked against the total.
			if (listPoint.size()==3) {
				if (totalScore!=105000) {
					return Result.error("总分必须是105000!");
				}
			} else {
				if (totalScore!=100000) {
					return Result.error("总分必须是100000!");
				}
			}
		}
		// The write goes through the service's editPoint, not updateById.
		mahjongRoomGamePointService.editPoint(mahjongRoomGamePoint);
		return Result.OK("编辑成功!");
	}

	/**
	 * 保存当前登录用户的得分
	 *
	 * @param mahjongRoomGamePoint
	 * @return
	 */
	@AutoLog(value = "牌局得分-保存得分")
	@ApiOperation(value="牌局得分-保存得分", notes="牌局得分-保存得分")
	@PutMapping(value = "/savePoint")
	public Result<?> savePoint(@RequestBody MahjongRoomGamePoint mahjongRoomGamePoint) {
		// The logged-in user decides which row may be written.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// A userId in the body is optional, but when present it must be the caller's own id.
		if (StringUtils.isNotEmpty(mahjongRoomGamePoint.getUserId())) {
			if (!loginUser.getId().equals(mahjongRoomGamePoint.getUserId())){
				return Result.error("只能更新自己的分数!");
			}
		}
		// Forced to the caller's id, so the later checks and the write all use the logged-in id.
		mahjongRoomGamePoint.setUserId(loginUser.getId());
		// Reloads the stored row so that ownership and game come from the database rather than
		// from the body.
		MahjongRoomGamePoint entity = mahjongRoomGamePointService.getById(mahjongRoomGamePoint.getId());
		if (ObjectUtil.isEmpty(entity)) {
			return Result.error("出现错误，请刷新后重试!");
		}
		// A row already owned by another user cannot be taken over, while a row with no owner can
		// be claimed.
		if (StringUtils.isNotEmpty(entity.getUserId()) && !entity.getUserId().equals(loginUser.getId())) {
			return Result.error("出现错误，请刷新后重试!");
		}
		// The game id is copied from the stored row, so the checks below look at the game the row
		// really belongs to.
		mahjongRoomGamePoint.setGameId(entity.getGameId());
		// Checked before the totals because the point is added into totalScore below.
		if (mahjongRoomGamePoint.getPoint()==null) {
			return Result.error("请输入分数!");
		}

		// 同一对局中该用户不能占用其他座位
		List<MahjongRoomGamePoint> listPoint = mahjongRoomGamePointService.listByGameId(mahjongRoomGamePoint.getGameId());
		// Rejects the write if the caller already owns another row of this game, keeping one row
		// per user per game.
		for (MahjongRoomGamePoint gamePoint : listPoint) {
			if (gamePoint.getId().equals(mahjongRoomGamePoint.getId())) {
				continue;
			}
			if (mahjongRoomGamePoint.getUserId().equals(gamePoint.getUserId())) {
				return Result.error("出现错误，请刷新后重试!");
			}
		}

		Integer scoredCount = 0;
		Integer totalScore = 0;
		// Applies the same total rule as edit. For example, with three rows where 50000 and 30000
		// are already entered, the incoming point must be exactly 25000 to reach 105000.
		for (MahjongRoomGamePoint gamePoint : listPoint) {
			if (gamePoint.getPoint() == null || gamePoint.getId().equals(mahjongRoomGamePoint.getId())) {
				continue;
			}
			scoredCount++;
			totalScore += gamePoint.getPoint();
		}
		totalScore += mahjongRoomGamePoint.getPoint();
		// 所有玩家都已录入时校验总分：三人局105000，其余100000
		if ((scoredCount+1) == listPoint.size()) {
			if (listPoint.size()==3) {
				if (totalScore!=105000) {
					return Result.error("总分必须是105000!");
				}
			} else {
				if (totalScore!=100000) {
					return Result.error("总分必须是100000!");
				}
			}
		}
		// Writes through editPoint with the userId, gameId and point set above.
		mahjongRoomGamePointService.editPoint(mahjongRoomGamePoint);
		return Result.OK("保存成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "牌局得分-通过id删除")
	@ApiOperation(value="牌局得分-通过id删除", notes="牌局得分-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes by id with no ownership check, unlike savePoint.
		mahjongRoomGamePointService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "牌局得分-批量删除")
	@ApiOperation(value="牌局得分-批量删除", notes="牌局得分-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma-separated; for example, "x,y" deletes the two rows x and y.
		mahjongRoomGamePointService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "牌局得分-通过id查询")
	@ApiOperation(value="牌局得分-通过id查询", notes="牌局得分-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongRoomGamePoint mahjongRoomGamePoint = mahjongRoomGamePointService.getById(id);
		// An unknown id returns an error Result.
		if(mahjongRoomGamePoint==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongRoomGamePoint);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param mahjongRoomGamePoint
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, MahjongRoomGamePoint mahjongRoomGamePoint) {
      // Export is delegated to the base controller with the entity class and a title string.
      return super.exportXls(request, mahjongRoomGamePoint, MahjongRoomGamePoint.class, "牌局得分");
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
      // Import is delegated to the base controller as MahjongRoomGamePoint rows, bypassing the
      // total check.
      return super.importExcel(request, response, MahjongRoomGamePoint.class);
  }

}
