/*
 * Serves the REST endpoints for BusContractFpPartyb records: paged listing, add, edit, single and
 * batch delete, lookup by id, Excel import/export and a lookup for printing. Each record's name
 * field holds the id of a BusContractManagement row. Adding a record sets that contract's isUse
 * flag to 1, and deleting a record sets it back to 0. Listing is limited to the logged-in user's
 * org code, matched against departmentCode, which add and edit copy from taskBearingDepartment.
 * The print lookup follows record, then contract, then review form, then department, and replaces
 * ids with readable values in the returned object only.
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
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.service.IBusContractManagementService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartyb;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybMain;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyb;
import org.jeecg.modules.standingBook.service.IBusContractFpPartybService;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybService;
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
 * @Description: 乙方合同进度确认及发票申请单
 */
@Api(tags = "乙方合同进度确认及发票申请单")
@RestController
@RequestMapping("/busContractFpPartyb")
public class BusContractFpPartybController extends JeecgController<BusContractFpPartyb, IBusContractFpPartybService> {
    private static final Logger log = LoggerFactory.getLogger(BusContractFpPartybController.class);
    @Autowired
    private IBusContractFpPartybService busContractFpPartybService;
    /**
     * Used to read and update the contract row whose id is stored in a record's name field, to
     * toggle its isUse flag.
     */
    @Autowired
    private IBusContractManagementService busContractManagementService;
    /**
     * Read only by queryPrintById, to reach the review form that a contract row's name field
     * points to.
     */
    @Autowired
    private IBusContractReviewFormPartybService busContractReviewFormPartybService;
    /**
     * Used only to turn an org code into a department name for printing.
     */
    @Autowired
    private ISysDepartService departService;


