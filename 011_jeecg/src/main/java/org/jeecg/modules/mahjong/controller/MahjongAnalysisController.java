/*
 * Serves read-only statistics as JSON maps for two audiences: per-player match analysis built from
 * the logged-in user's game point rows, and store-wide booking, income and order figures built
 * from bookings and checked-out desk records. Each endpoint stands alone: it reads the current
 * Shiro principal where it needs the player, queries through a service with a MyBatis-Plus lambda
 * wrapper, then aggregates in memory with streams or loops and wraps the result in Result.OK. The
 * player endpoints share one filter, rows of this user with a non-null score; the opponent
 * endpoints then load every row of those games and fold them per other player. The store endpoints
 * divide totals by the days since the earliest record in the last thirty days, and build bar-chart
 * series whose labels and values are held as strings.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongBooking;
import org.jeecg.modules.mahjong.entity.MahjongDesk;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.service.IMahjongBookingService;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
import org.jeecg.modules.mahjong.service.IMahjongDeskService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.vo.MahjongBarDataVo;
import org.jeecg.modules.mahjong.vo.MahjongWinDataVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对战分析
 */
@Api(tags = "牌桌")
@RestController
@RequestMapping("/mahjong/analysis")
public class MahjongAnalysisController extends JeecgController<MahjongDesk, IMahjongDeskService> {

    private static final Logger log = LoggerFactory.getLogger(MahjongAnalysisController.class);

    /**
     * Resolves user ids to LoginUser objects for the opponent, frequent-partner and spending-rank
     * responses.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private IMahjongDeskService deskService;
    /**
     * Checked-out desk bills from this service feed the income, order and spending endpoints.
     */
    @Autowired
    private IMahjongDeskRecordService deskRecordService;
    /**
     * Source of the per-game player rows (score, point, rank, game id) behind every player
     * endpoint.
     */
    @Autowired
    private IMahjongRoomGamePointService gamePointService;
    /**
     * Read only by dailyBooking.
     */
    @Autowired
    private IMahjongBookingService bookingService;

    /**
     * 对战分析 - 基础数据
     *
     * @return
     */
    @AutoLog(value = "对战分析 - 基础数据")
    @ApiOperation(value = "对战分析 - 基础数据", notes = "对战分析 - 基础数据")
    @GetMapping(value = "/basicData")
    public Result<?> basicData() {
        // The principal is cast to LoginUser, and its id is the only field used to filter rows.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperGamePoint = new LambdaQueryWrapper();
        wrapperGamePoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        // Rows with no score are left out, so unfinished games count neither in the game total nor
        // in the sums below.
        wrapperGamePoint.isNotNull(MahjongRoomGamePoint::getScore);
        //统计参加对局数
        Number countGame = gamePointService.count(wrapperGamePoint);

        // Same filter again, fetched as full rows so score, point and maximum can be summed in
        // memory; countGame and the list size come from separate queries.
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperTotalScore = new LambdaQueryWrapper();
        wrapperTotalScore.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        wrapperTotalScore.isNotNull(MahjongRoomGamePoint::getScore);
        List<MahjongRoomGamePoint> listPoint = gamePointService.list(wrapperTotalScore);
        //综合得分
        BigDecimal totalScore = listPoint.stream().map(MahjongRoomGamePoint::getScore).reduce(BigDecimal.ZERO, BigDecimal::add);
        //场均得分
        Integer totalPoint = listPoint.stream().collect(Collectors.summingInt(MahjongRoomGamePoint::getPoint));
        // Integer division truncates: points summing to 250 over 3 games give 83. With no games
        // the average stays 0 instead of dividing by zero.
        Integer avgPoint = 0;
        if (countGame.intValue() > 0) {
            avgPoint = totalPoint / countGame.intValue();
        }
        //最大分
        Integer maxPoint = listPoint.stream().map(e -> e.getPoint()).reduce(Integer::max).orElse(0);

        // These keys are what the client reads, so renaming one changes the response.
        Map<String, Object> map = new HashMap<>();
        map.put("countGame", countGame);
        map.put("totalScore", totalScore);
        map.put("avgPoint", avgPoint);
        map.put("maxPoint", maxPoint);
        return Result.OK(map);
    }

