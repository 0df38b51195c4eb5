/*
 * Serves the team REST endpoints under /lehuo/team: listing, nearby search, single-team detail,
 * create and edit, single-field edits, deletion, leaving a team, and Excel export and import
 * through the JeecgController base. The read endpoints build a MyBatis-Plus query from the request
 * with QueryGenerator and page it through ILehuoTeamService. They then add computed values to each
 * LehuoTeam: active member counts from ILehuoTeamUserService, area names from ISysBaseAPI, and
 * distances from LBSUtil. queryById builds the fullest view, adding leader, managers, permission
 * flags and fan, moment and favorite totals, and quit calls it to return the refreshed team.
 * Endpoints that need the current user cast the Shiro subject's principal to LoginUser, so they
 * expect a logged-in session.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.common.vo.LocationVo;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoMoment;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamFans;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.service.ILehuoMomentService;
import org.jeecg.modules.lehuo.service.ILehuoTeamFansService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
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
 * 球队
 */
@Api(tags = "球队")
@RestController
@RequestMapping("/lehuo/team")
public class LehuoTeamController extends JeecgController<LehuoTeam, ILehuoTeamService> {
    /**
     * Used only by editField to record exceptions raised while applying the update.
     */
    private static final Logger log = LoggerFactory.getLogger(LehuoTeamController.class);

    /**
     * Team reads and paging, plus the team lookups by user, by match, leader, managers and the
     * manager check used by quit.
     */
    @Autowired
    private ILehuoTeamService lehuoTeamService;
    /**
     * Team membership rows, used for member counts, membership checks, member lists and removing a
     * member.
     */
    @Autowired
    private ILehuoTeamUserService lehuoTeamUserService;
    /**
     * Fan rows; counted only when building the queryById detail.
     */
    @Autowired
    private ILehuoTeamFansService lehuoTeamFansService;
    /**
     * Moment rows; queryById counts them and sums their favorite column.
     */
    @Autowired
    private ILehuoMomentService lehuoMomentService;
    /**
     * Turns stored province, city, district and join-condition area ids into SysAreaModel records
     * whose names are copied onto the team.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    /**
     * Geo lookup used only by pageNear, over entries stored under the LOCATION_GEO_LEHUO_TEAM key.
     */
    @Autowired
    private LBSUtil lbsUtil;

