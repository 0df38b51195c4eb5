/*
 * Serves REST endpoints under /busDivisionDuties for division-of-duty records that belong to a
 * project, delegating to IBusDivisionDutiesService. Add and delete also touch the linked
 * BusProductService record. Add sets that record's proposalFinsh flag inside the same transaction
 * as the save, and delete calls updateFinsh after removing the row. The listing runs a
 * department-filtered page query, then takes its total and records from the service's getByPage.
 * The remaining endpoints are single reads or reads by project id that wrap the service result
 * directly.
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
import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionDutiesList;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusDivisionDutiesService;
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
 * <p>
 * 分工责任 前端控制器
 * </p>
 *
 */
@Api(tags = "bus_division_duties")
@RestController
@RequestMapping("/busDivisionDuties")
public class BusDivisionDutiesController extends JeecgController<BusDivisionDuties, IBusDivisionDutiesService> {
    private static final Logger log = LoggerFactory.getLogger(BusDivisionDutiesController.class);
    @Autowired
    private IBusDivisionDutiesService busDivisionDutiesService;

    @Autowired
    private IBusProductServiceService busProductServiceService;


    @AutoLog(value = "bus_division_duties-分页列表查询")
    @ApiOperation(value = "bus_division_duties-分页列表查询", notes = "bus_division_duties-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusDivisionDuties busDivisionDuties,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   @RequestParam(name = "searchKey", defaultValue = "") String searchKey,
                                   HttpServletRequest req) {
        // Results are limited to the logged-in user's org code through a LIKE condition, which
        // MyBatis-Plus wraps in wildcards. An org code A01 therefore also matches department codes
        // such as A0102.
        QueryWrapper<BusDivisionDuties> queryWrapper = QueryGenerator.initQueryWrapper(busDivisionDuties, req.getParameterMap());
        Page<BusDivisionDuties> page = new Page<>(pageNo, pageSize);
        queryWrapper.like("department_code", LoginUtil.getLoginUserOrgCode());
        IPage<BusDivisionDuties> pageList = busDivisionDutiesService.page(page, queryWrapper);
        // The page from the filtered query supplies the page number and size of the response. Its
        // total and records are then replaced by the result of getByPage, which also receives
        // searchKey, so the returned rows come from getByPage.
        BusDivisionDutiesList byPage = busDivisionDutiesService.getByPage(busDivisionDuties, pageNo, pageSize, searchKey);
        pageList.setTotal(byPage.getTotal());
        pageList.setRecords(byPage.getList());
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busDivisionDuties
     * @return
     */
    @AutoLog(value = "bus_division_duties-添加")
    @ApiOperation(value = "bus_division_duties-添加", notes = "bus_division_duties-添加")
    @PostMapping(value = "/add")
    @Transactional(rollbackFor = Exception.class)
    public Result<?> add(@RequestBody BusDivisionDuties busDivisionDuties) {
        try {
            // The department code comes from the logged-in user and overrides any value in the
            // body. This keeps the new row inside that user's department-filtered listing.
            busDivisionDuties.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
            busDivisionDuties.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busDivisionDuties.setCreateUser(LoginUtil.getLoginUserId());
            busDivisionDutiesService.save(busDivisionDuties);
            // After the duty row is saved, the BusProductService record found by the duty's
            // projectId gets proposalFinsh set to 1. If anything in the try block throws, the
            // transaction is marked rollback-only, so the saved duty row is undone together with
            // the project update, and an error result is returned instead of the exception.
            BusProductService byId = busProductServiceService.getById(busDivisionDuties.getProjectId());
            byId.setProposalFinsh(1);
            busProductServiceService.updateById(byId);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.error("添加失败！");
        }
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busDivisionDuties
     * @return
     */
    @AutoLog(value = "bus_division_duties-编辑")
    @ApiOperation(value = "bus_division_duties-编辑", notes = "bus_division_duties-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusDivisionDuties busDivisionDuties) {
        try {
            // Unlike add, edit runs without a transaction or an existence check. Only thrown
            // exceptions produce an error result; the boolean returned by updateById is not
            // inspected.
            busDivisionDuties.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busDivisionDuties.setUpdateUser(LoginUtil.getLoginUserId());
            busDivisionDutiesService.updateById(busDivisionDuties);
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
    @AutoLog(value = "bus_division_duties-通过id删除")
    @ApiOperation(value = "bus_division_duties-通过id删除", notes = "bus_division_duties-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The row is read before removal so its project id is still at hand. updateFinsh receives
        // both the duty id and that project id after the delete.
        BusDivisionDuties byId = busDivisionDutiesService.getById(id);
        busDivisionDutiesService.removeById(id);
        busProductServiceService.updateFinsh(id, byId.getProjectId());
        return Result.OK("删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "bus_division_duties-通过id查询")
    @ApiOperation(value = "bus_division_duties-通过id查询", notes = "bus_division_duties-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // An id with no matching row yields an error result rather than an OK result carrying
        // null.
        BusDivisionDuties busDivisionDuties = busDivisionDutiesService.getById(id);
        if (busDivisionDuties == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busDivisionDuties);
    }

    @AutoLog(value = "通过 项目id 查询")
    @ApiOperation(value = "通过 项目id 查询", notes = "通过 项目id 查询")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name = "projectId", required = true) String projectId) {
        // The service list is wrapped as is, with no empty check, so a project with no duties
        // still yields an OK result.
        List<BusDivisionDuties> busDivisionDuties = busDivisionDutiesService.queryByProjectId(projectId);
        return Result.OK(busDivisionDuties);
    }

    @AutoLog(value = "通过 项目id 查询")
    @ApiOperation(value = "通过 项目id 查询", notes = "通过 项目id 查询")
    @GetMapping(value = "/queryGridByProjectId")
    public Result<?> queryGridByProjectId(@RequestParam(name = "projectId", required = true) String projectId) {
        // Same shape as queryByProjectId, but the list comes from the service's
        // queryGridByProjectId.
        List<BusDivisionDuties> busDivisionDuties = busDivisionDutiesService.queryGridByProjectId(projectId);
        return Result.OK(busDivisionDuties);
    }

}
