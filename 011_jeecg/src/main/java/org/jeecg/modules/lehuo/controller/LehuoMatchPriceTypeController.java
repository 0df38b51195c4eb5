/*
 * Exposes HTTP endpoints under /lehuo/match/priceType to list, add, edit, delete, look up and
 * Excel export/import LehuoMatchPriceType records. Most endpoints bind query parameters or a JSON
 * body to the entity and pass it to the injected ILehuoMatchPriceTypeService, a MyBatis-Plus
 * service. They wrap what comes back in a Result. The two Excel endpoints instead hand the work to
 * the generic JeecgController base methods along with the entity class. No state is shared beyond
 * the injected service, so the endpoints can be called in any order.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchPriceType;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceTypeService;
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
 * @Description: lehuo_match_price_type
 */
@Api(tags = "lehuo_match_price_type")
@RestController
@RequestMapping("/lehuo/match/priceType")
public class LehuoMatchPriceTypeController extends JeecgController<LehuoMatchPriceType, ILehuoMatchPriceTypeService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoMatchPriceTypeController.class);
    /**
     * Injected by Spring and called directly by every CRUD endpoint here, while exportXls and
     * importExcel go through the base class instead.
     */
    @Autowired
    private ILehuoMatchPriceTypeService lehuoMatchPriceTypeService;

    /**
     * 分页列表查询
     *
     * @param lehuoMatchPriceType
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("lehuo_match_price_type-分页列表查询")
    @ApiOperation(value = "lehuo_match_price_type-分页列表查询", notes = "lehuo_match_price_type-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoMatchPriceType lehuoMatchPriceType,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            HttpServletRequest req) {
        // Builds the query conditions from the entity Spring bound from the query string together
        // with the full request parameter map, so the filters a client sends reach QueryGenerator.
        QueryWrapper<LehuoMatchPriceType> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchPriceType,
                req.getParameterMap());
        // MyBatis-Plus pages are 1-based: the defaults pageNo=1, pageSize=10 return the first ten
        // rows, while pageNo=3 skips (3-1)*10 = 20 rows and returns rows 21 to 30.
        Page<LehuoMatchPriceType> page = new Page<LehuoMatchPriceType>(pageNo, pageSize);
        // Turns off MyBatis-Plus's rewriting of the count query, so the total is counted over the
        // query exactly as built.
        page.setOptimizeCountSql(false);
        // One call runs both the count and the page query; the returned IPage carries the page's
        // records along with the total.
        IPage<LehuoMatchPriceType> pageList = lehuoMatchPriceTypeService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lehuoMatchPriceType
     * @return
     */
    @AutoLog("lehuo_match_price_type-添加")
    @ApiOperation(value = "lehuo_match_price_type-添加", notes = "lehuo_match_price_type-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoMatchPriceType lehuoMatchPriceType) {
        // Inserts the body as a new row; the reply is the fixed success message and does not
        // depend on the boolean save returns.
        lehuoMatchPriceTypeService.save(lehuoMatchPriceType);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoMatchPriceType
     * @return
     */
    @AutoLog("lehuo_match_price_type-编辑")
    @ApiOperation(value = "lehuo_match_price_type-编辑", notes = "lehuo_match_price_type-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoMatchPriceType lehuoMatchPriceType) {
        // Updates the row matching the id in the body; the updateById result is not used, so a
        // body whose id matches no row still gets the success message.
        lehuoMatchPriceTypeService.updateById(lehuoMatchPriceType);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("lehuo_match_price_type-通过id删除")
    @ApiOperation(value = "lehuo_match_price_type-通过id删除", notes = "lehuo_match_price_type-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Deletes by primary key; an id with no row leaves nothing to remove, and the reply is
        // still the success message.
        lehuoMatchPriceTypeService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog("lehuo_match_price_type-批量删除")
    @ApiOperation(value = "lehuo_match_price_type-批量删除", notes = "lehuo_match_price_type-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas without trimming: "a,b,c" gives three ids, "a, b" gives "a" and " b",
        // and "a,b," gives only two because String.split drops trailing empty strings.
        this.lehuoMatchPriceTypeService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog("lehuo_match_price_type-通过id查询")
    @ApiOperation(value = "lehuo_match_price_type-通过id查询", notes = "lehuo_match_price_type-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoMatchPriceType lehuoMatchPriceType = lehuoMatchPriceTypeService.getById(id);
        // getById yields null when no row has this id, and that case becomes an error Result
        // rather than an OK with empty data.
        if (lehuoMatchPriceType == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoMatchPriceType);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoMatchPriceType
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchPriceType lehuoMatchPriceType) {
        // Passes the entity bound from the request parameters, the entity class and the literal
        // name string straight to the base method, which builds the returned view.
        return super.exportXls(request, lehuoMatchPriceType, LehuoMatchPriceType.class, "lehuo_match_price_type");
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
        // Mapped for POST only; the raw request and response go to the base method together with
        // the entity class, and its Result is returned as is.
        return super.importExcel(request, response, LehuoMatchPriceType.class);
    }

}