    /**
     * 首页，查询球队、列表，只显示有图片的，按顶置排序，我的球队在前
     *
     * @param lehuoTeam
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("球队- List - for 首页")
    @ApiOperation(value = "球队- List - for 首页", notes = "球队- List - for 首页")
    @GetMapping(value = "/listForIndex")
    public Result<?> queryPageListForIndex(LehuoTeam lehuoTeam, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                           HttpServletRequest req) {
        // 当前登陆用户
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // The current user's own teams lead the home list, and their count decides how many
        // recommended teams are fetched, so page one holds at most ten entries in total.
        List<LehuoTeam> listMyTeam = lehuoTeamService.listByUser(loginUser.getId());
        // 我的球队不少于10个，不翻页并且过滤掉推荐球队
        if (ObjectUtil.isNotEmpty(listMyTeam) && listMyTeam.size() >= 10) {
            Page<LehuoTeam> page = new Page<LehuoTeam>(pageNo, pageSize);
            IPage<LehuoTeam> pageList = new Page<LehuoTeam>();
            pageList.setRecords(listMyTeam);
            return Result.OK(pageList);
        }

        // Coordinates are cleared so QueryGenerator does not add the caller's position as latitude
        // and longitude filter conditions.
        lehuoTeam.setLatitude(null);
        lehuoTeam.setLongitude(null);
        QueryWrapper<LehuoTeam> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeam, req.getParameterMap());
        // Recommended teams must have images and are ordered by top_flag ascending.
        queryWrapper.isNotNull("images");
        queryWrapper.orderByAsc("top_flag");

        // pageSize is replaced so the page fills up to ten: with 3 own teams, 10 - 3 = 7
        // recommended teams are requested, and own team ids are excluded so no team appears twice.
        // With no own teams the caller's pageSize stays and an empty list is used so the merge
        // below still works.
        if (ObjectUtil.isNotEmpty(listMyTeam) && listMyTeam.size() > 0) {
            // 需要推荐的球队数量
            pageSize = 10 - listMyTeam.size();
            List<String> myTeamIds = listMyTeam.stream().map(LehuoTeam::getId).collect(Collectors.toList());
            queryWrapper.notIn("id", myTeamIds);
        } else {
            listMyTeam = new ArrayList<>();
        }

        // pageNo still pages through the recommended teams, using the reduced page size when the
        // user has teams.
        Page<LehuoTeam> page = new Page<LehuoTeam>(pageNo, pageSize);
        page.setOptimizeCountSql(false);
        IPage<LehuoTeam> pageList = lehuoTeamService.page(page, queryWrapper);
        List<LehuoTeam> list = pageList.getRecords();

        // 我的球队在前，推荐球队在后（仅首页显示我的球队）
        if (pageNo > 1) {
            // On page 2 with 3 own teams, the list is emptied and only the next 7 recommended
            // teams are returned.
            listMyTeam.clear();
        }
        listMyTeam.addAll(list);
        // The merged list replaces the page records, so the total and page count in the response
        // describe only the recommended query.
        pageList.setRecords(listMyTeam);
        // Each returned team gets its member count, counting rows with delFlag NO. It also gets
        // names for any non-empty province, city and district ids, one area lookup per id.
        listMyTeam.forEach(team -> {
            // 球队成员数量
            LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper();
            wrapperUser.eq(LehuoTeamUser::getTeamId, team.getId());
            wrapperUser.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
            Integer count = Convert.toInt(lehuoTeamUserService.count(wrapperUser));
            team.setCountMember(count);

            // 区域名称
            if (StringUtils.isNotEmpty(team.getProvinceId())) {
                team.setProvinceName(sysBaseAPI.getArea(team.getProvinceId()).getName());
            }
            if (StringUtils.isNotEmpty(team.getCityId())) {
                team.setCityName(sysBaseAPI.getArea(team.getCityId()).getName());
            }

            if (StringUtils.isNotEmpty(team.getDistrictId())) {
                team.setDistrictName(sysBaseAPI.getArea(team.getDistrictId()).getName());
            }
        });
        return Result.OK(pageList);
    }

    /**
     * 附近查询
     *
     * @param lehuoTeam
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @RequestMapping(value = "/pageNear", method = RequestMethod.GET)
    public Result<?> pageNear(String longitude, String latitude,
                              LehuoTeam lehuoTeam, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                              HttpServletRequest req) {
        // Without both coordinates, or without a bound team object, the request falls back to the
        // ordinary filtered listing.
        if (ObjectUtil.isEmpty(lehuoTeam)
                || StringUtils.isEmpty(longitude)
                || StringUtils.isEmpty(latitude)
        ) {
            return queryPageList(lehuoTeam, pageNo, pageSize, req);
        }

        // 有地区或搜索条件时，不按地理位置查询
        if ((StringUtils.isNotEmpty(lehuoTeam.getProvinceId()) || StringUtils.isNotEmpty(req.getParameter("searchKey")))) {
            // A province filter or a searchKey takes precedence over location and is also served
            // by queryPageList.
            return queryPageList(lehuoTeam, pageNo, pageSize, req);
        }

        Result<IPage<LehuoTeam>> result = new Result<IPage<LehuoTeam>>();
        // The coordinates arrive as strings and are parsed here. The geo lookup returns LocationVo
        // entries within the 5000.0 radius passed to listNearData, each holding a team id key and
        // a distance.
        Double lon = new Double(longitude);
        Double lat = new Double(latitude);
        List<LocationVo> listData = lbsUtil.listNearData("LOCATION_GEO_LEHUO_TEAM", 5000.0, lon, lat);
        if (ObjectUtil.isNotEmpty(listData) && listData.size() > 0) {
            // Paging is done in memory over the geo result. With pageNo 2 and pageSize 10, indexes
            // run from 10 to 19, and with 15 results endIndex is clamped to 14, so 5 entries are
            // read.
            Integer startIndex = (pageNo - 1) * pageSize;
            Integer endIndex = (pageNo * pageSize) - 1;
            if ((listData.size() - 1) < endIndex) {
                endIndex = listData.size() - 1;
            }

            List<LehuoTeam> listTeam = new ArrayList<>();
            // Each key is loaded as a team id. Keys with no team row are skipped, so a page can
            // hold fewer entries than requested. Teams that are found get their delFlag NO member
            // count and the distance reported by the geo lookup.
            for (Integer i = startIndex; i <= endIndex; i++) {
                LocationVo item = listData.get(i);
                LehuoTeam team = lehuoTeamService.getById(item.getKey());
                if (ObjectUtil.isNotEmpty(team)) {
                    // 球队成员数量
                    LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper();
                    wrapperUser.eq(LehuoTeamUser::getTeamId, team.getId());
                    wrapperUser.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
                    Number count = lehuoTeamUserService.count(wrapperUser);
                    team.setCountMember(count.intValue());

                    team.setDistance(item.getDistance());
                    listTeam.add(team);
                }
            }

            // Only the records are set on this page; total, size and current keep the defaults of
            // a new Page.
            IPage<LehuoTeam> pageList = new Page<LehuoTeam>();
            pageList.setRecords(listTeam);
            result.setSuccess(true);
            result.setResult(pageList);
        } else {
            // When nothing is nearby, the result is an empty page rather than an error.
            return Result.OK(new Page<LehuoTeam>());
        }

        return result;
    }

    /**
     * 分页列表查询
     *
     * @param lehuoTeam
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("球队-分页列表查询")
    @ApiOperation(value = "球队-分页列表查询", notes = "球队-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoTeam lehuoTeam,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // General listing. Coordinates are cleared for the same reason as on the home list, and a
        // non-empty searchKey adds a LIKE match on name.
        lehuoTeam.setLatitude(null);
        lehuoTeam.setLongitude(null);
        QueryWrapper<LehuoTeam> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeam, req.getParameterMap());
        String searchKey = req.getParameter("searchKey");
        if (StringUtils.isNotEmpty(searchKey)) {
            queryWrapper.like("name", searchKey);
        }

        Page<LehuoTeam> page = new Page<LehuoTeam>(pageNo, pageSize);
        page.setOptimizeCountSql(false);
        IPage<LehuoTeam> pageList = lehuoTeamService.page(page, queryWrapper);
        List<LehuoTeam> list = pageList.getRecords();
        // Every record on the page gets the count of its team-user rows with delFlag NO, one count
        // query per team.
        list.forEach(team -> {
            // 球队成员数量
            LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper();
            wrapperUser.eq(LehuoTeamUser::getTeamId, team.getId());
            wrapperUser.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
            Number count = lehuoTeamUserService.count(wrapperUser);
            team.setCountMember(count.intValue());
        });
        return Result.OK(pageList);
    }

    /**
     * 赛事球队列表查询
     *
     * @return
     */
    @AutoLog("球队-赛事球队列表查询")
    @ApiOperation(value = "球队-赛事球队列表查询", notes = "球队-赛事球队列表查询")
    @GetMapping(value = "/listByMatchId")
    public Result<?> listByMatchId(String matchId, HttpServletRequest req) {
        // A blank matchId is rejected; otherwise the service's match lookup is returned as an
        // unpaged list.
        if (StringUtils.isEmpty(matchId)) {
            return Result.error("参数错误");
        }

        List<LehuoTeam> list = lehuoTeamService.listByMatch(matchId);
        return Result.OK(list);
    }

