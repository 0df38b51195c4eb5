/*
 * Serves /wms/wmsCheckBillList over REST for WmsCheckBillList rows, translating each request into
 * one IWmsCheckBillListService call and wrapping the result in a Result. The list endpoint turns
 * request parameters into a MyBatis-Plus condition set and returns a single page. Create, edit,
 * delete and batch delete reply with fixed text, and a lookup by id answers with an error when the
 * row is absent. Excel export and import are inherited from JeecgController. Shiro permission
 * strings under the wms:wms_check_bill_list prefix guard every endpoint except list and lookup.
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
import org.jeecg.modules.wms.entity.WmsCheckBillList;
import org.jeecg.modules.wms.service.IWmsCheckBillListService;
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
 * @Description: 盘点单项目表
 */
@Api(tags = "盘点单项目表")
@RestController
@RequestMapping("/wms/wmsCheckBillList")
public class WmsCheckBillListController extends JeecgController<WmsCheckBillList, IWmsCheckBillListService> {
    private static final Logger log = LoggerFactory.getLogger(WmsCheckBillListController.class);

    /**
     * Spring supplies the service implementation. List, CRUD and lookup all run through it, but
     * export and import go through the superclass.
     */
    @Autowired
    private IWmsCheckBillListService wmsCheckBillListService;

    /**
     * 分页列表查询
     *
     * @param wmsCheckBillList 盘点单项目表
     * @param pageNo           页码
     * @param pageSize         每页条数
     * @param req              请求对象
     * @return 分页列表数据
     */
    @GetMapping("/list")
    @ApiOperation(value = "盘点单项目表-分页列表查询", notes = "盘点单项目表-分页列表查询")
    public Result<IPage<WmsCheckBillList>> queryPageList(WmsCheckBillList wmsCheckBillList,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Query conditions come from the entity that Spring bound from the request together with
        // the request's complete parameter map.
        QueryWrapper<WmsCheckBillList> queryWrapper = QueryGenerator.initQueryWrapper(wmsCheckBillList, req.getParameterMap());
        // With pageNo=2 and pageSize=20, the page covers rows 21 to 40 of the filtered result.
        // Missing values default to page 1 with 10 rows.
        Page<WmsCheckBillList> page = new Page<>(pageNo, pageSize);
        IPage<WmsCheckBillList> pageList = wmsCheckBillListService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param wmsCheckBillList 盘点单项目表
     * @return 添加结果
     */
    @AutoLog(value = "盘点单项目表-添加")
    @ApiOperation(value = "盘点单项目表-添加", notes = "盘点单项目表-添加")
    @RequiresPermissions("wms:wms_check_bill_list:add")
    @PostMapping("/add")
    public Result<String> add(@RequestBody WmsCheckBillList wmsCheckBillList) {
        // save's boolean outcome is not checked, so this success message is sent whenever save
        // returns without throwing.
        wmsCheckBillListService.save(wmsCheckBillList);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param wmsCheckBillList 盘点单项目表
     * @return 编辑结果
     */
    @AutoLog(value = "盘点单项目表-编辑")
    @ApiOperation(value = "盘点单项目表-编辑", notes = "盘点单项目表-编辑")
    @RequiresPermissions("wms:wms_check_bill_list:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody WmsCheckBillList wmsCheckBillList) {
        // The row to change is found by the primary key in the JSON body. When no row matches,
        // nothing is written but success is still reported.
        wmsCheckBillListService.updateById(wmsCheckBillList);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id ID
     * @return 删除结果
     */
    @AutoLog(value = "盘点单项目表-通过id删除")
    @ApiOperation(value = "盘点单项目表-通过id删除", notes = "盘点单项目表-通过id删除")
    @RequiresPermissions("wms:wms_check_bill_list:delete")
    @DeleteMapping("/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // Removing an id that is not present still returns the success message.
        wmsCheckBillListService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids 主键集合
     * @return 删除结果
     */
    @AutoLog(value = "盘点单项目表-批量删除")
    @ApiOperation(value = "盘点单项目表-批量删除", notes = "盘点单项目表-批量删除")
    @RequiresPermissions("wms:wms_check_bill_list:deleteBatch")
    @DeleteMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splitting "1,2,3" gives three ids for a single removeByIds call. The pieces are not
        // trimmed, and any trailing commas are discarded by String.split.
        wmsCheckBillListService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id ID
     * @return 查询结果
     */
    @ApiOperation(value = "盘点单项目表-通过id查询", notes = "盘点单项目表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<WmsCheckBillList> queryById(@RequestParam(name = "id", required = true) String id) {
        // No row for the id gives null here, and the null check turns it into an error reply.
        WmsCheckBillList wmsCheckBillList = wmsCheckBillListService.getById(id);
        if (wmsCheckBillList == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(wmsCheckBillList);
    }

    /**
     * 导出excel
     *
     * @param request          请求对象
     * @param wmsCheckBillList 盘点单项目表
     * @return 导出结果
     */
    @RequiresPermissions("wms:wms_check_bill_list:exportXls")
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsCheckBillList wmsCheckBillList) {
        // The bound entity supplies the export filter values, and the last argument is the title
        // handed to the inherited exportXls.
        return super.exportXls(request, wmsCheckBillList, WmsCheckBillList.class, "盘点单项目表");
    }

    /**
     * 导入
     *
     * @param request  请求对象
     * @param response 响应对象
     * @return 导入结果
     */
    @RequiresPermissions("wms:wms_check_bill_list:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Importing is entirely the inherited importExcel's work, with WmsCheckBillList as the
        // entity type, and its Result is returned unchanged.
        return super.importExcel(request, response, WmsCheckBillList.class);
    }
}
