/*
 * Serves REST endpoints under /lehuo/tourist for LehuoTourist records: a filtered paged list,
 * create, update, delete by one id or by a comma-separated list, lookup by id, and Excel export
 * and import. Each handler passes its work straight to the injected ILehuoTouristService or to the
 * inherited JeecgController helpers, then wraps the outcome in a Result. No state is kept between
 * requests apart from the injected service.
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
import org.jeecg.modules.lehuo.entity.LehuoTourist;
import org.jeecg.modules.lehuo.service.ILehuoTouristService;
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
 * @Description: 出游
 */
@Api(tags = "出游")
@RestController
@RequestMapping("/lehuo/tourist")
public class LehuoTouristController extends JeecgController<LehuoTourist, ILehuoTouristService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoTouristController.class);
    /**
     * Service that every CRUD handler here calls; the base class is parameterised with the same
     * service type.
     */
    @Autowired
    private ILehuoTouristService lehuoTouristService;

    /**
     * 分页列表查询
     */
    @AutoLog(value = "出游-分页列表查询")
    @ApiOperation(value = "出游-分页列表查询", notes = "出游-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoTourist lehuoTourist,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Builds the query conditions from the fields bound into lehuoTourist together with the
        // full request parameter map. pageNo and pageSize default to 1 and 10 when they are
        // absent.
        QueryWrapper<LehuoTourist> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTourist, req.getParameterMap());
        Page<LehuoTourist> page = new Page<LehuoTourist>(pageNo, pageSize);
        // Turns off MyBatis-Plus count-SQL optimisation, so the total is counted over the whole
        // generated query rather than a simplified rewrite of it.
        page.setOptimizeCountSql(false);
        // The returned page carries both the records and the total; for example, pageNo 2 with
        // pageSize 10 yields rows 11 to 20 of the filtered set.
        IPage<LehuoTourist> pageList = lehuoTouristService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     */
    @AutoLog(value = "出游-添加")
    @ApiOperation(value = "出游-添加", notes = "出游-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoTourist lehuoTourist) {
        // The boolean returned by save is ignored, so the reply is the success message unless an
        // exception escapes.
        lehuoTouristService.save(lehuoTourist);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @AutoLog(value = "出游-编辑")
    @ApiOperation(value = "出游-编辑", notes = "出游-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoTourist lehuoTourist) {
        // Updates the row whose id is in the request body; the reply does not depend on whether
        // any row matched.
        lehuoTouristService.updateById(lehuoTourist);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @AutoLog(value = "出游-通过id删除")
    @ApiOperation(value = "出游-通过id删除", notes = "出游-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        lehuoTouristService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @AutoLog(value = "出游-批量删除")
    @ApiOperation(value = "出游-批量删除", notes = "出游-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas, so "a,b" removes ids a and b. String.split drops trailing empty
        // pieces, so "a,b," is handled the same as "a,b".
        this.lehuoTouristService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     */
    @AutoLog(value = "出游-通过id查询")
    @ApiOperation(value = "出游-通过id查询", notes = "出游-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoTourist lehuoTourist = lehuoTouristService.getById(id);
        // An unknown id yields an error Result instead of an OK carrying null data.
        if (lehuoTourist == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoTourist);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoTourist
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTourist lehuoTourist) {
        // Delegates to the inherited export, passing the bound filter entity, the entity class and
        // 出游 as the title text.
        return super.exportXls(request, lehuoTourist, LehuoTourist.class, "出游");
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
        // Delegates to the inherited import, with LehuoTourist as the target class.
        return super.importExcel(request, response, LehuoTourist.class);
    }

}
