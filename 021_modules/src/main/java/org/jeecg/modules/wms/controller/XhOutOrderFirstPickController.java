/*
 * Serves the HTTP endpoints under /wms/xhOutOrderFirstPick for first-pick material records of
 * outbound orders. Each handler passes request data to the injected service for the database work
 * and wraps the outcome in a Result. Export and import go to the inherited JeecgController methods
 * with this entity's class. The handlers share no state besides the service, so they can be called
 * in any order. Writes, deletes, export and import are guarded by Shiro permission strings of the
 * form wms:xh_out_order_first_pick:<action>.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.XhOutOrderFirstPick;
import org.jeecg.modules.wms.service.IXhOutOrderFirstPickService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 初次拣选物料信息
 */
@Api(tags = "初次拣选物料信息")
@RestController
@RequestMapping("/wms/xhOutOrderFirstPick")
public class XhOutOrderFirstPickController extends JeecgController<XhOutOrderFirstPick, IXhOutOrderFirstPickService> {
    private static final Logger log = LoggerFactory.getLogger(XhOutOrderFirstPickController.class);
    /**
     * Every CRUD handler here calls this service; the base class receives the same service type as
     * its generic parameter.
     */
    @Autowired
    private IXhOutOrderFirstPickService xhOutOrderFirstPickService;


    /**
     * 分页列表查询
     *
     * @param xhOutOrderFirstPick
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "初次拣选物料信息-分页列表查询", notes = "初次拣选物料信息-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<XhOutOrderFirstPick>> queryPageList(XhOutOrderFirstPick xhOutOrderFirstPick,
                                                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                            HttpServletRequest req) {
        // QueryGenerator builds the conditions from the fields Spring bound onto the entity and
        // from the raw request parameter map.
        QueryWrapper<XhOutOrderFirstPick> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderFirstPick, req.getParameterMap());
        // Paging defaults to page 1 with 10 rows; pageNo=3 with pageSize=10 asks for rows 21 to 30
        // of the filtered result.
        Page<XhOutOrderFirstPick> page = new Page<XhOutOrderFirstPick>(pageNo, pageSize);
        // MyBatis-Plus runs the filtered query for that one page and returns the records together
        // with the paging totals in a single IPage.
        IPage<XhOutOrderFirstPick> pageList = xhOutOrderFirstPickService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param xhOutOrderFirstPick
     * @return
     */
    @AutoLog(value = "初次拣选物料信息-添加")
    @ApiOperation(value = "初次拣选物料信息-添加", notes = "初次拣选物料信息-添加")
    @RequiresPermissions("wms:xh_out_order_first_pick:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody XhOutOrderFirstPick xhOutOrderFirstPick) {
        // The entity is read from the JSON body, and the reply does not depend on the boolean that
        // save returns.
        xhOutOrderFirstPickService.save(xhOutOrderFirstPick);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param xhOutOrderFirstPick
     * @return
     */
    @AutoLog(value = "初次拣选物料信息-编辑")
    @ApiOperation(value = "初次拣选物料信息-编辑", notes = "初次拣选物料信息-编辑")
    @RequiresPermissions("wms:xh_out_order_first_pick:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody XhOutOrderFirstPick xhOutOrderFirstPick) {
        // updateById locates the row by the id inside the body, so the body has to carry it; both
        // PUT and POST reach this handler.
        xhOutOrderFirstPickService.updateById(xhOutOrderFirstPick);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "初次拣选物料信息-通过id删除")
    @ApiOperation(value = "初次拣选物料信息-通过id删除", notes = "初次拣选物料信息-通过id删除")
    @RequiresPermissions("wms:xh_out_order_first_pick:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // The reply is the same whether or not a row with this id existed.
        xhOutOrderFirstPickService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "初次拣选物料信息-批量删除")
    @ApiOperation(value = "初次拣选物料信息-批量删除", notes = "初次拣选物料信息-批量删除")
    @RequiresPermissions("wms:xh_out_order_first_pick:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids arrive as one comma-separated string: "a,b,c" becomes three ids, and
        // String.split drops trailing empty pieces, so "a,b," gives two.
        this.xhOutOrderFirstPickService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "初次拣选物料信息-通过id查询", notes = "初次拣选物料信息-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<XhOutOrderFirstPick> queryById(@RequestParam(name = "id", required = true) String id) {
        XhOutOrderFirstPick xhOutOrderFirstPick = xhOutOrderFirstPickService.getById(id);
        // When getById finds no matching row it yields null, and this branch turns that into an
        // error Result instead of an OK that carries nothing.
        if (xhOutOrderFirstPick == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(xhOutOrderFirstPick);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param xhOutOrderFirstPick
     */
    @RequiresPermissions("wms:xh_out_order_first_pick:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderFirstPick xhOutOrderFirstPick) {
        // The inherited method builds the spreadsheet from rows matching the bound entity and
        // request; the last argument is the title given to the export.
        return super.exportXls(request, xhOutOrderFirstPick, XhOutOrderFirstPick.class, "初次拣选物料信息");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequiresPermissions("wms:xh_out_order_first_pick:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The inherited importer reads the upload; this handler only fixes XhOutOrderFirstPick as
        // the type that the rows are mapped onto.
        return super.importExcel(request, response, XhOutOrderFirstPick.class);
    }

}
