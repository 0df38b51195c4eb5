/*
 * Serves the /drag/page API for dashboard pages: filtered paged listing, template listing, create,
 * edit, saving components into a page, delete, lookup, copy, share info, counts and a visit
 * counter. The caller's scope comes from the request: the app and tenant ids through TokenUtils,
 * and the username through the token client. This scope is combined with the SaaS mode from
 * JmReportBaseConfig. The add, edit and saveCompToPage handlers call checkQuota first. In limited
 * mode it refuses the write once the data-source table count or the page count reaches a fixed
 * cap. All storage is handled by IOnlDragPageService and IOnlDragDataSourceService.
 */
package org.jeecg.modules.drag.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.PageUtils;
import org.jeecg.modules.drag.util.ValueUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("onlDragPageController")
@RequestMapping("/drag/page")
@AllArgsConstructor
@Slf4j
public class OnlDragPageController {

    /**
     * Lombok's AllArgsConstructor generates a constructor taking every field of this class, not
     * only this final one.
     */
    private final IOnlDragPageService pageService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    /**
     * Its SaaS mode, "created" or "tenant", decides how list narrows results to the caller. Any
     * other value adds no owner filter.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Supplies the table count that getCount reports and that checkQuota compares against its cap.
     */
    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> list(OnlDragPage onlDragPage,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        // The username is resolved on every call, but only the "created" mode branch uses it.
        String username = onlDragTokenClient.getUsername(req);
        String izTemplate = onlDragPage.getIzTemplate();

        // When this request-derived app id is non-empty, it later replaces any lowAppId bound from
        // the query parameters.
        String lowAPPId = TokenUtils.getLowAppIdByRequest(req);
        log.info("---------自定义页面列表-------req.getParameter.lowAPPId:{}", lowAPPId);
        log.info("---------自定义页面列表-------onlDragPage.getLowAppId:{}", onlDragPage.getLowAppId());
        log.info("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());
        // A non-template query is narrowed to the caller's own pages in created mode, or to the
        // caller's tenant in tenant mode. Template queries (izTemplate "1") skip both filters, so
        // templates stay visible across users and tenants.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            //一、独立模式，只能查询自己的数据
            if (!"1".equals(izTemplate)) {
                onlDragPage.setCreateBy(username);
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            //二、租户模式，只能查询自己租户的数据
            int tenantId = ValueUtils.toInt(TokenUtils.getTenantIdByRequest(req));
            if (!"1".equals(izTemplate)) {
                onlDragPage.setTenantId(tenantId);
            }
        }

        // A non-empty name filter is passed through PageUtils.formatQueryValue before it reaches
        // the query. An empty name is left as is.
        if (ValueUtils.isNotEmpty((Object) onlDragPage.getName())) {
            onlDragPage.setName(PageUtils.formatQueryValue(onlDragPage.getName()));
        }
        if (ValueUtils.isNotEmpty((Object) lowAPPId)) {
            onlDragPage.setLowAppId(lowAPPId);
        }
        // pageNo defaults to 1 and pageSize to 10. For example, a request with neither parameter
        // fetches the first ten matches of the filtered entity.
        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }

    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        if (ValueUtils.isNotEmpty((Object) onlDragPage.getName())) {
            onlDragPage.setName(PageUtils.formatQueryValue(onlDragPage.getName()));
        }
        // Forcing izTemplate to "1" restricts the result to templates. Unlike list, this handler
        // adds no user, tenant or app filter.
        onlDragPage.setIzTemplate("1");

        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }

