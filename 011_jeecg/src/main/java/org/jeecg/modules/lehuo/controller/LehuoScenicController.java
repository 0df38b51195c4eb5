/*
 * Serves the REST endpoints under /lehuo/scenic for scenic entries, routes and camps, built on the
 * paging, export and CRUD helpers of JeecgController. The list endpoints build a MyBatis-Plus
 * QueryWrapper from the bound entity and request parameters, then add fixed channel and
 * publish-flag conditions, and some also add a keyword filter. When the caller sends coordinates,
 * each page record gets a fromMe distance measured to the first row of its location table. The
 * listNear* endpoints instead ask LBSUtil for nearby points from a Redis geo key, map each point
 * to its owning scenic through a cached location list and page that list in memory. queryById
 * assembles the detail view: guides, contents, anchors, the line flag, twins, scores and locations
 * with distances. importExcel turns spreadsheet rows into entities and saves them one at a time
 * through the service.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.vo.LocationVo;
import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicContent;
import org.jeecg.modules.lehuo.entity.LehuoScenicGuide;
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.entity.LehuoScenicScore;
import org.jeecg.modules.lehuo.service.ILehuoScenicContentService;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
import org.jeecg.modules.lehuo.service.ILehuoScenicScoreService;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
import org.jeecg.modules.lehuo.vo.LehuoScenicForImportVo;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 景点、路线
 */
@Api(tags = "景点、路线")
@RestController
@RequestMapping("/lehuo/scenic")
public class LehuoScenicController extends JeecgController<LehuoScenic, ILehuoScenicService> {
    /**
     * Used only by importExcel, to log the elapsed import time and any exception raised while
     * reading the file.
     */
    private static final Logger log = LoggerFactory.getLogger(org.jeecg.modules.lehuo.controller.LehuoScenicController.class);
    /**
     * Main entity service: plain paging and getById, plus the service methods add, edit, get,
     * putScores and listByTwins that this controller relies on.
     */
    @Autowired
    private ILehuoScenicService lehuoScenicService;

    @Autowired
    private ILehuoScenicContentService lehuoScenicContentService;

    /**
     * Reads location rows, each holding a scenicId, a sort value and coordinates; the list
     * endpoints use them for distances and queryById returns them in order.
     */
    @Autowired
    private ILehuoScenicLocationService lehuoScenicLocationService;

    /**
     * Supplies the score rows that queryById attaches to the detail view through listByScenicId.
     */
    @Autowired
    private ILehuoScenicScoreService lehuoScenicScoreService;

    /**
     * Used by the /list endpoint to read the "channel" dictionary so each record can carry a
     * readable channel name.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * 引入LBS助手服务类
     */
    @Autowired
    LBSUtil lbsUtil;