    /**
     * 对战分析 - 顺位数据
     *
     * @return
     */
    @AutoLog(value = "对战分析 - 顺位数据")
    @ApiOperation(value = "对战分析 - 顺位数据", notes = "对战分析 - 顺位数据")
    @GetMapping(value = "/rankData")
    public Result<?> rankData() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper();
        wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        wrapperPoint.isNotNull(MahjongRoomGamePoint::getScore);
        // Same user and non-null score filter as basicData.
        List<MahjongRoomGamePoint> listPoint = gamePointService.list(wrapperPoint);

        Integer rank1 = 0;
        Integer rank2 = 0;
        Integer rank3 = 0;
        Integer rank4 = 0;
        Integer total = 0;
        BigDecimal rank1percent = BigDecimal.ZERO;
        BigDecimal rank2percent = BigDecimal.ZERO;
        BigDecimal rank3percent = BigDecimal.ZERO;
        BigDecimal rank4percent = BigDecimal.ZERO;
        // An empty result skips straight to the response with every count and percentage at zero.
        if (ObjectUtil.isNotEmpty(listPoint) && listPoint.size() > 0) {
            for (MahjongRoomGamePoint gamePoint : listPoint) {
                // Rows without a rank are skipped and do not add to total. A rank outside 1 to 4
                // still adds to total but to no bucket, so the four percentages can then sum below
                // 100.
                if (gamePoint.getRankNo() != null) {
                    total++;
                    if (gamePoint.getRankNo().intValue() == 1)
                        rank1++;
                    else if (gamePoint.getRankNo().intValue() == 2)
                        rank2++;
                    else if (gamePoint.getRankNo().intValue() == 3)
                        rank3++;
                    else if (gamePoint.getRankNo().intValue() == 4)
                        rank4++;
                }
            }

            // total can be zero when every row lacks a rank; this guard keeps divide from throwing
            // ArithmeticException.
            if (total > 0) {
                // The ratio is rounded half-up to two decimals before scaling, so each percentage
                // is a whole number: 1 of 3 gives 0.33, then 33.00; 2 of 3 gives 0.67, then 67.00.
                rank1percent = new BigDecimal(rank1).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                rank2percent = new BigDecimal(rank2).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                rank3percent = new BigDecimal(rank3).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                rank4percent = new BigDecimal(rank4).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put("rank1", rank1);
        map.put("rank2", rank2);
        map.put("rank3", rank3);
        map.put("rank4", rank4);
        map.put("rank1percent", rank1percent);
        map.put("rank2percent", rank2percent);
        map.put("rank3percent", rank3percent);
        map.put("rank4percent", rank4percent);

        return Result.OK(map);
    }

    /**
     * 对战分析 - 最近10场顺位数据
     *
     * @return
     */
    @AutoLog(value = "对战分析 - 最近10场顺位数据")
    @ApiOperation(value = "对战分析 - 最近10场顺位数据", notes = "对战分析 - 最近10场顺位数据")
    @GetMapping(value = "/rankRecent")
    public Result<?> rankRecent() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper();
        wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        wrapperPoint.isNotNull(MahjongRoomGamePoint::getScore);
        // Ordered newest first by creation time, and the whole filtered list is returned as is.
        wrapperPoint.orderByDesc(MahjongRoomGamePoint::getCreateTime);
        List<MahjongRoomGamePoint> listPoint = gamePointService.list(wrapperPoint);

        return Result.OK(listPoint);
    }

