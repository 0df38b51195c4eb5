/*
 * REST endpoints for course records: a nearest-course lookup, a distance-paged listing, filtered
 * paging, and add, edit, delete, import and export. The two geo endpoints ask LBSUtil for entries
 * near the given coordinates under the key LOCATION_GEO_LEHUO_COURSE. They treat each entry's key
 * as a course id and load those rows through the course service. pageNear hands off to
 * queryPageList whenever a name search, a province filter or missing coordinates make a geo lookup
 * unusable. Add and edit both write the row first and then pass the same entity to syncToMall.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.common.vo.LocationVo;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.service.ILehuoCaddieService;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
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
 * @Description: 球场表
 */
@Api(tags = "球场表")
@RestController
@RequestMapping("/lehuo/course")
public class LehuoCourseController extends JeecgController<LehuoCourse, ILehuoCourseService> {
    private final static Logger log = LoggerFactory.getLogger(LehuoCourseController.class);

    @Autowired
    private ILehuoCourseService lehuoCourseService;

    @Autowired
    private ILehuoCourseFairwayService lehuoFairwayService;

    @Autowired
    private ILehuoCaddieService lehuoCaddieService;

    /**
     * Geo helper that both the nearest-course and near-paging endpoints query; each returned entry
     * pairs a course id (getKey) with a distance.
     */
    @Autowired
    private LBSUtil lbsUtil;


    @GetMapping(value = "/getNearestCourse")
    public Result<?> getNearestCourse(String longitude, String latitude) {
        // Both coordinates are required; either one blank returns an error before any lookup.
        if (StringUtils.isEmpty(longitude) || StringUtils.isEmpty(latitude)) {
            return Result.error("地点不能为空");
        }
        // Non-numeric text makes the Double constructor throw NumberFormatException, which is not
        // caught in this method.
        Double lon = new Double(longitude);
        Double lat = new Double(latitude);
        Double dis = 5000.00;
        // Passes 5000 as the dis argument; pageNear uses 2000 for the same key, so the two
        // endpoints search different bounds.
        List<LocationVo> listData = lbsUtil.listNearData("LOCATION_GEO_LEHUO_COURSE", dis, lon, lat);
        if (ObjectUtil.isNotEmpty(listData) &&
                listData.size() > 0) {
            // Only the first entry the lookup returns is used; the rest of the list is ignored.
            LocationVo item = listData.get(0);
            LehuoCourse course = lehuoCourseService.getById(item.getKey());
            // A geo entry whose id has no course row falls through to the "no course nearby"
            // error, not to the next entry.
            if (ObjectUtil.isNotEmpty(course)) {
                course.setDistance(item.getDistance());
                return Result.OK(course);
            }
        }
        return Result.error("附近没有球场");
    }