    /**
     * 引入redis
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 露营地-分页列表查询
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("露营地 - 分页列表查询 ")
    @ApiOperation(value = "露营地 - 分页列表查询 ", notes = "露营地 - 分页列表查询 ")
    @GetMapping(value = "/listCamp")
    public Result<?> queryPageListCamp(LehuoScenic lehuoScenic,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest req) {
        // 1. 初始化查询构造器
        BigDecimal userLat = lehuoScenic.getLatitude();
        BigDecimal userLng = lehuoScenic.getLongitude();
        // The user's position is kept in local variables and then cleared on the entity, so
        // initQueryWrapper does not turn it into equality conditions on the latitude and longitude
        // columns.
        lehuoScenic.setLatitude(null);
        lehuoScenic.setLongitude(null);
        String keywords = req.getParameter("keywords");
        // Conditions built from the entity and the parameter map come first, then the fixed camp
        // channel and published-only filters are added on top of them.
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        // Highest score first, so the page order is decided in SQL before any distance is
        // attached.
        queryWrapper.orderByDesc("score");
        queryWrapper.eq("channel", CommonConstant.SCENIC_TYPE_CAMP);
        queryWrapper.eq("publish_flag", CommonConstant.YES);

        // The and() wrapper puts "title like OR tags like" inside parentheses, so the OR cannot
        // bypass the channel and publish_flag conditions.
        if (StringUtils.isNotEmpty(keywords)) {
            queryWrapper.and((querys -> {
                querys.like("title", keywords);
                querys.or().like("tags", keywords);
            }));
        }
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 支持无优化的count版本
        page.setOptimizeCountSql(false);
        // 4. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);
        // 5. 更新距离字段
        if (userLat != null && userLng != null) {
            List<LehuoScenic> records = pageList.getRecords();
            if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
                List<String> listScenicId = records.stream().map(LehuoScenic::getId).collect(Collectors.toList());
                // 5.1 查询位置坐标列表，按景点分组
                LambdaQueryWrapper<LehuoScenicLocation> wrapperLocation = new LambdaQueryWrapper<>();
                // The wrapper has no conditions, so this reads every location row; grouping the
                // rows by scenicId then lets each record on the page look up its own points.
                List<LehuoScenicLocation> listLocation = lehuoScenicLocationService.list(wrapperLocation);
                // A scenic with no location rows gets no map entry, so its fromMe stays unset.
                Map<String, List<LehuoScenicLocation>> mapScenicLocation = listLocation.stream().collect(Collectors.groupingBy(LehuoScenicLocation::getScenicId));
                for (LehuoScenic record : records) {
                    List<LehuoScenicLocation> scenicLocations = mapScenicLocation.get(record.getId());
                    if (ObjectUtil.isNotEmpty(scenicLocations) && scenicLocations.size() > 0) {
                        // 5.2 按第一个位置点计算距离（公里）
                        LehuoScenicLocation loc = scenicLocations.get(0);
                        // The first row of the group is used as the scenic's position, and its
                        // coordinates are converted to doubles for calDistance.
                        Integer distance = lbsUtil.calDistance(
                                Convert.toDouble(userLat), Convert.toDouble(userLng), Convert.toDouble(loc.getLatitude()), Convert.toDouble(loc.getLongitude())
                        );
                        // Dividing by 1000.0 gives a double with the unit the step comment names,
                        // e.g. a calDistance result of 2500 becomes 2.5.
                        record.setFromMe(Convert.toDouble(distance / 1000.0));
                    }
                }
            }
        }
        return Result.OK(pageList);
    }

    /**
     * Returns nearby camps when both coordinates are present and no keywords are sent; any other
     * request falls back to queryPageListCamp, which uses the same pageNo and pageSize but pages
     * through SQL.
     */
    @RequestMapping(value = "/listNearCamp", method = RequestMethod.GET)
    public Result<?> listNearCamp(String longitude, String latitude, LehuoScenic scenic,
                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                  @RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize,
                                  HttpServletRequest req) {


        // 1. 无经纬信息，走常规模式
        if (StringUtils.isEmpty(longitude) || StringUtils.isEmpty(latitude)) {
            // Without coordinates the geo lookup has nothing to measure from, so the SQL listing
            // handles the request.
            return queryPageListCamp(scenic, pageNo, pageSize, req);
        }

        // 2. 带了关键词，走常规模式
        String keywords = req.getParameter("keywords");
        if (StringUtils.isNotEmpty(keywords)) {
            // The Redis geo query has no text search, so keyword requests go to the SQL listing,
            // which applies the title and tags filter.
            return queryPageListCamp(scenic, pageNo, pageSize, req);
        }

        // 3. 最后走 REDIS 里的空间距离查询
        Result<IPage<?>> result = new Result<IPage<?>>();
        // Parses the raw strings; a value that is not numeric throws NumberFormatException here,
        // before Redis is queried.
        Double lon = new Double(longitude);
        Double lat = new Double(latitude);
        // Asks for points stored under the camp geo key within the 5000.0 radius; each LocationVo
        // key is matched below against location ids.
        List<LocationVo> listData = lbsUtil.listNearData("LOCATION_GEO_REDIS_KEY_SCENIC_CAMP", 5000.0, lon, lat);

        if (ObjectUtil.isNotEmpty(listData) && listData.size() > 0) {
            List<LocationVo> listNewData = new ArrayList<>();
            // The cached list of location rows under this key maps each location id to the scenic
            // that owns it.
            List<LehuoScenicLocation> listCacheLocation = (List<LehuoScenicLocation>) redisUtil.get("REDIS_KEY_SCENIC_LOCATION_MAPPING");
            // Indexes the cached rows by location id so each geo hit can be resolved in one
            // lookup.
            Map<String, LehuoScenicLocation> mapLocationMapping = listCacheLocation.stream().collect(Collectors.toMap(LehuoScenicLocation::getId, location -> location));
            for (LocationVo obj : listData) {
                LehuoScenicLocation loc = mapLocationMapping.get(obj.getKey());
                if (ObjectUtil.isNotEmpty(loc)) {
                    // ====================================
                    //  考虑到一条线路多个提点，一个主体只要取一次就可以了
                    // ====================================
                    // 1. 设置父级主体 ID 为位置点所属景点 ID
                    obj.setFatherId(loc.getScenicId());
                    // 2. 看同一个主体在集合中是否已经存在，如果存在的话，不用再取同样的了
                    Boolean exist = listNewData.stream().anyMatch(existing -> Objects.equals(existing.getFatherId(), loc.getScenicId()));
                    // 3. 如果不存在的话，就要来一条
                    if (!exist) {
                        // Only the first hit for each scenic is kept; e.g. if route A returns
                        // points p1 and p2 in that order, only p1 enters the list with its
                        // distance.
                        listNewData.add(obj);
                    }
                }
            }


            // In-memory paging over the deduplicated list, e.g. pageNo 2 with pageSize 20 gives
            // indexes 20 to 39.
            Integer startIndex = (pageNo - 1) * pageSize;
            Integer endIndex = pageNo * pageSize - 1;
            // 如果取到尾数，就取到头
            if ((listNewData.size() - 1) < endIndex) {
                // Clamps the end to the last index; with 25 entries, page 2 covers 20 to 24 and
                // page 3 becomes 40 to 24, so the loop does not run and the page is empty.
                endIndex = listNewData.size() - 1;
            }
            List<LehuoScenic> listCamp = new ArrayList<>();

            for (Integer i = startIndex; i <= endIndex; i++) {
                LocationVo item = listNewData.get(i);
                // Each entry costs one database read; missing or unpublished scenics are dropped,
                // so a page can hold fewer than pageSize records.
                LehuoScenic lehuoScenic = lehuoScenicService.getById(item.getFatherId());
                if (ObjectUtil.isNotEmpty(lehuoScenic) && CommonConstant.YES.equals(lehuoScenic.getPublishFlag())) {
                    // The distance from the geo result is copied as is, with no division by 1000
                    // as in the SQL listings.
                    lehuoScenic.setFromMe(item.getDistance());
                    listCamp.add(lehuoScenic);
                }
            }
            // Only the records are set on this Page; total, size and current keep their defaults.
            IPage<LehuoScenic> pageList = new Page<>();
            pageList.setRecords(listCamp);
            result.setSuccess(true);
            result.setResult(pageList);

        } else {
            // No geo hits still counts as success, with an empty page.
            result.setSuccess(true);
            result.setResult(new Page<>());
        }
        return result;
    }