    /**
     * 分页列表查询
     *
     * @param busContractFpPartyb
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-分页列表查询")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-分页列表查询", notes = "乙方合同进度确认及发票申请单-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractFpPartyb busContractFpPartyb,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        Result<Page<BusContractFpPartyb>> result = new Result<Page<BusContractFpPartyb>>();
        // Page numbers start at 1, so pageNo=3 with pageSize=10 asks for rows 21 to 30, at offset
        // (3-1)*10 = 20.
        Page<BusContractFpPartyb> pageList = new Page<BusContractFpPartyb>(pageNo, pageSize);
        // Overwrites any departmentCode the client sent with the caller's org code, so a user can
        // list only records of their own department.
        busContractFpPartyb.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
        // The custom service query fills in and returns the page, and it takes the probe entity
        // directly rather than a QueryWrapper.
        pageList = busContractFpPartybService.pageByParams(pageList, busContractFpPartyb);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param busContractFpPartybMain
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-添加")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-添加", notes = "乙方合同进度确认及发票申请单-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractFpPartybMain busContractFpPartybMain) {
        // Keeps departmentCode equal to the bearing department, because queryPageList filters on
        // departmentCode.
        busContractFpPartybMain.setDepartmentCode(busContractFpPartybMain.getTaskBearingDepartment());
        // The creation time is stored as text in the pattern yyyy-MM-dd HH:mm:ss, not as a date
        // object.
        busContractFpPartybMain.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busContractFpPartybMain.setCreateUser(LoginUtil.getLoginUserId());
        // The whole main object is handed to saveMain, and the contract flag is updated only after
        // this call has run.
        busContractFpPartybService.saveMain(busContractFpPartybMain);
        // The record's name holds a contract id, not a text name, so it is used as the key of this
        // lookup.
        BusContractManagement contractManagement = busContractManagementService.getById(busContractFpPartybMain.getName());
        // A value of 1 marks the contract as taken by a record, and delete resets it to 0.
        contractManagement.setIsUse(1);
        busContractManagementService.updateById(contractManagement);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractFpPartybMain
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-编辑")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-编辑", notes = "乙方合同进度确认及发票申请单-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractFpPartybMain busContractFpPartybMain) {
        // Copies the bearing department again so a changed department keeps the record visible to
        // the matching org in the list.
        busContractFpPartybMain.setDepartmentCode(busContractFpPartybMain.getTaskBearingDepartment());
        busContractFpPartybMain.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busContractFpPartybMain.setUpdateUser(LoginUtil.getLoginUserId());
        // Edit leaves every contract's isUse flag unchanged, even if the name field (the contract
        // id) is changed.
        busContractFpPartybService.updateBusContractFpPartybMainById(busContractFpPartybMain);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-通过id删除")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-通过id删除", notes = "乙方合同进度确认及发票申请单-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The record is read before removal because its name, the contract id, is still needed
        // after the row is gone.
        BusContractFpPartyb deletedRecord = busContractFpPartybService.getById(id);
        busContractFpPartybService.removeById(id);
        // Removes the rows whose pid equals this id, through the service.
        busContractFpPartybService.deleteByPid(id);
        BusContractManagement contractManagement = busContractManagementService.getById(deletedRecord.getName());
        // Sets the flag back to 0 so the contract counts as free again.
        contractManagement.setIsUse(0);
        busContractManagementService.updateById(contractManagement);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-批量删除")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-批量删除", notes = "乙方合同进度确认及发票申请单-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Each comma-separated id goes through delete, so child rows and contract flags are
        // handled one id at a time; for example "a,b" runs delete twice.
        for (String id : ids.split(",")) {
            this.delete(id);
        }
        this.busContractFpPartybService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "乙方合同进度确认及发票申请单-通过id查询")
    @ApiOperation(value = "乙方合同进度确认及发票申请单-通过id查询", notes = "乙方合同进度确认及发票申请单-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractFpPartyb busContractFpPartyb = busContractFpPartybService.getById(id);
        // A missing id gives an error result instead of an OK result with null data.
        if (busContractFpPartyb == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractFpPartyb);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractFpPartyb
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractFpPartyb busContractFpPartyb) {
        // Hands the probe entity, the entity class and the sheet title to the inherited export.
        return super.exportXls(request, busContractFpPartyb, BusContractFpPartyb.class, "乙方合同进度确认及发票申请单");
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
        return super.importExcel(request, response, BusContractFpPartyb.class);
    }
    /**
     * @Description:通过id查询 打印 信息
     */
    @AutoLog(value = "通过id查询 打印 信息")
    @ApiOperation(value = "通过id查询 打印 信息", notes = "通过id查询 打印 信息")
    @GetMapping(value = "/queryPrintById")
    public Result<?> queryPrintById(@RequestParam(name = "id", required = true) String id) {
        // The entity read here is only changed in memory for the response and is never saved back.
        BusContractFpPartyb busContractFpPartyb = busContractFpPartybService.getById(id);
        if (busContractFpPartyb == null) {
            return Result.error("未找到对应数据");
        }

        try {
            // The chain is record.name to a contract id, then contract.name to a review form id.
            BusContractManagement contractManagement = busContractManagementService.getById(busContractFpPartyb.getName());
            BusContractReviewFormPartyb reviewForm = busContractReviewFormPartybService.getById(contractManagement.getName());
            // Replaces the contract id held in name with the review form's name, so the printout
            // shows readable text.
            busContractFpPartyb.setName(reviewForm.getName()); //项目名称
            busContractFpPartyb.setContractNo(reviewForm.getContractNo());// 合同编号
            // A bearing department that is blank after trimming skips the department lookup and
            // prints as an empty string.
            if(!"".equals(StringUtils.strTrim(reviewForm.getTaskBearingDepartment()))){
                // Turns the review form's org code into the department's display name.
                SysDepart depart = departService.queryDepartByOrgCode(reviewForm.getTaskBearingDepartment());
                busContractFpPartyb.setTaskBearingDepartment(depart.getDepartName()); //任务承载部门
            } else {
                busContractFpPartyb.setTaskBearingDepartment("");
            }
        } catch (Exception e) {

        }
        return Result.OK(busContractFpPartyb);
    }
}
