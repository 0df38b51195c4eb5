/*
 * Serves HTTP endpoints under /wms/xhOutOrderSecondPick that read and maintain
 * XhOutOrderSecondPick records through IXhOutOrderSecondPickService. Paging combines the bound
 * entity with the request parameter map into a MyBatis-Plus query. Add, edit and the two deletes
 * hand the request data to the service unchanged and return fixed messages, and the lookup by id
 * turns a missing row into an error Result. Every endpoint except list and queryById needs a
 * wms:xh_out_order_second_pick:<action> Shiro permission. Excel export and import reuse the
 * JeecgController base methods.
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
import org.jeecg.modules.wms.entity.XhOutOrderSecondPick;
import org.jeecg.modules.wms.service.IXhOutOrderSecondPickService;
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
 * @Description: 二次拣选物料信息
 */
@Api(tags = "二次拣选物料信息")
@RestController
@RequestMapping("/wms/xhOutOrderSecondPick")
public class XhOutOrderSecondPickController extends JeecgController<XhOutOrderSecondPick, IXhOutOrderSecondPickService> {

    private static final Logger log = LoggerFactory.getLogger(XhOutOrderSecondPickController.class);
    /**
     * The service is wired by Spring; the handlers call it directly, while export and import rely
     * on the parent typed with this same entity and service.
     */
    @Autowired
    private IXhOutOrderSecondPickService xhOutOrderSecondPickService;

    /**
     * 分页列表查询
     *
     * @param xhOutOrderSecondPick
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "二次拣选物料信息-分页列表查询", notes = "二次拣选物料信息-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<XhOutOrderSecondPick>> queryPageList(XhOutOrderSecondPick xhOutOrderSecondPick,
                                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                                  HttpServletRequest req) {
        // Both arguments feed the filter: the XhOutOrderSecondPick bound from request parameters,
        // and the full parameter map, which still includes pageNo and pageSize.
        QueryWrapper<XhOutOrderSecondPick> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderSecondPick, req.getParameterMap());
        // Page counts from 1, so pageNo=2 with pageSize=10 covers rows 11 to 20; omitting both
        // parameters gives rows 1 to 10.
        Page<XhOutOrderSecondPick> page = new Page<XhOutOrderSecondPick>(pageNo, pageSize);
        // The service runs the filtered query within those bounds and returns the page object with
        // its records.
        IPage<XhOutOrderSecondPick> pageList = xhOutOrderSecondPickService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param xhOutOrderSecondPick
     * @return
     */
    @AutoLog(value = "二次拣选物料信息-添加")
    @ApiOperation(value = "二次拣选物料信息-添加", notes = "二次拣选物料信息-添加")
    @RequiresPermissions("wms:xh_out_order_second_pick:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody XhOutOrderSecondPick xhOutOrderSecondPick) {
        // No validation or defaulting happens here; whatever the JSON body holds is handed to
        // save.
        xhOutOrderSecondPickService.save(xhOutOrderSecondPick);
        // Only a fixed text is returned, not the saved entity, regardless of what save reports.
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param xhOutOrderSecondPick
     * @return
     */
    @AutoLog(value = "二次拣选物料信息-编辑")
    @ApiOperation(value = "二次拣选物料信息-编辑", notes = "二次拣选物料信息-编辑")
    @RequiresPermissions("wms:xh_out_order_second_pick:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody XhOutOrderSecondPick xhOutOrderSecondPick) {
        // The row to change is chosen by the id carried in the body, so a body without an id
        // identifies no record.
        xhOutOrderSecondPickService.updateById(xhOutOrderSecondPick);
        // The reply text does not depend on whether updateById touched a row.
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "二次拣选物料信息-通过id删除")
    @ApiOperation(value = "二次拣选物料信息-通过id删除", notes = "二次拣选物料信息-通过id删除")
    @RequiresPermissions("wms:xh_out_order_second_pick:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // Spring refuses the call if id is absent. A present but unknown id is still passed to
        // removeById and answered with the same success text.
        xhOutOrderSecondPickService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "二次拣选物料信息-批量删除")
    @ApiOperation(value = "二次拣选物料信息-批量删除", notes = "二次拣选物料信息-批量删除")
    @RequiresPermissions("wms:xh_out_order_second_pick:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splitting "x,y" yields two ids. Trailing empty pieces are discarded, so "x,y," also
        // yields two, and spaces around each id are kept as part of it.
        this.xhOutOrderSecondPickService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "二次拣选物料信息-通过id查询", notes = "二次拣选物料信息-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<XhOutOrderSecondPick> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById yields null for an id with no row.
        XhOutOrderSecondPick xhOutOrderSecondPick = xhOutOrderSecondPickService.getById(id);
        if (xhOutOrderSecondPick == null) {
            // That null case becomes an error Result instead of an OK one carrying nothing.
            return Result.error("未找到对应数据");
        }
        return Result.OK(xhOutOrderSecondPick);
    }

    /**
    * 导出excel
    *
    * @param request
     * @param xhOutOrderSecondPick
     */
    @RequiresPermissions("wms:xh_out_order_second_pick:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderSecondPick xhOutOrderSecondPick) {
        // The parent export receives the request, the bound entity as filter, the class and the
        // sheet title. No HTTP method is fixed on this mapping.
        return super.exportXls(request, xhOutOrderSecondPick, XhOutOrderSecondPick.class, "二次拣选物料信息");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_out_order_second_pick:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is POST only, and the parent method reads the uploaded content as
        // XhOutOrderSecondPick rows.
        return super.importExcel(request, response, XhOutOrderSecondPick.class);
    }

}