    /**
     * 骑行路线-分页列表查询
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("骑行路线 - 分页列表查询 ")
    @ApiOperation(value = "骑行路线 - 分页列表查询 ", notes = "骑行路线 - 分页列表查询 ")
    @GetMapping(value = "/listBike")
    public Result<?> queryPageListBike(LehuoScenic lehuoScenic,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest req) {

        // 1. 初始化查询构造器
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        // Bike routes use a fixed channel and published-only filter, with no keyword handling, no
        // score ordering and no distances.
        queryWrapper.eq("channel", CommonConstant.SCENIC_TYPE_LINE_BIKE);
        queryWrapper.eq("publish_flag", CommonConstant.YES);
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 支持无优化的count版本
        page.setOptimizeCountSql(false);
        // 4. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 逛嗨
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("逛嗨 - 分页列表查询 ")
    @ApiOperation(value = "逛嗨 - 分页列表查询 ", notes = "逛嗨 - 分页列表查询 ")
    @GetMapping(value = "/listHappy")
    public Result<?> queryPageListHappy(LehuoScenic lehuoScenic,
                                        @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                        @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                        HttpServletRequest req) {

        // 1. 初始化查询构造器
        BigDecimal userLat = lehuoScenic.getLatitude();
        BigDecimal userLng = lehuoScenic.getLongitude();
        lehuoScenic.setLatitude(null);
        lehuoScenic.setLongitude(null);
        String keywords = req.getParameter("keywords");
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        queryWrapper.orderByDesc("score");
        // Uses "at least 102" instead of a single channel value, so every channel from 102 upward
        // is included.
        queryWrapper.ge("channel", 102);
        queryWrapper.eq("publish_flag", CommonConstant.YES);
        if (StringUtils.isNotEmpty(keywords)) {
            queryWrapper.and((querys -> {
                querys.like("title", keywords);
                querys.or().like("tags", keywords);
            }));
        }
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 支持无优化的count版本
        page.setOptimizeCountSql(false);
        // 4. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);
        // 5. 更新距离字段
        if (userLat != null && userLng != null) {
            List<LehuoScenic> records = pageList.getRecords();
            if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
                List<String> listScenicId = records.stream().map(LehuoScenic::getId).collect(Collectors.toList());
                // 5.1 查询位置坐标列表，按景点分组
                LambdaQueryWrapper<LehuoScenicLocation> wrapperLocation = new LambdaQueryWrapper<>();
                List<LehuoScenicLocation> listLocation = lehuoScenicLocationService.list(wrapperLocation);
                Map<String, List<LehuoScenicLocation>> mapScenicLocation = listLocation.stream().collect(Collectors.groupingBy(LehuoScenicLocation::getScenicId));
                for (LehuoScenic record : records) {
                    List<LehuoScenicLocation> scenicLocations = mapScenicLocation.get(record.getId());
                    if (ObjectUtil.isNotEmpty(scenicLocations) && scenicLocations.size() > 0) {
                        // 5.2 按第一个位置点计算距离（公里）
                        LehuoScenicLocation loc = scenicLocations.get(0);
                        // Location rows without coordinates are skipped, so those records keep
                        // fromMe unset.
                        if (loc.getLatitude() != null && loc.getLongitude() != null) {
                            Integer distance = lbsUtil.calDistance(
                                    Convert.toDouble(userLat), Convert.toDouble(userLng), Convert.toDouble(loc.getLatitude()), Convert.toDouble(loc.getLongitude())
                            );
                            record.setFromMe(Convert.toDouble(distance / 1000.0));
                        }
                    }
                }
            }
        }
        return Result.OK(pageList);
    }

    /**
     * Same flow as listNearCamp, but it reads the happy geo key and falls back to
     * queryPageListHappy.
     */
    @RequestMapping(value = "/listNearHappy", method = RequestMethod.GET)
    public Result<?> listNearHappy(String longitude, String latitude, LehuoScenic scenic,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize,
                                   HttpServletRequest req) {


        // 1. 无经纬信息，走常规模式
        if (StringUtils.isEmpty(longitude) || StringUtils.isEmpty(latitude)) {
            return queryPageListHappy(scenic, pageNo, pageSize, req);
        }

        // 2. 带了关键词，走常规模式
        String keywords = req.getParameter("keywords");
        if (StringUtils.isNotEmpty(keywords)) {
            return queryPageListHappy(scenic, pageNo, pageSize, req);
        }

        // 3. 最后走 REDIS 里的空间距离查询
        Result<IPage<?>> result = new Result<IPage<?>>();
        Double lon = new Double(longitude);
        Double lat = new Double(latitude);
        // Only the Redis key differs from the camp version; dedup, paging and publish filtering
        // below follow the same steps.
        List<LocationVo> listData = lbsUtil.listNearData("LOCATION_GEO_REDIS_KEY_SCENIC_HAPPY", 5000.0, lon, lat);

        if (ObjectUtil.isNotEmpty(listData) && listData.size() > 0) {
            List<LocationVo> listNewData = new ArrayList<>();
            List<LehuoScenicLocation> listCacheLocation = (List<LehuoScenicLocation>) redisUtil.get("REDIS_KEY_SCENIC_LOCATION_MAPPING");
            Map<String, LehuoScenicLocation> mapLocationMapping = listCacheLocation.stream().collect(Collectors.toMap(LehuoScenicLocation::getId, location -> location));
            for (LocationVo obj : listData) {
                LehuoScenicLocation loc = mapLocationMapping.get(obj.getKey());
                if (ObjectUtil.isNotEmpty(loc)) {
                    // ====================================
                    //  考虑到一条线路多个提点，一个主体只要取一次就可以了
                    // ====================================
                    // 1. 设置父级主体 ID 为位置点所属景点 ID
                    obj.setFatherId(loc.getScenicId());
                    // 2. 看同一个主体在集合中是否已经存在，如果存在的话，不用再取同样的了
                    Boolean exist = listNewData.stream().anyMatch(existing -> Objects.equals(existing.getFatherId(), loc.getScenicId()));
                    // 3. 如果不存在的话，就要来一条
                    if (!exist) {
                        listNewData.add(obj);
                    }
                }
            }


            // Same index arithmetic as the camp listing: with 7 entries and pageSize 20, page 1
            // runs from 0 to 6.
            Integer startIndex = (pageNo - 1) * pageSize;
            Integer endIndex = pageNo * pageSize - 1;
            // 如果取到尾数，就取到头
            if ((listNewData.size() - 1) < endIndex) {
                endIndex = listNewData.size() - 1;
            }
            List<LehuoScenic> listHappy = new ArrayList<>();

            for (Integer i = startIndex; i <= endIndex; i++) {
                LocationVo item = listNewData.get(i);
                LehuoScenic lehuoScenic = lehuoScenicService.getById(item.getFatherId());
                if (ObjectUtil.isNotEmpty(lehuoScenic) && CommonConstant.YES.equals(lehuoScenic.getPublishFlag())) {
                    lehuoScenic.setFromMe(item.getDistance());
                    listHappy.add(lehuoScenic);
                }
            }
            IPage<LehuoScenic> pageList = new Page<>();
            pageList.setRecords(listHappy);
            result.setSuccess(true);
            result.setResult(pageList);

        } else {
            result.setSuccess(true);
            result.setResult(new Page<>());
        }
        return result;
    }


