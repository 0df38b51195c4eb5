/*
 * Serves read-only statistics under /lehuo/analysis. One endpoint pages a user-and-team list that
 * it reads from Redis rather than the database. A second gathers counts for the logged-in user:
 * live public games, visible matches for today and moments not yet viewed. A third tallies
 * follows, fans, friends, likes plus collections, and trips by type for a given user id. The
 * methods share no state beyond the injected services, and each call builds its own query
 * wrappers.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMoment;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTourist;
import org.jeecg.modules.lehuo.entity.LehuoUserHobby;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMomentService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTouristService;
import org.jeecg.modules.lehuo.vo.LehuoUserAndTeamVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 热点数据统计
 */
@Api(tags = "球场表")
@RestController
@RequestMapping("/lehuo/analysis")
public class LehuoAnalysisController extends JeecgController<LehuoCourse, ILehuoCourseService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoAnalysisController.class);

    @Autowired
    private ILehuoCourseService lehuoCourseService;
    @Autowired
    private ILehuoCourseFairwayService lehuoFairwayService;
    @Autowired
    private ILehuoGameService lehuoGameService;
    @Autowired
    private ILehuoMatchService lehuoMatchService;
    /**
     * Supplies the follow, mutual-follow, fan and unviewed-moment counts used by ongoing and
     * userAnalysis.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private LBSUtil lbsUtil;
    @Autowired
    private ILehuoTeamService lehuoTeamService;
    @Autowired
    private ILehuoTouristService touristService;
    @Autowired
    private ILehuoMomentService lehuoMomentService;
    /**
     * Holds the prebuilt user-and-team list that queryPageListUserAndTeam filters in memory.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 用户与球队：从缓存中筛选并分页
     */
    @AutoLog("用户爱好-分页列表查询")
    @ApiOperation(value = "用户爱好-分页列表查询", notes = "用户爱好-分页列表查询")
    @GetMapping(value = "/listUserAndTeam")
    public Result<?> queryPageListUserAndTeam(LehuoUserHobby lehuoUserHobby,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest req) {
        // The optional filters come from the raw request, not from the bound hobby object. A blank
        // value skips that filter, and the filters that remain combine with AND.
        String type = req.getParameter("type");
        String searchKey = req.getParameter("searchKey");
        String flag = req.getParameter("flag");
        // The list is read from a single fixed key, so every caller pages the same cached
        // snapshot; its contents depend on whatever code filled that key.
        Object listObj = redisUtil.get("REDIS_KEY_USER_AND_TEAM_DEFAULT");
        List<LehuoUserAndTeamVo> listUserAndTeam = (List<LehuoUserAndTeamVo>) listObj;
        if (StringUtils.isNotEmpty(type)) {
            // Convert.toInt turns the text parameter into an Integer so equals can match the VO's
            // type; a type of "1" keeps only entries whose type is 1.
            Integer typeValue = Convert.toInt(type);
            listUserAndTeam = listUserAndTeam.stream().filter(vo -> {
                return typeValue.equals(vo.getType());
            }).collect(Collectors.toList());
        }
        if (StringUtils.isNotEmpty(searchKey)) {
            listUserAndTeam = listUserAndTeam.stream().filter(vo -> {
                // String.contains makes this a case-sensitive substring match on the name.
                return vo.getName().contains(searchKey);
            }).collect(Collectors.toList());
        }
        if (StringUtils.isNotEmpty(flag)) {
            Integer flagValue = Convert.toInt(flag);
            listUserAndTeam = listUserAndTeam.stream().filter(vo -> {
                return flagValue.equals(vo.getFlag());
            }).collect(Collectors.toList());
        }
        IPage<LehuoUserAndTeamVo> pageList = new Page<>();
        List<LehuoUserAndTeamVo> records = new ArrayList<>();
        // An empty or null list after filtering skips slicing, so the page goes back with no
        // records.
        if (ObjectUtil.isNotEmpty(listUserAndTeam)) {
            // The page is turned into inclusive zero-based indexes. For pageNo=2 and pageSize=10,
            // start is 10 and end is 19; with 15 items, end is clamped to 14, so items 10 through
            // 14 are returned.
            Integer start = (pageNo - 1) * pageSize;
            Integer end = pageNo * pageSize - 1;
            if (end > listUserAndTeam.size()-1) {
                end = listUserAndTeam.size()-1;
            }
            // When start is past the last index, as with pageNo=3 over 15 items (start 20, end
            // clamped to 14), the loop never runs and the page is empty.
            for (Integer i = start; i <= end; i++) {
                records.add(listUserAndTeam.get(i));
            }
        }
        pageList.setRecords(records);
        return Result.OK(pageList);
    }

    @RequestMapping(value = "/ongoing", method = RequestMethod.GET)
    public Result<?> ongoing() {
        // The principal comes from the current Shiro subject, so this endpoint relies on a
        // logged-in session for loginUser.getId() below.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        LambdaQueryWrapper<LehuoGame> wrapperGame = new LambdaQueryWrapper<>();
        //1.公共
        wrapperGame.eq(LehuoGame::getLiveType, LehuoConstant.AUTH_TYPE_PUBLIC);
        //2.状态【进行中】
        wrapperGame.eq(LehuoGame::getStatus, LehuoConstant.GAME_STATUS_GOING);
        // Counts games that are both public and in progress, whatever their date.
        Long ongoingGameCount = lehuoGameService.count(wrapperGame);

        LambdaQueryWrapper<LehuoMatch> wrapperMatch = new LambdaQueryWrapper<>();
        // Today's date is formatted so string bounds can cover the whole day, from 00:00:00 to
        // 23:59:59.
        String today = DateUtil.format(DateUtil.date(), "yyyy-MM-dd");
        // A match qualifies if it begins today or is in progress at the moment, so a match still
        // running from an earlier day is counted too.
        wrapperMatch.and(wrapper -> {
            wrapper.and(wrapper2 -> {
                wrapper2.ge(LehuoMatch::getBeginTime, today + " 00:00:00");
                wrapper2.le(LehuoMatch::getBeginTime, today + " 23:59:59");
            });
            wrapper.or().eq(LehuoMatch::getStatus, LehuoConstant.MATCH_STATUS_GOING);
        });
        List<Integer> listMatchStatus = new ArrayList<Integer>();
        listMatchStatus.add(LehuoConstant.MATCH_STATUS_REQUEST);
        listMatchStatus.add(LehuoConstant.MATCH_STATUS_GOING);
        listMatchStatus.add(LehuoConstant.MATCH_STATUS_OVER);

        // This is ANDed with the date-or-going condition above, which keeps only the request,
        // going and over statuses.
        wrapperMatch.in(LehuoMatch::getStatus, listMatchStatus);
        //1.所有公共比赛，直接展示
        //2.球友加入的球队，有关比赛，展示
        //3.非球友比赛、非公共比赛，不展示
        List<LehuoTeam> listTeam = lehuoTeamService.listByUser(loginUser.getId());//球队列表
        // If the user belongs to teams, matches of those teams count even when private; if not,
        // only public matches count.
        if (ObjectUtil.isNotEmpty(listTeam) && listTeam.size() > 0) {
            List<String> listTeamId = listTeam.stream().map(LehuoTeam::getId).collect(Collectors.toList());
            // The inner or() calls form the group (team in user's teams OR public), which is ANDed
            // onto the rest of the query.
            wrapperMatch.and(wrapper2 -> {
                wrapper2.or().in(LehuoMatch::getTeamId, listTeamId);
                wrapper2.or().eq(LehuoMatch::getLiveType, LehuoConstant.MATCH_LIVE_TYPE_PUBLIC);
            });
        } else {
            wrapperMatch.eq(LehuoMatch::getLiveType, LehuoConstant.MATCH_LIVE_TYPE_PUBLIC);
        }
        Long todayMatchCount = lehuoMatchService.count(wrapperMatch);

        // Unviewed moments are counted for the current user, not for a parameter.
        Integer countMomentNotView = sysBaseAPI.countMomentNotView(loginUser.getId());

        Map<String, Object> map = new HashMap<>();
        map.put("ongoingGameCount", ongoingGameCount);
        map.put("todayMatchCount", todayMatchCount);
        map.put("momentCount", countMomentNotView);
        return Result.OK(map);
    }

    /**
     * Tallies social and travel figures for the userId passed in, not for the logged-in user.
     */
    @RequestMapping(value = "/userAnalysis", method = RequestMethod.GET)
    public Result<?> userAnalysis(@RequestParam(name = "userId", required = true) String userId) {
        //我关注的用户
        List<LoginUser> listFollow = sysBaseAPI.queryListFollowUser(userId);
        //我的朋友（互相关注的用户）
        List<LoginUser> listMutualFollow = sysBaseAPI.queryListMutualFollowUser(userId);
        //粉丝数
        Integer fansCount = sysBaseAPI.countUserFans(userId);
        //我的喜欢=动态喜欢数+动态收藏数
        QueryWrapper<LehuoMoment> momentWrapper = new QueryWrapper<>();
        // The SUM is aliased so getMap returns it under the "favorite" key that is read below.
        momentWrapper.select("sum(favorite) as favorite ");
        momentWrapper.eq("user_id", userId);
        Map<String, Object> moment1 = lehuoMomentService.getMap(momentWrapper);
        Integer countFavorite = 0;
        // When getMap returns no map, the count stays at its default of 0.
        if (ObjectUtil.isNotEmpty(moment1)) {
            countFavorite = Convert.toInt(moment1.get("favorite"));
        }

        QueryWrapper<LehuoMoment> momentWrapper2 = new QueryWrapper<>();
        // This is a separate aggregate query, done the same way as the favorite sum but over the
        // collect column.
        momentWrapper2.select("sum(collect) as collect ");
        momentWrapper2.eq("user_id", userId);
        Map<String, Object> moment2 = lehuoMomentService.getMap(momentWrapper2);
        Integer countCollect = 0;
        if (ObjectUtil.isNotEmpty(moment2)) {
            countCollect = Convert.toInt(moment2.get("collect"));
        }
        // The "favorites" figure is the sum of likes and collections across all of this user's
        // moments.
        Integer countFavAndCol = countFavorite+countCollect;

        //我的旅游：按类型统计景点、露营、骑行、自驾的数量
        Integer countTourist = 0;
        Integer countTouristCamp = 0;
        Integer countTouristBike = 0;
        Integer countTouristCar = 0;
        Integer countTouristTravel = 0;
        LambdaQueryWrapper<LehuoTourist> wrapperTourist = new LambdaQueryWrapper<>();
        wrapperTourist.eq(LehuoTourist::getUserId, userId);
        // Every trip record of the user is loaded and grouped by type in memory, not counted in
        // SQL.
        List<LehuoTourist> listTourist = touristService.list(wrapperTourist);
        if (ObjectUtil.isNotEmpty(listTourist) && listTourist.size() > 0) {
            // groupingBy builds one list per type value, so each list's size is the count for that
            // type.
            Map<Integer, List<LehuoTourist>> mapTourist = listTourist.stream().collect(Collectors.groupingBy(LehuoTourist::getType));
            for (Integer key : mapTourist.keySet()) {
                List<LehuoTourist> list = mapTourist.get(key);
                // The scenic type fills touristTravel; camp, bike line and car line types fill
                // their own counters, and any other type is ignored.
                if (CommonConstant.SCENIC_TYPE_SCENIC.equals(key)) {
                    countTouristTravel = list.size();
                } else if (CommonConstant.SCENIC_TYPE_CAMP.equals(key)) {
                    countTouristCamp = list.size();
                } else if (CommonConstant.SCENIC_TYPE_LINE_BIKE.equals(key)) {
                    countTouristBike = list.size();
                } else if (CommonConstant.SCENIC_TYPE_LINE_CAR.equals(key)) {
                    countTouristCar = list.size();
                }
            }
        }

        Map<String, Object> map = new HashMap<>();
        // A null or empty follow list is reported as 0 instead of null.
        map.put("follow", ObjectUtil.isNotEmpty(listFollow) ? listFollow.size() : 0);
        map.put("fans", fansCount);
        // Friends are users who follow each other, so this count comes from the mutual-follow list
        // and not from the fan count.
        map.put("friends", ObjectUtil.isNotEmpty(listMutualFollow) ? listMutualFollow.size() : 0);
        map.put("favorites", countFavAndCol);
        map.put("tourist",countTourist);
        map.put("touristCamp",countTouristCamp);
        map.put("touristBike",countTouristBike);
        map.put("touristCar",countTouristCar);
        map.put("touristTravel",countTouristTravel);
        return Result.OK(map);
    }


}
