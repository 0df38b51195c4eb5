/*
 * Serves the /drag/page endpoints that list, create, edit, delete, restore, copy, share, count,
 * export and import dashboard pages, handing the work to IOnlDragPageService and a data-source
 * service. The token client and DragTokenUtil read the user name, tenant token and low-app id from
 * the request. jmBaseConfig's SaaS mode decides whether lists are scoped by creator or by tenant.
 * The add, edit and save-components paths run checkPageLimit first, which can mark the Result
 * failed before anything is written. Visit counts are buffered in memory and flushed to the
 * service on every tenth visit through a shared thread pool.
 */
package org.jeecg.modules.drag.controller;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.constant.DragCommonConstants;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragRequestUtil;
import org.jeecg.modules.drag.util.DragTokenUtil;
import org.jeecg.modules.drag.util.RedisCacheUtil;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController("onlDragPageController")
@RequestMapping("/drag/page")
@AllArgsConstructor
public class OnlDragPageController {

    /**
     * Final, and the collaborator that every page read and write goes through.
     */
    private final IOnlDragPageService onlPageService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @Autowired
    private RedisCacheUtil redisUtil;

    /**
     * 仪表板接口线程池
     */
    public static ExecutorService visitExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * Holds per-page visit tallies since the last flush, keyed by page id. Because it is a plain
     * HashMap, all access happens inside addVisitsNumber's synchronized block. Flushes go to
     * visitExecutor, which has no core threads, an unbounded maximum and a SynchronousQueue, so
     * each task is handed straight to an idle or new thread, and idle threads end after 60
     * seconds.
     */
    private Map<String, Integer> accessDragCounts = new HashMap<>();