    @GetMapping(value = "/pageNear")
    public Result<?> pageNear(LehuoCourse lehuoCourse,
                              String longitude, String latitude, Integer caddieFlag,
                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                              HttpServletRequest req) {

        // A name search takes priority over geo paging and goes to queryPageList, which adds a
        // LIKE on the name column.
        String searchKey = req.getParameter("searchKey");
        if (StringUtils.isNotEmpty(searchKey)) {
            return queryPageList(lehuoCourse, pageNo, pageSize, req);
        }

        // A province filter also bypasses geo paging, so results come back in database order with
        // no distance set.
        if (StringUtils.isNotEmpty(lehuoCourse.getProvinceId())) {
            return queryPageList(lehuoCourse, pageNo, pageSize, req);
        }

        // Without both coordinates there is nothing to measure from, so plain filtered paging is
        // used.
        if (StringUtils.isEmpty(longitude) || StringUtils.isEmpty(latitude)) {
            return queryPageList(lehuoCourse, pageNo, pageSize, req);
        }


        Result<IPage<LehuoCourse>> result = new Result<>();

        Double lon = new Double(longitude);
        Double lat = new Double(latitude);
        Double dis = 2000.00;
        List<LocationVo> listData = lbsUtil.listNearData("LOCATION_GEO_LEHUO_COURSE", dis, lon, lat);
        if (ObjectUtil.isNotEmpty(listData) &&
                listData.size() > 0) {
            // Paging is done in memory over the full geo result. With pageNo 2 and pageSize 10,
            // startIndex is 10 and endIndex 19. With 15 results, endIndex is clamped to 14 and
            // five courses come back. With pageNo 3, startIndex is 20, past the clamped end, so
            // the loop adds nothing.
            Integer startIndex = (pageNo - 1) * pageSize;
            Integer endIndex = pageNo * pageSize - 1;
            if (listData.size() - 1 < endIndex) {
                endIndex = listData.size() - 1;
            }
            List<String> listCourseId = new ArrayList<>();
            // Keeps each id's distance so it can be copied onto the course rows, which the
            // database does not return with a distance.
            Map<String, Double> mapCourseDistance = new HashMap<>();
            for (Integer i = startIndex; i <= endIndex; i++) {
                LocationVo item = listData.get(i);
                listCourseId.add(item.getKey());
                mapCourseDistance.put(item.getKey(), item.getDistance());
            }

            lehuoCourseService.listByIds(listCourseId);
            List<LehuoCourse> listCourse = lehuoCourseService.listByIds(listCourseId);
            List<LoginUser> listCaddies = new ArrayList<>();
            // Caddies are loaded only when caddieFlag is exactly 1; null or any other value skips
            // the query and leaves every course without caddies.
            if (caddieFlag != null && caddieFlag == 1) {
                listCaddies = lehuoCaddieService.listCaddie(listCourseId);
            }

            for (LehuoCourse course : listCourse) {
                // Distance is looked up by the course id. Each course loaded here came from
                // listCourseId, so each id has an entry in the map.
                course.setDistance(mapCourseDistance.get(course.getId()));
                if (ObjectUtil.isNotEmpty(listCaddies) && listCaddies.size() > 0) {
                    for (LoginUser caddie : listCaddies) {
                        // A caddie is attached to every course on the page whose id getCompanys()
                        // contains, so one caddie can appear under several courses.
                        if (caddie.getCompanys().indexOf(course.getId()) > -1) {
                            // The caddie list is created lazily on the first match, so a course
                            // with no matching caddie keeps whatever getCaddies() held before.
                            if (ObjectUtil.isEmpty(course.getCaddies())) {
                                List<LoginUser> caddies = new ArrayList<>();
                                course.setCaddies(caddies);
                            }
                            course.getCaddies().add(caddie);
                        }
                    }
                }
            }
            // Sorting restores nearest-first order within this page only; the page slice itself
            // was already taken from the geo list in its returned order.
            Collections.sort(listCourse, (a, b) -> (a.getDistance().compareTo(b.getDistance())));

            IPage<LehuoCourse> pageList = new Page<>();
            pageList.setRecords(listCourse);
            // Total is the size of the whole geo result, not the page, so clients can work out the
            // page count.
            pageList.setTotal(listData.size());
            result.setSuccess(true);
            result.setResult(pageList);
            return result;
        }
        // No geo hits yields an empty page with success, not an error.
        return Result.OK(new Page<>());
    }

