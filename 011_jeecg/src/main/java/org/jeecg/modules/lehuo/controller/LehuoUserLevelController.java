/*
 * Serves REST endpoints under /lehuo/userLevel for user level rows: a paged query, add, edit,
 * single and batch delete, lookup by id, and Excel export and import. The CRUD and query endpoints
 * pass their input directly to the injected user level service, and Excel goes through the
 * inherited base controller methods, with no lookups in other tables. The user hobby controller
 * matches these rows by type and level when it enriches listUserHobby results, so edits here
 * change what that endpoint attaches.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoUserLevel;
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
 * @Description: 用户级别表
 */
@Api(tags = "用户级别表")
@RestController
@RequestMapping("/lehuo/userLevel")
public class LehuoUserLevelController extends JeecgController<LehuoUserLevel, ILehuoUserLevelService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoUserLevelController.class);

    /**
     * Carries every read and write made by this controller.
     */
    @Autowired
    private ILehuoUserLevelService lehuoUserLevelService;

    /**
     * 分页列表查询
     *
     * @param lehuoUserLevel
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "用户级别表-分页列表查询")
    @ApiOperation(value = "用户级别表-分页列表查询", notes = "用户级别表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoUserLevel lehuoUserLevel,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Conditions come from the fields bound onto lehuoUserLevel plus the raw request
        // parameters.
        QueryWrapper<LehuoUserLevel> queryWrapper = QueryGenerator.initQueryWrapper(lehuoUserLevel, req.getParameterMap());
        // Pages are numbered from 1, and the defaults return the first ten rows.
        Page<LehuoUserLevel> page = new Page<LehuoUserLevel>(pageNo, pageSize);
        // The page object comes back with its records and totals and is returned unchanged.
        IPage<LehuoUserLevel> pageList = lehuoUserLevelService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoUserLevel
     * @return
     */
    @AutoLog(value = "用户级别表-添加")
    @ApiOperation(value = "用户级别表-添加", notes = "用户级别表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoUserLevel lehuoUserLevel) {
        // The body is stored as received, with no validation here, and the reply text is fixed.
        lehuoUserLevelService.save(lehuoUserLevel);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoUserLevel
     * @return
     */
    @AutoLog(value = "用户级别表-编辑")
    @ApiOperation(value = "用户级别表-编辑", notes = "用户级别表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoUserLevel lehuoUserLevel) {
        // updateById picks the row by the id carried in the body.
        lehuoUserLevelService.updateById(lehuoUserLevel);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "用户级别表-通过id删除")
    @ApiOperation(value = "用户级别表-通过id删除", notes = "用户级别表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The reply is the same success message whether or not a row had this id.
        lehuoUserLevelService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "用户级别表-批量删除")
    @ApiOperation(value = "用户级别表-批量删除", notes = "用户级别表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits ids on commas, so "x,y" removes two rows in a single call. Trailing empty pieces
        // are dropped by String.split.
        this.lehuoUserLevelService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "用户级别表-通过id查询")
    @ApiOperation(value = "用户级别表-通过id查询", notes = "用户级别表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoUserLevel lehuoUserLevel = lehuoUserLevelService.getById(id);
        // An unknown id is reported as an error result instead of OK with null data.
        if (lehuoUserLevel == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoUserLevel);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoUserLevel
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoUserLevel lehuoUserLevel) {
        // Hands export to the base controller with the filter entity, this class and the title
        // text.
        return super.exportXls(request, lehuoUserLevel, LehuoUserLevel.class, "用户级别表");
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
        // Hands the uploaded file to the base controller's import for this entity class.
        return super.importExcel(request, response, LehuoUserLevel.class);
    }

}
