/*
 * Serves the REST endpoints under /cost/syCostAllocation for a cost-allocation main record and its
 * five child lists: accident, cost pay, fabric, ingredient and ship detail. Each request goes
 * straight to one of six injected services. The controller either builds MyBatis-Plus query and
 * update wrappers itself, or copies a SyCostAllocationPage into the main entity and passes the
 * child lists to the main service. Approval and un-approval find the record by plan_num among rows
 * with del_flag 0, require exactly one such row, and then switch billstatus between 2 and 1.
 * Export builds one page object per main row, with its children attached, and import parses the
 * same page type back and saves each row.
 */
package org.jeecg.modules.cost.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.cost.entity.SyCostAllocation;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;
import org.jeecg.modules.cost.service.ISyCostAllocationAccidentService;
import org.jeecg.modules.cost.service.ISyCostAllocationCostpayService;
import org.jeecg.modules.cost.service.ISyCostAllocationFabricService;
import org.jeecg.modules.cost.service.ISyCostAllocationIngredientService;
import org.jeecg.modules.cost.service.ISyCostAllocationService;
import org.jeecg.modules.cost.service.ISyCostAllocationShipdetailService;
import org.jeecg.modules.cost.vo.SyCostAllocationPage;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 成本分配
 */
@Api(tags = "成本分配")
@RestController
@RequestMapping("/cost/syCostAllocation")
public class SyCostAllocationController {
    /**
     * Used by the approval, un-approval and import error paths to record exception messages.
     */
    private static final Logger log = LoggerFactory.getLogger(SyCostAllocationController.class);

    /**
     * Main-record service: paging, listing, wrapper-based update, queryByPlanNum and the
     * saveMain/updateMain/delMain/delBatchMain calls that take the child lists.
     */
    @Autowired
    private ISyCostAllocationService syCostAllocationService;
    /**
     * Each child service is used here only through selectByMainId, by its own query endpoint and
     * by export.
     */
    @Autowired
    private ISyCostAllocationAccidentService syCostAllocationAccidentService;
    @Autowired
    private ISyCostAllocationCostpayService syCostAllocationCostpayService;
    @Autowired
    private ISyCostAllocationFabricService syCostAllocationFabricService;
    @Autowired
    private ISyCostAllocationIngredientService syCostAllocationIngredientService;
    @Autowired
    private ISyCostAllocationShipdetailService syCostAllocationShipdetailService;

