/*
 * Serves REST endpoints under /lehuo/match/teamQueue for LehuoMatchTeamQueue rows, each linking a
 * match id with a team id. Alongside paged listing, edit, id lookup, Excel export and import, it
 * treats the (matchId, teamId) pair as a key. Adding requires both ids and inserts only when no
 * row for that pair is found. A second delete endpoint removes rows by that pair instead of by
 * primary key. Listing turns off count-SQL optimization the same way the step controller does.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMatchTeamQueue;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTeamQueueService;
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
 * @Title: Controller
 * @Description: lehuo_match_team_queue
 */
@Api(tags="lehuo_match_team_queue")
@RestController
@RequestMapping("/lehuo/match/teamQueue")
public class LehuoMatchTeamQueueController extends JeecgController<LehuoMatchTeamQueue, ILehuoMatchTeamQueueService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchTeamQueueController.class);
	/**
	 * The queue service is the one every handler except export and import uses, including the pair
	 * lookup getByMatchIdAndTeamId.
	 */
	@Autowired
	private ILehuoMatchTeamQueueService lehuoMatchTeamQueueService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchTeamQueue
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-分页列表查询")
	@ApiOperation(value="lehuo_match_team_queue-分页列表查询", notes="lehuo_match_team_queue-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchTeamQueue lehuoMatchTeamQueue,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter combines the bound entity fields with the whole request parameter map.
		QueryWrapper<LehuoMatchTeamQueue> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchTeamQueue, req.getParameterMap());
		// pageNo counts from 1 (default 1) and pageSize defaults to 10, so pageNo=2 with
		// pageSize=5 covers rows 6 to 10.
		Page<LehuoMatchTeamQueue> page = new Page<LehuoMatchTeamQueue>(pageNo, pageSize);
		// Count-SQL optimization is turned off for this page, so the total comes from the count
		// query as generated.
		page.setOptimizeCountSql(false);
		IPage<LehuoMatchTeamQueue> pageList = lehuoMatchTeamQueueService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchTeamQueue
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-添加")
	@ApiOperation(value="lehuo_match_team_queue-添加", notes="lehuo_match_team_queue-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchTeamQueue lehuoMatchTeamQueue) {
		// Both ids must be non-empty before anything is stored; otherwise the caller gets a
		// parameter error and nothing is written.
		if (StringUtils.isEmpty(lehuoMatchTeamQueue.getMatchId()) || StringUtils.isEmpty(lehuoMatchTeamQueue.getTeamId())) {
			return Result.error("参数错误");
		}
		// The existing row, if any, for the same match and team is fetched so that repeated adds
		// for one pair do not insert a second row.
		LehuoMatchTeamQueue queueTeam = lehuoMatchTeamQueueService.getByMatchIdAndTeamId(lehuoMatchTeamQueue.getMatchId(), lehuoMatchTeamQueue.getTeamId());
		// ObjectUtil.isEmpty is true for null here, so the insert happens only when no row was
		// found for the pair.
		if(ObjectUtil.isEmpty(queueTeam)){
			lehuoMatchTeamQueueService.save(lehuoMatchTeamQueue);
		}
		// The same success message is returned whether a new row was inserted or the pair already
		// existed, so callers can repeat the add for a pair.
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchTeamQueue
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-编辑")
	@ApiOperation(value="lehuo_match_team_queue-编辑", notes="lehuo_match_team_queue-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchTeamQueue lehuoMatchTeamQueue) {
		// Rows are matched by the primary id carried in the body; the pair uniqueness checked in
		// add is not checked again here.
		lehuoMatchTeamQueueService.updateById(lehuoMatchTeamQueue);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-通过id删除")
	@ApiOperation(value="lehuo_match_team_queue-通过id删除", notes="lehuo_match_team_queue-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes by primary id and reports success even when no row matched.
		lehuoMatchTeamQueueService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 通过赛事id和队伍id删除
	 *
	 * @param matchId
	 * @param teamId
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-通过id删除")
	@ApiOperation(value="lehuo_match_team_queue-通过id删除", notes="lehuo_match_team_queue-通过id删除")
	@DeleteMapping(value = "/deleteByMatchIdAndTeamId")
	public Result<?> deleteByMatchIdAndTeamId(@RequestParam(name="matchId",required=true) String matchId, @RequestParam(name="teamId",required=true) String teamId) {
		// Both conditions are ANDed, so only rows matching the exact matchId and teamId pair are
		// removed, and any duplicates of that pair go together.
		LambdaQueryWrapper<LehuoMatchTeamQueue> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoMatchTeamQueue::getMatchId, matchId);
		wrapper.eq(LehuoMatchTeamQueue::getTeamId, teamId);
		// A pair with no rows removes nothing and still returns success.
		lehuoMatchTeamQueueService.remove(wrapper);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-批量删除")
	@ApiOperation(value="lehuo_match_team_queue-批量删除", notes="lehuo_match_team_queue-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated primary ids, e.g. "q1,q2" removes two rows; trailing empty pieces are
		// dropped by String.split.
		this.lehuoMatchTeamQueueService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_team_queue-通过id查询")
	@ApiOperation(value="lehuo_match_team_queue-通过id查询", notes="lehuo_match_team_queue-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A null result becomes an error Result rather than an OK Result with no data.
		LehuoMatchTeamQueue lehuoMatchTeamQueue = lehuoMatchTeamQueueService.getById(id);
		if(lehuoMatchTeamQueue==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchTeamQueue);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchTeamQueue
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchTeamQueue lehuoMatchTeamQueue) {
        // The bound entity, the class and the title string go to the inherited exportXls.
        return super.exportXls(request, lehuoMatchTeamQueue, LehuoMatchTeamQueue.class, "lehuo_match_team_queue");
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
        // Imported rows are handled entirely by the inherited importExcel, so the pair check done
        // in add is not applied to them here.
        return super.importExcel(request, response, LehuoMatchTeamQueue.class);
    }

}
