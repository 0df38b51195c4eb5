/*
 * REST endpoints under /projectMxDetail that assemble one project's detail page from many
 * services, each keyed by the project id. queryProjectById gathers base data, department,
 * classification, labour periods, team names, start-order funding and completion costs into a
 * ProjectMxDetail. queryFyProjectById pairs planned costs, summed from capital details by item
 * number, with actual costs from the completion record. The invoice, payment, Gantt and
 * edit-permission queries are delegated to ProjectMxDetailService. updateStatusById checks that
 * permission before it changes the project's status.
 */
package org.jeecg.modules.projectStatistics.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.capital.service.IBusCapitalDetailService;
import org.jeecg.modules.projectStatistics.entity.ProjectMxDetail;
import org.jeecg.modules.projectStatistics.service.ProjectMxDetailService;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmation;
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.service.IBusCompletionConfirmationService;
import org.jeecg.modules.projectstart.service.IBusContractManagementService;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.projectstart.service.IBusDivisionDutiesService;
import org.jeecg.modules.projectstart.service.IBusDivisionLabourService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 项目明细
 */
@Api(tags = "项目明细")
@RestController
@RequestMapping("/projectMxDetail")
public class ProjectMxDetailController extends JeecgController<BusContractManagement, ProjectMxDetailService> {
    private static final Logger log = LoggerFactory.getLogger(ProjectMxDetailController.class);

    @Autowired
    private ProjectMxDetailService projectMxDetailService;
    @Autowired
    private IBusProductServiceService busProductServiceService;
    @Autowired
    private ISysDepartService sysDepartService;
    @Autowired
    private ISysUserService sysUserService;
    @Autowired
    private IBusDictItemService busDictItemService;
    @Autowired
    private IBusContractManagementService busContractManagementService;
    @Autowired
    private IBusDivisionLabourService busDivisionLabourService;
    @Autowired
    private IBusDivisionDutiesService busDivisionDutiesService;
    @Autowired
    private IBusStartOrderService busStartOrderService;
    @Autowired
    private IBusCompletionConfirmationService busCompletionConfirmationService;
    /**
     * Supplies the planned cost totals, summed from capital detail debits by project item number.
     */
    @Autowired
    private IBusCapitalDetailService capitalDetailService;