    /**
     * 报表列表（带分页）
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> listPages(
            OnlDragPage onlDragPage,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            HttpServletRequest req) {

        Result<DragPage<OnlDragPage>> result = new Result<>();
        // The user name is resolved up front, but only the created mode below uses it.
        String username = onlDragTokenClient.getUsername(req);
        String izTemplate = onlDragPage.getIzTemplate();
        // The value from getRefreshToken serves as the low-app id; when it is non-empty it narrows
        // the list to that app.
        String lowAppId = DragTokenUtil.getRefreshToken(req);
        // Created mode scopes the list to the caller's own pages, and tenant mode to the tenant id
        // parsed from getUserToken; any other mode adds no scope. Template queries (izTemplate
        // "1") skip both filters, so templates are not limited to one user or tenant.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            //创建模式，增加创建人信息
            // 模板不搜素用户
            if(!"1".equals(izTemplate)){
                onlDragPage.setCreateBy(username);
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String token = DragTokenUtil.getUserToken(req);
            // 多租户模式，增加租户ID信息
            int tenantId = DragCommonUtil.toInt(token);
            if(!"1".equals(izTemplate)){
                onlDragPage.setTenantId(tenantId);
            }
        }
        if (DragCommonUtil.isNotEmpty((Object) onlDragPage.getName())) {
            String name = onlDragPage.getName();
            // formatQueryName rewrites the name for the fuzzy match that queryTemplateList's
            // comment describes.
            onlDragPage.setName(DragRequestUtil.formatQueryName(name));
        }
        if (DragCommonUtil.isNotEmpty((Object) lowAppId)) {
            onlDragPage.setLowAppId(lowAppId);
        }
        Integer delFlag = onlDragPage.getDelFlag();
        // A missing delFlag falls back to ZERO_VALUE_INT, the counterpart of the ONE_VALUE flag
        // that clearRecovery uses for the recycle bin.
        onlDragPage.setDelFlag(DragCommonUtil.defaultIfNull(delFlag, DragCommonConstants.ZERO_VALUE_INT));
        DragPage<OnlDragPage> pageList = this.onlPageService.pageList(onlDragPage, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }


    /**
     * 模板列表（带分页）
     */
    @JimuNoLoginRequired
    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(
            OnlDragPage onlDragPage,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            HttpServletRequest req) {

        Result<DragPage<OnlDragPage>> result = new Result<>();
        //模糊查询的使用
        if (DragCommonUtil.isNotEmpty((Object) onlDragPage.getName())) {
            String name = onlDragPage.getName();
            onlDragPage.setName(DragRequestUtil.formatQueryName(name));
        }
        // 查询模板
        onlDragPage.setIzTemplate("1");
        // These filters override whatever the caller sent: only templates, delFlag zero, and a
        // null tenantId so the request cannot add a tenant filter.
        onlDragPage.setDelFlag(DragCommonConstants.ZERO_VALUE_INT);
        onlDragPage.setTenantId(null);
        DragPage<OnlDragPage> pageList = this.onlPageService.pageList(onlDragPage, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPage> addPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        try {
            // checkPageLimit hands back the same Result, marked unsuccessful with a message when a
            // limit is hit. Returning early here stops the insert.
            result = this.checkPageLimit(request, result, onlDragPage);
            if (!result.isSuccess()) {
                return result;
            }
            // The low-app id and tenant come from the request, not the body; the tenant token is
            // converted by toInteger, which is given 0 as its second argument.
            String lowAppId = DragTokenUtil.getRefreshToken(request);
            String tenantId = DragTokenUtil.getUserToken(request);
            if (DragCommonUtil.isNotEmpty((Object) lowAppId)) {
                onlDragPage.setLowAppId(lowAppId);
            }
            if (DragCommonUtil.isNotEmpty((Object) tenantId)) {
                // 设置租户id
                onlDragPage.setTenantId(DragRequestUtil.toInteger(tenantId, 0));
            }
            onlDragPage.setDelFlag(DragCommonConstants.ZERO_VALUE_INT);
            // A new page starts at update count 1, and editPage adds one to the count it echoes
            // back.
            onlDragPage.setUpdateCount(1);
            this.onlPageService.addOnlPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("添加成功！");
        } catch (Exception e) {
            // Any exception, including one from checkPageLimit or the service, is reduced to a
            // generic 500 result.
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragPage> editPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        OnlDragPage onlDragPageEntity = onlPageService.getById(onlDragPage.getId());
        // The stored entity, not the request body, is passed here, so the stored page's style
        // decides which limit applies.
        result = this.checkPageLimit(request, result, onlDragPageEntity);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // The stored lowAppId replaces the body's, so an edit cannot move the page to another
            // app.
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            this.onlPageService.editOnlPageById(onlDragPage);
            // The increment happens on the response object after the service call; for example, a
            // body count of 3 is returned as 4. A null count stays null.
            if (onlDragPage.getUpdateCount() != null) {
                onlDragPage.setUpdateCount(onlDragPage.getUpdateCount() + 1);
            }
            result.setResult(onlDragPage);
            result.success("修改成功!");
        }
        return result;
    }

    @PostMapping(value = "/saveCompToPage")
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        OnlDragPage onlDragPageEntity = onlPageService.getById(onlDragPage.getId());
        // Unlike editPage, the request body's style is checked here, not the stored entity's.
        result = this.checkPageLimit(request, result, onlDragPage);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // As in editPage, the stored lowAppId overrides the value in the request body.
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            this.onlPageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }
        return result;
    }

    /**
     * 删除
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deletePage(@RequestParam(name = "id", required = true) String id) {
        // Requires the same permission as physicalDelete and clearRecovery, while
        // recoveryDeletePage carries no permission annotation.
        onlPageService.removeOne(id);
        return Result.OK("删除成功");
    }

    /**
     * 还原
     */
    @RequestMapping(value = "/recoveryDelete", method = RequestMethod.POST)
    public Result<?> recoveryDeletePage(@RequestParam(name = "id", required = true) String id) {
        onlPageService.recoveryDelete(id);
        return Result.OK("还原成功");
    }

    /**
     * 彻底删除
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/physicalDelete", method = RequestMethod.DELETE)
    public Result<?> physicalDeletePage(@RequestParam(name = "id", required = true) String id) {
        onlPageService.deleteOne(id);
        return Result.OK("彻底删除成功");
    }

    /**
     * 清空回收站
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/clearRecovery", method = RequestMethod.POST)
    public Result<?> clearRecovery(HttpServletRequest req) {
        String username = onlDragTokenClient.getUsername(req);
        String pageType = req.getParameter("pageType");
        // The method builds a filter instead of collecting ids. It uses the same SaaS scoping as
        // listPages but without the template exception, sets delFlag to ONE_VALUE, and adds the
        // style from pageType when present. The service then clears whatever matches.
        OnlDragPage onlDragPage = new OnlDragPage();
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            //创建模式，增加创建人信息
            onlDragPage.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String token = DragTokenUtil.getUserToken(req);
            // 多租户模式，增加租户ID信息
            int tenantId = DragCommonUtil.toInt(token);
            onlDragPage.setTenantId(tenantId);
        }
        onlDragPage.setDelFlag(DragCommonConstants.ONE_VALUE);
        if (DragCommonUtil.isNotEmpty((Object) pageType)) {
            onlDragPage.setStyle(pageType);
        }
        onlPageService.clearRecovery(onlDragPage);
        return Result.OK("清空回收站成功");
    }


    /**
     * 【渲染接口使用】
     */
    @JimuNoLoginRequired
    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryOnlPageById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        // This endpoint is reachable without login for rendering, and the result is marked
        // successful even if getOneOnlPage returns null.
        OnlDragPage oneOnlPage = this.onlPageService.getOneOnlPage(id);
        result.setResult(oneOnlPage);
        result.setSuccess(true);
        return result;
    }


    /**
     * 【编辑接口使用】
     */
    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id,
                                             HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();

        // The lookup for editing goes through getPageById, and unlike the render endpoint, a
        // missing page gives a 500 result.
        OnlDragPage onlDragPage = onlPageService.getPageById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(onlDragPage);
            result.setSuccess(true);
        }
        return result;
    }


    /**
     * /复制一个仪表盘
     */
    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id,
                                        HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<OnlDragPage>();
        OnlDragPage onlDragPage = onlPageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The loaded source entity is overwritten with the caller's tenant, low-app id and
            // user name before copyPage, so the service receives the caller's ownership values in
            // place of the source's.
            String token = DragTokenUtil.getUserToken(req);
            int tenantId = DragCommonUtil.toInt(token);
            String lowAppId = DragTokenUtil.getRefreshToken(req);
            String username = onlDragTokenClient.getUsername(req);
            onlDragPage.setTenantId(tenantId);
            onlDragPage.setLowAppId(lowAppId);
            onlDragPage.setCreateBy(username);
            OnlDragPage oneOnlPage = onlPageService.copyPage(onlDragPage);
            result.setResult(oneOnlPage);
            result.setSuccess(true);
        }
        return result;
    }


    /**
     * 获取分享信息
     */
    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id,
                                    @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<Map>();
        // The id and type are passed to the service unchanged, and the map it returns becomes the
        // payload.
        Map map = this.onlPageService.getShareInfo(id, type);
        result.setResult(map);
        result.setSuccess(true);
        return result;
    }

    /**
     * 首页统计数
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> result = new Result<Map>();
        Map map = this.onlPageService.getCount();
        // This extends the service's count map with tableNum. The same map feeds checkPageLimit
        // through its bigScreenNum and pageNum keys.
        Integer tableNum = onlDragDataSourceService.getTableNum();
        map.put("tableNum", tableNum);
        result.setResult(map);
        result.setSuccess(true);
        return result;
    }

    /**
     * Runs only when DragRequestUtil.needLimitCheck is true for the request. First, the
     * data-source table count is checked against 1000. Then, by style, bigScreenNum is checked
     * against 1000 for "bigScreen", or pageNum against 5000 for any other style. On the first
     * breach, a Base64 message is decoded, formatted with MessageFormat using that limit, and
     * success is set false; otherwise the Result comes back unchanged. Example: pageNum 5000 with
     * any non-bigScreen style fails, while 4999 passes.
     */
    private Result<OnlDragPage> checkPageLimit(HttpServletRequest request, Result<OnlDragPage> result, OnlDragPage onlDragPage) {
        if (DragRequestUtil.needLimitCheck(request)) {
            int tableNum = onlDragDataSourceService.getTableNum();
            if (tableNum >= 1000) {
                String decodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==";
                byte[] decodedBytes = Base64.getDecoder().decode(decodedString);
                decodedString = new String(decodedBytes);
                String tipMsg = MessageFormat.format(decodedString, 1000);
                result.setMessage(tipMsg);
                result.setSuccess(Boolean.FALSE);
                return result;
            }
            Map countMap = this.onlPageService.getCount();
            String type = onlDragPage.getStyle();
            if ("bigScreen".equals(type)) {
                // The cast and the >= comparison unbox the value, so getCount must supply
                // bigScreenNum as an Integer.
                Integer bigScreenNum = (Integer) countMap.get("bigScreenNum");
                if (bigScreenNum >= 1000) {
                    String decodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5aSn5bGPIQ==";
                    byte[] decodedBytes = Base64.getDecoder().decode(decodedString);
                    decodedString = new String(decodedBytes);
                    String tipMsg = MessageFormat.format(decodedString, 1000);
                    result.setMessage(tipMsg);
                    result.setSuccess(Boolean.FALSE);
                    return result;
                }
            } else {
                // This is likewise unboxed, so getCount's map must contain pageNum.
                Integer count = (Integer) countMap.get("pageNum");
                if (count >= 5000) {
                    String decodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==";
                    byte[] decodedBytes = Base64.getDecoder().decode(decodedString);
                    decodedString = new String(decodedBytes);
                    String tipMsg = MessageFormat.format(decodedString, 5000);
                    result.setMessage(tipMsg);
                    result.setSuccess(Boolean.FALSE);
                    return result;
                }
            }
        }
        return result;
    }


    @JimuNoLoginRequired
    @SignatureValidation
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        synchronized (accessDragCounts) {
            int count = accessDragCounts.getOrDefault(id, 0) + 1;
            accessDragCounts.put(id, count);
            if (count % 10 == 0) {
                // Since the entry is removed once it reaches ten, count is always 10 here. The
                // task is submitted while the lock is held, but the update runs on a pool thread,
                // so the request does not wait for it.
                visitExecutor.execute(() -> onlPageService.updateVisitsNum(id, count));
                accessDragCounts.remove(id);
            }
        }
        return Result.ok("仪表盘访问次数+1次");
    }

    @RequestMapping("/refreshCache")
    public Result<?> refreshCache() {
        Result<?> result = new Result<>();
        // Removes cached keys under both the page and dataset prefixes, then returns the Result
        // untouched.
        redisUtil.deleteByPrefix("drag:cache:page");
        redisUtil.deleteByPrefix("drag:cache:dataset");
        return result;
    }

    @GetMapping(value = "/exportDragConfig")
    @ResponseBody
    public Result<Object> exportDragConfig(@RequestParam(name = "id") String id) {
        Map<String, Object> map = new HashMap<>(5);
        try {
            // The config JSON is UTF-8 encoded and then Base64-encoded into the "file" entry. On
            // failure, the map carries "error" instead, yet the outer Result is still OK, so
            // callers must read "success" inside the map.
            String configJsonString = onlPageService.getDragConfigJsonString(id);
            byte[] arr = configJsonString.getBytes("utf-8");
            String fileBase = Base64.getEncoder().encodeToString(arr);
            map.put("file", fileBase);
            map.put("success", true);
        } catch (Exception e) {
            log.error("导出文件文件出错，e:{}", e);
            map.put("error", e.getMessage());
        }
        return Result.OK(map);
    }

    @RequestMapping(value = "/importDragConfig", method = RequestMethod.POST)
    public Result<Object> importDragConfig(@RequestParam("file") MultipartFile file) {
        try {
            // Success returns straight away; any exception is logged and falls through to the
            // error result.
            onlPageService.importDragJson(file);
            return Result.OK("导入成功！");
        } catch (Exception e) {
            log.error("导入文件文件出错，e:{}", e);
        }
        return Result.error("导入失败！");
    }
}