    /**
     * 分页列表查询
     *
     * @param syCostAllocation
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "成本分配-分页列表查询")
    @ApiOperation(value = "成本分配-分页列表查询", notes = "成本分配-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(SyCostAllocation syCostAllocation,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Conditions come from the bound entity's fields together with the raw request parameters,
        // so filters can arrive either way.
        QueryWrapper<SyCostAllocation> queryWrapper = QueryGenerator.initQueryWrapper(syCostAllocation, req.getParameterMap());
        // With the defaults 1 and 10, a request without paging parameters gets the first ten
        // matching rows.
        Page<SyCostAllocation> page = new Page<SyCostAllocation>(pageNo, pageSize);
        IPage<SyCostAllocation> pageList = syCostAllocationService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @AutoLog(value = "成本分配-通过计划号-销售订单号查询")
    @ApiOperation(value = "成本分配-通过计划号-销售订单号查询", notes = "成本分配-通过计划号-销售订单号查询")
    @GetMapping(value = "/queryByPlanNum")
    public Result<?> queryByPlanNum(@RequestParam(name = "plannum", required = true) String plannum,
                                    @RequestParam(name = "type", required = true) String type) {
        // Starts as an empty entity, so any type other than "query" returns an empty object rather
        // than null.
        SyCostAllocation syCostAllocation = new SyCostAllocation();

        // Spring's required=true rejects only a missing parameter, so this guard catches a value
        // that was sent empty and throws before any lookup.
        if(oConvertUtils.isEmpty(plannum)){
            // 计划号为空，提示要输入计划号
            throw new JeecgBootException("计划号不能为空！");
        }

        // Only "query" reaches the service, and the type string is passed along unchanged.
        if (type.equals("query")) {
            // 查询并显示
            syCostAllocation = syCostAllocationService.queryByPlanNum(plannum,type);
        } else if (type.equals("add")) {
        }

        return Result.OK(syCostAllocation);
    }

    @AutoLog(value = "成本分配-通过计划号-销售订单号审批")
    @ApiOperation(value = "成本分配-通过计划号-销售订单号审批", notes = "成本分配-通过计划号-销售订单号审批")
    @GetMapping(value = "/approveByPlanNum")
    public Result<?> approveByPlanNum(@RequestParam(name = "plannum", required = true) String plannum) {

        if(oConvertUtils.isEmpty(plannum)){
            // 计划号为空，提示要输入计划号
            throw new JeecgBootException("计划号不能为空！");
        }

        // The lookup key is plan_num among rows with del_flag 0, and the update below uses the
        // same two conditions, so the check and the write address the same rows.
        QueryWrapper<SyCostAllocation> listQueryWrapper = new QueryWrapper<SyCostAllocation>();
        listQueryWrapper.eq("plan_num", plannum).eq("del_flag", 0);

        List<SyCostAllocation> list = syCostAllocationService.list(listQueryWrapper);
        // Exactly one live row is required. Zero rows, or two rows sharing a plan_num with
        // del_flag 0, both give the same "not saved" error.
        if (list.size()!=1){
            // 业务数据未保存
            throw new JeecgBootException("数据未保存,不能操作！");
        } else if (list.get(0).getBillstatus().equals(2)) {
            // Status 2 counts as approved, so approving again throws, while any other status (for
            // example 1) goes on to become 2.
            throw new JeecgBootException("单据已经是审批状态！");
        }

        // Validation failures above throw JeecgBootException, but a failure in the update itself
        // is caught and returned as an error Result, so callers see two different failure shapes.
        try {
            UpdateWrapper<SyCostAllocation> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("plan_num", plannum).eq("del_flag", 0);
            // Only the billstatus column is written; every other column of the matched row is left
            // as it was.
            updateWrapper.set("billstatus",2);
            syCostAllocationService.update(updateWrapper);
        } catch (Exception e) {
            // The full stack trace goes to stderr and the message to the log, while the response
            // carries only the generic failure text.
            e.printStackTrace();
            log.error(e.getMessage());
            return Result.error("操作失败！");
        }
        return Result.OK("单据已审批！");
    }

    @AutoLog(value = "成本分配-通过计划号-销售订单号弃审")
    @ApiOperation(value = "成本分配-通过计划号-销售订单号弃审", notes = "成本分配-通过计划号-销售订单号弃审")
    @GetMapping(value = "/dApproveByPlanNum")
    public Result<?> dApproveByPlanNum(@RequestParam(name = "plannum", required = true) String plannum) {

        if(oConvertUtils.isEmpty(plannum)){
            // 计划号为空，提示要输入计划号
            throw new JeecgBootException("计划号不能为空！");
        }

        QueryWrapper<SyCostAllocation> listQueryWrapper = new QueryWrapper<SyCostAllocation>();
        listQueryWrapper.eq("plan_num", plannum).eq("del_flag", 0);

        List<SyCostAllocation> list = syCostAllocationService.list(listQueryWrapper);
        // Same single-row rule as approval: anything other than exactly one live row for the plan
        // number is refused.
        if (list.size()!=1){
            // 业务数据未保存
            throw new JeecgBootException("数据未保存,不能操作！");
        } else if (list.get(0).getBillstatus().equals(1)) {
            // Status 1 is the saved, unapproved state, so un-approving it again throws; any other
            // value, such as 2, proceeds.
            throw new JeecgBootException("单据已经是保存状态！");
        }

        try {
            UpdateWrapper<SyCostAllocation> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("plan_num", plannum).eq("del_flag", 0);
            // Sets billstatus back to 1, which allows approveByPlanNum to run again afterwards.
            updateWrapper.set("billstatus",1);
            syCostAllocationService.update(updateWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            return Result.error("操作失败！");
        }
        return Result.OK("单据已弃审！");
    }

    /**
     * 添加
     *
     * @param syCostAllocationPage
     * @return
     */
    @AutoLog(value = "成本分配-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody SyCostAllocationPage syCostAllocationPage) {
        SyCostAllocation syCostAllocation = new SyCostAllocation();
        // copyProperties fills the entity from same-named properties of the page object. The child
        // lists are not entity fields and are passed separately below.
        BeanUtils.copyProperties(syCostAllocationPage, syCostAllocation);
        // The child lists go in the fixed order accident, cost pay, fabric, ingredient, ship
        // detail, and this order must match saveMain's parameter order.
        syCostAllocationService.saveMain(syCostAllocation, syCostAllocationPage.getSyCostAllocationAccidentList(), syCostAllocationPage.getSyCostAllocationCostpayList(), syCostAllocationPage.getSyCostAllocationFabricList(), syCostAllocationPage.getSyCostAllocationIngredientList(), syCostAllocationPage.getSyCostAllocationShipdetailList());
        return Result.OK("添加成功!");
    }

