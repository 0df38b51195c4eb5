/*
 * Serves REST endpoints under /busContractManagement for contract records made of a main row plus
 * detail rows keyed by the main id. Writes take a BusContractManagementMain body. Add sets the
 * delete flag, takes the department code from the linked product-service record, stamps creation
 * time and user, then calls saveMain. Edit stamps update time and user before calling updateMain.
 * Deletes clear both the main row and its detail rows: the single delete removes the main row
 * first, while the batch delete removes details first. Reads cover a paged list, a lookup by id
 * enriched from the party-B service, a contract-number uniqueness check and two unpaged contract
 * lists.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusContractManagementMain;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusContractManagementDetailService;
import org.jeecg.modules.projectstart.service.IBusContractManagementService;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartyb;
import org.jeecg.modules.standingBook.service.IBusContractFpPartybService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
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

/**
 * @Description: bus_contract_management
 */
@Api(tags = "bus_contract_management")
@RestController
@RequestMapping("/busContractManagement")
public class BusContractManagementController extends JeecgController<BusContractManagement, IBusContractManagementService> {

    private static final Logger log = LoggerFactory.getLogger(BusContractManagementController.class);

    @Autowired
    private IBusContractManagementService busContractManagementService;
    @Autowired
    private IBusDictItemService busDictItemService;
    @Autowired
    private IBusContractManagementDetailService busContractManagementDetailService;
    @Autowired
    private IBusProductServiceService busProductServiceService;
    @Autowired
    private IBusContractFpPartybService busContractFpPartybService;

    /**
     * 分页列表查询
     */
    @AutoLog(value = "bus_contract_management-分页列表查询")
    @ApiOperation(value = "bus_contract_management-分页列表查询", notes = "bus_contract_management-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractManagement busContractManagement,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {


        // The Result is built by hand with success forced to true. Filtering goes only through the
        // bound entity passed to pageByParams, not the request parameter map, so req has no effect
        // on the query.
        Result<Page<BusContractManagement>> result = new Result<>();
        Page<BusContractManagement> pageList = new Page<>(pageNo, pageSize);
        // pageByParams receives an empty Page carrying pageNo and pageSize (defaults 1 and 10),
        // and its return value replaces pageList as the payload.
        pageList = busContractManagementService.pageByParams(pageList,busContractManagement);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }


    /**
     * 添加
     */
    @AutoLog(value = "bus_contract_management-添加")
    @ApiOperation(value = "bus_contract_management-添加", notes = "bus_contract_management-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractManagementMain busContractManagement) {
        try {
            // The body's projectId is used as the primary key of a product-service record. If none
            // is found, byIdS is null, the dereference two lines down throws, and the catch
            // answers with the add-failed error without saving.
            BusProductService byIdS = busProductServiceService.getById(busContractManagement.getProjectId());
            // New rows start with delFlag 0 and take their department code from the
            // product-service record's task-bearing department.
            busContractManagement.setDelFlag(0);
            busContractManagement.setDepartmentCode(byIdS.getTaskBearingDepartment());
            // Creation time is stored as a string formatted with the pattern yyyy-MM-dd HH:mm:ss,
            // and the creator is the current login user id.
            busContractManagement.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busContractManagement.setCreateUser(LoginUtil.getLoginUserId());
            busContractManagementService.saveMain(busContractManagement);
        } catch (Exception e) {
            // Any exception in the block, including one from saveMain, is logged through
            // ExceptionUtil and turned into an error Result, so the client receives only the
            // failure message.
            log.error(ExceptionUtil.getExceptionMessage(e));
            return Result.error("添加失败！");
        }
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @AutoLog(value = "bus_contract_management-编辑")
    @ApiOperation(value = "bus_contract_management-编辑", notes = "bus_contract_management-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractManagementMain busContractManagement) {
        try {
            // Only the update time and user are stamped here; every other field of the body,
            // including its id, goes unchanged to updateMain.
            busContractManagement.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busContractManagement.setUpdateUser(LoginUtil.getLoginUserId());
            busContractManagementService.updateMain(busContractManagement);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            return Result.error("编辑失败!");
        }
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @AutoLog(value = "bus_contract_management-通过id删除")
    @ApiOperation(value = "bus_contract_management-通过id删除", notes = "bus_contract_management-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The main row is removed first, then the detail rows whose parent id equals it. Both
        // results are ignored, so the reply is success unless a call throws.
        busContractManagementService.removeById(id);
        busContractManagementDetailService.removeByPid(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @AutoLog(value = "bus_contract_management-批量删除")
    @ApiOperation(value = "bus_contract_management-批量删除", notes = "bus_contract_management-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Detail rows are removed per id before the main rows. ids is split on commas twice, once
        // here and once for removeByIds, with no trimming either time.
        for (String id : ids.split(",")) {
            busContractManagementDetailService.removeByPid(id);
        }
        this.busContractManagementService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     */
    @AutoLog(value = "bus_contract_management-通过id查询")
    @ApiOperation(value = "bus_contract_management-通过id查询", notes = "bus_contract_management-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractManagement busContractManagement = busContractManagementService.getById(id);
        if (busContractManagement == null) {
            return Result.error("未找到对应数据");
        }

        // getByName is called with the contract id itself. When a record comes back, its opposite
        // unit is copied into firstPartyCompany on the returned object only, without saving it.
        BusContractFpPartyb byId =  busContractFpPartybService.getByName(id);
        if (byId != null) {
            busContractManagement.setFirstPartyCompany(byId.getOppositeUnit());
        }
        return Result.OK(busContractManagement);
    }


    /**
     * 合同编码重复校验
     * @param contractNo
     * @param id
     * @param request
     * @return
     */
    @RequestMapping(value = "/contractNoCheck", method = RequestMethod.GET)
    @ApiOperation(value = "合同编码重复校验")
    public Result<Object> contractNoCheck(@RequestParam(value = "contractNo") String contractNo, @RequestParam(value = "id") String id,
                               HttpServletRequest request) {
        // The service receives both the number and the id. True means the number is usable and
        // yields an OK Result; false logs the clash and yields an error Result.
        boolean b = busContractManagementService.queryContractNoCheck(contractNo,id);
        if (b) {
            return Result.ok("该值可用！");
        } else {
            log.info("合同编码不可用，系统中已存在！");
            return Result.error("合同编码不可用，系统中已存在！");
        }
    }

    /**
     * 查询合同列表，无数据时返回错误
     * @return
     */
    @RequestMapping(value = "/queryContractAll", method = RequestMethod.GET)
    public Result<List<BusContractManagement>> queryContractAll() {
        Result<List<BusContractManagement>> result = new Result<>();
        try {
            List<BusContractManagement> list = busContractManagementService.queryContractAll();
            // A null or empty list is reported through error500 instead of an empty success, so
            // callers see no contracts as a failed Result.
            if(list!=null&&list.size()>0) {
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到合同");
            }
        } catch (Exception e) {
            // Exceptions are logged with their stack trace and converted to error500, so this
            // endpoint never propagates a failure to the caller.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 查询合同列表，无数据时返回错误
     * @return
     */
    @RequestMapping(value = "/queryContractNot", method = RequestMethod.GET)
    public Result<List<BusContractManagement>> queryContractNot() {
        Result<List<BusContractManagement>> result = new Result<>();
        try {
            List<BusContractManagement> list = busContractManagementService.queryContractNot();
            // Follows the same pattern as queryContractAll but uses queryContractNot's list: null
            // or empty gives error500 with the not-found message, and an exception gives the
            // generic failure message.
            if(list!=null&&list.size()>0) {
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到合同");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }


}
