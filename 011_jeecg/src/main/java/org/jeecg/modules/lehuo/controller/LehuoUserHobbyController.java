/*
 * Serves REST endpoints under /lehuo/userHobby for user hobby records: two paged queries, add,
 * edit, single and batch delete, lookup by id, and Excel export and import. Most endpoints hand
 * their input straight to the injected user hobby service. Excel export and import go through the
 * inherited base controller. Only listUserHobby does more: after fetching one page, it loads every
 * hobby and every user level row and attaches the matching ones to each record. Its results
 * therefore carry related data that the plain list endpoint leaves unset.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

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

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoHobbys;
import org.jeecg.modules.lehuo.entity.LehuoUserHobby;
import org.jeecg.modules.lehuo.entity.LehuoUserLevel;
import org.jeecg.modules.lehuo.service.ILehuoHobbysService;
import org.jeecg.modules.lehuo.service.ILehuoUserHobbyService;
import org.jeecg.modules.lehuo.service.ILehuoUserLevelService;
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
 * @Description: 用户爱好
 */
@Api(tags = "用户爱好")
@RestController
@RequestMapping("/lehuo/userHobby")
public class LehuoUserHobbyController extends JeecgController<LehuoUserHobby, ILehuoUserHobbyService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoUserHobbyController.class);

    /**
     * Handles all user hobby reads and writes in this controller; its type matches the base
     * controller's service parameter.
     */
    @Autowired
    private ILehuoUserHobbyService lehuoUserHobbyService;
    /**
     * Holds the hobby definitions; queryPageListHobby reads all of them to resolve each record's
     * code.
     */
    @Autowired
    private ILehuoHobbysService lehuoHobbysService;
    /**
     * Holds the level definitions; queryPageListHobby reads all of them and matches them on type
     * and level.
     */
    @Autowired
    private ILehuoUserLevelService lehuoUserLevelService;

    /**
     * 分页列表查询
     *
     * @param lehuoUserHobby
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "用户爱好-分页列表查询")
    @ApiOperation(value = "用户爱好-分页列表查询", notes = "用户爱好-分页列表查询")
    @GetMapping(value = "/listUserHobby")
    public Result<?> queryPageListHobby(LehuoUserHobby lehuoUserHobby,
                                        @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                        @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                        HttpServletRequest req) {
        // Filters are built from the fields bound onto lehuoUserHobby together with the full
        // request parameter map.
        QueryWrapper<LehuoUserHobby> queryWrapper = QueryGenerator.initQueryWrapper(lehuoUserHobby, req.getParameterMap());
        // Page numbers start at 1, so the defaults fetch the first ten rows.
        Page<LehuoUserHobby> page = new Page<LehuoUserHobby>(pageNo, pageSize);
        // The returned page object holds this page's records and is sent back after those records
        // are enriched in place.
        IPage<LehuoUserHobby> pageList = lehuoUserHobbyService.page(page, queryWrapper);
        List<LehuoUserHobby> records = pageList.getRecords();
        // An empty page skips both lookup tables, so no extra reads happen when nothing matched.
        if (ObjectUtil.isNotEmpty(records)) {
            // Both lookup tables are read whole on every call, so the cost grows with the number
            // of hobbies and levels rather than with the page size.
            List<LehuoHobbys> listHobby = lehuoHobbysService.list();
            List<LehuoUserLevel> listLevel = lehuoUserLevelService.list();
            // Keys are hobby codes, and Collectors.toMap throws IllegalStateException when two
            // hobbies share a code, so codes must be unique for this endpoint to answer.
            Map<Integer, LehuoHobbys> mapHobby = listHobby.stream()
                    .collect(Collectors.toMap(LehuoHobbys::getCode, a -> a));

            for (LehuoUserHobby record : records) {
                // A code with no hobby definition gets null from the map, which leaves that
                // record's hobby empty instead of failing.
                record.setHobby(mapHobby.get(record.getCode()));

                // Each record scans the levels and takes the first row whose type equals its code
                // and whose level equals its level. For example, a record with code 3 and level 2
                // gets the first row with type 3 and level 2. With no match, userLevel stays
                // unset.
                for (LehuoUserLevel level : listLevel) {
                    if(level.getType().equals(record.getCode()) && level.getLevel().equals(record.getLevel())){
                        record.setUserLevel(level);
                        break;
                    }
                }
            }
        }
        // The records were changed in place, so this returns the enriched entries along with the
        // paging totals.
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param lehuoUserHobby
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "用户爱好-分页列表查询")
    @ApiOperation(value = "用户爱好-分页列表查询", notes = "用户爱好-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoUserHobby lehuoUserHobby,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Uses the same filtering and paging as listUserHobby but attaches no hobby or level data.
        QueryWrapper<LehuoUserHobby> queryWrapper = QueryGenerator.initQueryWrapper(lehuoUserHobby, req.getParameterMap());
        Page<LehuoUserHobby> page = new Page<LehuoUserHobby>(pageNo, pageSize);
        IPage<LehuoUserHobby> pageList = lehuoUserHobbyService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoUserHobby
     * @return
     */
    @AutoLog(value = "用户爱好-添加")
    @ApiOperation(value = "用户爱好-添加", notes = "用户爱好-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoUserHobby lehuoUserHobby) {
        // Saves the body as sent, with no checks in this method, then answers with a fixed success
        // message.
        lehuoUserHobbyService.save(lehuoUserHobby);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoUserHobby
     * @return
     */
    @AutoLog(value = "用户爱好-编辑")
    @ApiOperation(value = "用户爱好-编辑", notes = "用户爱好-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoUserHobby lehuoUserHobby) {
        // The id inside the body selects the row that updateById changes.
        lehuoUserHobbyService.updateById(lehuoUserHobby);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "用户爱好-通过id删除")
    @ApiOperation(value = "用户爱好-通过id删除", notes = "用户爱好-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The success message is returned whatever removeById reports, including for an id that
        // matches no row.
        lehuoUserHobbyService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "用户爱好-批量删除")
    @ApiOperation(value = "用户爱好-批量删除", notes = "用户爱好-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is comma separated: "a1,b2,c3" becomes three ids removed in one call. String.split
        // drops trailing empty pieces, so "a1,b2," yields two.
        this.lehuoUserHobbyService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "用户爱好-通过id查询")
    @ApiOperation(value = "用户爱好-通过id查询", notes = "用户爱好-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoUserHobby lehuoUserHobby = lehuoUserHobbyService.getById(id);
        // A missing row becomes an error result rather than an OK carrying null.
        if (lehuoUserHobby == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoUserHobby);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoUserHobby
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoUserHobby lehuoUserHobby) {
        // Delegates to the inherited export, passing the filter entity, the entity class and the
        // title text.
        return super.exportXls(request, lehuoUserHobby, LehuoUserHobby.class, "用户爱好");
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
        // Delegates handling of the uploaded file to the inherited import for this entity class.
        return super.importExcel(request, response, LehuoUserHobby.class);
    }

}