    /**
     * 用户所在球队列表查询
     *
     * @return
     */
    @AutoLog("球队-分页列表查询")
    @ApiOperation(value = "球队-分页列表查询", notes = "球队-分页列表查询")
    @GetMapping(value = "/listByUserId")
    public Result<?> listByUserId(String userId, HttpServletRequest req) {
        // A blank userId is rejected; otherwise every team the service links to that user is
        // returned unpaged.
        if (StringUtils.isEmpty(userId)) {
            return Result.error("参数错误");
        }

        List<LehuoTeam> list = lehuoTeamService.listByUser(userId);
        return Result.OK(list);
    }

    /**
     * 用户所在球队及其成员列表查询
     *
     * @return
     */
    @AutoLog("球队-分页列表查询")
    @ApiOperation(value = "球队-分页列表查询", notes = "球队-分页列表查询")
    @GetMapping(value = "/listTeamAndMembersByUserId")
    public Result<?> listTeamAndMembersByUserId(String userId, HttpServletRequest req) {
        if (StringUtils.isEmpty(userId)) {
            return Result.error("参数错误");
        }

        // Each of the user's teams gets its member list as LoginUser objects, one query per team;
        // an empty result is returned as it is.
        List<LehuoTeam> list = lehuoTeamService.listByUser(userId);
        if (ObjectUtil.isNotEmpty(list)) {
            list.forEach(item -> {
                List<LoginUser> users = lehuoTeamUserService.listSysUserByTeamId(item.getId());
                item.setUsers(users);
            });
        }
        return Result.OK(list);
    }

