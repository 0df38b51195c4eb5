/*
 * CRUD endpoints under /drag/onlDragTableRelation manage aggregation-table relation records, plus
 * endpoints for aggregated table data and for the fields of a form. Listing is narrowed by the
 * SaaS mode the same way as the page list, but without a template exception. Edit and delete
 * consult isAccessible, which compares the stored record's creator or tenant with the current
 * caller and reads the request from RequestContextHolder. Those endpoints must therefore run on a
 * request-bound thread. queryById, queryTableData and getFields apply no such check.
 */
package org.jeecg.modules.drag.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.service.IOnlDragTableRelationService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.RequestUtil;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Slf4j
@Api(tags = "仪表盘聚合表")
@RestController("onlDragTableRelationController")
@RequestMapping("/drag/onlDragTableRelation")
public class OnlDragTableRelationController {

    @Autowired
    private IOnlDragTableRelationService onlDragTableRelationService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分页列表查询
     *
     * @param onlDragTableRelation
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "仪表盘聚合表-分页列表查询", notes = "仪表盘聚合表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<DragPage<OnlDragTableRelation>> list(OnlDragTableRelation onlDragTableRelation,
                                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                       HttpServletRequest req) {
        Result<DragPage<OnlDragTableRelation>> result = new Result<DragPage<OnlDragTableRelation>>();
        // 用户名
        String userName = onlDragTokenClient.getUsername(req);
        //LowApp 应用ID
        String lowAppId = RequestUtil.getLowAppId(req);
        // 用户created模式
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // Created mode always limits the listing to the caller's records; there is no template
            // bypass here.
            onlDragTableRelation.setCreateBy(userName);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // 租户模式
            onlDragTableRelation.setTenantId(EmptyCheckUtil.toInt(RequestUtil.getTenantId(req)));
        }
        if(EmptyCheckUtil.isNotEmpty(onlDragTableRelation.getAggregationName())){
            // A non-empty aggregation name filter is rewritten with buildLikePattern before
            // querying.
            onlDragTableRelation.setAggregationName(DragChartDataUtil.buildLikePattern(onlDragTableRelation.getAggregationName()));
        }
        if (EmptyCheckUtil.isNotEmpty(lowAppId)) {
            // A low-app id from the request overrides any value bound from the query parameters.
            onlDragTableRelation.setLowAppId(lowAppId);
        }

        result.setResult(onlDragTableRelationService.pageList(onlDragTableRelation, pageNo, pageSize));
        return result;
    }

    /**
     * 添加
     *
     * @param onlDragTableRelation
     * @return
     */
    @AutoLog("仪表盘聚合表-添加")
    @ApiOperation(value = "仪表盘聚合表-添加", notes = "仪表盘聚合表-添加")
    @PostMapping(value = "/add")
    public Result<OnlDragTableRelation> add(@RequestBody OnlDragTableRelation onlDragTableRelation, HttpServletRequest request) {
        Result<OnlDragTableRelation> result = new Result<OnlDragTableRelation>();
        try {
            String lowAppId = RequestUtil.getLowAppId(request);
            String tenantId = RequestUtil.getTenantId(request);
            if (StringUtils.isNotBlank(lowAppId)) {
                onlDragTableRelation.setLowAppId(lowAppId);
            }
            if (StringUtils.isNotBlank(tenantId)) {
                // A non-numeric tenant id makes parseInt throw, and the catch returns the generic
                // failure message.
                onlDragTableRelation.setTenantId(Integer.parseInt(tenantId));
            }

            // New records always start with delete flag 0, whatever the body carried.
            onlDragTableRelation.setDelFlag(0);
            onlDragTableRelationService.save(onlDragTableRelation);
            result.setResult(onlDragTableRelation);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param onlDragTableRelation
     * @return
     */
    @AutoLog("仪表盘聚合表-编辑")
    @ApiOperation(value = "仪表盘聚合表-编辑", notes = "仪表盘聚合表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<OnlDragTableRelation> edit(@RequestBody OnlDragTableRelation onlDragTableRelation) {
        Result<OnlDragTableRelation> result = new Result<OnlDragTableRelation>();
        // The stored record is loaded to check access and to recover its ownership fields.
        OnlDragTableRelation existing = onlDragTableRelationService.getById(onlDragTableRelation.getId());
        if (existing != null) {
            // A record the caller may not access gets the same message as a missing one, so the
            // response does not reveal that it exists.
            if (!isAccessible(existing)) {
                return Result.error("未找到对应数据");
            }
            // Tenant and creator are copied from the stored record, so an edit cannot move a
            // record to another tenant or creator.
            onlDragTableRelation.setTenantId(existing.getTenantId());
            onlDragTableRelation.setCreateBy(existing.getCreateBy());
        }
        // Reached also when no record matched the id; the body is then passed to updateById as
        // sent, and success is reported.
        onlDragTableRelationService.updateById(onlDragTableRelation);
        result.setResult(onlDragTableRelation);
        result.success("修改成功!");
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog("仪表盘聚合表-通过id删除")
    @ApiOperation(value = "仪表盘聚合表-通过id删除", notes = "仪表盘聚合表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        OnlDragTableRelation existing = onlDragTableRelationService.getById(id);
        // Only an existing, inaccessible record is refused; for an unknown id, removeById still
        // runs and success is reported.
        if (existing != null && !isAccessible(existing)) {
            return Result.error("未找到对应数据");
        }
        onlDragTableRelationService.removeById(id);
        return Result.OK("删除成功!");
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "仪表盘聚合表-通过id查询", notes = "仪表盘聚合表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<OnlDragTableRelation> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing record returns an error result instead of an OK result with a null body.
        OnlDragTableRelation onlDragTableRelation = onlDragTableRelationService.getById(id);
        if (onlDragTableRelation == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(onlDragTableRelation);
    }

    /**
     * 聚合表数据
     * @param dragTableRelationVo
     * @param req
     * @return
     */
    @PostMapping(value = "/queryTableData")
    public Result<?> queryTableData(@RequestBody OnlDragTableRelationVo dragTableRelationVo, HttpServletRequest req) {
        // The request body is passed straight to the service; no SaaS scoping is applied here.
        return Result.OK(onlDragTableRelationService.queryTableData(dragTableRelationVo));
    }

    /**
     * 通过formId获取字段信息
     *
     * @param req
     * @return
     */
    @RequestMapping(value = "/getFields/{formId}", method = RequestMethod.GET)
    public Result<List<Map<String, Object>>> getFields(@PathVariable("formId") String formId, HttpServletRequest req) {
        // The form id from the path is handed to the service, and its list of field maps is
        // returned as is.
        return Result.OK(onlDragTableRelationService.getFieldsById(formId));
    }

    private boolean isAccessible(OnlDragTableRelation record) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so this helper works only inside a web request.
        HttpServletRequest req = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // Objects.equals is null-safe; a null username matches a record whose creator is also
            // null.
            return Objects.equals(onlDragTokenClient.getUsername(req), record.getCreateBy());
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // The caller's tenant id, parsed with toInt, is compared to the stored tenant id; a
            // null stored tenant never matches.
            return Objects.equals(EmptyCheckUtil.toInt(RequestUtil.getTenantId(req)), record.getTenantId());
        }
        // In any other SaaS mode every record is treated as accessible.
        return true;
    }

}