    /**
     * 根据项目id 查询相关项目信息
     */
    @AutoLog(value = "根据项目id 查询相关项目信息")
    @ApiOperation(value = "根据项目id 查询相关项目信息", notes = "根据项目id 查询相关项目信息")
    @GetMapping(value = "/queryProjectById")
    public Result<?> queryProjectById(@RequestParam(name = "projectId", required = true) String projectId) {
        // projectId must match an existing project, because the record loaded next is used without
        // a null check.
        ProjectMxDetail projectMxDetail = new ProjectMxDetail();
        BusProductService busProductService = busProductServiceService.getById(projectId);
        //项目起始
        projectMxDetail.setProjectStart(busProductService.getCycleStart());
        //项目编号
        projectMxDetail.setItemNo(busProductService.getItemNo());
        //承担部门
        if (!"".equals(StringUtils.strTrim(busProductService.getTaskBearingDepartment()))) {
            // Only a non-blank bearing department is looked up by org code and shown by its
            // department name; a blank one gives an empty string.
            SysDepart depart = sysDepartService.queryCompByOrgCode(busProductService.getTaskBearingDepartment());
            projectMxDetail.setTaskBearingDepartment(depart.getDepartName());
        } else {
            projectMxDetail.setTaskBearingDepartment("");
        }
        projectMxDetail.setProjectLeader(busProductService.getProjectLeader());
        //项目名称
        projectMxDetail.setName(busProductService.getName());
        if (!"".equals(StringUtils.strTrim(busProductService.getProjectClassification()))) {
            // A non-blank classification code is passed to busDictItemService together with the
            // dictionary key project_classification, and the result is stored as the
            // classification.
            projectMxDetail.setProjectClassification(busDictItemService.getPidAndCode("project_classification", busProductService.getProjectClassification()));
        } else {
            projectMxDetail.setProjectClassification("");
        }
        // Only the exact value "1" after trimming shows 是; anything else, blank included, shows 否.
        if ("1".equals(StringUtils.strTrim(busProductService.getProposalFinsh()))) {
            projectMxDetail.setProposalFinsh("是");
        } else {
            projectMxDetail.setProposalFinsh("否");
        }
        // Contract nature is whatever busContractManagementService.queryNewByProjectId returns for
        // this project.
        projectMxDetail.setNatureContract(busContractManagementService.queryNewByProjectId(projectId));
        //人力投入
        List<BusDivisionLabour> busDivisionLabours = busDivisionLabourService.queryByProjectId(projectId);
        if (busDivisionLabours != null && busDivisionLabours.size() > 0) {
            String startTime = "";
            String completionTime = "";
            String[] split = null;
            // Each non-blank start and completion time is rewritten in place as its first two
            // dash-separated parts joined by a dot, so "YYYY-MM-DD" becomes "YYYY.MM". A non-blank
            // value with no dash would throw ArrayIndexOutOfBoundsException.
            for (int k = 0; k < busDivisionLabours.size(); k++) {
                startTime = busDivisionLabours.get(k).getStartTime();
                completionTime = busDivisionLabours.get(k).getCompletionTime();
                if (!"".equals(StringUtils.strTrim(startTime))) {
                    split = startTime.split("-");
                    busDivisionLabours.get(k).setStartTime(split[0] + "." + split[1]);
                }
                if (!"".equals(StringUtils.strTrim(completionTime))) {
                    split = completionTime.split("-");
                    busDivisionLabours.get(k).setCompletionTime(split[0] + "." + split[1]);
                }
            }
        }
        // The list may be null or empty and is passed on as it is.
        projectMxDetail.setDivisionLabour(busDivisionLabours);
        //项目组成员
        List<BusDivisionDuties> busDivisionDuties = busDivisionDutiesService.queryByProjectId(projectId);
        String xmzName = "";
        if (busDivisionDuties != null && busDivisionDuties.size() > 0) {
            // Each trimmed member name is followed by two spaces, so members A and B give "A  B  "
            // with the trailing spaces kept.
            for (int k = 0; k < busDivisionDuties.size(); k++) {
                xmzName += StringUtils.strTrim(busDivisionDuties.get(k).getName()) + "  ";
            }
        }
        projectMxDetail.setXmzName(xmzName);
        //立项明细表
        BusStartOrder busStartOrder = busStartOrderService.getByProJectId(projectId);
        // Estimated funds are set only when a start order exists; otherwise the field keeps its
        // default.
        if (busStartOrder != null) {
            projectMxDetail.setEstimatedProjectFunds(busStartOrder.getEstimatedProjectFunds());
        }
        // Advance funding shows 是 only when a start order exists and its application advance funds
        // value is non-blank.
        if (busStartOrder != null && !"".equals(StringUtils.strTrim(busStartOrder.getApplicationAdvanceFunds()))) {
            projectMxDetail.setApplicationAdvanceFunds("是");
        } else {
            projectMxDetail.setApplicationAdvanceFunds("否");
        }
        //移交成果以及结项固定单位
        BusCompletionConfirmation busCompletionConfirmation = busCompletionConfirmationService.getByProjectId(projectId);
        // Without a completion confirmation, both cost fields become empty strings.
        if (busCompletionConfirmation != null) {
            projectMxDetail.setDirectCost(StringUtils.strTrim(busCompletionConfirmation.getDirectCost()));
            projectMxDetail.setIndirectCosts(StringUtils.strTrim(busCompletionConfirmation.getIndirectCosts()));
        } else {
            projectMxDetail.setDirectCost("");
            projectMxDetail.setIndirectCosts("");
        }
        // The contract data map is built by ProjectMxDetailService.
        projectMxDetail.setHtMap(projectMxDetailService.queryHtByProjectId(projectId));
        return Result.OK(projectMxDetail);
    }