    /**
     * 分页列表查询
     *
     * @param lehuoTeam
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("球队-分页列表查询 - 查找球队")
    @ApiOperation(value = "球队-分页列表查询 - 查找球队", notes = "球队-分页列表查询 - 查找球队")
    @GetMapping(value = "/pageFind")
    public Result<?> pageFind(LehuoTeam lehuoTeam,
                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                              HttpServletRequest req) {
        // Conditions come from the request, then teams the logged-in user already belongs to are
        // excluded by id, so the page lists only teams the user has not joined.
        QueryWrapper<LehuoTeam> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeam, req.getParameterMap());

        // 过滤掉已加入球队ID
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<LehuoTeam> listUserTeams = lehuoTeamService.listByUser(loginUser.getId());
        if (ObjectUtil.isNotEmpty(listUserTeams)) {
            List<String> teamIds = listUserTeams.stream().map(LehuoTeam::getId).collect(Collectors.toList());
            queryWrapper.notIn("id", teamIds);
        }

        Page<LehuoTeam> page = new Page<LehuoTeam>(pageNo, pageSize);
        page.setOptimizeCountSql(false);
        IPage<LehuoTeam> pageList = lehuoTeamService.page(page, queryWrapper);

        List<LehuoTeam> records = pageList.getRecords();
        // Records on the page get the same delFlag NO member count as the other listings.
        if (ObjectUtil.isNotEmpty(records)) {
            records.forEach(item -> {
                // 球队成员数量
                LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper();
                wrapperUser.eq(LehuoTeamUser::getTeamId, item.getId());
                wrapperUser.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
                Number count = lehuoTeamUserService.count(wrapperUser);
                item.setCountMember(count.intValue());
            });
        }
        return Result.OK(pageList);
    }

    /**
     * 球队库-球队信息汇总列表查询
     *
     * @param lehuoTeam
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("球队-分页列表查询")
    @ApiOperation(value = "球队-分页列表查询", notes = "球队-分页列表查询")
    @GetMapping(value = "/listLibraryTeamSummary")
    public Result<?> queryPageListLibraryTeamSummary(LehuoTeam lehuoTeam,
                                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                     HttpServletRequest req) {
        // Team-library listing: only teams with a non-null summary, optionally without the team
        // named by exceptTeamId and narrowed by a name LIKE on searchKey. Records are returned
        // without member counts.
        lehuoTeam.setLatitude(null);
        lehuoTeam.setLongitude(null);
        QueryWrapper<LehuoTeam> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeam, req.getParameterMap());
        queryWrapper.isNotNull("summary");

        // 所有球队，除去当前操作球队
        String exceptTeamId = req.getParameter("exceptTeamId");
        if (StringUtils.isNotEmpty(exceptTeamId)) {
            queryWrapper.ne("id", exceptTeamId);
        }

        // 搜索Key
        String searchKey = req.getParameter("searchKey");
        if (StringUtils.isNotEmpty(searchKey)) {
            queryWrapper.like("name", searchKey);
        }

        Page<LehuoTeam> page = new Page<LehuoTeam>(pageNo, pageSize);
        page.setOptimizeCountSql(false);
        IPage<LehuoTeam> pageList = lehuoTeamService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoTeam
     * @return
     */
    @AutoLog(value = "球队-添加")
    @ApiOperation(value = "球队-添加", notes = "球队-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoTeam lehuoTeam) {
        // Creation is left to the service's create method, and the response carries the team that
        // method returns rather than the request body.
        LehuoTeam team = lehuoTeamService.create(lehuoTeam);
        return Result.OK(team);
    }

