/*
 * Exposes REST endpoints under /busPlanning to create, edit, delete, list and read planning
 * records, each tied to a start order and its project, plus Excel export and import handled by the
 * base controller. Adding a record takes the project id and the undertaking department from the
 * start order's project, then sets the start order's edit flag to 1; deleting sets that flag back
 * to 0 and removes the child records for the project. Reading one record builds a BusPlanningMain
 * by copying the planning row and filling four text fields, each looked up by project id from its
 * own service. The list and linked queries are scoped to the logged-in user's org code.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusImplementGoals;
import org.jeecg.modules.projectstart.entity.BusImplementZybzch;
import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningMain;
import org.jeecg.modules.projectstart.entity.BusPlanningQuery;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;
import org.jeecg.modules.projectstart.entity.BusQualityPlanning;
import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.service.IBusImplementGoalsService;
import org.jeecg.modules.projectstart.service.IBusImplementZybzchService;
import org.jeecg.modules.projectstart.service.IBusPlanningService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusQualityPlanningService;
import org.jeecg.modules.projectstart.service.IBusRiskAnalysisService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
 * @Description: 项目实施策划
 */
@Api(tags = "项目实施策划")
@RestController
@RequestMapping("/busPlanning")
public class BusPlanningController extends JeecgController<BusPlanning, IBusPlanningService> {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(BusPlanningController.class);

    /**
     * 项目实施策划
     */
    @Autowired
    private IBusPlanningService busPlanningService;

    /**
     * 项目立项
     */
    @Autowired
    private IBusStartOrderService busStartOrderService;

    /**
     * 项目
     */
    @Autowired
    private IBusProductServiceService busProductServiceService;

    /**
     * 实施目标
     */
    @Autowired
    private IBusImplementGoalsService busImplementGoalsService;

    /**
     * Supplies the quality planning text that queryById fills in by project id.
     */
    @Autowired
    private IBusQualityPlanningService busQualityPlanningService;

    /**
     * Supplies the risk analysis text that queryById fills in by project id.
     */
    @Autowired
    private IBusRiskAnalysisService busRiskAnalysisService;

    /**
     * Supplies the zybzch text that queryById fills in by project id.
     */
    @Autowired
    private IBusImplementZybzchService busImplementZybzchService;

    /**
     * Returns project detail for a planning id in two lookups, planning id to project id and then
     * project id to detail, so the caller never needs the project id.
     */
    @AutoLog(value = "通过id查询  项目编号   承担部门  项目负责人")
    @ApiOperation(value = "通过id查询  项目编号   承担部门  项目负责人", notes = "通过id查询  项目编号   承担部门  项目负责人")
    @GetMapping(value = "/queryMxById")
    public Result<?> queryMxById(@RequestParam(name = "id", required = true) String id) {
        Result<BusProductServiceSelect> result = new Result<BusProductServiceSelect>();
        BusProductServiceSelect busProductServiceSelect = null;
        try {
            // getMxById takes a project id, not a planning id, so the planning row is loaded first
            // only to read its projectId.
            BusPlanning byId = this.busPlanningService.getById(id);
            // 根据项目ID查询项目明细
            busProductServiceSelect = busProductServiceService.getMxById(byId.getProjectId());
            // A missing detail row ends the request here with an error result instead of an OK
            // carrying null.
            if (busProductServiceSelect == null) {
                return Result.error("未找到对应数据");
            }
        } catch (Exception e) {
            // Any exception thrown inside the try is logged and turned into a 500 result with a
            // generic message rather than propagating.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
            e.printStackTrace();
            return result;
        }
        return Result.OK(busProductServiceSelect);
    }

