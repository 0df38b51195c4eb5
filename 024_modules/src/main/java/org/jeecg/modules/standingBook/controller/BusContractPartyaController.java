/*
 * REST endpoints for the 甲方合同进度确认单 record, built on the JeecgController base, which supplies Excel
 * export and import. Adding or deleting a record keeps the isUse flags in step on the linked
 * review form (BusContractReviewFormPartya) and on its detail row for the same project. That link
 * is the record's contractReviewFormPartyaId, which add copies from the name field. The print
 * query returns an unsaved copy whose id-holding fields are swapped for readable names, numbers
 * and year/month text.
 */
package org.jeecg.modules.standingBook.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.standingBook.entity.BusContractPartya;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartya;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;
import org.jeecg.modules.standingBook.service.IBusContractPartyaService;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartyaDetailService;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartyaService;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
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
 * @Description: 甲方合同进度确认单
 */
@Api(tags = "甲方合同进度确认单")
@RestController
@RequestMapping("/busContractPartya")
public class BusContractPartyaController extends JeecgController<BusContractPartya, IBusContractPartyaService> {
    private static final Logger log = LoggerFactory.getLogger(BusContractPartyaController.class);
    /**
     * The record service also performs the search and save calls; the two review-form services own
     * the isUse flags that add and the deletes change.
     */
    @Autowired
    private IBusContractPartyaService busContractPartyaService;
    @Autowired
    private IBusContractReviewFormPartyaService busContractReviewFormPartyaService;
    @Autowired
    private IBusContractReviewFormPartyaDetailService busContractReviewFormPartyaDetailService;
    @Autowired
    private ISysDepartService departService;
    @Autowired
    private IBusProductServiceService busProductServiceService;

