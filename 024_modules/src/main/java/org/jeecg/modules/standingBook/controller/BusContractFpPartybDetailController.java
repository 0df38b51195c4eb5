/*
 * Serves the REST endpoints for BusContractFpPartybDetail rows: paged listing, add, edit, single
 * and batch delete, lookup by id, Excel import/export, and two lookups by a parent id named pid.
 * Unlike the parent controller, it writes rows exactly as the request body gives them, with no
 * department scoping, audit fields or contract flag changes. The paged list builds its filter
 * generically from the request, while the pid lookups use dedicated service queries. Each endpoint
 * makes a single service call, and the endpoints share no state beyond the injected service.
 */
package org.jeecg.modules.standingBook.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.service.IBusContractFpPartybDetailService;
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
 * @Description: 乙方合同进度确认及发票申请单-明细
 */
@Api(tags = "乙方合同进度确认及发票申请单-明细")
@RestController
@RequestMapping("/busContractFpPartybDetail")
public class BusContractFpPartybDetailController extends JeecgController<BusContractFpPartybDetail, IBusContractFpPartybDetailService> {
    private static final Logger log = LoggerFactory.getLogger(BusContractFpPartybDetailController.class);
    /**
     * This is the only service the detail endpoints use, for both reads and writes.
     */
    @Autowired
    private IBusContractFpPartybDetailService busContractFpPartybDetailService;

    /**
     * 分页列表查询
     *
     * @param busContractFpPartybDetail
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-分页列表查询")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-分页列表查询", notes = "乙方合同进度确认及发票申请单-明细-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractFpPartybDetail busContractFpPartybDetail,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The where-clause is built from the bound entity together with the full request parameter
        // map, so any field or parameter the client sends can narrow the list.
        QueryWrapper<BusContractFpPartybDetail> queryWrapper = QueryGenerator.initQueryWrapper(busContractFpPartybDetail, req.getParameterMap());
        // pageNo is 1-based, so pageNo=2 with pageSize=10 asks for rows 11 to 20.
        Page<BusContractFpPartybDetail> page = new Page<BusContractFpPartybDetail>(pageNo, pageSize);
        IPage<BusContractFpPartybDetail> pageList = busContractFpPartybDetailService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busContractFpPartybDetail
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-添加")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-添加", notes = "乙方合同进度确认及发票申请单-明细-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractFpPartybDetail busContractFpPartybDetail) {
        // The body is saved as sent, and no creator, time or department fields are filled in here.
        busContractFpPartybDetailService.save(busContractFpPartybDetail);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractFpPartybDetail
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-编辑")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-编辑", notes = "乙方合同进度确认及发票申请单-明细-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractFpPartybDetail busContractFpPartybDetail) {
        // The row to update is chosen by the id inside the body.
        busContractFpPartybDetailService.updateById(busContractFpPartybDetail);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-通过id删除")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-通过id删除", notes = "乙方合同进度确认及发票申请单-明细-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes only this row, with no checks on its parent.
        busContractFpPartybDetailService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-批量删除")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-批量删除", notes = "乙方合同进度确认及发票申请单-明细-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are split on commas and removed in one call, so "a,b,c" removes three rows.
        this.busContractFpPartybDetailService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-明细-通过id查询")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-明细-通过id查询", notes = "乙方合同进度确认及发票申请单-明细-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing id gives an error result instead of an OK result with null data.
        BusContractFpPartybDetail busContractFpPartybDetail = busContractFpPartybDetailService.getById(id);
        if (busContractFpPartybDetail == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractFpPartybDetail);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractFpPartybDetail
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractFpPartybDetail busContractFpPartybDetail) {
        // Hands the probe entity, the entity class and the sheet title to the inherited export.
        return super.exportXls(request, busContractFpPartybDetail, BusContractFpPartybDetail.class, "乙方合同进度确认及发票申请单-明细");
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
        // Parsing and saving of the uploaded sheet are left to the inherited import, which is
        // given the entity class.
        return super.importExcel(request, response, BusContractFpPartybDetail.class);
    }

    /**
     * @Description:通过pid 查询明细
     */
    @AutoLog(value = "通过pid 查询明细")
    @ApiOperation(value = "通过pid 查询明细", notes = "通过pid 查询明细")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name = "pid", required = true) String pid) {
        // Returns every detail row for the given pid, not paged, wrapped in an OK result as the
        // service returns it.
        List<BusContractFpPartybDetail> list = busContractFpPartybDetailService.getByPid(pid);
        return Result.OK(list);
    }

    /**
     * @Description:通过pid 查询明细
     */
    @AutoLog(value = "通过pid 查询明细")
    @ApiOperation(value = "通过pid 查询明细", notes = "通过pid 查询明细")
    @GetMapping(value = "/queryPrintByProjectId")
    public Result<?> queryPrintByProjectId(@RequestParam(name = "pid", required = true) String pid) {
        // This print variant takes the same pid but calls a separate service query, so the rows
        // and fields it returns are decided there and may differ from queryByProjectId.
        List<BusContractFpPartybDetail> list = busContractFpPartybDetailService.queryPrintByProjectId(pid);
        return Result.OK(list);
    }
}