    /**
     * 编辑
     *
     * @param syCostAllocationPage
     * @return
     */
    @AutoLog(value = "成本分配-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody SyCostAllocationPage syCostAllocationPage) {
        // Accepts PUT or POST and builds the entity the same way as add, by copying same-named
        // properties from the page object.
        SyCostAllocation syCostAllocation = new SyCostAllocation();
        BeanUtils.copyProperties(syCostAllocationPage, syCostAllocation);
        // Same child-list order as saveMain: accident, cost pay, fabric, ingredient, ship detail.
        syCostAllocationService.updateMain(syCostAllocation, syCostAllocationPage.getSyCostAllocationAccidentList(), syCostAllocationPage.getSyCostAllocationCostpayList(), syCostAllocationPage.getSyCostAllocationFabricList(), syCostAllocationPage.getSyCostAllocationIngredientList(), syCostAllocationPage.getSyCostAllocationShipdetailList());
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Only the id is passed on; whatever happens to the child rows is decided inside delMain.
        syCostAllocationService.delMain(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "成本分配-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids arrive as one comma-separated string. For example, "a,b,c" becomes [a, b, c],
        // "a,,b" keeps an empty middle id, and "a,b," drops the trailing empty one, following
        // String.split.
        this.syCostAllocationService.delBatchMain(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // Returns the main record alone, or null inside an OK result when no row has that id. The
        // child lists come from the five ByMainId endpoints below.
        SyCostAllocation syCostAllocation = syCostAllocationService.getById(id);
        return Result.OK(syCostAllocation);
    }

    /**
     * 通过主表id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配子表_事故单-通过主表ID查询")
    @GetMapping(value = "/querySyCostAllocationAccidentByMainId")
    public Result<?> querySyCostAllocationAccidentListByMainId(@RequestParam(name = "id", required = true) String id) {
        // The id is the main record's id, used as the foreign key into the accident child table.
        List<SyCostAllocationAccident> syCostAllocationAccidentList = syCostAllocationAccidentService.selectByMainId(id);
        return Result.OK(syCostAllocationAccidentList);
    }

    /**
     * 通过主表id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配子表_费用支出-通过主表ID查询")
    @GetMapping(value = "/querySyCostAllocationCostpayByMainId")
    public Result<?> querySyCostAllocationCostpayListByMainId(@RequestParam(name = "id", required = true) String id) {
        // Same lookup pattern against the cost-pay child table, keyed by the main record's id.
        List<SyCostAllocationCostpay> syCostAllocationCostpayList = syCostAllocationCostpayService.selectByMainId(id);
        return Result.OK(syCostAllocationCostpayList);
    }

    /**
     * 通过主表id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配子表_面料-通过主表ID查询")
    @GetMapping(value = "/querySyCostAllocationFabricByMainId")
    public Result<?> querySyCostAllocationFabricListByMainId(@RequestParam(name = "id", required = true) String id) {
        // Same lookup pattern against the fabric child table.
        List<SyCostAllocationFabric> syCostAllocationFabricList = syCostAllocationFabricService.selectByMainId(id);
        return Result.OK(syCostAllocationFabricList);
    }

    /**
     * 通过主表id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配子表_辅料-通过主表ID查询")
    @GetMapping(value = "/querySyCostAllocationIngredientByMainId")
    public Result<?> querySyCostAllocationIngredientListByMainId(@RequestParam(name = "id", required = true) String id) {
        // Same lookup pattern against the ingredient child table.
        List<SyCostAllocationIngredient> syCostAllocationIngredientList = syCostAllocationIngredientService.selectByMainId(id);
        return Result.OK(syCostAllocationIngredientList);
    }

    /**
     * 通过主表id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成本分配子表_发运明细-通过主表ID查询")
    @GetMapping(value = "/querySyCostAllocationShipdetailByMainId")
    public Result<?> querySyCostAllocationShipdetailListByMainId(@RequestParam(name = "id", required = true) String id) {
        // Same lookup pattern against the ship-detail child table.
        List<SyCostAllocationShipdetail> syCostAllocationShipdetailList = syCostAllocationShipdetailService.selectByMainId(id);
        return Result.OK(syCostAllocationShipdetailList);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param syCostAllocation
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyCostAllocation syCostAllocation) {
        // Step.1 组装查询条件
        QueryWrapper<SyCostAllocation> queryWrapper = QueryGenerator.initQueryWrapper(syCostAllocation, request.getParameterMap());
        // The principal is cast to LoginUser and used only for the exporter's real name in the
        // sheet's second title.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // Step.2 获取导出数据
        List<SyCostAllocationPage> pageList = new ArrayList<SyCostAllocationPage>();
        // Unpaged, so every row matching the filters is exported.
        List<SyCostAllocation> syCostAllocationList = syCostAllocationService.list(queryWrapper);
        // Each main row costs five extra child queries, so exporting 100 rows runs 1 + 5 × 100 =
        // 501 queries.
        for (SyCostAllocation temp : syCostAllocationList) {
            SyCostAllocationPage vo = new SyCostAllocationPage();
            // The main fields are copied first, and the five child lists are then attached to the
            // same page object.
            BeanUtils.copyProperties(temp, vo);
            List<SyCostAllocationAccident> syCostAllocationAccidentList = syCostAllocationAccidentService.selectByMainId(temp.getId());
            vo.setSyCostAllocationAccidentList(syCostAllocationAccidentList);
            List<SyCostAllocationCostpay> syCostAllocationCostpayList = syCostAllocationCostpayService.selectByMainId(temp.getId());
            vo.setSyCostAllocationCostpayList(syCostAllocationCostpayList);
            List<SyCostAllocationFabric> syCostAllocationFabricList = syCostAllocationFabricService.selectByMainId(temp.getId());
            vo.setSyCostAllocationFabricList(syCostAllocationFabricList);
            List<SyCostAllocationIngredient> syCostAllocationIngredientList = syCostAllocationIngredientService.selectByMainId(temp.getId());
            vo.setSyCostAllocationIngredientList(syCostAllocationIngredientList);
            List<SyCostAllocationShipdetail> syCostAllocationShipdetailList = syCostAllocationShipdetailService.selectByMainId(temp.getId());
            vo.setSyCostAllocationShipdetailList(syCostAllocationShipdetailList);
            // Each page object holds one main row plus its five child lists, which is the shape
            // that SyCostAllocationPage.class describes to the Excel view.
            pageList.add(vo);
        }

        // Step.3 组装导出视图
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // JeecgEntityExcelView reads these four model keys: the file name, the entity class that
        // drives the columns, the title and sheet parameters, and the rows.
        mv.addObject("fileName", "成本分配");
        mv.addObject("entity", SyCostAllocationPage.class);
        mv.addObject("params", new ExportParams("成本分配数据", "导出人:" + sysUser.getRealname(), "成本分配"));
        mv.addObject("data", pageList);
        return mv;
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
        // The cast assumes a multipart upload; the file map is keyed by form field name.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // Skips two title rows and one header row, so data is read from the fourth row of the
            // sheet.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<SyCostAllocationPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyCostAllocationPage.class, params);
                // Each parsed row is saved through saveMain on its own, together with the child
                // lists the importer filled in for it.
                for (SyCostAllocationPage page : list) {
                    SyCostAllocation po = new SyCostAllocation();
                    BeanUtils.copyProperties(page, po);
                    syCostAllocationService.saveMain(po, page.getSyCostAllocationAccidentList(), page.getSyCostAllocationCostpayList(), page.getSyCostAllocationFabricList(), page.getSyCostAllocationIngredientList(), page.getSyCostAllocationShipdetailList());
                }
                // Returns inside the loop, so only the first file in the map is imported. The
                // count shown is the number of parsed main rows.
                return Result.OK("文件导入成功！数据行数:" + list.size());
            } catch (Exception e) {
                // The exception is logged with its stack trace, and its message is also sent back
                // to the caller in the error text.
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                try {
                    // Runs whether parsing succeeded or failed; an IOException while closing is
                    // only printed.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request carries no files, and it still returns an OK Result whose
        // text reports failure.
        return Result.OK("文件导入失败！");
    }

}