    /**
     * @title 分页列表查询
     * @description 甲方合同进度确认单-分页列表查询
     */
    @AutoLog(value = "甲方合同进度确认单-分页列表查询")
    @ApiOperation(value = "甲方合同进度确认单-分页列表查询", notes = "甲方合同进度确认单-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractPartya busContractPartya,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        Result<Page<BusContractPartya>> result = new Result();
        Page<BusContractPartya> pageList = new Page(pageNo, pageSize);
        // The department filter is always replaced by the logged-in user's org code, so any
        // departmentCode sent by the client is ignored and users see only their own org's records.
        busContractPartya.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
        pageList = busContractPartyaService.pageByParams(pageList, busContractPartya);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * @title 添加
     * @description 甲方合同进度确认单-添加
     */
    @AutoLog(value = "甲方合同进度确认单-添加")
    @ApiOperation(value = "甲方合同进度确认单-添加", notes = "甲方合同进度确认单-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractPartya busContractPartya) {
        // 属于那个部门
        busContractPartya.setDepartmentCode(busContractPartya.getTaskBearingDepartment());
        // 创建时间
        busContractPartya.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        // 创建人
        busContractPartya.setCreateUser(LoginUtil.getLoginUserId());

        // 合同评审表
        busContractPartya.setContractReviewFormPartyaId(busContractPartya.getName());
        // The record is saved before any flag changes, so a failure in the flag steps below still
        // leaves the new record stored.
        busContractPartyaService.save(busContractPartya);
        // 修改甲方合同评审详细表状态
        String contractReviewFormPartyaId = busContractPartya.getContractReviewFormPartyaId();
        // The detail row is found by project id plus review form id, and it must exist because it
        // is used without a null check.
        BusContractReviewFormPartyaDetail reviewFormDetail = busContractReviewFormPartyaDetailService
                .queryIdByParams(busContractPartya.getProjectId(), contractReviewFormPartyaId);
        // Setting isUse to 1 marks this detail row as referenced by a progress record.
        reviewFormDetail.setIsUse(1);
        busContractReviewFormPartyaDetailService.updateById(reviewFormDetail);
        // 修改合同评审单 是否引用状态(执行是否使用情况)
        boolean hasUse = busContractReviewFormPartyaDetailService
                .queryIsUserByParams(busContractPartya.getProjectId(), contractReviewFormPartyaId);
        if (hasUse) {
            BusContractReviewFormPartya byId = busContractReviewFormPartyaService.getById(contractReviewFormPartyaId);
            byId.setIsUse(1);
            busContractReviewFormPartyaService.updateById(byId);
        }
        return Result.OK("添加成功！");
    }

    /**
     * @title 编辑
     * @description 甲方合同进度确认单-编辑
     */
    @AutoLog(value = "甲方合同进度确认单-编辑")
    @ApiOperation(value = "甲方合同进度确认单-编辑", notes = "甲方合同进度确认单-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractPartya busContractPartya) {
        // 属于那个部门
        busContractPartya.setDepartmentCode(busContractPartya.getTaskBearingDepartment());
        // 编辑时间
        busContractPartya.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        // 编辑人
        busContractPartya.setUpdateUser(LoginUtil.getLoginUserId());

        // Only the record itself changes; the review form and detail isUse flags keep the values
        // set when it was added.
        busContractPartyaService.updateById(busContractPartya);
        return Result.OK("编辑成功!");
    }

    /**
     * @title 通过id删除
     * @description 甲方合同进度确认单-通过id删除
     */
    @AutoLog(value = "甲方合同进度确认单-通过id删除")
    @ApiOperation(value = "甲方合同进度确认单-通过id删除", notes = "甲方合同进度确认单-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The record is loaded before removal because its review form id and project id are needed
        // afterwards; an unknown id fails here, unlike in deleteBatch.
        BusContractPartya busContractPartya = busContractPartyaService.getById(id);
        busContractPartyaService.removeById(id);
        // 修改合同评审单 是否引用状态(执行是否使用情况)
        String contractReviewFormPartyaId = busContractPartya.getContractReviewFormPartyaId();
        BusContractReviewFormPartya byId = busContractReviewFormPartyaService.getById(contractReviewFormPartyaId);
        // The parent form's flag is reset to 0 without checking whether other records still use
        // the same form.
        byId.setIsUse(0);
        busContractReviewFormPartyaService.updateById(byId);
        // 修改甲方合同评审详细表状态
        BusContractReviewFormPartyaDetail reviewFormDetail = busContractReviewFormPartyaDetailService
                .queryIdByParams(busContractPartya.getProjectId(), contractReviewFormPartyaId);
        // The detail row for this project and form is released in the same way as the form.
        reviewFormDetail.setIsUse(0);
        busContractReviewFormPartyaDetailService.updateById(reviewFormDetail);
        return Result.OK("删除成功!");
    }

    /**
     * @title 批量删除
     * @description 甲方合同进度确认单-批量删除
     */
    @AutoLog(value = "甲方合同进度确认单-批量删除")
    @ApiOperation(value = "甲方合同进度确认单-批量删除", notes = "甲方合同进度确认单-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids are split on commas; an id with no record is skipped, and missing forms or detail
        // rows are tolerated rather than failing the whole batch.
        for (String id : ids.split(",")) {
            BusContractPartya busContractPartya = busContractPartyaService.getById(id);
            if (busContractPartya == null) {
                continue;
            }
            // 修改合同评审单 是否引用状态(执行是否使用情况)
            String contractReviewFormPartyaId = busContractPartya.getContractReviewFormPartyaId();
            BusContractReviewFormPartya byId = busContractReviewFormPartyaService.getById(contractReviewFormPartyaId);
            if (byId != null) {
                byId.setIsUse(0);
                busContractReviewFormPartyaService.updateById(byId);
            }
            // 修改甲方合同评审详细表状态
            BusContractReviewFormPartyaDetail reviewFormDetail = busContractReviewFormPartyaDetailService
                    .queryIdByParams(busContractPartya.getProjectId(), contractReviewFormPartyaId);
            if (reviewFormDetail != null) {
                reviewFormDetail.setIsUse(0);
                busContractReviewFormPartyaDetailService.updateById(reviewFormDetail);
            }
        }
        // All ids are passed to removeByIds, including skipped ones, after every flag has been
        // reset.
        this.busContractPartyaService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * @title 通过id查询
     * @description 甲方合同进度确认单-通过id查询
     */
    @AutoLog(value = "甲方合同进度确认单-通过id查询")
    @ApiOperation(value = "甲方合同进度确认单-通过id查询", notes = "甲方合同进度确认单-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing id returns an error Result rather than an empty success.
        BusContractPartya busContractPartya = busContractPartyaService.getById(id);
        if (busContractPartya == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractPartya);

    }

    /**
     * @title 导出excel
     * @description 导出Excel
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractPartya busContractPartya) {
        // Export runs through the base controller with the given record as the query filter and
        // the Chinese title as the sheet name.
        return super.exportXls(request, busContractPartya, BusContractPartya.class, "甲方合同进度确认单");
    }

    /**
     * 通过excel导入数据
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is handled by the base controller, which maps the uploaded sheet onto
        // BusContractPartya.
        return super.importExcel(request, response, BusContractPartya.class);
    }

    /**
     * 打印合同甲方进度确认单
     */
    @AutoLog(value = "甲方合同进度确认单-通过id查询")
    @ApiOperation(value = "甲方合同进度确认单-通过id查询", notes = "甲方合同进度确认单-通过id查询")
    @GetMapping(value = "/queryPrintById")
    public Result<?> queryPrintById(@RequestParam(name = "id", required = true) String id) {
        // The object returned below is changed only for display and is never saved, so reusing its
        // fields does not affect stored data.
        BusContractPartya busContractPartya = busContractPartyaService.getById(id);
        if (busContractPartya == null) {
            return Result.error("未找到对应数据");
        } else {
            // 先去查合同评审表
            BusContractReviewFormPartya reviewForm = busContractReviewFormPartyaService.getById(busContractPartya.getName());

            // 用合同评审表的名称和编号赋值
            busContractPartya.setName(reviewForm.getName());
            busContractPartya.setContractNo(reviewForm.getContractNo());

            // 处理时间
            String cycleStart = busContractPartya.getCycleStart();
            // A non-blank start such as "A-B-C" is split on '-' and becomes "A年B月", so the value
            // needs at least one dash or split[1] throws.
            if (!"".equals(StringUtils.strTrim(cycleStart))){
                String[] split = cycleStart.split("-");
                cycleStart = split[0]+"年"+split[1]+"月";
            } else {
                // A blank start becomes four tab characters, which holds the space on the
                // printout.
                cycleStart = "\t\t\t\t";
            }
            busContractPartya.setCycleStart(cycleStart);

            String cycleEnd = busContractPartya.getCycleEnd();
            // The end of the cycle follows the same rule: "A-B" becomes "A年B月", and blank becomes
            // four tabs.
            if (!"".equals(StringUtils.strTrim(cycleEnd))){
                String[] split = cycleEnd.split("-");
                cycleEnd = split[0]+"年"+split[1]+"月";
            } else {
                cycleEnd = "\t\t\t\t";
            }
            busContractPartya.setCycleEnd(cycleEnd);

            // 处理项目
            BusProductService productService = busProductServiceService.getById(busContractPartya.getProjectId());
            // ProjectId is reused to carry the product service's name, and createUser to carry its
            // item number, for the printout.
            busContractPartya.setProjectId(productService.getName());
            busContractPartya.setCreateUser(productService.getItemNo());

            // 处理承办部门
            try {
                // A non-blank org code is replaced by that department's name; a blank one becomes
                // an empty string.
                if (!"".equals(StringUtils.strTrim(busContractPartya.getTaskBearingDepartment()))) {
                    SysDepart depart = departService.queryDepartByOrgCode(busContractPartya.getTaskBearingDepartment());
                    busContractPartya.setTaskBearingDepartment(depart.getDepartName());
                } else {
                    busContractPartya.setTaskBearingDepartment("");
                }
            } catch (Exception e) {
            }


            // The response carries the display-converted copy built above, not the stored values.
            return Result.OK(busContractPartya);
        }

    }


}