    /**
     * 对战分析 - 克制数据
     *
     * @return
     */
    @AutoLog(value = "对战分析 - 克制数据")
    @ApiOperation(value = "对战分析 - 克制数据", notes = "对战分析 - 克制数据")
    @GetMapping(value = "/winData")
    public Result<?> winData() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        //我参加过的对局
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper();
        wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        wrapperPoint.isNotNull(MahjongRoomGamePoint::getScore);
        // Only games in which this user has a scored row; their game ids drive the second query.
        List<MahjongRoomGamePoint> listMyPoint = gamePointService.list(wrapperPoint);

        MahjongWinDataVo maxPlayerScore = null;
        MahjongWinDataVo minPlayerScore = null;
        if (ObjectUtil.isNotEmpty(listMyPoint) && listMyPoint.size() > 0) {
            // One id per scored row of this user, passed to listByGameIds to load every player's
            // row in those games.
            List<String> gameIds = listMyPoint.stream().map(MahjongRoomGamePoint::getGameId).collect(Collectors.toList());
            //查询对局中其他玩家得分
            List<MahjongRoomGamePoint> listPoint = gamePointService.listByGameIds(gameIds);
            // Rows are bucketed by game so each opponent's score is compared against the user's
            // score in that same game.
            Map<String, List<MahjongRoomGamePoint>> mapPoint = listPoint.stream().collect(Collectors.groupingBy(MahjongRoomGamePoint::getGameId));

            Map<String, MahjongWinDataVo> mapPlayerScore = new HashMap<>();
            for (String key : mapPoint.keySet()) {
                List<MahjongRoomGamePoint> listGamePoint = mapPoint.get(key);
                //我的得分
                BigDecimal myScore = BigDecimal.ZERO;
                // Finds the user's own score in this game; if no row of the user is in the group,
                // myScore stays zero and opponents' raw scores become the differences.
                for (MahjongRoomGamePoint gamePoint : listGamePoint) {
                    if (gamePoint.getUserId().equals(loginUser.getId())) {
                        myScore = gamePoint.getScore();
                        break;
                    }
                }

                // Each other player gets one running entry keyed by user id, created with zeroed
                // totals the first time that id is met.
                for (MahjongRoomGamePoint gamePoint : listGamePoint) {
                    if (!gamePoint.getUserId().equals(loginUser.getId())) {
                        if (!mapPlayerScore.containsKey(gamePoint.getUserId())) {
                            MahjongWinDataVo vo = new MahjongWinDataVo();
                            vo.setUserId(gamePoint.getUserId());
                            vo.setPlayerTotalScore(BigDecimal.ZERO);
                            vo.setCountGame(0);
                            vo.setPlayerWinScore(BigDecimal.ZERO);
                            vo.setPlayerLoseScore(BigDecimal.ZERO);
                            mapPlayerScore.put(gamePoint.getUserId(), vo);
                        }
                        MahjongWinDataVo vo = mapPlayerScore.get(gamePoint.getUserId());
                        // playerTotalScore sums the opponent's own scores over shared games and
                        // countGame counts them. Win and lose mirror each other: opponent 30
                        // against my 10 adds 20 to win and -20 to lose.
                        vo.setPlayerTotalScore(vo.getPlayerTotalScore().add(gamePoint.getScore()));
                        vo.setCountGame(vo.getCountGame() + 1);
                        //玩家赢我的总分 = 玩家得分 - 我的得分
                        vo.setPlayerWinScore(vo.getPlayerWinScore().add(gamePoint.getScore().subtract(myScore)));
                        //我输玩家的总分 = 我的得分 - 玩家得分
                        vo.setPlayerLoseScore(vo.getPlayerLoseScore().add(myScore.subtract(gamePoint.getScore())));
                    }
                }
            }
            // Picks the opponents with the highest and lowest sum of their own scores; the first
            // entry seeds both, and since only strict comparisons replace them, ties keep
            // whichever entry HashMap iteration met first.
            for (String key : mapPlayerScore.keySet()) {
                MahjongWinDataVo playerScore = mapPlayerScore.get(key);
                if (ObjectUtil.isEmpty(maxPlayerScore)) maxPlayerScore = playerScore;
                if (ObjectUtil.isEmpty(minPlayerScore)) minPlayerScore = playerScore;
                //max小于参数 取playerScore
                if (maxPlayerScore.getPlayerTotalScore().compareTo(playerScore.getPlayerTotalScore()) == -1) {
                    maxPlayerScore = playerScore;
                }
                //min大于参数 取playerScore
                if (minPlayerScore.getPlayerTotalScore().compareTo(playerScore.getPlayerTotalScore()) == 1) {
                    minPlayerScore = playerScore;
                }
            }

            // User details are looked up only for the two chosen entries, not for every opponent.
            maxPlayerScore.setUser(sysBaseAPI.getUserById(maxPlayerScore.getUserId()));
            minPlayerScore.setUser(sysBaseAPI.getUserById(minPlayerScore.getUserId()));
        }