    /**
     * 旅游景点-分页列表查询
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("旅游景点 - 分页列表查询 ")
    @ApiOperation(value = "旅游景点 - 分页列表查询 ", notes = "旅游景点 - 分页列表查询 ")
    @GetMapping(value = "/listAddingScenic")
    public Result<?> queryPageListAddingScenic(LehuoScenic lehuoScenic,
                                               @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                               HttpServletRequest req) {
        // 1. 初始化查询构造器
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        // The Shiro subject's principal is the logged-in user, so this endpoint lists only entries
        // that user created and has not published.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        queryWrapper.eq("create_by", loginUser.getId());
        // Only unpublished rows match; published entries belong to the other listings.
        queryWrapper.eq("publish_flag", CommonConstant.NO);
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 支持无优化的count版本
        page.setOptimizeCountSql(false);
        // 4. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);
        return Result.OK(pageList);
    }


    /**
     * 旅游景点-分页列表查询
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("旅游景点 - 分页列表查询 ")
    @ApiOperation(value = "旅游景点 - 分页列表查询 ", notes = "旅游景点 - 分页列表查询 ")
    @GetMapping(value = "/listScenic")
    public Result<?> queryPageListScenic(LehuoScenic lehuoScenic,
                                         @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                         @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                         HttpServletRequest req) {
        // 1. 初始化查询构造器
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        // Scenic spots use a fixed channel and published-only filter, with no keyword or distance
        // step.
        queryWrapper.eq("channel", CommonConstant.SCENIC_TYPE_SCENIC);
        queryWrapper.eq("publish_flag", CommonConstant.YES);
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 支持无优化的count版本
        page.setOptimizeCountSql(false);
        // 4. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 按频道查询 - publish_flag in (1,2)
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("按频道查询 - publish_flag in (1,2) ")
    @ApiOperation(value = "按频道查询 - publish_flag in (1,2) ", notes = "按频道查询 - publish_flag in (1,2) ")
    @GetMapping(value = "/listByChannel")
    public Result<?> queryPageListByChannel(LehuoScenic lehuoScenic,
                                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                            HttpServletRequest req) {
        // 1. 初始化查询构造器
        BigDecimal userLat = lehuoScenic.getLatitude();
        BigDecimal userLng = lehuoScenic.getLongitude();
        lehuoScenic.setLatitude(null);
        lehuoScenic.setLongitude(null);
        String keywords = req.getParameter("keywords");
        String channel = req.getParameter("channel");
        // Concatenating with "" turns a missing parameter into the text "null"; removing double
        // quotes turns a quoted value such as "\"101\"" into 101.
        channel = (channel + "").replace("\"", "");
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        queryWrapper.orderByDesc("score");
        // Ties on score are broken by publish_flag, then creation time, then title, all ascending.
        queryWrapper.orderByAsc("publish_flag");
        queryWrapper.orderByAsc("create_time");
        queryWrapper.orderByAsc("title");
        queryWrapper.eq("channel", channel);
        // Unlike the other listings, this accepts both publish_flag values 1 and 2 instead of one
        // constant.
        queryWrapper.in("publish_flag", Arrays.asList(1, 2));
        // 模糊查询条件
        if (StringUtils.isNotEmpty(keywords)) {
            queryWrapper.and((querys -> {
                querys.like("title", keywords);
                querys.or().like("tags", keywords);
            }));
        }
        // 2. 分页参数构造
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        // 3. 执行查询
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);

        // 4. 更新距离字段
        if (userLat != null && userLng != null) {
            List<LehuoScenic> records = pageList.getRecords();
            if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
                // 4.1 查询位置坐标列表，按景点分组
                LambdaQueryWrapper<LehuoScenicLocation> wrapperLocation = new LambdaQueryWrapper<>();
                List<LehuoScenicLocation> listLocation = lehuoScenicLocationService.list(wrapperLocation);
                Map<String, List<LehuoScenicLocation>> mapScenicLocation = listLocation.stream().collect(Collectors.groupingBy(LehuoScenicLocation::getScenicId));
                for (LehuoScenic record : records) {
                    List<LehuoScenicLocation> scenicLocations = mapScenicLocation.get(record.getId());
                    if (ObjectUtil.isNotEmpty(scenicLocations) && scenicLocations.size() > 0) {
                        // 4.2 按第一个位置点计算距离（公里）
                        LehuoScenicLocation loc = scenicLocations.get(0);
                        if (loc.getLatitude() != null && loc.getLongitude() != null) {
                            Integer distance = lbsUtil.calDistance(
                                    Convert.toDouble(userLat), Convert.toDouble(userLng), Convert.toDouble(loc.getLatitude()), Convert.toDouble(loc.getLongitude())
                            );
                            record.setFromMe(Convert.toDouble(distance / 1000.0));
                        }
                    }
                }
            }
        }
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param lehuoScenic
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("景点、路线-分页列表查询")
    @ApiOperation(value = "景点、路线-分页列表查询", notes = "景点、路线-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoScenic lehuoScenic,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The title is taken off the entity so it becomes a LIKE match instead of the equality
        // condition the generator would build.
        String title = lehuoScenic.getTitle();
        lehuoScenic.setTitle(null);
        QueryWrapper<LehuoScenic> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenic, req.getParameterMap());
        if (StringUtils.isNotEmpty(title)) {
            queryWrapper.like("title", title);
        }
        Page<LehuoScenic> page = new Page(pageNo, pageSize);
        IPage<LehuoScenic> pageList = lehuoScenicService.page(page, queryWrapper);

        List<LehuoScenic> records = pageList.getRecords();
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            // Dictionary values are strings; the map keyed by value is looked up with the channel
            // number turned into text, and a channel with no item gets a null channelName.
            List<DictModel> channels = sysBaseAPI.getDictItems("channel");
            Map<String, DictModel> mapChannels = channels.stream().collect(Collectors.toMap(DictModel::getValue, dict -> dict));
            for (LehuoScenic record : records) {
                // 字典值为字符串，频道为数字，需转换后再匹配
                record.setChannelName(mapChannels.get(String.valueOf(record.getChannel())));
            }
        }
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoScenic
     * @return
     */
    @AutoLog("景点、路线-添加")
    @ApiOperation(value = "景点、路线-添加", notes = "景点、路线-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoScenic lehuoScenic) {
        // Saving goes through the service's add rather than plain save; the same object is
        // returned so the caller sees any fields the service filled in.
        lehuoScenicService.add(lehuoScenic);
        return Result.OK(lehuoScenic);
    }

