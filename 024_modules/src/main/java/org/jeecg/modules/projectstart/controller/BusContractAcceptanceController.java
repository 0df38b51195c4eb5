/*
 * Exposes REST endpoints for contract acceptance records belonging to projects. Listing and adding
 * both use the logged-in user's org code: the list filters department_code by it, and add stamps
 * it on the new record. Add also sets proposalFinsh to 1 on the linked project inside one
 * transaction. Delete removes the record and passes both its id and project id to updateFinsh on
 * the product service. Records can also be fetched singly by id or as a list by project id.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusContractAcceptance;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusContractAcceptanceService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: bus_contract_acceptance
 */
@Api(tags = "bus_contract_acceptance")
@RestController
@RequestMapping("/busContractAcceptance")
public class BusContractAcceptanceController extends JeecgController<BusContractAcceptance, IBusContractAcceptanceService> {
    private static final Logger log = LoggerFactory.getLogger(BusContractAcceptanceController.class);
    @Autowired
    private IBusContractAcceptanceService busContractAcceptanceService;
    @Autowired
    private IBusProductServiceService busProductServiceService;

    /**
     * 分页列表查询
     *
     * @param busContractAcceptance
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "bus_contract_acceptance-分页列表查询")
    @ApiOperation(value = "bus_contract_acceptance-分页列表查询", notes = "bus_contract_acceptance-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractAcceptance busContractAcceptance,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // QueryGenerator turns the non-null entity fields and request parameters into
        // where-conditions; the department filter is added on top.
        QueryWrapper<BusContractAcceptance> queryWrapper = QueryGenerator.initQueryWrapper(busContractAcceptance, req.getParameterMap());
        Page<BusContractAcceptance> page = new Page<BusContractAcceptance>(pageNo, pageSize);
        // like produces a substring match, so any department_code containing the user's org code
        // is included, not just exact matches.
        queryWrapper.like("department_code", LoginUtil.getLoginUserOrgCode());
        IPage<BusContractAcceptance> pageList = busContractAcceptanceService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busContractAcceptance
     * @return
     */
    @AutoLog(value = "bus_contract_acceptance-添加")
    @ApiOperation(value = "bus_contract_acceptance-添加", notes = "bus_contract_acceptance-添加")
    @PostMapping(value = "/add")
    @Transactional(rollbackFor = Exception.class)
    public Result<?> add(@RequestBody BusContractAcceptance busContractAcceptance) {
        try {
            // The department code comes from the logged-in user, not from the request body, so
            // clients cannot file a record under another department.
            busContractAcceptance.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
            busContractAcceptance.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busContractAcceptance.setCreateUser(LoginUtil.getLoginUserId());
            busContractAcceptanceService.save(busContractAcceptance);
//			更新立项
            BusProductService byId = busProductServiceService.getById(busContractAcceptance.getProjectId());
            byId.setProposalFinsh(1);
            busProductServiceService.updateById(byId);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            // Marking rollback-only is required because the exception is caught here; without it
            // the acceptance record would commit with no project update.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.error("添加失败！");
        }
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractAcceptance
     * @return
     */
    @AutoLog(value = "bus_contract_acceptance-编辑")
    @ApiOperation(value = "bus_contract_acceptance-编辑", notes = "bus_contract_acceptance-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractAcceptance busContractAcceptance) {
        try {
            // Only update time and user are stamped; the department code set at creation is not
            // refreshed from the login user.
            busContractAcceptance.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busContractAcceptance.setUpdateUser(LoginUtil.getLoginUserId());
            busContractAcceptanceService.updateById(busContractAcceptance);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            return Result.error("编辑失败!");
        }
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "bus_contract_acceptance-通过id删除")
    @ApiOperation(value = "bus_contract_acceptance-通过id删除", notes = "bus_contract_acceptance-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        //修改立项的状态
        BusContractAcceptance byId = busContractAcceptanceService.getById(id);
        // The record was read first because its projectId is no longer readable after removal. If
        // no record has this id, byId is null and the call below fails after removal.
        busContractAcceptanceService.removeById(id);
        // Both the removed record's id and its project id are handed to the product service, which
        // decides how the project's finish state changes.
        busProductServiceService.updateFinsh(id, byId.getProjectId());
        return Result.OK("删除成功!");
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "bus_contract_acceptance-通过id查询")
    @ApiOperation(value = "bus_contract_acceptance-通过id查询", notes = "bus_contract_acceptance-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractAcceptance busContractAcceptance = busContractAcceptanceService.getById(id);
        // A missing id is returned as an error result rather than an OK with a null body.
        if (busContractAcceptance == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractAcceptance);
    }

    /**
     * @Description: 通过项目id查询
     * @param projectId
     * @return
     */
    @AutoLog(value = "通过项目id 查询  合同验收策划")
    @ApiOperation(value = "通过项目id 查询  合同验收策划", notes = "通过项目id 查询  合同验收策划")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name = "projectId", required = true) String projectId) {
        // A project may have several acceptance records, so a list is returned, and an empty list
        // still counts as success.
        List<BusContractAcceptance> list = busContractAcceptanceService.getByProjectId(projectId);
        return Result.OK(list);
    }


}