    /**
     * 编辑
     *
     * @param team
     * @return
     */
    @AutoLog(value = "景点、路线-编辑")
    @ApiOperation(value = "景点、路线-编辑", notes = "景点、路线-编辑")
    @PutMapping(value = "/putImage")
    public Result<?> putImage(@RequestBody LehuoTeam team) {
        // Updates the row by the body's id and returns the request body as received.
        lehuoTeamService.updateById(team);
        return Result.OK(team);
    }

    /**
     * 编辑
     *
     * @param lehuoTeam
     * @return
     */
    @AutoLog("球队-编辑")
    @ApiOperation(value = "球队-编辑", notes = "球队-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoTeam lehuoTeam) {
        // Updates the row by the body's id and returns only a success message.
        lehuoTeamService.updateById(lehuoTeam);
        return Result.OK("编辑成功!");
    }

    /**
     * 编辑加入条件
     *
     * @param lehuoTeam
     * @return
     */
    @AutoLog("球队-编辑")
    @ApiOperation(value = "球队-编辑", notes = "球队-编辑")
    @PostMapping(value = "/editJoinCondition")
    public Result<?> editJoinCondition(@RequestBody LehuoTeam lehuoTeam) {
        // The stored row is reloaded, only the join-condition fields are copied from the body, and
        // joinConditionFlag is set to YES, so any other fields in the body are ignored. An unknown
        // id returns an error.
        LehuoTeam team = lehuoTeamService.getById(lehuoTeam.getId());
        if (ObjectUtil.isNotEmpty(team)) {
            team.setJoinConditionFlag(CommonConstant.YES);
            team.setJoinFlag(lehuoTeam.getJoinFlag());
            team.setJoinConditionBike(lehuoTeam.getJoinConditionBike());
            team.setJoinConditionBikeAge(lehuoTeam.getJoinConditionBikeAge());
            team.setJoinConditionAge(lehuoTeam.getJoinConditionAge());
            team.setJoinConditionAgeMin(lehuoTeam.getJoinConditionAgeMin());
            team.setJoinConditionAgeMax(lehuoTeam.getJoinConditionAgeMax());
            team.setJoinConditionSex(lehuoTeam.getJoinConditionSex());
            team.setJoinConditionOther(lehuoTeam.getJoinConditionOther());
            team.setJoinConditionAreaCode(lehuoTeam.getJoinConditionAreaCode());

            lehuoTeamService.updateById(team);
            return Result.OK("编辑成功!");
        }

        return Result.error("数据不存在!");
    }