    /**
     * 分页列表查询
     *
     * @param lehuoCourse
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "球场表-分页列表查询")
    @ApiOperation(value = "球场表-分页列表查询", notes = "球场表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoCourse lehuoCourse,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {

        // Spring binds longitude and latitude request parameters onto the entity too. Clearing
        // them stops QueryGenerator from turning pageNear's coordinates into filter conditions.
        lehuoCourse.setLongitude(null);
        lehuoCourse.setLatitude(null);
        String searchKey = req.getParameter("searchKey");
        QueryWrapper<LehuoCourse> queryWrapper = QueryGenerator.initQueryWrapper(lehuoCourse, req.getParameterMap());
        if (StringUtils.isNotEmpty(searchKey)) {
            // searchKey is matched as a substring of name, on top of any filters QueryGenerator
            // built from the entity and parameters.
            queryWrapper.like("name", searchKey);
        }
        Page<LehuoCourse> page = new Page<LehuoCourse>(pageNo, pageSize);
        IPage<LehuoCourse> pageList = lehuoCourseService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @AutoLog(value = "球场表-依据ID查询")
    @ApiOperation(value = "球场表-依据ID查询", notes = "球场表-依据ID查询")
    @GetMapping(value = "/listByIds")
    public Result<?> listByIds(@RequestParam(name = "courseIds") String courseIds, HttpServletRequest req) {
        // A blank id list returns success with no data rather than querying.
        if (StringUtils.isEmpty(courseIds)) {
            return Result.OK();
        }
        // Ids are comma-separated and passed as-is, so surrounding spaces stay part of each id.
        List<LehuoCourse> list = lehuoCourseService.listByIds(Arrays.asList(courseIds.split(",")));
        return Result.OK(list);
    }


    /**
     * 分页列表查询
     *
     * @param lehuoCourse
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "球场表-分页列表查询")
    @ApiOperation(value = "球场表-分页列表查询", notes = "球场表-分页列表查询")
    @GetMapping(value = "/manage/page")
    public Result<?> queryPageListManager(LehuoCourse lehuoCourse,
                                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                          HttpServletRequest req) {

        // Unlike queryPageList, coordinates are not cleared here, so any bound longitude or
        // latitude acts as a filter.
        QueryWrapper<LehuoCourse> queryWrapper = QueryGenerator.initQueryWrapper(lehuoCourse, req.getParameterMap());
        Page<LehuoCourse> page = new Page<LehuoCourse>(pageNo, pageSize);
        IPage<LehuoCourse> pageList = lehuoCourseService.page(page, queryWrapper);
        List<LehuoCourse> list = pageList.getRecords();
        // Issues one fairway query per course on the page, ordered by seq, and attaches the result
        // to that course.
        list.forEach(item -> {
            LambdaQueryWrapper<LehuoCourseFairway> queryWrapper1 = new LambdaQueryWrapper<>();
            queryWrapper1.eq(LehuoCourseFairway::getCourseId, item.getId());
            queryWrapper1.orderByAsc(LehuoCourseFairway::getSeq);
            List<LehuoCourseFairway> fairways = lehuoFairwayService.list(queryWrapper1);
            item.setFairways(fairways);
        });
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoCourse
     * @return
     */
    @AutoLog(value = "球场表-添加")
    @ApiOperation(value = "球场表-添加", notes = "球场表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoCourse lehuoCourse) {
        // delFlag and status are forced on every add, overriding any values sent in the request
        // body.
        lehuoCourse.setDelFlag(CommonConstant.NO);
        lehuoCourse.setStatus(LehuoConstant.COURSE_STATUS_Normal);
        lehuoCourseService.save(lehuoCourse);

        // Runs after save so the entity passed on carries any id the save assigned.
        lehuoCourseService.syncToMall(lehuoCourse);

        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoCourse
     * @return
     */
    @AutoLog(value = "球场表-编辑")
    @ApiOperation(value = "球场表-编辑", notes = "球场表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoCourse lehuoCourse) {
        lehuoCourseService.updateById(lehuoCourse);
        // Syncs the request body as received, not a reloaded row, so fields the client left out
        // are passed as they are on that object.
        lehuoCourseService.syncToMall(lehuoCourse);

        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "球场表-通过id删除")
    @ApiOperation(value = "球场表-通过id删除", notes = "球场表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        lehuoCourseService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "球场表-批量删除")
    @ApiOperation(value = "球场表-批量删除", notes = "球场表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids are split on commas the same way as listByIds; an empty string yields a single empty
        // id.
        this.lehuoCourseService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "球场表-通过id查询")
    @ApiOperation(value = "球场表-通过id查询", notes = "球场表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoCourse lehuoCourse = lehuoCourseService.getById(id);
        // A missing row returns an error result instead of an OK with null.
        if (lehuoCourse == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoCourse);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoCourse
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoCourse lehuoCourse) {
        // Delegates to the base controller, using the entity's fields as export filters and "球场表"
        // as the sheet title.
        return super.exportXls(request, lehuoCourse, LehuoCourse.class, "球场表");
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
        // The base controller parses the uploaded file into LehuoCourse rows and saves them.
        return super.importExcel(request, response, LehuoCourse.class);
    }

}
