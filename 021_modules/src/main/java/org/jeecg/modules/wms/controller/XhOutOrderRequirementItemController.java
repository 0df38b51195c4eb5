/*
 * Serves HTTP endpoints under /wms/xhOutOrderRequirementItem to list, add, edit, delete, fetch,
 * export and import XhOutOrderRequirementItem records. Each CRUD handler passes the request data
 * straight to the injected IXhOutOrderRequirementItemService and wraps the outcome in a Result.
 * Paging builds a MyBatis-Plus query from the bound entity plus the raw request parameters.
 * Writes, deletes and file transfers each need a Shiro permission of the form
 * wms:xh_out_order_requirement_item:<action>, while list and queryById carry none. Excel export
 * and import are handed to the inherited JeecgController methods.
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
import org.jeecg.modules.wms.entity.XhOutOrderRequirementItem;
import org.jeecg.modules.wms.service.IXhOutOrderRequirementItemService;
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
 * @Description: 出库需求单明细
 */
@Api(tags = "恒达出库需求单明细")
@RestController
@RequestMapping("/wms/xhOutOrderRequirementItem")
public class XhOutOrderRequirementItemController extends JeecgController<XhOutOrderRequirementItem, IXhOutOrderRequirementItemService> {

    private static final Logger log = LoggerFactory.getLogger(XhOutOrderRequirementItemController.class);
    /**
     * Spring injects the service by interface type, and the CRUD endpoints below call it directly.
     * Export and import instead go through the JeecgController parent, which is parameterized with
     * the same entity and service types.
     */
    @Autowired
    private IXhOutOrderRequirementItemService xhOutOrderRequirementItemService;

    /**
     * 分页列表查询
     *
     * @param xhOutOrderRequirementItem
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "恒达出库需求单明细-分页列表查询", notes = "恒达出库需求单明细-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<XhOutOrderRequirementItem>> queryPageList(XhOutOrderRequirementItem xhOutOrderRequirementItem,
                                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                                  HttpServletRequest req) {
        // The filter comes from two sources: the entity Spring bound from the query string, and
        // the whole parameter map. The map is passed unchanged, so it still holds pageNo and
        // pageSize.
        QueryWrapper<XhOutOrderRequirementItem> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderRequirementItem, req.getParameterMap());
        // MyBatis-Plus Page takes the 1-based page number first and the size second. The defaults
        // give the first 10 rows, and pageNo=3 with pageSize=10 selects rows 21 to 30.
        Page<XhOutOrderRequirementItem> page = new Page<XhOutOrderRequirementItem>(pageNo, pageSize);
        // page() applies both the filter and the page bounds, and returns the same IPage carrying
        // the matching records.
        IPage<XhOutOrderRequirementItem> pageList = xhOutOrderRequirementItemService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param xhOutOrderRequirementItem
     * @return
     */
    @AutoLog(value = "恒达出库需求单明细-添加")
    @ApiOperation(value = "恒达出库需求单明细-添加", notes = "恒达出库需求单明细-添加")
    @RequiresPermissions("wms:xh_out_order_requirement_item:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody XhOutOrderRequirementItem xhOutOrderRequirementItem) {
        // The body is saved exactly as received; no field is checked or filled in here before the
        // insert.
        xhOutOrderRequirementItemService.save(xhOutOrderRequirementItem);
        // The reply is a fixed message and does not include the stored record or its id. It also
        // does not depend on the boolean that save returns.
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param xhOutOrderRequirementItem
     * @return
     */
    @AutoLog(value = "恒达出库需求单明细-编辑")
    @ApiOperation(value = "恒达出库需求单明细-编辑", notes = "恒达出库需求单明细-编辑")
    @RequiresPermissions("wms:xh_out_order_requirement_item:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody XhOutOrderRequirementItem xhOutOrderRequirementItem) {
        // updateById matches the row by the id inside the body, so the client must send the id of
        // an existing record.
        xhOutOrderRequirementItemService.updateById(xhOutOrderRequirementItem);
        // The same success text is returned whether or not a row matched that id.
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "恒达出库需求单明细-通过id删除")
    @ApiOperation(value = "恒达出库需求单明细-通过id删除", notes = "恒达出库需求单明细-通过id删除")
    @RequiresPermissions("wms:xh_out_order_requirement_item:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // Because required = true, Spring rejects a request without id before this method runs. An
        // id with no matching row still reaches removeById.
        xhOutOrderRequirementItemService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "恒达出库需求单明细-批量删除")
    @ApiOperation(value = "恒达出库需求单明细-批量删除", notes = "恒达出库需求单明细-批量删除")
    @RequiresPermissions("wms:xh_out_order_requirement_item:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is comma-separated, so "a,b,c" becomes three ids. split drops trailing empty
        // segments, so "a,b," gives two. Each segment is passed as written, without trimming.
        this.xhOutOrderRequirementItemService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "恒达出库需求单明细-通过id查询", notes = "恒达出库需求单明细-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<XhOutOrderRequirementItem> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById returns null when no row has this id, which the check below relies on.
        XhOutOrderRequirementItem xhOutOrderRequirementItem = xhOutOrderRequirementItemService.getById(id);
        if (xhOutOrderRequirementItem == null) {
            // An unknown id is reported through Result.error rather than as an OK result with an
            // empty payload.
            return Result.error("未找到对应数据");
        }
        return Result.OK(xhOutOrderRequirementItem);
    }

    /**
    * 导出excel
    *
    * @param request
     * @param xhOutOrderRequirementItem
     */
    @RequiresPermissions("wms:xh_out_order_requirement_item:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderRequirementItem xhOutOrderRequirementItem) {
        // The bound entity is passed on as the export filter, together with the entity class and
        // the display title. The returned ModelAndView produces the download.
        return super.exportXls(request, xhOutOrderRequirementItem, XhOutOrderRequirementItem.class, "恒达出库需求单明细");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_out_order_requirement_item:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The inherited importExcel reads the uploaded content from the request, with this entity
        // class as the target type. Only POST is mapped for this endpoint.
        return super.importExcel(request, response, XhOutOrderRequirementItem.class);
    }

}
