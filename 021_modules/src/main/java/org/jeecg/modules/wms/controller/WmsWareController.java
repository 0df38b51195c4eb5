/*
 * Serves the REST endpoints under /wms/wmsWare for WmsWare records. Paged listing filtered by
 * request parameters, lookup by id, create, update, and single or comma-separated batch delete go
 * directly to the injected IWmsWareService. Excel export and import are delegated to the inherited
 * JeecgController methods. Handlers hold no state beyond that service and wrap every outcome in
 * Result. Each write or file endpoint is guarded by its own wms:wms_ware permission string, while
 * both read endpoints carry none.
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
import org.jeecg.modules.wms.entity.WmsWare;
import org.jeecg.modules.wms.service.IWmsWareService;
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
 * @Description: 仓库管理
 */
@Api(tags = "仓库管理")
@RestController
@RequestMapping("/wms/wmsWare")
public class WmsWareController extends JeecgController<WmsWare, IWmsWareService> {
    private static final Logger log = LoggerFactory.getLogger(WmsWareController.class);
    @Autowired
    private IWmsWareService wmsWareService;

    /**
     * 分页列表查询
     *
     * @param wmsWare
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "仓库管理-分页列表查询", notes = "仓库管理-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<WmsWare>> queryPageList(WmsWare wmsWare,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {
        // QueryGenerator combines the entity bound from query parameters with the full parameter
        // map to produce the conditions for the page query.
        QueryWrapper<WmsWare> queryWrapper = QueryGenerator.initQueryWrapper(wmsWare, req.getParameterMap());
        // Pages are 1-based: pageNo=2 with pageSize=10 yields rows 11 to 20 of the filtered
        // result, and omitting both parameters gives the first ten.
        Page<WmsWare> page = new Page<WmsWare>(pageNo, pageSize);
        IPage<WmsWare> pageList = wmsWareService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param wmsWare
     * @return
     */
    @AutoLog(value = "仓库管理-添加")
    @ApiOperation(value = "仓库管理-添加", notes = "仓库管理-添加")
    @RequiresPermissions("wms:wms_ware:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody WmsWare wmsWare) {
        // The success reply does not depend on save's boolean result, only on no exception being
        // thrown.
        wmsWareService.save(wmsWare);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param wmsWare
     * @return
     */
    @AutoLog(value = "仓库管理-编辑")
    @ApiOperation(value = "仓库管理-编辑", notes = "仓库管理-编辑")
    @RequiresPermissions("wms:wms_ware:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody WmsWare wmsWare) {
        // updateById picks the row by the id field of the request body, and the outcome is not
        // checked before the reply.
        wmsWareService.updateById(wmsWare);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "仓库管理-通过id删除")
    @ApiOperation(value = "仓库管理-通过id删除", notes = "仓库管理-通过id删除")
    @RequiresPermissions("wms:wms_ware:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // removeById's result is discarded, so deleting an id that does not exist still returns
        // the success message.
        wmsWareService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "仓库管理-批量删除")
    @ApiOperation(value = "仓库管理-批量删除", notes = "仓库管理-批量删除")
    @RequiresPermissions("wms:wms_ware:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // "w1,w2,w3" becomes a three-element list of ids, and a value with no comma becomes a
        // one-element list, so single removals also work through this endpoint.
        wmsWareService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "仓库管理-通过id查询", notes = "仓库管理-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<WmsWare> queryById(@RequestParam(name = "id", required = true) String id) {
        WmsWare wmsWare = wmsWareService.getById(id);
        // A null lookup is turned into an error Result rather than OK with an empty body.
        if (wmsWare == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(wmsWare);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param wmsWare
     */
    @RequiresPermissions("wms:wms_ware:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsWare wmsWare) {
        // Export is done by the inherited base method, given the request, the bound entity,
        // WmsWare.class and a fixed label string.
        return super.exportXls(request, wmsWare, WmsWare.class, "仓库管理");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequiresPermissions("wms:wms_ware:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is passed whole to the inherited method together with WmsWare.class.
        return super.importExcel(request, response, WmsWare.class);
    }

}