    /**
     * 根据项目id 查询 直接成本、外协费、制造费
     */
    @AutoLog(value = "根据项目id 查询 直接成本、外协费、制造费")
    @ApiOperation(value = "根据项目id 查询 直接成本、外协费、制造费", notes = "根据项目id 查询 直接成本、外协费、制造费")
    @GetMapping(value = "/queryFyProjectById")
    public Result<?> queryFyProjectById(@RequestParam(name = "projectId", required = true) String projectId) {

        Map<String, Object> returnMap = new HashMap<>();
        BusCompletionConfirmation busCompletionConfirmation = busCompletionConfirmationService.getByProjectId(projectId);
        //标题
        List<String> titleList = new ArrayList<>();
        // title, jhList and sjList are parallel lists: index 0 is direct cost and index 1 is the
        // manufacturing fee. Any new entry must be added to all three in the same order.
        titleList.add("直接成本");
        titleList.add("制造费");
        returnMap.put("title", titleList);
        //计划
        List<String> jhList = new ArrayList<>();
        // Planned values are debit sums for the project's item number: zjcb from account type "1"
        // and zzf from type "0". They are strings such as "0.0" when nothing matches.
        BusProductService proBean = busProductServiceService.getById(projectId);
        String itemNo = proBean.getItemNo();
        Map<String, String> plannedCosts = capitalDetailService.queryByProjectItemNo(itemNo);
        jhList.add(plannedCosts.get("zjcb"));
        jhList.add(plannedCosts.get("zzf"));
        returnMap.put("jhList", jhList);
        //实际
        List<String> sjList = new ArrayList<>();
        // Actual costs come from the completion confirmation; without one, both default to "0".
        if (busCompletionConfirmation != null) {
            sjList.add(StringUtils.strTrim(busCompletionConfirmation.getDirectCost()));
            sjList.add(StringUtils.strTrim(busCompletionConfirmation.getIndirectCosts()));
        } else {
            sjList.add("0");
            sjList.add("0");
        }
        returnMap.put("sjList", sjList);
        return Result.OK(returnMap);
    }

    /**
     * 根据项目id 查询 已开发票和待开发票
     */
    @AutoLog(value = "根据项目id 查询 已开发票和待开发票")
    @ApiOperation(value = "根据项目id 查询 已开发票和待开发票", notes = "根据项目id 查询 已开发票和待开发票")
    @GetMapping(value = "/queryFpProjectById")
    public Result<?> queryFpProjectById(@RequestParam(name = "projectId", required = true) String projectId) {
        // The invoiced and pending-invoice figures are built entirely by ProjectMxDetailService.
        return Result.OK(projectMxDetailService.queryFpProjectById(projectId));
    }

    /**
     * 根据项目id 查询 已到款和待到款
     */
    @AutoLog(value = "根据项目id 查询 已到款和待到款")
    @ApiOperation(value = "根据项目id 查询 已到款和待到款", notes = "根据项目id 查询 已到款和待到款")
    @GetMapping(value = "/queryDkProjectById")
    public Result<?> queryDkProjectById(@RequestParam(name = "projectId", required = true) String projectId) {
        // The received and pending payment figures are built entirely by ProjectMxDetailService.
        return Result.OK(projectMxDetailService.queryDkProjectById(projectId));
    }

    /**
     * 根据项目id 查询 计划的甘特图
     */
    @AutoLog(value = "根据项目id 查询 计划的甘特图")
    @ApiOperation(value = "根据项目id 查询 计划的甘特图", notes = "根据项目id 查询 计划的甘特图")
    @GetMapping(value = "/queryGtById")
    public Result<?> queryGtById(@RequestParam(name = "projectId", required = true) String projectId) {

        // The planned Gantt data is built entirely by ProjectMxDetailService.
        return Result.OK(projectMxDetailService.queryGtById(projectId));
    }

    /**
     * 根据用户id 查询其是否有权限修改
     */
    @AutoLog(value = "根据用户id 查询其是否有权限修改")
    @ApiOperation(value = "根据用户id 查询其是否有权限修改", notes = "根据用户id 查询其是否有权限修改")
    @GetMapping(value = "/queryEditByUserId")
    public Result<?> queryEditByUserId() {
        // Edit permission is checked for the current login user's id, never for a request
        // parameter.
        return Result.OK(projectMxDetailService.queryEditByUserId(LoginUtil.getLoginUserId()));
    }

    /**
     * 根据项目id  完成项目
     */
    @AutoLog(value = "根据项目id  完成项目")
    @ApiOperation(value = "根据项目id  完成项目", notes = "根据项目id  完成项目")
    @GetMapping(value = "/updateStatusById")
    public Result<?> updateStatusById(@RequestParam(name = "id", required = true) String id) {
        // This is the same permission check as queryEditByUserId; when it fails, an error is
        // returned and nothing is changed.
        if (!projectMxDetailService.queryEditByUserId(LoginUtil.getLoginUserId())) {
            return Result.error("没有权限!");
        }
        BusProductService byId = busProductServiceService.getById(id);
        // Status 2 is the value this endpoint writes to complete the project, and the whole record
        // is then updated by id.
        byId.setProjectStatus(2);
        busProductServiceService.updateById(byId);
        return Result.OK();
    }
}
