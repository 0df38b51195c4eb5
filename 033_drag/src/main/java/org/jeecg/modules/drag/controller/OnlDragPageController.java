/*
 * REST endpoints under /drag/page manage visual pages: scoped paged listing, template listing,
 * create and edit, logical delete, restore, permanent delete, recycle-bin clearing, copy, share
 * info, totals, visit counting, signature-ticket issuing, cache flushing and JSON config export
 * and import. Listing and recycle-bin clearing narrow the query by the configured SaaS mode:
 * "created" filters by the calling user and "tenant" by the caller's tenant id. Add, edit and
 * saveCompToPage call checkQuota first, which fills in and returns the same Result, and each stops
 * early when it is not successful. getSignTicket keeps a per-user, per-minute request counter in a
 * concurrent map shared by all requests to this controller.
 */
package org.jeecg.modules.drag.controller;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.Base64Util;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.RequestUtil;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * drag 页面
 *
 **/
@RestController("onlDragPageController")
@RequestMapping("/drag/page")
@AllArgsConstructor
@Slf4j
public class OnlDragPageController {

    private final IOnlDragPageService pageService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @Autowired
    private DragRedisUtil redisUtil;
    /**
     * 分页列表查询
     *
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> list(OnlDragPage onlDragPage,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> listResult = new Result<DragPage<OnlDragPage>>();
        // 用户名
        String userName = onlDragTokenClient.getUsername(req);
        // A value of "1" marks a template request; templates skip the user and tenant filters
        // below, so they are listed across creators and tenants.
        String izTemplate = onlDragPage.getIzTemplate();//是否模板

        //LowApp 应用ID
        String lowAppId = RequestUtil.getLowAppId(req);
        log.info("---------自定义页面列表-------req.getParameter.lowAPPId:{}",lowAppId);
        log.info("---------自定义页面列表-------onlDragPage.getLowAppId:{}",onlDragPage.getLowAppId());
        log.info("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());
        // 用户created模式
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            if (!"1".equals(izTemplate)) {
                // Created mode: non-template listings are limited to pages whose creator is the
                // current user.
                onlDragPage.setCreateBy(userName);
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // 租户模式
            int tenantId = EmptyCheckUtil.toInt(RequestUtil.getTenantId(req));
            if (!"1".equals(izTemplate)) {
                // Tenant mode: non-template listings are limited to the caller's tenant id, parsed
                // from the request by EmptyCheckUtil.toInt.
                onlDragPage.setTenantId(tenantId);
            }
        }

        if (EmptyCheckUtil.isNotEmpty(onlDragPage.getName())) {
            // A non-empty name filter is rewritten with buildLikePattern before it reaches the
            // query.
            onlDragPage.setName(DragChartDataUtil.buildLikePattern(onlDragPage.getName()));
        }
        if (EmptyCheckUtil.isNotEmpty(lowAppId)) {
            // A low-app id found on the request replaces any low-app id bound from the query
            // parameters.
            onlDragPage.setLowAppId(lowAppId);
        }
        // When the caller sends no delete flag, it defaults to the flag that add gives new pages;
        // clearRecovery uses enabledFlag for the recycle bin instead.
        onlDragPage.setDelFlag(ValueUtil.defaultIfNull(onlDragPage.getDelFlag(), ApiConstants.disabledFlag));
        listResult.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return listResult;
    }

    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> listResult = new Result<DragPage<OnlDragPage>>();
        if (EmptyCheckUtil.isNotEmpty(onlDragPage.getName())) {
            onlDragPage.setName(DragChartDataUtil.buildLikePattern(onlDragPage.getName()));
        }
        // Template listing ignores any caller-supplied template flag and delete flag, and applies
        // no user or tenant scoping.
        onlDragPage.setIzTemplate("1");
        onlDragPage.setDelFlag(ApiConstants.disabledFlag);
        listResult.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return listResult;
    }

    /**
     * 添加
     *
     * @param onlDragPage
     * @return
     */
    @AutoLowApp(action = LowAppAopEnum.ADD, bizType = "drag")
    @PostMapping(value = "/add")
    public Result<OnlDragPage> add(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        try {
            // The quota check runs before anything is saved; a failed check returns its message
            // with no page created.
            result = checkQuota(request, result);
            if (!result.isSuccess()) {
                return result;
            }
            String lowAppId = RequestUtil.getLowAppId(request);
            String tenantId = RequestUtil.getTenantId(request);
            if (StringUtils.isNotBlank(lowAppId)) {
                onlDragPage.setLowAppId(lowAppId);
            }
            if (StringUtils.isNotBlank(tenantId)) {
                // A non-numeric tenant id makes parseInt throw, which the catch below turns into
                // the generic failure result.
                onlDragPage.setTenantId(Integer.parseInt(tenantId));
            }

            // New pages start with the non-deleted flag and an update count of 1.
            onlDragPage.setDelFlag(ApiConstants.disabledFlag);
            onlDragPage.setUpdateCount(1);
            pageService.addOnlPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param onlDragPage
     * @return
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragPage> edit(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        // The existing page is loaded before the quota check, but it is only inspected after the
        // check passes.
        OnlDragPage onlPage = pageService.getById(onlDragPage.getId());
        result = checkQuota(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlPage == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.editOnlPageById(onlDragPage);

            // The count is raised only on the object being returned, after the service call. For
            // example, a body sent with updateCount 3 comes back with 4. A null count stays null.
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
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        // Same order as edit: load, quota check, then the existence test before saving components.
        OnlDragPage page = pageService.getById(onlDragPage.getId());
        result = checkQuota(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (page == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @RequiresPermissions("onl:drag:page:delete")
    @AutoLowApp(action = LowAppAopEnum.DELETE, bizType = "drag")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // removeOne performs the single logical delete that deleteBatch also uses. There is no
        // existence check, and success is reported for any id.
        pageService.removeOne(id);
        return Result.OK("删除仪表盘成功");
    }

    /**
     * 逻辑删除多个页面
     *
     * @param ids 页面id，逗号分隔
     * @return Result<?>
     * @desp: 批量逻辑删除
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Segments that are blank after splitting are skipped. For example, "a, ,b," calls
        // removeOne for "a" and "b" only. A segment such as " b" is not blank and is passed with
        // its space.
        Arrays.stream(ids.split(",")).filter(s -> !s.isBlank()).forEach(pageService::removeOne);
        return Result.OK("批量删除成功");
    }

    /**
     * 从回收站中还原一个页面
     *
     * @param id 页面id
     * @return Result<?>
     * @desp: 从回收站中还原一个页面
     */
    @RequestMapping(value = "/recoveryDelete", method = RequestMethod.POST)
    public Result<?> recoveryDelete(@RequestParam(name = "id", required = true) String id) {
        pageService.recoveryDelete(id);
        return Result.OK("还原成功");
    }

    /**
     * 永久删除一个页面
     *
     * @param id 页面id
     * @return Result<?>
     * @desp: 永久删除一个页面
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/physicalDelete", method = RequestMethod.DELETE)
    public Result<?> physicalDelete(@RequestParam(name = "id", required = true) String id) {
        pageService.deleteOne(id);
        return Result.OK("彻底删除成功");
    }

    /**
     * 清除回收站
     *
     * @return Result<?>
     * @desp: 清除回收站
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/clearRecovery", method = RequestMethod.POST)
    public Result<?> clearRecovery(HttpServletRequest req) {
        // The recycle-bin filter is built from scratch, so only the fields set below constrain
        // what clearRecovery removes.
        String username = onlDragTokenClient.getUsername(req);
        String pageType = req.getParameter("pageType");

        OnlDragPage onlDragPage = new OnlDragPage();
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            onlDragPage.setCreateBy(username);
        } else if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            // Tenant mode here takes the tenant from TokenHelper.resolveUser via ValueUtil.getInt,
            // whereas the list endpoint reads it through RequestUtil.getTenantId.
            int tenantId = ValueUtil.getInt(TokenHelper.resolveUser(req));
            onlDragPage.setTenantId(tenantId);
        }
        // enabledFlag is the opposite of the flag new pages receive, so the filter targets
        // logically deleted pages only.
        onlDragPage.setDelFlag(ApiConstants.enabledFlag);
        // 指定清空逻辑删除的报表类型
        if (ValueUtil.isNotEmpty(pageType)) {
            // An optional pageType request parameter narrows the clearing to pages of that style;
            // without it, every matching deleted page is included.
            onlDragPage.setStyle(pageType);
        }
        pageService.clearRecovery(onlDragPage);
        return Result.OK("清空回收站成功");
    }

    /**
     * 通过id查询OnlDragPage
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The raw entity only proves existence; the returned page is whatever getOneOnlPage
            // builds from it.
            result.setResult(pageService.getOneOnlPage(onlDragPage));
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 通过id查询页面
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id
            , HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        // Unlike queryById, a single service call both finds and assembles the page.
        OnlDragPage page = pageService.getPageById(id);
        if (page == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(page);
            result.setSuccess(true);
        }
        return result;
    }


    /**
     * 通过id查询OnlDragPage并复制
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id
            , HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // Before copying, the loaded entity's tenant, low-app id and creator are overwritten
            // with the caller's, so the copy is attributed to the requester rather than the source
            // page's owner.
            int tenantId = EmptyCheckUtil.toInt(RequestUtil.getTenantId(req));
            String lowAPPId = RequestUtil.getLowAppId(req);
            String userName = onlDragTokenClient.getUsername(req);
            onlDragPage.setTenantId(tenantId);
            onlDragPage.setLowAppId(lowAPPId);
            onlDragPage.setCreateBy(userName);
            result.setResult(pageService.copyPage(onlDragPage));
            result.setSuccess(true);
        }
        return result;
    }

    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id
            , @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<Map>();
        // Share information is returned as the service supplies it, and success is set
        // unconditionally.
        result.setResult(pageService.getShareInfo(id, type));
        result.setSuccess(true);
        return result;
    }

    /**
     * 仪表盘总览
     *
     * @return
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> listResult = new Result<Map>();
        //可视化页面（仪表盘、大屏）总数及数据表总数
        Map<String, Integer> data = pageService.getCount();
        // The map returned by getCount is modified in place to add the table count, so the service
        // must return a mutable map.
        data.put("tableNum", onlDragDataSourceService.getTableNum());
        listResult.setResult(data);
        listResult.setSuccess(true);
        return listResult;
    }


    /**
     * 校验数据表数量和页面数量上限
     *
     * @param request
     * @param result
     * @return
     */
    @Nullable
    private Result<OnlDragPage> checkQuota(HttpServletRequest request, Result<OnlDragPage> result) {
        // Limits apply only when hasSuperId is true for the request; otherwise the Result comes
        // back untouched.
        if (DragChartDataUtil.hasSuperId(request)) {
            // The table count is checked first. For example, 500 tables fails here even with fewer
            // than 200 pages, while 499 tables and 200 pages fails on the page limit below.
            Integer tableNum = onlDragDataSourceService.getTableNum();

            if (tableNum >= 500) {
                // An embedded Base64 message template is decoded and formatted with MessageFormat,
                // with the table limit passed as the first argument.
                byte[] decode = Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==");
                String msg = new String(decode);
                result.setMessage(MessageFormat.format(msg, 500));
                result.setSuccess(false);
                return result;
            }

            // This point is reached only when the table count is below 500; the total page count
            // from the service is compared next.
            Integer dashboardNum = pageService.count();
            if (dashboardNum >= 200) {
                byte[] decode = Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==");
                String msg = new String(decode);
                result.setMessage(MessageFormat.format(msg, 200));
                result.setSuccess(false);
                return result;
            }
        }
        return result;
    }

    /**
     * 增加可视化页面访问量
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        OnlDragPage onlDragPage = pageService.getById(id);
        if (null != onlDragPage) {
            // A missing visit count is treated as 0, so the first recorded visit stores 1.
            int num = EmptyCheckUtil.getInt(onlDragPage.getVisitsNum(), 0);
            num++;
            onlDragPage.setVisitsNum(num);
            pageService.updateVisitsNum(onlDragPage);
        }
        // An unknown id skips the update, and the result then carries null while still reporting
        // OK.
        return Result.ok(onlDragPage);
    }


    // getSignTicket 端点限流：每用户每分钟最多 20 次
    private static final int MAX_SIGN_TICKET_PER_MINUTE = 20;
    /**
     * Maps a username to {minute bucket, count in that minute}; the arrays are replaced, never
     * mutated, inside compute.
     */
    private final Map<String, long[]> signTicketCounters = new ConcurrentHashMap<>();

    /**
     * 获取签名票据（用于 URL 签名校验的密钥）
     * 必须携带有效 Token 才能获取
     * 【限流】每用户每分钟最多获取 20 次
     *
     * @return Result<String>
     */
    @RequestMapping(value = "/getSignTicket", method = RequestMethod.GET)
    public Result<?> getSignTicket(HttpServletRequest request, HttpServletResponse response) {
        // 防浏览器缓存：不缓存敏感签名密钥
        response.setHeader("Cache-Control", "no-store");
        // Together with no-store, these headers ask browsers and proxies not to cache the response
        // that carries the secret.
        response.setHeader("Pragma", "no-cache");
        // 校验登录状态：尝试从 Token 获取用户名，获取失败或为空即视为未登录
        String username = null;
        // Any exception from token verification leaves username null, so it is handled like a
        // failed check and ends in the noauth result.
        try {
            if (onlDragTokenClient.verifyToken(request)) {
                username = onlDragTokenClient.getUsername(request);
            }
        } catch (Exception e) {
            log.debug("【取签名票据】Token校验失败: {}", e.getMessage());
        }
        if (ValueUtil.isEmpty(username)) {
            return Result.noauth("获取签名票据失败：未登录或Token失效");
        }
        // 【限流】每用户每分钟频率限制（计数数组记录分钟与次数，compute 保证 read+write 原子）
        long minute = System.currentTimeMillis() / 60000;
        // 防止 signTicketCounters 无限膨胀，超过 10000 条时清空
        if (signTicketCounters.size() > 10000) {
            // Clearing resets every user's count at once, so a user can exceed 20 in the minute
            // this happens.
            signTicketCounters.clear();
        }
        // compute updates a single key atomically. An absent entry or one from an older minute
        // restarts at {minute, 1}; otherwise the count rises by one. Rejected calls still
        // increment the count.
        long[] counter = signTicketCounters.compute(username, (k, v) ->
                (v == null || v[0] != minute) ? new long[]{minute, 1} : new long[]{minute, v[1] + 1}
        );
        // The 20th call in a minute gives a count of 20 and passes; the 21st gives 21 and is
        // rejected.
        if (counter[1] > MAX_SIGN_TICKET_PER_MINUTE) {
            log.warn("【取签名票据】请求过于频繁, username: {}", username);
            return Result.error("获取签名票据过于频繁，请稍后再试");
        }
        // 获取签名密钥
        String signatureSecret = AiUtil.getSignatureSecret(jmBaseConfig);
        // The secret is Base64-encoded before it is put in the response body.
        return Result.OK("获取成功", Base64Util.encode(signatureSecret));
    }

    /**
     * 刷新缓存
     *
     * @return
     */
    @RequestMapping("/refreshCache")
    public Result<?> refreshCache() {
        Result<?> result = new Result<>();
        // Only these two fixed Redis keys are removed; the returned Result carries default fields.
        redisUtil.delete("drag:cache:page");
        redisUtil.delete("drag:cache:dataset");
        return result;
    }

    /**
     * 导出大屏配置Json
     *
     * @return
     */
    @GetMapping("/exportDragConfig")
    public Result<Object> exportDragConfig(@RequestParam(name = "id") String id) {
        // Holds "file" and "success" on success or "error" on failure; the Result is OK in both
        // cases, so callers must inspect the map.
        Map<String, Object> map = new HashMap<>(5);
        try {
            // 获取配置json
            String configJsonString = pageService.getDragConfigJsonString(id);
            // 将jsonString转换为字节数组
            byte[] arr = configJsonString.getBytes("utf-8");
            // 字节数组按照base64规则编码后转换为字符串
            String fileBase = Base64.getEncoder().encodeToString(arr);
            map.put("file", fileBase);
            map.put("success", Boolean.TRUE);
        } catch (Exception e) {
            log.error("导出文件文件出错，e:{}", e);
            map.put("error", e.getMessage());
        }
        return Result.OK(map);
    }

    /**
     * 导入文件文件
     *
     * @param file
     * @return
     */
    @RequestMapping(value = "/importDragConfig", method = RequestMethod.POST)
    public Result<Object> importDragConfig(@RequestParam("file") MultipartFile file) {
        try {
            // 导入配置json
            pageService.importDragJson(file);
            return Result.OK("导入成功！");
        } catch (Exception e) {
            log.error("导入文件文件出错，e:{}", e);
            return Result.error("导入失败！");
        }
    }
}
