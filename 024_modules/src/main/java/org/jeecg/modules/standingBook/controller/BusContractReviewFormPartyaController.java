/*
 * A REST controller for party A contract review forms, served under /busContractReviewFormPartya.
 * Writes take a main object that carries the form. The controller stamps it with the department
 * code, a time string and the login user id, then hands it to the service. Deletes remove the
 * record by id and then call deleteByPid with the same id. Excel import and export go to the
 * JeecgController base class. The print lookup loads one record and replaces its stored codes with
 * department and dictionary display text before returning it.
 */
package org.jeecg.modules.standingBook.controller;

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
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartya;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaMain;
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
 * description: 甲方合同评审表
 */
@Api(tags = "甲方合同评审表")
@RestController
@RequestMapping("/busContractReviewFormPartya")
public class BusContractReviewFormPartyaController extends JeecgController<BusContractReviewFormPartya, IBusContractReviewFormPartyaService> {

    /**
     * Used only by queryPartya and queryPartyaAll, to record the exception behind an "操作失败" reply.
     */
    private static final Logger log = LoggerFactory.getLogger(BusContractReviewFormPartyaController.class);
    /**
     * Does all persistence here: paging, saveMain, the update, removal by id and by pid, and the
     * two party A queries.
     */
    @Autowired
    private IBusContractReviewFormPartyaService busContractReviewFormPartyaService;
    /**
     * Used only by queryPrintById, to turn the task-bearing department's org code into a
     * department name.
     */
    @Autowired
    private ISysDepartService departService;
    /**
     * Used only by queryPrintById. It resolves a stored value into display text, given a
     * dictionary code and that value.
     */
    @Autowired
    private IBusDictItemService busDictItemService;