    /**
     * 项目实施策划-查询数据 联动查询
     */
    @RequestMapping(value = "/queryPlanningAll", method = RequestMethod.GET)
    public Result<List<Map>> queryPlanningAll() {
        Result<List<Map>> result = new Result<List<Map>>();
        try {
            // The service receives the login user's org code, so the linked query only covers that
            // department.
            List<Map> list = busPlanningService.queryPlanningAll(LoginUtil.getLoginUserOrgCode());
            // A null or empty list is reported as a 500 error with a not-found message, not as an
            // empty success, so callers must treat this error as "no data".
            if (list != null && list.size() > 0) {
                result.setResult(list);
                result.setSuccess(true);
            } else {
                result.error500("未找到项目实施策划");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 项目实施策划-查询数据 联动查询
     */
    @RequestMapping(value = "/queryPlanning", method = RequestMethod.GET)
    public Result<List<Map>> queryPlanning() {
        Result<List<Map>> result = new Result<List<Map>>();
        try {
            // Same flow as queryPlanningAll but through queryPlanning, with the same org-code
            // scope and the same empty-list error.
            List<Map> list = busPlanningService.queryPlanning(LoginUtil.getLoginUserOrgCode());
            if (list != null && list.size() > 0) {
                result.setResult(list);
                result.setSuccess(true);
            } else {
                result.error500("未找到项目实施策划");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }


    /**
     * 分页列表查询
     *
     * @param busPlanning 项目实施策划
     * @param pageNo      页数
     * @param pageSize    数量
     * @param req         请求
     * @return Result<?>
     */
    @AutoLog(value = "项目实施策划-分页列表查询")
    @ApiOperation(value = "项目实施策划-分页列表查询", notes = "项目实施策划-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusPlanningQuery busPlanning,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // 按当前登录用户的部门过滤
        Result<Page<BusPlanningQuery>> result = new Result<Page<BusPlanningQuery>>();
        // pageNo and pageSize default to 1 and 10, so a request with neither returns the first ten
        // rows.
        Page<BusPlanningQuery> pageList = new Page<BusPlanningQuery>(pageNo, pageSize);
        // Any orgCode bound from the request parameters is replaced by the login user's org code
        // before the query runs.
        busPlanning.setOrgCode(LoginUtil.getLoginUserOrgCode());
        pageList = busPlanningService.pageByParams(pageList, busPlanning);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param busPlanning
     * @return
     */
    @AutoLog(value = "项目实施策划-添加")
    @ApiOperation(value = "项目实施策划-添加", notes = "项目实施策划-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusPlanningMain busPlanning) {
        // The project is resolved through the start order, so the project id and department always
        // come from that order's project, not from the request body.
        BusStartOrder startOrder = this.busStartOrderService.getById(busPlanning.getStartOrderId());
        BusProductService byId = this.busProductServiceService.getById(startOrder.getProjectId());
        // Overwrites any projectId sent by the client with the start order's project id.
        busPlanning.setProjectId(startOrder.getProjectId());
        // New records start with edit flag 0 and delete flag 0.
        busPlanning.setIsEditFlag(0);
        busPlanning.setDelFlag(0);
        busPlanning.setDepartmentCode(byId.getTaskBearingDepartment());//承担部门
        // The creation time is stored as a formatted string, for example "2000-01-01 12:30:00"
        // under this pattern.
        busPlanning.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busPlanning.setCreateUser(LoginUtil.getLoginUserId());
        // The start order is updated only after saveMain returns, so an exception from saving
        // leaves the start order's flag untouched.
        BusPlanning returnBean = busPlanningService.saveMain(busPlanning);
        // Edit flag 1 on the start order records that it has a planning; delete sets it back to 0.
        startOrder.setIsEditFlag(1);
        this.busStartOrderService.updateById(startOrder);

        return Result.OK("添加成功！", returnBean);
    }

    /**
     * 编辑
     *
     * @param busPlanning
     * @return Result.OK("编辑成功!")
     */
    @AutoLog(value = "项目实施策划-编辑")
    @ApiOperation(value = "项目实施策划-编辑", notes = "项目实施策划-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusPlanningMain busPlanning) {
        // Only the update stamp is set here; the whole body is passed to the service, and the
        // response returns the request object as sent, not a reloaded row.
        busPlanning.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busPlanning.setUpdateUser(LoginUtil.getLoginUserId());
        busPlanningService.updateBusPlanningMainById(busPlanning);
        return Result.OK("编辑成功!", busPlanning);
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "项目实施策划-通过id删除")
    @ApiOperation(value = "项目实施策划-通过id删除", notes = "项目实施策划-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {

        // The planning row is loaded first because its startOrderId is needed to reset the start
        // order's flag before the row is removed.
        BusPlanning byId = busPlanningService.getById(id);
        BusStartOrder busStartOrder = this.busStartOrderService.getById(byId.getStartOrderId());
        busStartOrder.setIsEditFlag(0);
        this.busStartOrderService.updateById(busStartOrder);

        busPlanningService.removeById(id);
        // Child records are removed by the start order's project id together with this planning
        // id, after the planning row itself is deleted.
        busPlanningService.removeSonByProject(busStartOrder.getProjectId(), id);

        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "项目实施策划-批量删除")
    @ApiOperation(value = "项目实施策划-批量删除", notes = "项目实施策划-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Each id goes through delete, so every start order flag is reset and its children
        // removed; for "a,b" this calls delete("a"), then delete("b"), then removeByIds with [a,
        // b].
        for (String id : ids.split(",")) {
            delete(id);
        }
        // Runs removeByIds on the same id list after the loop has already called removeById for
        // each id.
        this.busPlanningService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "项目实施策划-通过id查询")
    @ApiOperation(value = "项目实施策划-通过id查询", notes = "项目实施策划-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {

        // The result type is built from the planning row by BeanUtils.copyProperties, which copies
        // properties whose names and types match.
        BusPlanningMain busPlanningMain = new BusPlanningMain();
        BusPlanning busPlanning = busPlanningService.getById(id);
        if (busPlanning == null) {
            return Result.error("未找到对应数据");
        }
        BeanUtils.copyProperties(busPlanning, busPlanningMain);

        String projectId = busPlanningMain.getProjectId();

        // Each of the four lookups is optional: when no row exists for the project, the matching
        // field keeps whatever the copy left in it, and when a row exists its text is passed
        // through strTrim.
        BusImplementGoals busImplementGoals = this.busImplementGoalsService.getByProjectId(projectId);
        if (null != busImplementGoals) {
            busPlanningMain.setImplementGoals(StringUtils.strTrim(busImplementGoals.getImplementGoals()));
        }

        BusImplementZybzch busImplementZybzch = this.busImplementZybzchService.getByProjectId(projectId);
        if (null != busImplementZybzch) {
            busPlanningMain.setZybzch(StringUtils.strTrim(busImplementZybzch.getZybzch()));
        }

        BusQualityPlanning busQualityPlanning = this.busQualityPlanningService.getByProjectId(projectId);
        if (null != busQualityPlanning) {
            busPlanningMain.setQualityPlanning(StringUtils.strTrim(busQualityPlanning.getQualityPlanning()));
        }

        BusRiskAnalysis busRiskAnalysis = this.busRiskAnalysisService.getByProjectId(projectId);
        if (null != busRiskAnalysis) {
            busPlanningMain.setRiskAnalysis(StringUtils.strTrim(busRiskAnalysis.getRiskAnalysis()));
        }

        return Result.OK(busPlanningMain);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busPlanning
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusPlanning busPlanning) {
        // Delegates to the base export with the BusPlanning entity type and the sheet title, using
        // the bound query object as the filter.
        return super.exportXls(request, busPlanning, BusPlanning.class, "项目实施策划");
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
        // Delegates to the base import, which reads the uploaded workbook into BusPlanning rows.
        return super.importExcel(request, response, BusPlanning.class);
    }

}
