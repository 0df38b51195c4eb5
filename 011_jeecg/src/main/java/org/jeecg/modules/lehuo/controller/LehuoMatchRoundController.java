/*
 * Provides list, add, edit, delete, lookup and Excel export/import endpoints for LehuoMatchRound
 * records under /lehuo/match/round. Each CRUD endpoint binds query parameters or a JSON body to
 * the entity and calls the injected ILehuoMatchRoundService, a MyBatis-Plus service, then wraps
 * the outcome in a Result. Excel export and import go through the generic JeecgController base
 * methods with the entity class. Only the injected service is shared, so the endpoints may be
 * called in any order.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchRound;
import org.jeecg.modules.lehuo.service.ILehuoMatchRoundService;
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
 * @Description: lehuo_match_round
 */
@Api(tags = "lehuo_match_round")
@RestController
@RequestMapping("/lehuo/match/round")
public class LehuoMatchRoundController extends JeecgController<LehuoMatchRound, ILehuoMatchRoundService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoMatchRoundController.class);
    /**
     * Injected by Spring; the CRUD endpoints call it directly, while export and import use the
     * base class.
     */
    @Autowired
    private ILehuoMatchRoundService lehuoMatchRoundService;

    /**
     * 分页列表查询
     *
     * @param lehuoMatchRound
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("lehuo_match_round-分页列表查询")
    @ApiOperation(value = "lehuo_match_round-分页列表查询", notes = "lehuo_match_round-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoMatchRound lehuoMatchRound,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            HttpServletRequest req) {
        // The query conditions come from the entity bound from the query string plus the full
        // request parameter map, both read by QueryGenerator.
        QueryWrapper<LehuoMatchRound> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchRound,
                req.getParameterMap());
        // 1-based paging: pageNo=4, pageSize=5 skips (4-1)*5 = 15 rows and returns rows 16 to 20.
        Page<LehuoMatchRound> page = new Page<LehuoMatchRound>(pageNo, pageSize);
        // Keeps MyBatis-Plus from rewriting the count query, so the total is counted over the
        // query as built.
        page.setOptimizeCountSql(false);
        // Executes the count and the page query; the resulting IPage holds this page's records and
        // the overall total.
        IPage<LehuoMatchRound> pageList = lehuoMatchRoundService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoMatchRound
     * @return
     */
    @AutoLog("lehuo_match_round-添加")
    @ApiOperation(value = "lehuo_match_round-添加", notes = "lehuo_match_round-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoMatchRound lehuoMatchRound) {
        // Inserts the body as a new row; the reply is always the fixed success message, whatever
        // save returns.
        lehuoMatchRoundService.save(lehuoMatchRound);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoMatchRound
     * @return
     */
    @AutoLog("lehuo_match_round-编辑")
    @ApiOperation(value = "lehuo_match_round-编辑", notes = "lehuo_match_round-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoMatchRound lehuoMatchRound) {
        // Updates by the id carried in the body; the updateById result is not checked, so a body
        // whose id matches no row still reports success.
        lehuoMatchRoundService.updateById(lehuoMatchRound);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("lehuo_match_round-通过id删除")
    @ApiOperation(value = "lehuo_match_round-通过id删除", notes = "lehuo_match_round-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Deletes by primary key; an id with no matching row deletes nothing and still returns the
        // success message.
        lehuoMatchRoundService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog("lehuo_match_round-批量删除")
    @ApiOperation(value = "lehuo_match_round-批量删除", notes = "lehuo_match_round-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas with no trimming: "r1,r2" gives two ids, "r1, r2" gives "r1" and " r2",
        // and trailing commas are dropped by String.split.
        this.lehuoMatchRoundService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog("lehuo_match_round-通过id查询")
    @ApiOperation(value = "lehuo_match_round-通过id查询", notes = "lehuo_match_round-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoMatchRound lehuoMatchRound = lehuoMatchRoundService.getById(id);
        // getById gives null for an id with no row, which is returned as an error Result rather
        // than an empty OK.
        if (lehuoMatchRound == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoMatchRound);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoMatchRound
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchRound lehuoMatchRound) {
        // Hands the bound entity, the entity class and the literal name string unchanged to the
        // base method, which builds the view.
        return super.exportXls(request, lehuoMatchRound, LehuoMatchRound.class, "lehuo_match_round");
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
        // POST only; the base import method receives the request, response and entity class, and
        // its Result is returned directly.
        return super.importExcel(request, response, LehuoMatchRound.class);
    }

}
