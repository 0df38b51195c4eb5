/*
 * Serves the /drag/page REST endpoints for drag-built pages (big screens and other page styles).
 * Listing narrows an OnlDragPage query object by SaaS mode, user, tenant and lowAppId before
 * paging through IOnlDragPageService. Create, edit and component-save run a quota check first, and
 * the AI endpoints read their parameters from a JSON body or the query string and hand them to
 * IOnlDragAiService. Deletion can be logical, with restore and recycle-bin clearing, or physical,
 * and configs can be exported as Base64 JSON or imported from a file. Visit counts are buffered in
 * a locked in-memory map and flushed through a shared thread pool, and signature tickets are
 * rate-limited per user in a concurrent map.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSON;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.ai.bigscreen.vo.ChatMsg;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragAiService;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.Base64Util;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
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
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * @Desp: 大屏报表Controller接口
 */
@RestController(value = "onlDragPageController")
@Slf4j
@RequestMapping("/drag/page")
@RequiredArgsConstructor
@SuppressWarnings("unchecked")
public class DragPageController {

    /**
     * This is the only final field, so Lombok's generated constructor injects just this service,
     * and the other dependencies are injected into fields.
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
    private DragRedisUtil redisUtil;
    /**
     * Also lazy, so the AI service is resolved only when an AI endpoint is first called.
     */
    @Lazy
    @Autowired
    private IOnlDragAiService onlDragAiService;
    /**
     * With core size 0 and a SynchronousQueue, each task goes to an idle thread or to a newly
     * created one, with no upper bound in practice, and idle threads exit after 60 seconds. It is
     * static, so every instance shares it, and addVisitsNumber uses it to write visit counts away
     * from the request thread.
     */
    public static ExecutorService threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());
    // 访问计数器，key为页面id，value为次数
    private Map<String, Integer> accessDragCounts = new HashMap<>();

    /**
     * 列表查询
     *
     * @param onlDragPage 查询参数
     * @param pageNo      页码
     * @param pageSize    页大小
     * @param req         请求、用于获取当前用户信息
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> listPages(OnlDragPage onlDragPage,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        String izTemplate = onlDragPage.getIzTemplate();
        // The org code becomes the lowAppId filter further down, but only when it is not empty.
        String lowAppId = TokenHelper.resolveOrgCode(req);
        // 按 SaaS 模式限定查询范围
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            // In "created" mode, a non-template query is limited to pages created by the caller,
            // while template queries (izTemplate "1") skip that filter and stay visible across
            // users.
            if (!"1".equals(izTemplate)) {
                onlDragPage.setCreateBy(username);
            }
        } else if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            // In "tenant" mode, the tenant id is the int that ValueUtil.getInt parses from the
            // resolved user value, and it again applies only to non-template queries.
            int tenantId = ValueUtil.getInt(TokenHelper.resolveUser(req));
            if (!"1".equals(izTemplate)) {
                onlDragPage.setTenantId(tenantId);
            }
        } else {
            // In any other SaaS mode, the tenant filter is explicitly cleared, so any tenant id
            // the client sent is ignored.
            onlDragPage.setTenantId(null);
        }
        // name 特殊处理
        if (ValueUtil.isNotEmpty(onlDragPage.getName())) {
            String name = onlDragPage.getName();
            // The raw name is replaced by a LIKE pattern, so the service matches it partially
            // instead of exactly.
            onlDragPage.setName(DragChartDataUtil.buildLikePattern(name));
        }
        // 注入 lowAppId
        if (ValueUtil.isNotEmpty(lowAppId)) {
            onlDragPage.setLowAppId(lowAppId);
        }
        // 初始化是否已删除
        Integer delFlag = onlDragPage.getDelFlag();
        // A client that sends no delFlag gets disabledFlag, the same flag addPage gives new pages,
        // so the default listing shows live pages. A caller can still pass a delFlag explicitly.
        onlDragPage.setDelFlag(ValueUtil.defaultIfNull(delFlag, ApiConstants.disabledFlag));
        // pageNo and pageSize default to 1 and 10 when the request omits them.
        DragPage<OnlDragPage> pageList = onlPageService.pageList(onlDragPage, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }

    /**
     * 查询可用的模板列表
     *
     * @param onlDragPage
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @JimuNoLoginRequired
    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        // name 特殊处理
        if (ValueUtil.isNotEmpty(onlDragPage.getName())) {
            String name = onlDragPage.getName();
            onlDragPage.setName(DragChartDataUtil.buildLikePattern(name));
        }
        // 只查询模板
        onlDragPage.setIzTemplate("1");
        // Any template, izTemplate and delFlag values the client sent are overwritten, so this
        // endpoint lists only live templates. It needs no login.
        onlDragPage.setDelFlag(ApiConstants.disabledFlag);
        // Clearing the tenant id makes templates from every tenant visible.
        onlDragPage.setTenantId(null);
        DragPage<OnlDragPage> pageList = onlPageService.pageList(onlDragPage, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }


    /**
     * 添加一个页面
     *
     * @param onlDragPage 页面对象
     * @return Result<OnlDragPage>
     * @desp: 添加一个页面
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPage> addPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        try {
            // The quota check runs before any field is filled in. A rejected check returns its
            // message with success false, and nothing is saved.
            result = this.checkQuota(request, result, onlDragPage);
            if (!result.isSuccess()) {
                return result;
            }
            String lowAppId = TokenHelper.resolveOrgCode(request);
            String tenantId = TokenHelper.resolveUser(request);
            if (ValueUtil.isNotEmpty(lowAppId)) {
                onlDragPage.setLowAppId(lowAppId);
            }
            if (ValueUtil.isNotEmpty(tenantId)) {
                // A tenant value that AiUtil.getInteger cannot use as an integer falls back to 0.
                onlDragPage.setTenantId(AiUtil.getInteger(tenantId, 0));
            }
            onlDragPage.setDelFlag(ApiConstants.disabledFlag);
            // 初始版本号
            onlDragPage.setUpdateCount(1);
            // The returned object is the same instance that was passed to the service, with
            // updateCount set to 1 and delFlag set to live.
            onlPageService.addOnlPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("添加成功！");
        } catch (Exception var5) {
            // Any exception from the quota check, token resolution or saving ends up here. It is
            // turned into a generic 500 message and is not logged.
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * AI 生成全新大屏：根据用户描述生成页面
     *
     * @param prompt 用户的大屏需求描述
     * @param request HttpServletRequest
     * @return Result<OnlDragPage>
     */
    @PostMapping(value = "/aiGenerateScreen")
    public Result<OnlDragPage> aiGenerateScreen(@RequestParam(name = "prompt") String prompt,
                                                HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        try {
            // The prompt comes only from the request parameter here, unlike the SSE variants,
            // which also accept a JSON body.
            OnlDragPage page = onlDragAiService.generateScreen(prompt, request);
            result.setResult(page);
            result.success("AI生成大屏成功！");
        } catch (Exception e) {
            log.error("AI生成大屏失败", e);
            // The exception's own message reaches the client when it has one, and the fixed text
            // is used otherwise.
            result.error500(ValueUtil.isNotEmpty(e.getMessage()) ? e.getMessage() : "AI生成大屏失败");
        }
        return result;
    }

    /**
     * AI 生成全新大屏（SSE 流式版）
     *
     * @param request HttpServletRequest（prompt 从 JSON 请求体或 query 参数读取）
     * @return SseEmitter
     */
    @PostMapping(value = "/aiGenerateScreenSse")
    public SseEmitter aiGenerateScreenSse(HttpServletRequest request) {
        Map<String, String> body = this.parseBodyParams(request);
        // getOrDefault falls back to the query parameter only when the body has no "prompt" key.
        // If parseBodyParams returned an empty map, for a non-JSON request, the query string
        // supplies everything, and a prompt found in neither place is passed on as null.
        String prompt = body.getOrDefault("prompt", request.getParameter("prompt"));
        return onlDragAiService.generateScreenSse(prompt, request);
    }

    /**
     * AI 修改当前大屏（SSE 流式版）
     *
     * @param request HttpServletRequest（pageId/prompt 从 JSON 请求体或 query 参数读取，history 从 JSON 请求体读取）
     * @return SseEmitter
     */
    @PostMapping(value = "/aiModifyScreenSse")
    public SseEmitter aiModifyScreenSse(HttpServletRequest request) {
        Map<String, String> body = this.parseBodyParams(request);
        String pageId = body.getOrDefault("pageId", request.getParameter("pageId"));
        String prompt = body.getOrDefault("prompt", request.getParameter("prompt"));
        // History is read only from the JSON body, never from the query string. parseHistory turns
        // a missing or unparsable value into null.
        List<ChatMsg> history = this.parseHistory(body.get("history"));
        return onlDragAiService.modifyScreenSse(pageId, prompt, history, request);
    }

    /**
     * AI 讨论大屏问题（SSE 流式版）
     *
     * @param request HttpServletRequest（pageId/prompt 从 JSON 请求体或 query 参数读取，history 从 JSON 请求体读取）
     * @return SseEmitter
     */
    @PostMapping(value = "/aiDiscussScreenSse")
    public SseEmitter aiDiscussScreenSse(HttpServletRequest request) {
        Map<String, String> body = this.parseBodyParams(request);
        String pageId = body.getOrDefault("pageId", request.getParameter("pageId"));
        String prompt = body.getOrDefault("prompt", request.getParameter("prompt"));
        List<ChatMsg> history = this.parseHistory(body.get("history"));
        return onlDragAiService.discussScreenSse(pageId, prompt, history, request);
    }

    /**
     * 解析聊天历史 JSON
     */
    private List<ChatMsg> parseHistory(String historyJson) {
        // Null, empty and whitespace-only input all mean "no history" and return null rather than
        // an empty list.
        if (historyJson == null || historyJson.trim().isEmpty()) {
            return null;
        }
        try {
            // The input is the string that parseBodyParams made from the body's "history" value,
            // so a JSON array there arrives as JSON text and can be parsed back into ChatMsg
            // objects.
            return JSON.parseArray(historyJson, ChatMsg.class);
        } catch (Exception e) {
            log.debug("解析 AI 聊天历史失败，按无历史处理", e);
            // A parse failure is logged only at debug level and treated like an absent history, so
            // the AI call still proceeds.
            return null;
        }
    }

    /**
     * 查询 AI 生成大屏任务状态
     *
     * @param requestId 任务的 requestId
     * @return Result<JSONObject> 任务状态
     */
    @GetMapping(value = "/aiScreenTaskStatus")
    public Result<JSONObject> aiScreenTaskStatus(@RequestParam String requestId) {
        JSONObject state = onlDragAiService.getScreenTaskStatus(requestId);
        Result<JSONObject> r = new Result<>();
        // A null state from the service covers both an unknown and an expired requestId. It is
        // reported as success false with a message rather than as an exception.
        if (state != null) {
            r.setResult(state);
            r.setSuccess(true);
        } else {
            r.setSuccess(false);
            r.setMessage("任务不存在或已过期");
        }
        return r;
    }

    /**
     * AI 润色大屏需求
     *
     * @param request HttpServletRequest（prompt 从 JSON 请求体或 query 参数读取）
     * @return Result<String> 润色后的需求文本
     */
    @PostMapping(value = "/aiPolishScreenPrompt")
    public Result<String> aiPolishScreenPrompt(HttpServletRequest request) {
        Map<String, String> body = this.parseBodyParams(request);
        String prompt = body.getOrDefault("prompt", request.getParameter("prompt"));
        Result<String> result = new Result<>();
        try {
            // The prompt is resolved the same way as in the SSE endpoints, with the body first and
            // the query parameter as a fallback.
            String polished = onlDragAiService.polishScreenPrompt(prompt);
            result.setResult(polished);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error("AI润色大屏需求失败", e);
            result.error500(ValueUtil.isNotEmpty(e.getMessage()) ? e.getMessage() : "AI润色失败");
        }
        return result;
    }

    /**
     * 编辑一个页面
     *
     * @param onlDragPage 页面对象
     * @return Result<OnlDragPage>
     * @desp: 编辑一个页面
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragPage> editPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // The stored entity is loaded first so that its style drives the quota check and its
        // lowAppId is kept.
        OnlDragPage onlDragPageEntity = onlPageService.getById(onlDragPage.getId());
        // Unlike saveCompToPage, the quota here is judged on the stored page, not on the incoming
        // one.
        result = this.checkQuota(request, result, onlDragPageEntity);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // 编辑时 lowAppId 保持不变
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            // The client's lowAppId is replaced by the stored one before saving, so an edit never
            // changes which app a page belongs to.
            onlPageService.editOnlPageById(onlDragPage);
            // 版本号+1
            if (onlDragPage.getUpdateCount() != null) {
                // The increment happens after the save call, so only the response carries the next
                // version. For example, a client that sends updateCount 3 has the service called
                // with 3 and gets back 4. A null count is left as null.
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
     * @param onlDragPage 页面对象
     * @return Result<OnlDragPage>
     * @desp: 保存组件到页面
     */
    @PostMapping(value = "/saveCompToPage")
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlDragPageEntity = onlPageService.getById(onlDragPage.getId());
        // Here the quota is judged on the incoming page's style, while the stored entity is used
        // only for the existence check and the lowAppId.
        result = this.checkQuota(request, result, onlDragPage);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // 编辑时 lowAppId 保持不变
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            // As in editPage, the stored lowAppId overrides the client's value before the
            // components are saved.
            onlPageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }
        return result;
    }

    /**
     * 逻辑删除一个页面
     *
     * @param id 页面id
     * @return Result<?>
     * @desp: 逻辑删除一个页面
     */
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deletePage(@RequestParam(name = "id", required = true) String id) {
        // removeOne performs the logical delete, so the page can still be restored through
        // recoveryDelete.
        onlPageService.removeOne(id);
        return Result.OK("删除成功");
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
        // Segments are not trimmed, and only blank ones are skipped. For example, "a,,b, " calls
        // removeOne for "a" and "b", while "a, b" calls it for "a" and " b".
        Arrays.stream(ids.split(",")).filter(s -> !s.isBlank()).forEach(onlPageService::removeOne);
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
        // Restore reverses the logical delete done by removeOne.
        onlPageService.recoveryDelete(id);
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
        // deleteOne removes the page permanently rather than flagging it.
        onlPageService.deleteOne(id);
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
        // The scope follows listPages: the creator in "created" mode, the tenant in "tenant" mode,
        // and no owner filter in other modes. Unlike listPages, it makes no exception for
        // templates.
        String username = onlDragTokenClient.getUsername(req);
        String pageType = req.getParameter("pageType");

        OnlDragPage onlDragPage = new OnlDragPage();
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            onlDragPage.setCreateBy(username);
        } else if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            int tenantId = ValueUtil.getInt(TokenHelper.resolveUser(req));
            onlDragPage.setTenantId(tenantId);
        }
        // The filter uses enabledFlag, the opposite of the flag that addPage and listPages use for
        // live pages, so only pages already in the recycle bin are cleared.
        onlDragPage.setDelFlag(ApiConstants.enabledFlag);
        // 指定清空逻辑删除的报表类型
        if (ValueUtil.isNotEmpty(pageType)) {
            // An optional pageType narrows the clearing to a single page style.
            onlDragPage.setStyle(pageType);
        }
        onlPageService.clearRecovery(onlDragPage);
        return Result.OK("清空回收站成功");
    }

    /**
     * 根据id查询一个页面
     *
     * @param id 页面Id
     * @return Result<OnlDragPage>
     * @desp: 查询一个页面
     */
    @JimuNoLoginRequired
    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        // This endpoint needs no login and reports success even when the service finds no page, in
        // which case the result is null.
        OnlDragPage oneOnlPage = onlPageService.getOneOnlPage(id);
        result.setResult(oneOnlPage);
        result.setSuccess(true);
        return result;
    }

    /**
     * 根据id查询一个页面
     *
     * @param id 页面Id
     * @return Result<OnlDragPage>
     * @desp: 查询一个页面
     */
    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id,
                                             HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // It uses getPageById rather than getOneOnlPage, and a missing page gives a 500 instead of
        // a null result.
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
     * 根据id复制页面
     *
     * @param id 页面Id
     * @return Result<OnlDragPage>
     * @desp: 根据id复制页面
     */
    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id, HttpServletRequest req) {
        Result<OnlDragPage> result = new Result<>();
        // The source page is loaded with getById, and its ownership fields are overwritten before
        // copying, so the copy belongs to the caller.
        OnlDragPage onlDragPage = onlPageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // 注入租户、lowAppId 和创建人
            int tenantId = ValueUtil.getInt(TokenHelper.resolveUser(req));
            // The tenant id is parsed from the resolved user value with ValueUtil.getInt, and the
            // lowAppId and username come from the current request.
            String lowAppId = TokenHelper.resolveOrgCode(req);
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
     * 获取指定大屏分享信息
     *
     * @param id   页面id
     * @param type 分享的类型
     * @return Result<Map>
     * @desp:
     */
    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id,
                                    @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<>();
        // The type parameter is passed straight to the service, which decides what share data it
        // returns.
        Map map = onlPageService.getShareInfo(id, type);
        result.setResult(map);
        result.setSuccess(true);
        return result;
    }

    /**
     * 获取页面数量统计及数据表数量
     *
     * @return Result<Map>
     * @desp:
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> result = new Result<>();
        Map map = onlPageService.getCount();
        Integer tableNum = onlDragDataSourceService.getTableNum();
        // The data-table count is added to the map that the service returned, so that map must be
        // mutable.
        map.put("tableNum", tableNum);
        result.setResult(map);
        result.setSuccess(true);
        return result;
    }

    /**
     * 创建仪表盘和大屏时，检查是否配额超出限制
     *
     * @return Result<OnlDragPage>
     * @desp:
     */
    private Result<OnlDragPage> checkQuota(HttpServletRequest request, Result<OnlDragPage> result, OnlDragPage onlDragPage) {

        // When AiUtil.needCheckQuota says no check is needed, the caller's Result comes back
        // untouched.
        if (AiUtil.needCheckQuota(request)) {
            // The data-table limit of 1000 is checked first and applies to every page style.
            int tableNum = onlDragDataSourceService.getTableNum();
            if (tableNum >= 1000) {
                // 数据表数量达到 1000 张
                String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==";
                // The Base64 text is decoded and used as a MessageFormat pattern, with the limit
                // passed as argument 0 for any placeholder it contains.
                byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
                String decodedString = new String(decodedBytes);
                String tipMsg = MessageFormat.format(decodedString, 1000);
                result.setMessage(tipMsg);
                result.setSuccess(false);
                return result;
            }
            Map countMap = onlPageService.getCount();
            // The style "bigScreen" is checked against bigScreenNum with a limit of 1000. Any
            // other style, including null, is checked against pageNum with a limit of 5000. For
            // example, a dashboard save with pageNum 4999 passes, while one with pageNum 5000 is
            // rejected.
            String type = onlDragPage.getStyle();
            if ("bigScreen".equals(type)) {
                Integer bigScreenNum = (Integer) countMap.get("bigScreenNum");
                if (bigScreenNum >= 1000) {
                    // 大屏数量达到 1000 个
                    String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5aSn5bGPIQ==";
                    byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
                    String decodedString = new String(decodedBytes);
                    String tipMsg = MessageFormat.format(decodedString, 1000);
                    result.setMessage(tipMsg);
                    result.setSuccess(false);
                    return result;
                }
            } else {
                Integer count = (Integer) countMap.get("pageNum");
                if (count >= 5000) {
                    // 其他页面数量达到 5000 个
                    String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==";
                    byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
                    String decodedString = new String(decodedBytes);
                    String tipMsg = MessageFormat.format(decodedString, 5000);
                    result.setMessage(tipMsg);
                    result.setSuccess(false);
                    return result;
                }
            }


        }
        // A page that passes every check gets back the same Result object that was passed in.
        return result;
    }

    /**
     * 页面访问次数+1（需通过签名校验）
     *
     * @param id
     * @return
     */
    @JimuNoLoginRequired
    @SignatureValidation
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        // A HashMap is not thread-safe, and concurrent requests can reach this controller, so all
        // reads and writes of the counter happen inside this lock.
        synchronized (accessDragCounts) {
            // 访问次数+1
            int count = accessDragCounts.getOrDefault(id, 0) + 1;
            // Counts are kept only in memory until a multiple of 10 is reached, so up to nine hits
            // per page exist nowhere else.
            accessDragCounts.put(id, count);
            // 每累计 10 次异步更新数据库
            if (count % 10 == 0) {
                // On every tenth hit, the service receives the value 10 for that page and the
                // entry is removed, so counting restarts from 0. For example, nine calls leave 9
                // in the map, and the tenth call queues updateVisitsNum(id, 10). The database
                // write runs on the shared pool, outside the lock.
                threadPool.execute(() -> onlPageService.updateVisitsNum(id, count));
                accessDragCounts.remove(id);
            }
        }
        return Result.ok("仪表盘访问次数+1次");
    }

    // getSignTicket 端点限流：每用户每分钟最多 20 次
    private static final int MAX_SIGN_TICKET_PER_MINUTE = 20;
    /**
     * Each user maps to {minute index, count in that minute}. A new array replaces the old one on
     * every request instead of being changed in place.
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
        // Together with the no-store header, this asks browsers and proxies not to cache the
        // returned secret.
        response.setHeader("Pragma", "no-cache");
        // 校验登录状态：尝试从 Token 获取用户名，获取失败或为空即视为未登录
        String username = null;
        try {
            // A username is looked up only after verifyToken passes. Any exception is swallowed
            // and treated the same as no login.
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
            // Once there are more than 10000 entries, the whole map is cleared, which resets every
            // user's count for the current minute.
            signTicketCounters.clear();
        }
        // ConcurrentHashMap.compute runs atomically per key, so two requests from the same user
        // cannot both read the same count. For example, within minute 100 the first call stores
        // {100,1}, and the 21st stores {100,21} and is rejected. The first call in minute 101
        // starts over at {101,1}.
        long[] counter = signTicketCounters.compute(username, (k, v) ->
                (v == null || v[0] != minute) ? new long[]{minute, 1} : new long[]{minute, v[1] + 1}
        );
        // Rejected calls still raise the stored count, so repeated attempts within the same minute
        // stay rejected.
        if (counter[1] > MAX_SIGN_TICKET_PER_MINUTE) {
            log.warn("【取签名票据】请求过于频繁, username: {}", username);
            return Result.error("获取签名票据过于频繁，请稍后再试");
        }
        // 获取签名密钥
        String signatureSecret = AiUtil.getSignatureSecret(jmBaseConfig);
        // The secret comes from AiUtil using the base config and is Base64-encoded with Base64Util
        // before being returned.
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
        // Both cache keys are deleted, and a new Result is returned with no message or payload
        // set.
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
    @ResponseBody
    public Result<Object> exportDragConfig(@RequestParam(name = "id") String id) {
        // On success the map holds "file" and "success". On failure it holds only "error", but it
        // is still wrapped in Result.OK, so callers must look inside the map to tell the two cases
        // apart.
        Map<String, Object> map = new HashMap<>(5);
        try {
            // 获取配置json
            String configJsonString = onlPageService.getDragConfigJsonString(id);
            // 将jsonString转换为字节数组
            byte[] arr = configJsonString.getBytes("utf-8");
            // 字节数组按照base64规则编码后转换为字符串
            String fileBase = Base64.getEncoder().encodeToString(arr);
            // The value is the page's config JSON, encoded as UTF-8 bytes and then as standard
            // Base64.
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
            onlPageService.importDragJson(file);
            // Any failure while importing is logged and reported as a plain error, without the
            // exception message.
            return Result.OK("导入成功！");
        } catch (Exception e) {
            log.error("导入文件文件出错，e:{}", e);
            return Result.error("导入失败！");
        }
    }

    /**
     * 解析 JSON 请求体参数
     * <p>
     * 仅当 Content-Type 为 application/json 时解析请求体，非空值转为字符串；
     * 否则或解析失败时返回空 Map，由调用方回退到 query 参数。
     *
     * @param request HttpServletRequest
     * @return 参数 Map（解析失败返回空 Map）
     */
    private Map<String, String> parseBodyParams(HttpServletRequest request) {
        try {
            String ct = request.getContentType();
            // The check is a case-insensitive substring match, so "application/json;charset=UTF-8"
            // also counts as JSON.
            if (ct != null && ct.toLowerCase().contains("application/json")) {
                // The whole input stream is read here, so the body can be read only once per
                // request.
                String bodyStr = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (bodyStr != null && !bodyStr.trim().isEmpty()) {
                    com.alibaba.fastjson2.JSONObject json = JSON.parseObject(bodyStr);
                    if (json != null) {
                        Map<String, String> map = new HashMap<>();
                        for (String key : json.keySet()) {
                            Object v = json.get(key);
                            // Keys whose JSON value is null are dropped, so getOrDefault in the
                            // callers falls back to the query parameter for them.
                            if (v != null) {
                                // Every value is stored as a string. A number 12 becomes "12", and
                                // a nested array becomes its JSON text, which parseHistory depends
                                // on.
                                map.put(key, v.toString());
                            }
                        }
                        return map;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("resolveBodyParams 解析失败，回退到 query 参数", e);
        }
        // An empty map is returned for a non-JSON content type, a blank body, a null parse result
        // or any exception. The map is immutable, and callers only read from it.
        return Collections.<String, String>emptyMap();
    }
}