    /**
     * 字段值编辑
     *
     * @param jsonObject
     * @return
     */
    @RequestMapping(value = "/editField", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editField(@RequestBody JSONObject jsonObject) {
        Result<LehuoTeam> result = new Result<LehuoTeam>();
        try {
            if (ObjectUtil.isEmpty(jsonObject)) {
                return Result.error("参数错误");
            }

            // id, field and value must all be non-empty strings, and value is written to the
            // column as a string.
            String id = jsonObject.getString("id");
            String field = jsonObject.getString("field");
            String value = jsonObject.getString("value");
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(field) || StringUtils.isEmpty(value)) {
                return Result.error("参数错误");
            }

            // 驼峰转下划线
            StringBuilder sqlField = new StringBuilder();
            for (int i = 0; i < field.length(); ++i) {
                char ch = field.charAt(i);
                // 字段名只允许字母和数字，避免拼接到SQL中
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))) {
                    return Result.error("参数错误");
                }
                // An uppercase letter becomes '_' plus its lowercase form, because setting bit 32
                // maps 'A' through 'Z' onto 'a' through 'z'. For example, joinFlag becomes
                // join_flag: 'F' is 70, and 70 | 32 = 102, which is 'f'.
                if (ch >= 'A' && ch <= 'Z') {
                    sqlField.append('_');
                    ch |= 32;
                }
                sqlField.append(ch);
            }

            // Sets the one converted column on the row with the given id. The entity argument is
            // null, so only the wrapper's set clause is applied.
            UpdateWrapper<LehuoTeam> up = new UpdateWrapper<>();
            up.eq("id", id);
            up.set(sqlField.toString(), value);
            lehuoTeamService.update(null, up);
        } catch (Exception e) {
            // Exceptions are logged and reported by marking the same result object as a failure.
            // On success, result is returned as constructed, with no team in it.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("球队-通过id删除")
    @ApiOperation(value = "球队-通过id删除", notes = "球队-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes one team by id through the service's removeById.
        lehuoTeamService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog("球队-批量删除")
    @ApiOperation(value = "球队-批量删除", notes = "球队-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is a comma-separated list; "a,b" removes the teams with ids a and b.
        this.lehuoTeamService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog("球队-通过id查询")
    @ApiOperation(value = "球队-通过id查询", notes = "球队-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // Builds the full detail view of one team; an unknown id returns an error before any other
        // lookup.
        LehuoTeam lehuoTeam = lehuoTeamService.getById(id);
        if (lehuoTeam == null) {
            return Result.error("未找到对应数据");
        }

        // 区域名称
        if (StringUtils.isNotEmpty(lehuoTeam.getProvinceId())) {
            // The area lookups call getName directly on the returned area.
            lehuoTeam.setProvinceName(sysBaseAPI.getArea(lehuoTeam.getProvinceId()).getName());
        }
        if (StringUtils.isNotEmpty(lehuoTeam.getCityId())) {
            lehuoTeam.setCityName(sysBaseAPI.getArea(lehuoTeam.getCityId()).getName());
        }
        if (StringUtils.isNotEmpty(lehuoTeam.getDistrictId())) {
            lehuoTeam.setDistrictName(sysBaseAPI.getArea(lehuoTeam.getDistrictId()).getName());
        }

        // 球队领袖
        LehuoTeamUser leader = lehuoTeamService.getLeader(lehuoTeam.getId());
        if (ObjectUtil.isEmpty(leader)) {
            leader = new LehuoTeamUser();
        }
        lehuoTeam.setLeader(leader);

        // 球队管理员
        List<LehuoTeamUser> listTeamManager = lehuoTeamService.getListManager(lehuoTeam.getId());
        lehuoTeam.setManagers(listTeamManager);

        // 是否具备管理球队权限
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // managerFlag starts as NO and becomes YES for the leader, for a user whose workGroup is
        // "99", or for any listed manager; the loop stops at the first match.
        lehuoTeam.setManagerFlag(CommonConstant.NO);
        if (loginUser.getId().equals(leader.getUserId()) || "99".equals(loginUser.getWorkGroup())) {
            lehuoTeam.setManagerFlag(CommonConstant.YES);
        } else {
            // 遍历管理员查询
            if (ObjectUtil.isNotEmpty(listTeamManager) && listTeamManager.size() > 0) {
                for (LehuoTeamUser lehuoTeamUser : listTeamManager) {
                    if (lehuoTeamUser.getUserId().equals(loginUser.getId())) {
                        lehuoTeam.setManagerFlag(CommonConstant.YES);
                        break;
                    }
                }
            }
        }

        // 当前查看人，是否为球队成员
        LambdaQueryWrapper<LehuoTeamUser> wrapperTeamUser = new LambdaQueryWrapper();
        // Any team-user row for this user counts, with no delFlag or status filter, and membership
        // sets the in-team, upload and delete flags together.
        wrapperTeamUser.eq(LehuoTeamUser::getTeamId, id);
        wrapperTeamUser.eq(LehuoTeamUser::getUserId, loginUser.getId());
        Long count = lehuoTeamUserService.count(wrapperTeamUser);
        if (count != null && count > 0) {
            lehuoTeam.setLoginUserInTeamFlag(CommonConstant.YES);
            lehuoTeam.setAllowUploadFlag(CommonConstant.YES);
            lehuoTeam.setAllowDeleteFlag(CommonConstant.YES);
        } else {
            lehuoTeam.setLoginUserInTeamFlag(CommonConstant.NO);
            lehuoTeam.setAllowUploadFlag(CommonConstant.NO);
            lehuoTeam.setAllowDeleteFlag(CommonConstant.NO);
        }

        // 加入条件，区域
        if (StringUtils.isNotEmpty(lehuoTeam.getJoinConditionAreaCode())) {
            // The join-condition area name is set only when the lookup returns an area.
            SysAreaModel sysArea = sysBaseAPI.getArea(lehuoTeam.getJoinConditionAreaCode());
            if (ObjectUtil.isNotEmpty(sysArea)) {
                lehuoTeam.setJoinConditionAreaName(sysArea.getName());
            }
        }

        // 球队成员数量
        LambdaQueryWrapper<LehuoTeamUser> wrapperTeamUserForCount = new LambdaQueryWrapper();
        wrapperTeamUserForCount.eq(LehuoTeamUser::getTeamId, lehuoTeam.getId());
        // This member count filters on status TEAM_STATUS_NORMAL, while the list endpoints count
        // rows with delFlag NO, so the two figures can differ.
        wrapperTeamUserForCount.eq(LehuoTeamUser::getStatus, LehuoConstant.TEAM_STATUS_NORMAL);
        Number countTeamUser = lehuoTeamUserService.count(wrapperTeamUserForCount);

        // 球队粉丝数量
        LambdaQueryWrapper<LehuoTeamFans> wrapperTeamFans = new LambdaQueryWrapper();
        wrapperTeamFans.eq(LehuoTeamFans::getTeamId, lehuoTeam.getId());
        Number countTeamFans = lehuoTeamFansService.count(wrapperTeamFans);

        // 动态数量
        LambdaQueryWrapper<LehuoMoment> wrapperMoment = new LambdaQueryWrapper();
        wrapperMoment.eq(LehuoMoment::getTeamId, lehuoTeam.getId());
        Number countMoment = lehuoMomentService.count(wrapperMoment);

        // 点赞数量
        QueryWrapper<LehuoMoment> momentWrapper = new QueryWrapper<>();
        // The favorite total is the SQL sum of the favorite column over the team's moments. It is
        // read back from the result map under the favorite alias, and countFavorite keeps 0 when
        // the map is empty.
        momentWrapper.select("sum(favorite) as favorite ");
        momentWrapper.eq("team_id", lehuoTeam.getId());
        Map<String, Object> moment = lehuoMomentService.getMap(momentWrapper);
        Integer countFavorite = 0;
        if (ObjectUtil.isNotEmpty(moment)) {
            countFavorite = Convert.toInt(moment.get("favorite"));
        }

        // 活动数量，固定为0
        Integer countParty = 0;

        // All totals are written at the end, so the response always carries member, fan, moment,
        // favorite and activity counts.
        lehuoTeam.setCountMember(countTeamUser.intValue());
        lehuoTeam.setCountFans(countTeamFans.intValue());
        lehuoTeam.setCountMoment(countMoment.intValue());
        lehuoTeam.setCountFavorite(countFavorite);
        lehuoTeam.setCountParty(countParty);
        return Result.OK(lehuoTeam);
    }

    /**
     * 退出球队
     *
     * @param lehuoTeamUser
     * @return
     */
    @AutoLog("球队-退出球队")
    @ApiOperation(value = "球队-退出球队", notes = "球队-退出球队")
    @PostMapping(value = "/quit")
    public Result<?> quit(@RequestBody LehuoTeamUser lehuoTeamUser) {
        // Both teamId and userId are required; userId names the member to remove, who need not be
        // the caller.
        String teamId = lehuoTeamUser.getTeamId();
        String userId = lehuoTeamUser.getUserId();
        if (StringUtils.isEmpty(teamId) || StringUtils.isEmpty(userId)) {
            return Result.error("参数错误");
        }

        // 仅本人、球队领袖或管理员可操作
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Callers may remove themselves. They may remove anyone if their workGroup is "99" or if
        // checkIsManager confirms them as a manager of this team.
        if (!loginUser.getId().equals(userId) && !"99".equals(loginUser.getWorkGroup())
                && !lehuoTeamService.checkIsManager(teamId, loginUser.getId())) {
            return Result.error("无权限操作");
        }

        // 删除成员成功后返回最新球队信息
        String result = lehuoTeamUserService.deleteTeamUser(teamId, userId);
        // deleteTeamUser reports success with the string "success"; any other string is passed
        // back unchanged as the error message.
        if (result.equals("success")) {
            return queryById(teamId);
        }
        return Result.error(result);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoTeam
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTeam lehuoTeam) {
        // Export is handled by the base controller for LehuoTeam rows under the title 球队, filtered
        // by the request and the bound team.
        return super.exportXls(request, lehuoTeam, LehuoTeam.class, "球队");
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
        // Import is handled by the base controller, which reads LehuoTeam rows from the uploaded
        // Excel data.
        return super.importExcel(request, response, LehuoTeam.class);
    }

}
