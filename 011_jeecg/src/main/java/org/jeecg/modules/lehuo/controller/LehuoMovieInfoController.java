/*
 * Exposes the /lehuo/movie REST endpoints for movie records, with Excel import and export
 * inherited from JeecgController. The two list endpoints and queryById load movies through the
 * movie service. For each movie they then fetch its link rows from the movie-player service and
 * load the linked player rows in one IN query. They attach each player to its link row, so the
 * response carries the people inline. addPlayers writes link rows only for movie-player pairs that
 * are not already stored, while the other endpoints pass the body or ids straight to the service.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMovieInfo;
import org.jeecg.modules.lehuo.entity.LehuoMoviePlayer;
import org.jeecg.modules.lehuo.entity.LehuoPlayer;
import org.jeecg.modules.lehuo.service.ILehuoMovieInfoService;
import org.jeecg.modules.lehuo.service.ILehuoMoviePlayerService;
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
 * @Description: 电影
 */
@Api(tags="电影")
@RestController
@RequestMapping("/lehuo/movie")
public class LehuoMovieInfoController extends JeecgController<LehuoMovieInfo, ILehuoMovieInfoService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMovieInfoController.class);
	@Autowired
	private ILehuoMovieInfoService lehuoMovieInfoService;
	@Autowired
	private ILehuoMoviePlayerService lehuoMoviePlayerService;
	@Autowired
	private ILehuoPlayerService lehuoPlayerService;
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoMovieInfo
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "电影-分页列表查询")
	@ApiOperation(value="电影-分页列表查询", notes="电影-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMovieInfo lehuoMovieInfo,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator turns the bound entity fields and the raw request parameters into
		// conditions, and any flag filter added below is ANDed onto them.
		QueryWrapper<LehuoMovieInfo> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMovieInfo, req.getParameterMap());
		// Only the values "movie" and "dramas" narrow the flag column, and they pick disjoint
		// groups. A missing or other value leaves flag unfiltered.
		String queryFlag = req.getParameter("queryFlag");
		if("movie".equals(queryFlag)) {
			List<Integer> movieFlags = Arrays.asList(CommonConstant.MOVIE_FLAG_MOVIE, CommonConstant.MOVIE_FLAG_DIANSHIJU);
			queryWrapper.in("flag", movieFlags);
		}
		if("dramas".equals(queryFlag)) {
			List<Integer> movieFlags = Arrays.asList(CommonConstant.MOVIE_FLAG_YANCHANGHUI,
					CommonConstant.MOVIE_FLAG_YINYUEJIE,
					CommonConstant.MOVIE_FLAG_TUOKOUXIU,
					CommonConstant.MOVIE_FLAG_HUAJU,
					CommonConstant.MOVIE_FLAG_YINYUEJU,
					CommonConstant.MOVIE_FLAG_XIANGSHENG,
					CommonConstant.MOVIE_FLAG_XIQU
					);
			queryWrapper.in("flag", movieFlags);
		}
		Page<LehuoMovieInfo> page = new Page<LehuoMovieInfo>(pageNo, pageSize);
		// Turning this off makes the total-count query run over the full generated SQL instead of
		// MyBatis-Plus's simplified count.
		page.setOptimizeCountSql(false);
		IPage<LehuoMovieInfo> pageList = lehuoMovieInfoService.page(page, queryWrapper);
		List<LehuoMovieInfo> records = pageList.getRecords();
		if(ObjectUtil.isNotEmpty(records)) {
			// Each movie on the page costs up to two more queries, one for its link rows and one
			// for their players, so a page of 10 can issue 20.
			for(LehuoMovieInfo record : records) {
				// 此电影关联的列表
				List<LehuoMoviePlayer> listMoviePlayer = lehuoMoviePlayerService.listByMovieIdAndType(record.getId(), CommonConstant.MOVIE_TYPE_PLAYER);
				// The player query runs only when links exist, so it never gets an empty id list.
				// A movie without links still gets the empty result set onto it below.
				if(ObjectUtil.isNotEmpty(listMoviePlayer)) {
					List<String> listPlayerId = listMoviePlayer.stream().map(LehuoMoviePlayer::getPlayerId).collect(Collectors.toList());
					LambdaQueryWrapper<LehuoPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
					wrapperPlayer.in(LehuoPlayer::getId, listPlayerId);
					List<LehuoPlayer> listPlayer = lehuoPlayerService.list(wrapperPlayer);
					// Repeated player ids among the links are harmless, because the IN query
					// returns each player once and the map lookup serves every link. A player id
					// returned twice by the query would make toMap throw IllegalStateException.
					Map<String, LehuoPlayer> map = listPlayer.stream().collect(Collectors.toMap(LehuoPlayer::getId, player -> player));
					for(LehuoMoviePlayer moviePlayer : listMoviePlayer) {
						// A link whose player row no longer exists gets a null player rather than
						// being dropped.
						moviePlayer.setPlayer(map.get(moviePlayer.getPlayerId()));
					}
				}
				// This runs for every record, so moviePlayers holds whatever listByMovieIdAndType
				// returned, including an empty result.
				record.setMoviePlayers(listMoviePlayer);
			}
		}
		return Result.OK(pageList);
	}


	/**
	 * 分页列表查询
	 *
	 * @param lehuoMovieInfo
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "电影-分页列表查询")
	@ApiOperation(value="电影-分页列表查询", notes="电影-分页列表查询")
	@GetMapping(value = "/listDramas")
	public Result<?> queryPageListDramas(LehuoMovieInfo lehuoMovieInfo,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Unlike queryPageList, this endpoint ignores queryFlag.
		QueryWrapper<LehuoMovieInfo> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMovieInfo, req.getParameterMap());
		List<Integer> movieFlags = Arrays.asList(CommonConstant.MOVIE_FLAG_YANCHANGHUI,
				CommonConstant.MOVIE_FLAG_YINYUEJIE,
				CommonConstant.MOVIE_FLAG_TUOKOUXIU,
				CommonConstant.MOVIE_FLAG_HUAJU,
				CommonConstant.MOVIE_FLAG_YINYUEJU,
				CommonConstant.MOVIE_FLAG_XIANGSHENG,
				CommonConstant.MOVIE_FLAG_XIQU
				);
		// This is the same seven-flag set that queryFlag=dramas selects in queryPageList, but here
		// it always applies.
		queryWrapper.in("flag", movieFlags);
		// Adds a second restriction to the three listed statuses, so rows with any other status
		// never appear.
		queryWrapper.in("status", Arrays.asList(CommonConstant.MOVIE_STATUS_NOTSTART, CommonConstant.MOVIE_STATUS_GOING, CommonConstant.MOVIE_STATUS_WILL));
		Page<LehuoMovieInfo> page = new Page<LehuoMovieInfo>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<LehuoMovieInfo> pageList = lehuoMovieInfoService.page(page, queryWrapper);
		List<LehuoMovieInfo> records = pageList.getRecords();
		if(ObjectUtil.isNotEmpty(records)) {
			// The enrichment matches queryPageList: link rows of the player type, then one batched
			// player lookup per movie.
			for(LehuoMovieInfo record : records) {
				// 此电影关联的列表
				List<LehuoMoviePlayer> listMoviePlayer = lehuoMoviePlayerService.listByMovieIdAndType(record.getId(), CommonConstant.MOVIE_TYPE_PLAYER);
				if(ObjectUtil.isNotEmpty(listMoviePlayer)) {
					List<String> listPlayerId = listMoviePlayer.stream().map(LehuoMoviePlayer::getPlayerId).collect(Collectors.toList());
					LambdaQueryWrapper<LehuoPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
					wrapperPlayer.in(LehuoPlayer::getId, listPlayerId);
					List<LehuoPlayer> listPlayer = lehuoPlayerService.list(wrapperPlayer);
					Map<String, LehuoPlayer> map = listPlayer.stream().collect(Collectors.toMap(LehuoPlayer::getId, player -> player));
					for(LehuoMoviePlayer moviePlayer : listMoviePlayer) {
						moviePlayer.setPlayer(map.get(moviePlayer.getPlayerId()));
					}
				}
				record.setMoviePlayers(listMoviePlayer);
			}
		}
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoMovieInfo
	 * @return
	 */
	@AutoLog(value = "电影-添加")
	@ApiOperation(value="电影-添加", notes="电影-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMovieInfo lehuoMovieInfo) {
		// The body is saved as sent. Any players list it carries is not turned into link rows
		// here, since that is addPlayers' job.
		lehuoMovieInfoService.save(lehuoMovieInfo);
		return Result.OK("添加成功！");
	}

	/**
	 *   给电影添加演员
	 *
	 * @param lehuoMovieInfo
	 * @return
	 */
	@AutoLog(value = "电影-给电影添加演员")
	@ApiOperation(value="电影-给电影添加演员", notes="电影-给电影添加演员")
	@PostMapping(value = "/addPlayers")
	public Result<?> addPlayers(@RequestBody LehuoMovieInfo lehuoMovieInfo) {
		String movieId = lehuoMovieInfo.getId();
		// A missing movie id returns an error Result instead of throwing, and nothing is written.
		if(StringUtils.isEmpty(movieId)){
			return Result.error("电影ID不能为空！");
		}
		List<String> arrPlayerIds = lehuoMovieInfo.getPlayers();
		// A null or empty players list falls through to the success message with no writes.
		if(ObjectUtil.isNotEmpty(arrPlayerIds) && arrPlayerIds.size() > 0) {
			for(String playerId : arrPlayerIds) {
				LambdaQueryWrapper<LehuoMoviePlayer> wrapper = new LambdaQueryWrapper<>();
				wrapper.eq(LehuoMoviePlayer::getMovieId, movieId);
				wrapper.eq(LehuoMoviePlayer::getPlayerId, playerId);
				// Each id is checked before insert, so repeats in one request are stored once.
				// Example: players [a,b,a] with a already linked inserts only b, and the later a
				// sees the existing row.
				Long count = lehuoMoviePlayerService.count(wrapper);
				if(count == 0){
					// The new link sets only movieId and playerId, and the movie id itself is not
					// checked against stored movies.
					LehuoMoviePlayer moviePlayer = new LehuoMoviePlayer();
					moviePlayer.setPlayerId(playerId);
					moviePlayer.setMovieId(movieId);
					lehuoMoviePlayerService.save(moviePlayer);
				}
			}
		}
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoMovieInfo
	 * @return
	 */
	@AutoLog(value = "电影-编辑")
	@ApiOperation(value="电影-编辑", notes="电影-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMovieInfo lehuoMovieInfo) {
		// Fields are written through updateById, keyed by the id in the body.
		lehuoMovieInfoService.updateById(lehuoMovieInfo);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "电影-通过id删除")
	@ApiOperation(value="电影-通过id删除", notes="电影-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Only the movie row is removed by this call, and no delete is issued for its link rows.
		lehuoMovieInfoService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "电影-批量删除")
	@ApiOperation(value="电影-批量删除", notes="电影-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated string, so "a,b,c" becomes three ids. "a,,b" yields an empty
		// middle id, and trailing empty parts are dropped by split.
		this.lehuoMovieInfoService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "电影-通过id查询")
	@ApiOperation(value="电影-通过id查询", notes="电影-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMovieInfo record = lehuoMovieInfoService.getById(id);
		if(record==null) {
			return Result.error("未找到对应数据");
		}
		// 此电影关联的列表
		List<LehuoMoviePlayer> listMoviePlayer = lehuoMoviePlayerService.listByMovieId(record.getId());
		if(ObjectUtil.isNotEmpty(listMoviePlayer)) {
			List<String> listPlayerId = listMoviePlayer.stream().map(LehuoMoviePlayer::getPlayerId).collect(Collectors.toList());
			LambdaQueryWrapper<LehuoPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
			wrapperPlayer.in(LehuoPlayer::getId, listPlayerId);
			List<LehuoPlayer> listPlayer = lehuoPlayerService.list(wrapperPlayer);
			Map<String, LehuoPlayer> map = listPlayer.stream().collect(Collectors.toMap(LehuoPlayer::getId, player -> player));
			for(LehuoMoviePlayer moviePlayer : listMoviePlayer) {
				moviePlayer.setPlayer(map.get(moviePlayer.getPlayerId()));
			}
		}
		// The link list is set even when empty, matching the list endpoints.
		record.setMoviePlayers(listMoviePlayer);
		return Result.OK(record);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMovieInfo
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMovieInfo lehuoMovieInfo) {
        // The bound entity acts as the filter for the exported rows, and "电影" is passed as the
        // title.
        return super.exportXls(request, lehuoMovieInfo, LehuoMovieInfo.class, "电影");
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
        // Parsing the upload and saving the rows is done entirely by the base class for the
        // LehuoMovieInfo type.
        return super.importExcel(request, response, LehuoMovieInfo.class);
    }

}