    /**
     * 编辑
     *
     * @param lehuoScenic
     * @return
     */
    @AutoLog("景点、路线-编辑")
    @ApiOperation(value = "景点、路线-编辑", notes = "景点、路线-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoScenic lehuoScenic) {
        // Uses the service's edit, while putImage and editField call updateById directly.
        lehuoScenicService.edit(lehuoScenic);
        return Result.OK(lehuoScenic);
    }

    /**
     * 编辑
     *
     * @param lehuoScenic
     * @return
     */
    @AutoLog("景点、路线-编辑")
    @ApiOperation(value = "景点、路线-编辑", notes = "景点、路线-编辑")
    @PutMapping(value = "/putImage")
    public Result<?> putImage(@RequestBody LehuoScenic lehuoScenic) {
        // Writes through updateById without the extra work that edit performs.
        lehuoScenicService.updateById(lehuoScenic);
        return Result.OK(lehuoScenic);
    }
    /**
     * 编辑
     *
     * @param lehuoScenic
     * @return
     */
    @AutoLog("景点、路线-编辑")
    @ApiOperation(value = "景点、路线-编辑", notes = "景点、路线-编辑")
    @PutMapping(value = "/editField")
    public Result<?> editField(@RequestBody LehuoScenic lehuoScenic) {
        // Same direct updateById path as putImage, exposed under a separate route.
        lehuoScenicService.updateById(lehuoScenic);
        return Result.OK(lehuoScenic);
    }