    /**
     * 分页列表查询
     *
     * @param busContractReviewFormPartya
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "甲方合同评审表-分页列表查询")
    @ApiOperation(value = "甲方合同评审表-分页列表查询", notes = "甲方合同评审表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractReviewFormPartya busContractReviewFormPartya,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        Result<Page<BusContractReviewFormPartya>> result = new Result<>();
        // MyBatis-Plus pages are 1-based, so the defaults of pageNo=1 and pageSize=10 ask for rows
        // 1 to 10, and pageNo=3 with pageSize=10 asks for rows 21 to 30.
        Page<BusContractReviewFormPartya> pageList = new Page<BusContractReviewFormPartya>(pageNo, pageSize);
        // The filter's department code is always overwritten with the logged-in user's org code
        // before the query, so any value the client sends for that field has no effect.
        busContractReviewFormPartya.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
        // pageByParams receives the filled filter and returns the page that becomes the result.
        pageList = busContractReviewFormPartyaService.pageByParams(pageList, busContractReviewFormPartya);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param busContractReviewFormPartyaMain
     * @return
     */
    @AutoLog(value = "甲方合同评审表-添加")
    @ApiOperation(value = "甲方合同评审表-添加", notes = "甲方合同评审表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) {
        // The department code is copied from the task-bearing department, so both fields hold the
        // same value after saving. edit does the same.
        busContractReviewFormPartyaMain.setDepartmentCode(busContractReviewFormPartyaMain.getTaskBearingDepartment());
        // The creation time is stored as a string in the yyyy-MM-dd HH:mm:ss pattern rather than
        // as a date object.
        busContractReviewFormPartyaMain.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busContractReviewFormPartyaMain.setCreateUser(LoginUtil.getLoginUserId());
        // saveMain receives the whole main object, with the department, creation time and creating
        // user filled in just above.
        busContractReviewFormPartyaService.saveMain(busContractReviewFormPartyaMain);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractReviewFormPartyaMain
     * @return
     */
    @AutoLog(value = "甲方合同评审表-编辑")
    @ApiOperation(value = "甲方合同评审表-编辑", notes = "甲方合同评审表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) {
        // This keeps the department code in step with the task-bearing department whenever a form
        // is edited, the same as in add.
        busContractReviewFormPartyaMain.setDepartmentCode(busContractReviewFormPartyaMain.getTaskBearingDepartment());
        // Only the update fields are stamped here, and the create fields are left as the client
        // sent them.
        busContractReviewFormPartyaMain.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busContractReviewFormPartyaMain.setUpdateUser(LoginUtil.getLoginUserId());
        busContractReviewFormPartyaService.updateBusContractReviewFormPartyaMainById(busContractReviewFormPartyaMain);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "甲方合同评审表-通过id删除")
    @ApiOperation(value = "甲方合同评审表-通过id删除", notes = "甲方合同评审表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The record is removed by id first, and then deleteByPid runs with the same id. Both
        // calls are made even if nothing matched.
        busContractReviewFormPartyaService.removeById(id);
        busContractReviewFormPartyaService.deleteByPid(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "甲方合同评审表-批量删除")
    @ApiOperation(value = "甲方合同评审表-批量删除", notes = "甲方合同评审表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is a comma-separated string. For "a,b", removeByIds gets the list [a, b], and the
        // loop below then calls deleteByPid("a") and deleteByPid("b").
        this.busContractReviewFormPartyaService.removeByIds(Arrays.asList(ids.split(",")));
        for (String id : ids.split(",")) {
            busContractReviewFormPartyaService.deleteByPid(id);
        }
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "甲方合同评审表-通过id查询")
    @ApiOperation(value = "甲方合同评审表-通过id查询", notes = "甲方合同评审表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // This returns the record with its stored codes. queryPrintById returns the same record
        // with those codes replaced by display text.
        BusContractReviewFormPartya busContractReviewFormPartya = busContractReviewFormPartyaService.getById(id);
        if (busContractReviewFormPartya == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractReviewFormPartya);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractReviewFormPartya
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractReviewFormPartya busContractReviewFormPartya) {
        // The filter is bound from the request parameters. The base class builds the workbook for
        // this entity class, using "甲方合同评审表" as the title.
        return super.exportXls(request, busContractReviewFormPartya, BusContractReviewFormPartya.class, "甲方合同评审表");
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
        // The base class reads the uploaded file from the request and maps its rows onto this
        // entity class.
        return super.importExcel(request, response, BusContractReviewFormPartya.class);
    }

    /**
     * 查询甲方合同
     */
    @RequestMapping(value = "/queryPartya", method = RequestMethod.GET)
    public Result<List<BusContractReviewFormPartya>> queryPartya() {
        // A null or empty list is answered with error500("未找到甲方合同"), not with success and an empty
        // list.
        Result<List<BusContractReviewFormPartya>> result = new Result<>();
        try {
            List<BusContractReviewFormPartya> list = this.busContractReviewFormPartyaService.queryPartya();
            if (list != null && list.size() > 0) {
                result.setResult(list);
                result.setSuccess(true);
            } else {
                result.error500("未找到甲方合同");
            }
        } catch (Exception e) {
            // The exception is logged in full, and the caller only gets the generic "操作失败"
            // message.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 查询全部甲方合同
     */
    @RequestMapping(value = "/queryPartyaAll", method = RequestMethod.GET)
    public Result<List<BusContractReviewFormPartya>> queryPartyaAll() {
        // Same handling as queryPartya, including the error reply for an empty list. The only
        // difference is which service query supplies the list.
        Result<List<BusContractReviewFormPartya>> result = new Result<>();
        try {
            List<BusContractReviewFormPartya> list = this.busContractReviewFormPartyaService.queryPartyaAll();
            if (list != null && list.size() > 0) {
                result.setResult(list);
                result.setSuccess(true);
            } else {
                result.error500("未找到甲方合同");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "甲方合同评审表-通过id查询")
    @ApiOperation(value = "甲方合同评审表-通过id查询", notes = "甲方合同评审表-通过id查询")
    @GetMapping(value = "/queryPrintById")
    public Result<?> queryPrintById(@RequestParam(name = "id", required = true) String id) {
        // The record is loaded in the same way as queryById, and a missing id gives the same
        // "未找到对应数据" error.
        BusContractReviewFormPartya busContractReviewFormPartya = busContractReviewFormPartyaService.getById(id);
        if (busContractReviewFormPartya == null) {
            return Result.error("未找到对应数据");
        }
        try {
            // If the task-bearing department code is not blank after strTrim, it is replaced by
            // the department's name. Otherwise the field is set to "". Any exception in this block
            // is caught: the field keeps its stored value, and the dictionary conversions below
            // still run.
            if (!"".equals(StringUtils.strTrim(busContractReviewFormPartya.getTaskBearingDepartment()))) {
                SysDepart sysDepart = departService.queryDepartByOrgCode(busContractReviewFormPartya.getTaskBearingDepartment());
                busContractReviewFormPartya.setTaskBearingDepartment(sysDepart.getDepartName());
            } else {
                busContractReviewFormPartya.setTaskBearingDepartment("");
            }
        } catch (Exception e) {

        }
        // Each of these lines passes a dictionary code and the field's stored value to
        // getPidAndCode. It then runs the result through StringUtils.strTrim and writes it back
        // over the same field.
        busContractReviewFormPartya.setTextSecurityLevel(StringUtils.strTrim(busDictItemService.getPidAndCode("contract_text_intensive", busContractReviewFormPartya.getTextSecurityLevel())));
        busContractReviewFormPartya.setProjectClassification(StringUtils.strTrim(busDictItemService.getPidAndCode("project_classification", busContractReviewFormPartya.getProjectClassification())));
        busContractReviewFormPartya.setNatureContract(StringUtils.strTrim(busDictItemService.getPidAndCode("nature_contract", busContractReviewFormPartya.getNatureContract())));
        busContractReviewFormPartya.setDegreeInfluence(StringUtils.strTrim(busDictItemService.getPidAndCode("degree_influence", busContractReviewFormPartya.getDegreeInfluence())));
        busContractReviewFormPartya.setInvoiceType(StringUtils.strTrim(busDictItemService.getPidAndCode("invoice_type", busContractReviewFormPartya.getInvoiceType())));
        //供方分类
        busContractReviewFormPartya.setSupplierClassification(StringUtils.strTrim(busDictItemService.getPidAndCode("supplier_classification", busContractReviewFormPartya.getSupplierClassification())));
        // Confidentiality qualification and supplier enterprise nature each use their own
        // dictionary, in the same way as the fields above.
        busContractReviewFormPartya.setConfidentialityQualification(StringUtils.strTrim(busDictItemService.getPidAndCode("confidentiality_qualification", busContractReviewFormPartya.getConfidentialityQualification())));
        busContractReviewFormPartya.setNatureSupplierEnterprise(StringUtils.strTrim(busDictItemService.getPidAndCode("nature_supplier_enterprise", busContractReviewFormPartya.getNatureSupplierEnterprise())));

        // All ten item fields share the only_yes_no dictionary, so each stored value is turned
        // into the same set of yes/no display texts.
        busContractReviewFormPartya.setItemOne(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemOne())));
        busContractReviewFormPartya.setItemTwo(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemTwo())));
        busContractReviewFormPartya.setItemThree(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemThree())));
        busContractReviewFormPartya.setItemFour(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemFour())));
        busContractReviewFormPartya.setItemFive(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemFive())));
        busContractReviewFormPartya.setItemSix(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemSix())));
        busContractReviewFormPartya.setItemSeven(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemSeven())));
        busContractReviewFormPartya.setItemEight(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemEight())));
        // Every conversion reads and writes only its own field, so the order of these calls, with
        // itemTen before itemNine, does not change the result.
        busContractReviewFormPartya.setItemTen(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemTen())));
        busContractReviewFormPartya.setItemNine(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no", busContractReviewFormPartya.getItemNine())));
        // The conversions change only the loaded object in memory. Nothing is written back through
        // the service, so stored values keep their codes.
        return Result.OK(busContractReviewFormPartya);
    }
}