    @PostMapping(value = "/add")
    public Result<OnlDragPage> add(@RequestBody OnlDragPage onlDragPage, HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<>();
        try {
            // checkQuota hands back the same Result instance, marked unsuccessful with a message
            // when a cap is hit. Returning it here skips the insert.
            result = checkQuota(req, result);
            if (!result.isSuccess()) return result;

            String appId = TokenUtils.getLowAppIdByRequest(req);
            String tenantId = TokenUtils.getTenantIdByRequest(req);
            // The app id is copied only when it is non-blank and is not the literal text
            // "undefined", compared without regard to case.
            if (StringUtils.isNotBlank(appId) && !"undefined".equalsIgnoreCase(appId)) {
                onlDragPage.setLowAppId(appId);
            }
            if (StringUtils.isNotBlank(tenantId)) {
                // Integer.parseInt throws on a non-numeric tenant id, and the catch below turns
                // that into the generic failure result.
                onlDragPage.setTenantId(Integer.parseInt(tenantId));
            }

            // A newly added page starts its update counter at 1.
            onlDragPage.setUpdateCount(1);
            pageService.addOnlPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    @PostMapping(value = "/edit")
    public Result<OnlDragPage> edit(@RequestBody OnlDragPage onlDragPage, HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<>();
        // The existing row is loaded before the quota check. It only decides between the not-found
        // error and the update.
        OnlDragPage onlDragPageEntity = pageService.getById(onlDragPage.getId());
        result = checkQuota(req, result);
        if (!result.isSuccess()) return result;
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.editOnlPageById(onlDragPage);

            // The counter is raised on the returned object after the service call, so the response
            // shows the incremented value. A null counter stays null.
            if (onlDragPage.getUpdateCount() != null) {
                onlDragPage.setUpdateCount(onlDragPage.getUpdateCount() + 1);
            }
            result.setResult(onlDragPage);
            result.success("修改成功!");
        }
        return result;
    }

    /**
     * 保存组件到页面
     *
     * @param onlDragPage
     * @return
     */
    @PostMapping(value = "/saveCompToPage")
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<>();
        // This follows the same order as edit: lookup, quota gate, then the existence check. The
        // whole request body goes to saveCompToPage.
        OnlDragPage onlDragPageEntity = pageService.getById(onlDragPage.getId());
        result = checkQuota(req, result);
        if (!result.isSuccess()) return result;
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }
        return result;
    }

    /**
     * Shiro admits only callers holding onl:drag:page:delete. deleteOne runs without an existence
     * check, and the reply is always OK.
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        pageService.deleteOne(id);
        return Result.OK("删除仪表盘成功");
    }

    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The loaded row only proves the id exists. The data returned is whatever
            // getOneOnlPage builds from that row.
            OnlDragPage onlPage = pageService.getOneOnlPage(onlDragPage);
            result.setResult(onlPage);
            result.setSuccess(true);
        }
        return result;
    }

    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // Unlike queryById, this handler uses the single getPageById result directly. The servlet
        // request is not read.
        OnlDragPage onlDragPage = pageService.getPageById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(onlDragPage);
            result.setSuccess(true);
        }
        return result;
    }

    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The copy is made from the loaded entity, so an unknown id yields the not-found error
            // instead of a copy attempt.
            OnlDragPage newOnlDragPage = pageService.copyPage(onlDragPage);
            result.setResult(newOnlDragPage);
            result.setSuccess(true);
        }
        return result;
    }

    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id, @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<>();
        // The type parameter is passed straight to the service. The result is marked successful
        // whatever map comes back, including null.
        Map shareMap = pageService.getShareInfo(id, type);
        result.setResult(shareMap);
        result.setSuccess(true);
        return result;
    }

    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> result = new Result<>();
        // The map holds two entries, the data-source table count and the total page count.
        Map<String, Integer> countMap = new HashMap<>(5);
        Integer tableNum = onlDragDataSourceService.getTableNum();
        Integer pageNum = pageService.count();
        countMap.put("tableNum", tableNum);
        countMap.put("pageNum", pageNum);
        result.setResult(countMap);
        result.setSuccess(true);
        return result;
    }

    @Nullable
    private Result<OnlDragPage> checkQuota(HttpServletRequest request, Result<OnlDragPage> result) {
        // The caps apply only when PageUtils reports limited mode for this request. Otherwise the
        // result passes through unchanged.
        if (PageUtils.isLimitedMode(request)) {
            //判断数据源
            int noDbMaxNum = 200;
            // The table cap is checked first. For example, with 200 or more tables the call fails
            // here even if fewer than 100 pages exist.
            if (onlDragDataSourceService.getTableNum() >= noDbMaxNum) {
                // The message pattern is stored Base64-encoded and decoded with the platform
                // default charset. MessageFormat then formats it with the limit as argument 0.
                String s = new String(Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ=="));
                result.setMessage(MessageFormat.format(s, noDbMaxNum));
                result.setSuccess(false);
                return result;
            }
            //判断仪表盘数
            int noLoginMaxNum = 100;
            // Once 100 pages exist, further writes are blocked; at 99 pages the check still
            // passes.
            if (pageService.count() >= noLoginMaxNum) {
                String s = new String(Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ=="));
                result.setMessage(MessageFormat.format(s, noLoginMaxNum));
                result.setSuccess(false);
                return result;
            }
        }
        return result;
    }


    /**
     * 增加大屏浏览次数
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        OnlDragPage onlDragPage = pageService.getById(id);
        if (null != onlDragPage) {
            // A null visit count counts as 0, so the first recorded visit stores 1.
            int visitsNum = ValueUtils.toIntOrDefault(onlDragPage.getVisitsNum(), 0);
            visitsNum++;
            onlDragPage.setVisitsNum(visitsNum);
            pageService.updateVisitsNum(onlDragPage);
        }
        // Returns the updated page, or null data when the id is unknown. The reply is OK in both
        // cases.
        return Result.ok(onlDragPage);
    }
}
