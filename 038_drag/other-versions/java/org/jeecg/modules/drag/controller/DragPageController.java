/*
 * Serves the dashboard (page) REST endpoints: listing user and template pages, creating, editing,
 * saving component layouts into a page, deleting, reading, copying, sharing, counting and bumping
 * visit counts. Each endpoint maps request data onto an OnlDragPage and leaves persistence to
 * IOnlDragPageService. add, edit and saveCompToPage first run checkQuota. On a free edition it
 * counts data-source tables and pages and marks the shared Result as failed before anything is
 * saved. list limits results to the current user under SaaS configuration, while template queries
 * are forced to template pages only.
 */
package org.jeecg.modules.drag.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtil;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.token.DragTokenClient;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragAppUtil;
import org.jeecg.modules.drag.util.DragObjectUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 在线仪表盘主表
 */
@Slf4j
@RestController("onlDragPageController")
@RequestMapping("/drag/page")
public class DragPageController {

    /**
     * Final service; the other three collaborators are field-injected and also assigned again in
     * the constructor.
     */
    private final IOnlDragPageService pageService;
    /**
     * 从请求中解析当前用户
     */
    @Autowired
    private DragTokenClient onlDragTokenClient;

    /**
     * 系统配置类
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 数据源接口
     */
    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    /**
     * The OnlDragPage parameter has no annotation, so Spring binds matching query-string fields
     * onto it; it then serves as the filter example for pageList.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> list(OnlDragPage onlDragPage,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest request) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        // Despite its name, this holds the username resolved from the request, which is used as
        // the createBy filter below.
        String token = onlDragTokenClient.getUsernameFromRequest(request);
        String izTemplate = onlDragPage.getIzTemplate();
        String lowAppId = request.getParameter("lowAppId");
        log.info("---------自定义页面列表-------req.getParameter.lowAPPId:{}", lowAppId);
        log.info("---------自定义页面列表-------onlDragPage.getLowAppId:{}", onlDragPage.getLowAppId());
        // 只查询当前登录用户的普通仪表盘
        if (!"1".equals(izTemplate) && jmBaseConfig.getSaas()) {
            // Example: with izTemplate null and SaaS on, createBy is set to the caller, so other
            // users' pages are filtered out; with izTemplate "1" or SaaS off no owner filter is
            // added.
            onlDragPage.setCreateBy(token);
        }
        if (DragObjectUtil.isNotEmpty(onlDragPage.getName())) {
            // Only a non-empty name goes through formatName; an empty or absent name leaves the
            // filter as bound.
            onlDragPage.setName(DragAppUtil.formatName(onlDragPage.getName()));
        }
        if (DragObjectUtil.isNotEmpty(lowAppId)) {
            // A non-empty lowAppId request parameter overrides any value bound onto the entity;
            // the two log lines above record both values so they can be compared.
            onlDragPage.setLowAppId(lowAppId);
        }

        // pageNo and pageSize fall back to 1 and 10 when the request leaves them out.
        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }

    /**
     * Binds query fields the same way as list, but ignores the caller's identity entirely.
     */
    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           HttpServletRequest request) {
        Result<DragPage<OnlDragPage>> result = new Result<>();
        if (DragObjectUtil.isNotEmpty(onlDragPage.getName())) {
            onlDragPage.setName(DragAppUtil.formatName(onlDragPage.getName()));
        }
        //只查模板
        onlDragPage.setIzTemplate("1");
        // izTemplate is forced to "1" whatever the client sent, and unlike list no createBy filter
        // is set here, so this controller does not restrict templates to the caller.
        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }


    /**
     * 添加
     *
     * @param onlDragPage
     * @return
     */
    @AutoLowApp(bizType = "drag", action = LowAppAopEnum.ADD)
    @PostMapping(value = "/add")
    public Result<OnlDragPage> add(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        try {
            //判断是否超过免费版限制
            result = checkQuota(request, result);
            // checkQuota returns the same Result instance; a false success flag means a limit was
            // reached, and its message goes back to the client as is.
            if (!result.isSuccess()) {
                return result;
            }
            String defLowAppId = TokenUtils.getLowAppIdByRequest(request);
            String tenantId = TokenUtils.getTenantIdByRequest(request);
            // A blank id, or the literal "undefined" in any letter case, leaves the lowAppId sent
            // in the body in place.
            if (StringUtil.isNotBlank(defLowAppId) && !"undefined".equalsIgnoreCase(defLowAppId)) {
                onlDragPage.setLowAppId(defLowAppId);
            }
            if (StringUtil.isNotBlank(tenantId)) {
                // A non-numeric tenant id makes parseInt throw, and the catch below turns that
                // into the generic failure result.
                onlDragPage.setTenantId(Integer.parseInt(tenantId));
            }

            // New pages always start with update count 1, overriding any value in the body.
            onlDragPage.setUpdateCount(1);
            pageService.addOnlPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("添加成功！");
        } catch (Exception e) {
            // Any exception in the try block ends here with a generic message, including one from
            // checkQuota's counting calls or from the service.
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
        Result<OnlDragPage> result = new Result<>();
        // The entity is loaded before the quota check but only consulted after it passes, so a
        // quota failure is returned even for an unknown id.
        OnlDragPage pageEntity = pageService.getById(onlDragPage.getId());
        //判断是否超过免费版限制
        result = checkQuota(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (pageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.editOnlPageById(onlDragPage);
            // The counter is incremented after editOnlPageById has run, on the object placed in
            // the response; a null count stays null. Example: 3 in the request gives 4 in the
            // response.
            if (onlDragPage.getUpdateCount() != null) {
                onlDragPage.setUpdateCount(onlDragPage.getUpdateCount() + 1);
            }
            result.setResult(onlDragPage);
            result.success("修改成功!");
        }
        return result;
    }

    /**
     * 组件信息存储到仪表盘配置信息中
     *
     * @param onlDragPage 仪表盘信息
     * @return 当前设计器页面对应仪表盘实体
     */
    @PostMapping(value = "/saveCompToPage")
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // As in edit, existence is checked only after the quota check has passed.
        OnlDragPage pageEntity = pageService.getById(onlDragPage.getId());
        //判断是否超过免费版限制
        result = checkQuota(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (pageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // The request body, which carries the component configuration, is what gets saved; the
            // loaded entity only serves the existence check.
            pageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }
        return result;
    }

    /**
     * 删除
     *
     * @param id
     * @return
     */
    @AutoLowApp(bizType = "drag", action = LowAppAopEnum.DELETE)
    @RequiresPermissions("onl:drag:page:delete")
    @RequestMapping(value = "/delete", method = {RequestMethod.DELETE})
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // There is no existence check here: the service is called with any id and success is
        // always reported. Shiro admits only callers holding the onl:drag:page:delete permission.
        pageService.deleteOne(id);
        return Result.OK("删除仪表盘成功");
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The loaded entity is handed to getOneOnlPage, and its return value, not the raw row,
            // becomes the payload.
            result.setResult(pageService.getOneOnlPage(onlDragPage));
            result.setSuccess(true);
        }
        return result;
    }

    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();

        // Unlike queryById, the lookup and the assembled result come from one service call.
        OnlDragPage onlDragPage = pageService.getPageById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(onlDragPage);
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 复制仪表盘
     *
     * @param id 仪表盘id
     * @return 仪表盘实体
     */
    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlDragPage = pageService.getById(id);
        if (onlDragPage == null) {
            result.error500("未找到对应实体");
        } else {
            // The payload is the copy returned by the service, not the source page.
            result.setResult(pageService.copyPage(onlDragPage));
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 获取分享信息
     *
     * @param id   仪表盘id
     * @param type 分享类型
     * @return 分享信息
     */
    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id,
                                    @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<>();
        // id and type are not checked here; the service's map is returned as is.
        result.setResult(pageService.getShareInfo(id, type));
        result.setSuccess(true);
        return result;
    }

    /**
     * 查询数据库表和仪表盘的数量
     *
     * @return
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> result = new Result<>();
        // Capacity 5 is only an initial sizing; two entries are stored.
        Map<String, Object> map = new HashMap<>(5);
        Integer tableNum = onlDragDataSourceService.getTableNum();
        Integer count = pageService.count();
        map.put("tableNum", tableNum);
        map.put("pageNum", count);
        result.setResult(map);
        result.setSuccess(true);
        return result;
    }

    /**
     * 判断是否超过免费版限制
     *
     * @param request
     * @param result
     * @return
     */
    @Nullable
    private Result<OnlDragPage> checkQuota(HttpServletRequest request, Result<OnlDragPage> result) {
        //判断是否超过免费版限制
        if (DragAppUtil.isFreeVersion(request)) {
            // The table limit is checked first, and pages are counted only when tables number
            // under 200. Example: 150 tables and 100 pages fails with the page message; 200 tables
            // fails with the table message without counting pages.
            Integer tableNum = onlDragDataSourceService.getTableNum();
            if (tableNum >= 200) {
                result.setMessage("保存失败，免费版最多创建200个数据库表!");
                result.setSuccess(false);
                return result;
            } else {
                int count = pageService.count();
                if (count >= 100) {
                    result.setMessage("保存失败，免费版最多创建100个仪表盘!");
                    result.setSuccess(false);
                    return result;
                }
            }
        }
        // Non-free editions, and free ones under both limits, get the incoming result back
        // untouched.
        return result;
    }

    /**
     * 仪表盘访问次数增加1
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        OnlDragPage onlDragPage = pageService.getById(id);
        if (null != onlDragPage) {
            // A null visit count is read as 0, so the first recorded visit stores 1.
            int visitsNum = oConvertUtils.getInt(onlDragPage.getVisitsNum(), 0);
            visitsNum++;
            onlDragPage.setVisitsNum(visitsNum);
            pageService.updateVisitsNum(onlDragPage);
        }
        // For an unknown id nothing is updated, and the response payload is null.
        return Result.ok(onlDragPage);
    }

    public DragPageController(IOnlDragPageService pageService, DragTokenClient onlDragTokenClient, JmReportBaseConfig jmBaseConfig, IOnlDragDataSourceService onlDragDataSourceService) {
        this.pageService = pageService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
        this.onlDragDataSourceService = onlDragDataSourceService;
    }
}