        // With no scored games both keys map to null.
        Map<String, Object> maxAndMin = new HashMap<>();
        maxAndMin.put("max", maxPlayerScore);
        maxAndMin.put("min", minPlayerScore);
        return Result.OK(maxAndMin);
    }

    /**
     * 对战分析 - 最常对局
     *
     * @return
     */
    @AutoLog(value = "对战分析 - 最常对局")
    @ApiOperation(value = "对战分析 - 最常对局", notes = "对战分析 - 最常对局")
    @GetMapping(value = "/listBestFriend")
    public Result<?> listBestFriend() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        //我参加过的对局
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper();
        wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        wrapperPoint.isNotNull(MahjongRoomGamePoint::getScore);
        // Same user and non-null score filter as winData.
        List<MahjongRoomGamePoint> listMyPoint = gamePointService.list(wrapperPoint);

        List<MahjongWinDataVo> listVo = new ArrayList<>();
        List<MahjongWinDataVo> listResultVo = new ArrayList<>();
        if (ObjectUtil.isNotEmpty(listMyPoint) && listMyPoint.size() > 0) {
            List<String> gameIds = listMyPoint.stream().map(MahjongRoomGamePoint::getGameId).collect(Collectors.toList());
            //查询对局中其他玩家得分
            List<MahjongRoomGamePoint> listPoint = gamePointService.listByGameIds(gameIds);
            Map<String, List<MahjongRoomGamePoint>> mapPoint = listPoint.stream().collect(Collectors.groupingBy(MahjongRoomGamePoint::getGameId));

            // Built as in winData, except playerLoseScore is never set on these entries.
            Map<String, MahjongWinDataVo> mapPlayerScore = new HashMap<>();
            for (String key : mapPoint.keySet()) {
                List<MahjongRoomGamePoint> listGamePoint = mapPoint.get(key);
                //我的得分
                BigDecimal myScore = BigDecimal.ZERO;
                for (MahjongRoomGamePoint gamePoint : listGamePoint) {
                    if (gamePoint.getUserId().equals(loginUser.getId())) {
                        myScore = gamePoint.getScore();
                        break;
                    }
                }

                for (MahjongRoomGamePoint gamePoint : listGamePoint) {
                    if (!gamePoint.getUserId().equals(loginUser.getId())) {
                        if (!mapPlayerScore.containsKey(gamePoint.getUserId())) {
                            MahjongWinDataVo vo = new MahjongWinDataVo();
                            vo.setUserId(gamePoint.getUserId());
                            vo.setPlayerTotalScore(BigDecimal.ZERO);
                            vo.setCountGame(0);
                            vo.setPlayerWinScore(BigDecimal.ZERO);
                            mapPlayerScore.put(gamePoint.getUserId(), vo);
                        }
                        MahjongWinDataVo vo = mapPlayerScore.get(gamePoint.getUserId());
                        vo.setPlayerTotalScore(vo.getPlayerTotalScore().add(gamePoint.getScore()));
                        vo.setCountGame(vo.getCountGame() + 1);
                        //玩家赢我的总分 = 玩家得分 - 我的得分
                        vo.setPlayerWinScore(vo.getPlayerWinScore().add(gamePoint.getScore().subtract(myScore)));
                    }
                }
            }
            for (String key : mapPlayerScore.keySet()) {
                MahjongWinDataVo playerScore = mapPlayerScore.get(key);
                listVo.add(playerScore);
            }

            //按场次排序  倒序
            Collections.sort(listVo, (a, b) -> {
                // Sorted by shared game count, descending; the sort is stable, so ties keep
                // HashMap iteration order. Both counts start at 0 and only grow, so subtracting
                // two non-negative ints cannot overflow.
                return b.getCountGame() - a.getCountGame(); // 按照对局排序
            });
            //只取前5位
            Integer i = 0;
            // The counter is bumped after each add, so the loop stops once five entries are in the
            // result, and user lookups happen only for those five.
            for (MahjongWinDataVo mahjongWinDataVo : listVo) {
                mahjongWinDataVo.setUser(sysBaseAPI.getUserById(mahjongWinDataVo.getUserId()));
                listResultVo.add(mahjongWinDataVo);
                if (++i > 4) break;
            }
        }

        return Result.OK(listResultVo);
    }

    /**
     * 日均预约
     *
     * @return
     */
    @AutoLog(value = "日均预约")
    @ApiOperation(value = "日均预约", notes = "日均预约")
    @GetMapping(value = "/dailyBooking")
    public Result<?> dailyBooking() {
        //查询最近一个月的预约
        LambdaQueryWrapper<MahjongBooking> wrapper = new LambdaQueryWrapper();
        // Formatting now as yyyy-MM-dd and parsing it back drops the time of day, so the bound is
        // midnight thirty days before today.
        wrapper.ge(MahjongBooking::getCreateTime, DateUtil.offset(DateUtil.parseDate(DateUtil.format(DateUtil.date(), "yyyy-MM-dd")), DateField.DAY_OF_YEAR, -30));
        List<MahjongBooking> list = bookingService.list(wrapper);
        // Defaults to one day so an empty window yields 0 divided by 1.
        Long days = new Long(1);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            //顺序排序
            Collections.sort(list, (a, b) -> {
                // Sorted only to find the earliest booking; the rest of the order is not used.
                return a.getCreateTime().compareTo(b.getCreateTime());
            });
            // The span runs from the earliest booking in the window to now, plus one so the
            // current day counts: an earliest booking 14 whole days ago gives 15.
            Date beginTime = list.get(0).getCreateTime();
            //计算日期间隔
            days = DateUtil.between(beginTime, DateUtil.date(), DateUnit.DAY) + 1;
        }

        Map<String, Object> map = new HashMap<>();
        // int divided by Long is long division and truncates: 45 bookings over 15 days give 3, 44
        // give 2.
        map.put("count", list.size() / days);
        return Result.OK(map);
    }

    /**
     * 今日收入
     *
     * @return
     */
    @AutoLog(value = "今日收入")
    @ApiOperation(value = "今日收入", notes = "今日收入")
    @GetMapping(value = "/todayIncome")
    public Result<?> todayIncome() {
        //查询今天的账单
        LambdaQueryWrapper<MahjongDeskRecord> wrapper = new LambdaQueryWrapper();
        // The lower bound is today's date as a string with no time part, so the query compares
        // against the start of today.
        wrapper.ge(MahjongDeskRecord::getCreateTime, DateUtil.format(DateUtil.date(), "yyyy-MM-dd"));
        // Only bills in the checked-out status count as income.
        wrapper.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        List<MahjongDeskRecord> list = deskRecordService.list(wrapper);
        BigDecimal totalIncome = BigDecimal.ZERO;
        BigDecimal totalVipIncome = BigDecimal.ZERO;
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            for (MahjongDeskRecord record : list) {
                totalIncome = totalIncome.add(record.getMoney());
                // payType is compared as a string, so the numeric constant is turned into one
                // first; VIP-card income is a part of totalIncome, not added on top of it.
                if (String.valueOf(MahjongConstant.PAY_TYPE_VIP_CARD).equals(record.getPayType())) {
                    totalVipIncome = totalVipIncome.add(record.getMoney());
                }
            }
        }

        //查询最近一个月的账单
        LambdaQueryWrapper<MahjongDeskRecord> wrapper2 = new LambdaQueryWrapper();
        // Same thirty-day window as dailyBooking, applied to checked-out bills.
        wrapper2.ge(MahjongDeskRecord::getCreateTime, DateUtil.offset(DateUtil.parseDate(DateUtil.format(DateUtil.date(), "yyyy-MM-dd")), DateField.DAY_OF_YEAR, -30));
        wrapper2.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        List<MahjongDeskRecord> listRecent30 = deskRecordService.list(wrapper2);
        BigDecimal totalRecent30 = BigDecimal.ZERO;
        // One day by default so the average below has a non-zero divisor when the window is empty.
        Long days = new Long(1);
        if (ObjectUtil.isNotEmpty(listRecent30) && listRecent30.size() > 0) {
            for (MahjongDeskRecord record : listRecent30) {
                totalRecent30 = totalRecent30.add(record.getMoney());
            }
            //顺序排序
            Collections.sort(listRecent30, (a, b) -> {
                return a.getCreateTime().compareTo(b.getCreateTime());
            });
            // Earliest bill in the window; the day span from it to now, plus one, is the divisor
            // for avgIncome.
            Date beginTime = listRecent30.get(0).getCreateTime();
            //计算日期间隔
            days = DateUtil.between(beginTime, DateUtil.date(), DateUnit.DAY) + 1;
        }

        //最近10天的每日收入
        List<MahjongBarDataVo> listDailyIncome = new ArrayList<>();
        // Starts at midnight ten days back and steps one day while still before now; today's
        // midnight is before now, so this yields 11 bars, the ten previous days plus today, each
        // at 0.
        Date days10ago = DateUtil.offset(DateUtil.parseDate(DateUtil.format(DateUtil.date(), "yyyy-MM-dd")), DateField.DAY_OF_YEAR, -10);
        while (days10ago.compareTo(DateUtil.date()) < 0) {
            MahjongBarDataVo vo = new MahjongBarDataVo();
            vo.setX(DateUtil.format(days10ago, "yyyy-MM-dd"));
            vo.setY("0");
            listDailyIncome.add(vo);
            days10ago = DateUtil.offset(days10ago, DateField.DAY_OF_YEAR, 1);
        }
        // Each bar scans all thirty-day bills and matches on the formatted day; Y is a string, so
        // it is parsed to BigDecimal, added to and written back for every match.
        if (ObjectUtil.isNotEmpty(listRecent30) && listRecent30.size() > 0) {
            for (MahjongBarDataVo mahjongBarDataVo : listDailyIncome) {
                for (MahjongDeskRecord record : listRecent30) {
                    if (mahjongBarDataVo.getX().equals(DateUtil.format(record.getCreateTime(), "yyyy-MM-dd"))) {
                        BigDecimal dayIncome = Convert.toBigDecimal(mahjongBarDataVo.getY());
                        mahjongBarDataVo.setY(dayIncome.add(record.getMoney()).toString());
                    }
                }
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put("totalIncome", totalIncome);
        map.put("vipIncome", totalVipIncome);
        // Rounded half-up to whole units: 1000 over 15 days is 66.67, reported as 67.
        map.put("avgIncome", totalRecent30.divide(new BigDecimal(days), 0, BigDecimal.ROUND_HALF_UP));
        map.put("listDailyIncome", listDailyIncome);
        return Result.OK(map);
    }

    /**
     * 今日订单
     *
     * @return
     */
    @AutoLog(value = "今日订单")
    @ApiOperation(value = "今日订单", notes = "今日订单")
    @GetMapping(value = "/todayOrder")
    public Result<?> todayOrder() {
        //查询今天的账单
        LambdaQueryWrapper<MahjongDeskRecord> wrapper = new LambdaQueryWrapper();
        wrapper.ge(MahjongDeskRecord::getCreateTime, DateUtil.format(DateUtil.date(), "yyyy-MM-dd"));
        wrapper.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        List<MahjongDeskRecord> list = deskRecordService.list(wrapper);
        // Only the size of today's checked-out bills is used.
        Integer countOrder = list.size();

        //查询最近一个月的账单
        LambdaQueryWrapper<MahjongDeskRecord> wrapper2 = new LambdaQueryWrapper();
        wrapper2.ge(MahjongDeskRecord::getCreateTime, DateUtil.offset(DateUtil.parseDate(DateUtil.format(DateUtil.date(), "yyyy-MM-dd")), DateField.DAY_OF_YEAR, -30));
        wrapper2.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        List<MahjongDeskRecord> listRecent30 = deskRecordService.list(wrapper2);
        // Ends up equal to listRecent30.size().
        Integer countRecent30 = 0;
        Long days = new Long(1);
        if (ObjectUtil.isNotEmpty(listRecent30) && listRecent30.size() > 0) {
            for (MahjongDeskRecord record : listRecent30) {
                countRecent30++;
            }
            //顺序排序
            Collections.sort(listRecent30, (a, b) -> {
                return a.getCreateTime().compareTo(b.getCreateTime());
            });
            Date beginTime = listRecent30.get(0).getCreateTime();
            //计算日期间隔
            days = DateUtil.between(beginTime, DateUtil.date(), DateUnit.DAY) + 1;
        }

        //最近10天的每日订单数
        List<MahjongBarDataVo> listDailyOrder = new ArrayList<>();
        // Same 11 day labels as in todayIncome, from ten days back through today.
        Date days10ago = DateUtil.offset(DateUtil.parseDate(DateUtil.format(DateUtil.date(), "yyyy-MM-dd")), DateField.DAY_OF_YEAR, -10);
        while (days10ago.compareTo(DateUtil.date()) < 0) {
            MahjongBarDataVo vo = new MahjongBarDataVo();
            vo.setX(DateUtil.format(days10ago, "yyyy-MM-dd"));
            vo.setY("0");
            listDailyOrder.add(vo);
            days10ago = DateUtil.offset(days10ago, DateField.DAY_OF_YEAR, 1);
        }
        if (ObjectUtil.isNotEmpty(listRecent30) && listRecent30.size() > 0) {
            for (MahjongBarDataVo mahjongBarDataVo : listDailyOrder) {
                for (MahjongDeskRecord record : listRecent30) {
                    if (mahjongBarDataVo.getX().equals(DateUtil.format(record.getCreateTime(), "yyyy-MM-dd"))) {
                        // Y is a string counter: parsed, incremented and written back for each
                        // bill created on that day.
                        Integer dayOrderCount = Convert.toInt(mahjongBarDataVo.getY());
                        mahjongBarDataVo.setY(++dayOrderCount + "");
                    }
                }
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put("countOrder", countOrder);
        // Integer divided by Long truncates: 50 bills over 15 days give 3.
        map.put("avgOrder", countRecent30 / days);
        map.put("listDailyOrder", listDailyOrder);
        return Result.OK(map);
    }

    /**
     * 月收入数据
     *
     * @return
     */
    @AutoLog(value = "月收入数据")
    @ApiOperation(value = "月收入数据", notes = "月收入数据")
    @GetMapping(value = "/monthIncome")
    public Result<?> monthIncome() {
        LambdaQueryWrapper<MahjongDeskRecord> wrapper2 = new LambdaQueryWrapper();
        // thisMonth is zero-based, so one is added to get a month from 1 to 12.
        Integer curYear = DateUtil.thisYear();
        Integer curMonth = DateUtil.thisMonth() + 1;
        // First day of the current month moved back eleven months, so the query spans this month
        // and the eleven before it.
        Date beginTime = DateUtil.offset(DateUtil.parseDate(curYear + "-" + curMonth + "-01"), DateField.MONTH, -11);
        wrapper2.ge(MahjongDeskRecord::getCreateTime, beginTime);
        wrapper2.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        List<MahjongDeskRecord> list = deskRecordService.list(wrapper2);
        // Grouped by happenMonth, whose values are looked up below by the integer month labels 1
        // to 12, with no year in the key.
        Map<Integer, List<MahjongDeskRecord>> mapList = list.stream().collect(Collectors.groupingBy(MahjongDeskRecord::getHappenMonth));

        List<MahjongBarDataVo> listResult = new ArrayList<>();
        for (Integer i = 0; i < 12; i++) {
            MahjongBarDataVo vo = new MahjongBarDataVo();
            // The labels run over the 12 months ending at curMonth, wrapping past January. Each
            // label is parsed back to an integer below and used as the key for the happenMonth groups.
            Integer month = (curMonth + i) % 12 + 1;
            vo.setX(month + "");
            vo.setY("0");
            listResult.add(vo);
        }
        // A month with no group gets 0; any other gets the sum of its bills' money, written as a
        // string.
        for (MahjongBarDataVo mahjongBarDataVo : listResult) {
            List<MahjongDeskRecord> listRecord = mapList.get(Convert.toInt(mahjongBarDataVo.getX()));
            if (ObjectUtil.isNotEmpty(listRecord) && listRecord.size() > 0) {
                BigDecimal total = listRecord.stream().map(e -> e.getMoney()).reduce(BigDecimal.ZERO, BigDecimal::add);
                mahjongBarDataVo.setY(total + "");
            } else {
                mahjongBarDataVo.setY("0");
            }
        }

        // Returned as an array of the 12 bars in label order.
        MahjongBarDataVo[] array = listResult.toArray(new MahjongBarDataVo[12]);
        return Result.OK(array);
    }

    /**
     * 会员消费排行榜
     *
     * @return
     */
    @AutoLog(value = "会员消费排行榜")
    @ApiOperation(value = "会员消费排行榜", notes = "会员消费排行榜")
    @GetMapping(value = "/rankUserCost")
    public Result<?> rankUserCost() {
        //查询已结账且有付款会员的账单
        LambdaQueryWrapper<MahjongDeskRecord> wrapper2 = new LambdaQueryWrapper();
        // No date bound: every checked-out bill that names a paying user counts.
        wrapper2.eq(MahjongDeskRecord::getStatus, MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        wrapper2.isNotNull(MahjongDeskRecord::getPayUserId);
        List<MahjongDeskRecord> list = deskRecordService.list(wrapper2);
        // One group per paying user id, holding all of that user's checked-out bills.
        Map<String, List<MahjongDeskRecord>> mapList = list.stream().collect(Collectors.groupingBy(MahjongDeskRecord::getPayUserId));

        List<LoginUser> listUser = new ArrayList<>();
        for (String key : mapList.keySet()) {
            List<MahjongDeskRecord> listRecord = mapList.get(key);
            // Ids for which no user is found are dropped from the ranking.
            LoginUser user = sysBaseAPI.getUserById(key);
            if (ObjectUtil.isNotEmpty(user)) {
                BigDecimal total = listRecord.stream().map(e -> e.getMoney()).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The total is written onto the LoginUser returned by getUserById and sent back as
                // its money field.
                user.setMoney(total);
                listUser.add(user);
            }
        }
        //按消费降序
        Collections.sort(listUser, (a, b) -> {
            // Highest total spend first.
            return b.getMoney().compareTo(a.getMoney());
        });
        return Result.OK(listUser);
    }
}