    /**
     * 修改分数
     *
     * @param lehuoScenic
     * @return
     */
    @AutoLog("修改分数")
    @ApiOperation(value = "修改分数", notes = "修改分数")
    @PutMapping(value = "/putScores")
    public Result<?> putScores(@RequestBody LehuoScenic lehuoScenic) {
        // Score changes have their own service method and do not go through edit.
        lehuoScenicService.putScores(lehuoScenic);
        return Result.OK(lehuoScenic);
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("景点、路线-通过id删除")
    @ApiOperation(value = "景点、路线-通过id删除", notes = "景点、路线-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Deletes only the main row by id; any effect on location or content rows depends on the
        // service.
        lehuoScenicService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog("景点、路线-批量删除")
    @ApiOperation(value = "景点、路线-批量删除", notes = "景点、路线-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are separated by commas, e.g. "a,b,c" becomes three ids removed in one call.
        this.lehuoScenicService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id ID
     * @param lat
     * @param lon
     * @return
     */
    @AutoLog("景点、路线-通过id查询")
    @ApiOperation(value = "景点、路线-通过id查询", notes = "景点、路线-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id,
                               @RequestParam(name = "lat", required = false) BigDecimal lat,
                               @RequestParam(name = "lon", required = false) BigDecimal lon) {
        // get(id) returns the entity with its guides and contents lists, which the steps below
        // enrich; a null result ends the request with an error.
        LehuoScenic lehuoScenic = lehuoScenicService.get(id);
        if (lehuoScenic == null) {
            return Result.error("未找到对应数据");
        }

        // The anchor lists are built only inside this branch, so a request without both lat and
        // lon gets no anchorGuides or anchorContents set here.
        if (lat != null && lon != null) {
            // 计算距离大小
            List<LehuoScenicGuide> guides = lehuoScenic.getGuides();
            if (ObjectUtil.isNotEmpty(guides) && guides.size() > 0) {
                List<LehuoScenicGuide> anchorGuides = new ArrayList<LehuoScenicGuide>();
                for (LehuoScenicGuide guide : guides) {
                    // Only guides of the location content type get a distance, and only when their
                    // location has both coordinates.
                    if (CommonConstant.SCENIC_CONTENT_TYPE_LOCATION.equals(guide.getType())) {
                        // 如果是定位类型，就要计算它的距离信息
                        LehuoScenicLocation location = guide.getLocation();
                        if (ObjectUtil.isNotEmpty(location) && location.getLatitude() != null && location.getLongitude() != null) {
                            // 计算距离
                            Integer distance = lbsUtil.calDistance(
                                    Convert.toDouble(lat), Convert.toDouble(lon), Convert.toDouble(location.getLatitude()), Convert.toDouble(location.getLongitude())
                            );
                            // The raw integer from calDistance is stored here, not divided by 1000
                            // as in the list endpoints.
                            location.setFromMe(distance);
                        }
                    }

                    // Anchor guides are collected in their original order; an empty anchorTitle
                    // falls back to the guide's title.
                    if (CommonConstant.YES.equals(guide.getAnchorFlag())) {
                        // 作为锚点的内容，如果没有输入名称的话，将标题自动填充
                        if (StringUtils.isEmpty(guide.getAnchorTitle())) {
                            guide.setAnchorTitle(guide.getTitle());
                        }
                        anchorGuides.add(guide);
                    }
                }
                // Set even when no guide is an anchor, in which case the list is empty.
                lehuoScenic.setAnchorGuides(anchorGuides);
            }

            // Contents get the same distance and anchor treatment as guides, into a separate
            // anchorContents list.
            List<LehuoScenicContent> contents = lehuoScenic.getContents();
            if (ObjectUtil.isNotEmpty(contents) && contents.size() > 0) {
                List<LehuoScenicContent> anchorContents = new ArrayList<LehuoScenicContent>();
                for (LehuoScenicContent content : contents) {
                    if (CommonConstant.SCENIC_CONTENT_TYPE_LOCATION.equals(content.getType())) {
                        // 如果是定位类型，就要计算它的距离信息
                        LehuoScenicLocation location = content.getLocation();
                        if (ObjectUtil.isNotEmpty(location) && location.getLatitude() != null && location.getLongitude() != null) {
                            // 计算距离
                            Integer distance = lbsUtil.calDistance(
                                    Convert.toDouble(lat), Convert.toDouble(lon), Convert.toDouble(location.getLatitude()), Convert.toDouble(location.getLongitude())
                            );
                            location.setFromMe(distance);
                        }
                    }

                    if (CommonConstant.YES.equals(content.getAnchorFlag())) {
                        // 作为锚点的内容，如果没有输入名称的话，将标题自动填充
                        if (StringUtils.isEmpty(content.getAnchorTitle())) {
                            content.setAnchorTitle(content.getTitle());
                        }
                        anchorContents.add(content);
                    }
                }
                lehuoScenic.setAnchorContents(anchorContents);
            }
        }


        // Channels 201, 202 and 203 mark the entry as a line; a null channel leaves lineFlag
        // untouched.
        if (ObjectUtil.isNotEmpty(lehuoScenic.getChannel())) {
            Integer channel = lehuoScenic.getChannel();
            if (channel.equals(201) || channel.equals(202) || channel.equals(203)) {
                lehuoScenic.setLineFlag(CommonConstant.YES);
            } else {
                lehuoScenic.setLineFlag(CommonConstant.NO);
            }
        }

        // 查询关联的孪生景点
        if (StringUtils.isNotEmpty(lehuoScenic.getTwins())) {
            // Twins are loaded only when the twins field is non-empty, through the service's
            // listByTwins.
            List<LehuoScenic> listTwinsScenic = lehuoScenicService.listByTwins(lehuoScenic.getTwins());
            lehuoScenic.setTwinsScenic(listTwinsScenic);
        }

        // Scores are attached on every request, whether or not coordinates are given.
        List<LehuoScenicScore> listScores = lehuoScenicScoreService.listByScenicId(lehuoScenic.getId());
        lehuoScenic.setScores(listScores);

        // 查询坐标列表
        LambdaQueryWrapper<LehuoScenicLocation> wrapperLine = new LambdaQueryWrapper<LehuoScenicLocation>();
        wrapperLine.eq(LehuoScenicLocation::getScenicId, lehuoScenic.getId());
        wrapperLine.orderByAsc(LehuoScenicLocation::getSort);
        // Locations are sorted by their sort field ascending, which sets the order the client
        // receives.
        List<LehuoScenicLocation> locations = lehuoScenicLocationService.list(wrapperLine);

        if (lat != null && lon != null) {
            // Each location with coordinates gets the raw integer distance; those without keep
            // fromMe unset.
            for (LehuoScenicLocation location : locations) {
                if (location.getLatitude() != null && location.getLongitude() != null) {
                    // 计算距离
                    Integer distance = lbsUtil.calDistance(
                            Convert.toDouble(lat), Convert.toDouble(lon), Convert.toDouble(location.getLatitude()), Convert.toDouble(location.getLongitude())
                    );
                    location.setFromMe(distance);
                }
            }
        }
        // Locations are attached whether or not distances were computed.
        lehuoScenic.setLocations(locations);
        return Result.OK(lehuoScenic);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoScenic
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoScenic lehuoScenic) {
        // Hands the bound entity and the sheet title to the base controller's export.
        return super.exportXls(request, lehuoScenic, LehuoScenic.class, "景点、路线");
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
        // The cast requires a multipart request; any other request type throws ClassCastException
        // here.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        // Each branch inside the loop returns, so only the first file in the map is read, and an
        // empty map falls through to the final error.
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // Two title rows and one header row come before the data rows in the sheet.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                // Each data row becomes a LehuoScenicForImportVo; any failure here or while saving
                // is caught below and returned as an error result.
                List<LehuoScenicForImportVo> listVo = ExcelImportUtil.importExcel(file.getInputStream(), LehuoScenicForImportVo.class, params);

                if (ObjectUtil.isNotEmpty(listVo) && listVo.size() > 0) {
                    long start = System.currentTimeMillis();
                    List<LehuoScenic> list = new ArrayList<>();
                    for (LehuoScenicForImportVo lehuoScenicForImportVo : listVo) {
                        LehuoScenic info = new LehuoScenic();
                        // Copies the properties whose names and types match; tags is a String on
                        // the row but a List on the entity, so it is set separately below.
                        BeanUtils.copyProperties(lehuoScenicForImportVo, info);
                        String tagsStr = lehuoScenicForImportVo.getTags();
                        if (ObjectUtil.isNotEmpty(tagsStr)) {
                            // Full-width commas are replaced first, so "A，B,C" splits into the
                            // three tags A, B and C.
                            tagsStr = tagsStr.replace("，", ",");
                            List<String> listTags = Arrays.asList(tagsStr.split(","));
                            info.setTags(listTags);
                        }
                        // Rows are saved one by one through add, so an exception on a later row
                        // leaves the earlier rows saved.
                        lehuoScenicService.add(info);
                        list.add(info);
                    }
                    log.info("消耗时间" + (System.currentTimeMillis() - start) + "毫秒");
                    // The reported count is the number of rows saved in this loop.
                    return Result.ok("文件导入成功！数据行数：" + list.size());
                } else {
                    return Result.ok("Excel没有数据！");
                }
            } catch (Exception e) {
                // The exception message is logged and returned to the caller as part of the error
                // text.
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                try {
                    // Closing is attempted in finally whatever the outcome; an IOException here is
                    // only printed.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request carries no files.
        return Result.error("文件导入失败！");
    }

}
