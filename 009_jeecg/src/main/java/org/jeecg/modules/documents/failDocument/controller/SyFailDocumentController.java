/*
 * Exposes the failure-document summary table over REST. Each endpoint turns request parameters or
 * a JSON body into a MyBatis-Plus call on the injected service and wraps the outcome in a Result.
 * Listing, adding, editing, deleting and single lookup go straight to that service. Excel export
 * and import are handed to the inherited JeecgController helpers along with the entity class.
 * Beyond the injected service, no state is kept between requests.
 */
package org.jeecg.modules.documents.failDocument.controller;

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
import org.jeecg.modules.documents.failDocument.entity.SyFailDocument;
import org.jeecg.modules.documents.failDocument.service.ISyFailDocumentService;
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
 * @Description: 失败单据汇总表
 */
@Api(tags = "失败单据汇总表")
@RestController
@RequestMapping("/failDocument/syFailDocument")
public class SyFailDocumentController extends JeecgController<SyFailDocument, ISyFailDocumentService> {
    private static final Logger log = LoggerFactory.getLogger(SyFailDocumentController.class);
    /**
     * Injected service used by every CRUD endpoint in this controller; export and import go
     * through the base-class helpers instead.
     */
    @Autowired
    private ISyFailDocumentService syFailDocumentService;

    /**
     * 分页列表查询
     *
     * @param syFailDocument
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog("失败单据汇总表-分页列表查询")
    @ApiOperation(value = "失败单据汇总表-分页列表查询", notes = "失败单据汇总表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(SyFailDocument syFailDocument,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The filter is built from both the bound entity fields and the raw query parameters, so a
        // SyFailDocument property sent in the URL narrows the result.
        QueryWrapper<SyFailDocument> queryWrapper = QueryGenerator.initQueryWrapper(syFailDocument, req.getParameterMap());
        // pageNo is 1-based: pageNo 2 with pageSize 10 selects rows 11 to 20, and the defaults
        // give the first ten rows.
        Page<SyFailDocument> page = new Page<SyFailDocument>(pageNo, pageSize);
        IPage<SyFailDocument> pageList = syFailDocumentService.page(page, queryWrapper);
        // The returned page carries the matching records together with the total and page counts
        // for the client.
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param syFailDocument
     * @return
     */
    @AutoLog("失败单据汇总表-添加")
    @ApiOperation(value = "失败单据汇总表-添加", notes = "失败单据汇总表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody SyFailDocument syFailDocument) {
        // The entity's key uses ASSIGN_ID, so a body sent without an id gets a generated key on
        // insert.
        syFailDocumentService.save(syFailDocument);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param syFailDocument
     * @return
     */
    @AutoLog("失败单据汇总表-编辑")
    @ApiOperation(value = "失败单据汇总表-编辑", notes = "失败单据汇总表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody SyFailDocument syFailDocument) {
        // The row to change is matched by the id in the body, so an edit request has to carry the
        // id of an existing record.
        syFailDocumentService.updateById(syFailDocument);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("失败单据汇总表-通过id删除")
    @ApiOperation(value = "失败单据汇总表-通过id删除", notes = "失败单据汇总表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Deletes one row by primary key; an id that matches no row leaves the table unchanged.
        syFailDocumentService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog("失败单据汇总表-批量删除")
    @ApiOperation(value = "失败单据汇总表-批量删除", notes = "失败单据汇总表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is a comma-separated list, so "a1,b2,c3" becomes three keys removed in one call. The
        // parts are not trimmed, so "a1, b2" yields the key " b2" with a leading space.
        this.syFailDocumentService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog("失败单据汇总表-通过id查询")
    @ApiOperation(value = "失败单据汇总表-通过id查询", notes = "失败单据汇总表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById yields null when no row matches, and that null is still wrapped in an OK result.
        SyFailDocument syFailDocument = syFailDocumentService.getById(id);
        return Result.OK(syFailDocument);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param syFailDocument
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyFailDocument syFailDocument) {
        // The bound entity and the request are passed to the base helper as the filter, together
        // with the entity class and the table name as title.
        return super.exportXls(request, syFailDocument, SyFailDocument.class, "失败单据汇总表");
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
        // Reading the uploaded spreadsheet into SyFailDocument rows happens in the inherited
        // helper; this endpoint only supplies the entity class.
        return super.importExcel(request, response, SyFailDocument.class);
    }

}
