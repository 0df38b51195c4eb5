/*
 * Serves REST endpoints under /drag/page that list, create, edit, copy, delete and query dashboard
 * pages, and delegates the persistence work to IOnlDragPageService. Before each service call it
 * fills owner, tenant and low-app fields from the request through DragTokenUtils and the token
 * client. The list endpoint narrows results by the configured SaaS mode unless templates are
 * requested. The add, edit and saveCompToPage endpoints first run checkPageLimit, which can turn
 * the Result into a failure. Visit counts are buffered in a shared map under a lock and flushed to
 * the service on a static executor at every tenth visit of a page.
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

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragTokenUtils;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @document 仪表盘
 */
@RestController("onlDragPageController")
@RequestMapping("/drag/page")
public class DragPageController2 {

    private final static Logger logger = LoggerFactory.getLogger(DragPageController2.class);

    /**
     * Every endpoint delegates to this service; it is set only through the constructor.
     */
    private final IOnlDragPageService pageService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    /**
     * No core threads, an unbounded maximum and a SynchronousQueue mean each submitted task is
     * handed straight to an idle or new thread, and idle threads end after 60 seconds. The field
     * is static, so all controller instances share it; only addVisitsNumber submits work to it.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue());

    /**
     * 访问次数记录
     * id,次数
     */
    private Map<String, Integer> visitCounts = new HashMap<>();

    /**
     * 获取仪表盘列表
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> list(OnlDragPage onlDragPage,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();

        String userName = onlDragTokenClient.getUsername(req);
        String izTemplate = onlDragPage.getIzTemplate();
        String low_APPId = DragTokenUtils.getLowAppId(req);
        logger.info("---------自定义页面列表-------req.getParameter.lowAPPId:{}", low_APPId);
        logger.info("---------自定义页面列表-------onlDragPage.getLowAppId:{}", onlDragPage.getLowAppId());
        logger.info("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());

        //saas授权判断当前模式增加对应的条件查询
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // In "created" mode, a non-template query is restricted to pages whose createBy equals
            // the current user; a query with izTemplate "1" is not narrowed by creator.
            if (!"1".equals(izTemplate)) {
                onlDragPage.setCreateBy(userName);
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // In "tenant" mode, the request's tenant value is converted with DragCommonUtil.toInt
            // and applied as a filter, again skipped for template queries; other modes add neither
            // filter.
            String token = DragTokenUtils.getTenantId(req);
            int tenantId = DragCommonUtil.toInt(token);
            if (!"1".equals(izTemplate)) {
                onlDragPage.setTenantId(tenantId);
            }
        }

        if (DragCommonUtil.isNotEmpty(onlDragPage.getName())) {
            // A non-empty name filter is passed through DragCipherUtil.convertName before
            // querying, and the same step is repeated in queryTemplateList.
            onlDragPage.setName(DragCipherUtil.convertName(onlDragPage.getName()));
        }

        //find指定的应用id
        if (DragCommonUtil.isNotEmpty(low_APPId)) {
            // A non-empty low app id from the request replaces any value bound from the query
            // parameters; an empty one leaves the bound value in place.
            onlDragPage.setLowAppId(low_APPId);
        }

        // pageNo and pageSize default to 1 and 10 when the caller omits them.
        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }

    /**
     * 获取数据仪表范本列表
     */
    @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
    public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           HttpServletRequest req) {
        Result<DragPage<OnlDragPage>> result = new Result<>();

        if (DragCommonUtil.isNotEmpty(onlDragPage.getName())) {
            onlDragPage.setName(DragCipherUtil.convertName(onlDragPage.getName()));
        }
        // Forcing izTemplate to "1" after binding means this endpoint only lists templates, and no
        // creator or tenant filter is applied here.
        onlDragPage.setIzTemplate("1");

        result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
        return result;
    }

    /**
     * 新增一个仪表盘信息
     */
    @PostMapping("/add")
    public Result<OnlDragPage> add(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        try {
            //判断数量限制
            result = checkPageLimit(request, result);
            // checkPageLimit returns the same Result with success set to false and a message when
            // a limit is hit, so the page is not saved.
            if (!result.isSuccess()) {
                return result;
            }
            String APPId = DragTokenUtils.getLowAppId(request);
            String token = DragTokenUtils.getTenantId(request);
            // A blank app id or tenant from the request leaves whatever value the request body
            // carried.
            if (StringUtils.isNotBlank(APPId)) {
                onlDragPage.setLowAppId(APPId);
            }
            if (StringUtils.isNotBlank(token)) {
                // A non-numeric tenant value makes parseInt throw, which the catch below turns
                // into the generic 500 result.
                onlDragPage.setTenantId(Integer.parseInt(token));
            }
            // A new page starts its edit counter at 1.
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
     * 编辑仪表盘信息
     */
    @PostMapping("/edit")
    public Result<OnlDragPage> edit(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // 查询实体
        OnlDragPage onlDragPageEntity = pageService.getById(onlDragPage.getId());
        // The limit check runs after the entity lookup but before any change, so an over-limit
        // caller cannot edit either.
        result = checkPageLimit(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // The low app id is taken from the stored entity, so a value in the request body
            // cannot move the page to another app.
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            pageService.editOnlPageById(onlDragPage);
            //修改编辑次数
            if (onlDragPage.getUpdateCount() != null) {
                // The increment happens on the object returned to the caller after editOnlPageById
                // has already run; for example, a body with updateCount 3 yields 4 in the
                // response, and a null count stays null.
                onlDragPage.setUpdateCount(onlDragPage.getUpdateCount() + 1);
            }
            result.setResult(onlDragPage);
            result.success("修改成功!");
        }

        return result;
    }

    /**
     * 保存组件到page
     */
    @PostMapping("/saveCompToPage")
    public Result<OnlDragPage> saveCompToPage(@RequestBody OnlDragPage onlDragPage, HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // 查询实体
        OnlDragPage onlDragPageEntity = pageService.getById(onlDragPage.getId());
        result = checkPageLimit(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlDragPageEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // Uses the same lookup, limit check and app id copy as edit, but delegates to
            // saveCompToPage and does not touch updateCount.
            onlDragPage.setLowAppId(onlDragPageEntity.getLowAppId());
            pageService.saveCompToPage(onlDragPage);
            result.setResult(onlDragPage);
            result.success("操作成功!");
        }

        return result;
    }

    /**
     * 删除仪表盘信息
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // There is no existence check here, so the response is OK unless the service throws.
        pageService.deleteOne(id);
        return Result.OK("删除仪表盘成功");
    }

    /**
     * 查询仪表盘的基本信息
     */
    @RequestMapping(value = "/queryById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<OnlDragPage> result = new Result<>();
        // Unlike queryPageById, a missing page still yields success true with a null result.
        OnlDragPage onlDragPage = pageService.getOneOnlPage(id);
        if (onlDragPage != null) {
            logger.info("查询仪表盘信息，仪表盘名字：{}，ID:{}", onlDragPage.getName(), onlDragPage.getId());
        }
        result.setResult(onlDragPage);
        result.setSuccess(true);
        return result;
    }

    /**
     * 查询仪表盘信息
     */
    @RequestMapping(value = "/queryPageById", method = RequestMethod.GET)
    public Result<OnlDragPage> queryPageById(@RequestParam(name = "id", required = true) String id,
                                             HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        // A missing page is reported as a 500 error rather than as an empty success.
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
     */
    @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
    public Result<OnlDragPage> copyPage(@RequestParam(name = "id", required = true) String id,
                                        HttpServletRequest request) {
        Result<OnlDragPage> result = new Result<>();
        OnlDragPage onlPage = pageService.getById(id);
        if (onlPage == null) {
            result.error500("未找到对应实体");
        } else {
            //设置租用户信息
            String token = DragTokenUtils.getTenantId(request);
            // The copy's tenant comes from DragCommonUtil.toInt of the request value, while the
            // app id is set even when it is blank or null, unlike add.
            int tenantId = DragCommonUtil.toInt(token);
            String APPId = DragTokenUtils.getLowAppId(request);

            //设置用户和租户
            String userName = onlDragTokenClient.getUsername(request);
            // These caller values overwrite the fields of the loaded entity before copyPage runs,
            // so the copy belongs to the current user, tenant and app; the result holds the
            // service's return value.
            onlPage.setTenantId(tenantId);
            onlPage.setLowAppId(APPId);
            onlPage.setCreateBy(userName);

            result.setResult(pageService.copyPage(onlPage));
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 获取仪表盘被分享的信息
     */
    @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
    public Result<Map> getShareInfo(@RequestParam(name = "id", required = true) String id,
                                    @RequestParam(name = "type", required = true) String type) {
        Result<Map> result = new Result<>();
        result.setResult(pageService.getShareInfo(id, type));
        result.setSuccess(true);
        return result;
    }

    /**
     * 获取数据表数量和仪表盘数量
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.GET)
    public Result<Map> getCount() {
        Result<Map> result = new Result<>();
        Map vo = new HashMap(5);
        // tableNum comes from the data source service and pageNum from the page service's total
        // count, with no tenant or creator filter.
        Integer tableNum = onlDragDataSourceService.getTableNum();
        Integer pageNum = pageService.count();

        vo.put("tableNum", tableNum);
        vo.put("pageNum", pageNum);
        result.setResult(vo);
        result.setSuccess(true);
        return result;
    }


    /**
     * 检查仪表盘限制
     **/
    private Result<OnlDragPage> checkPageLimit(HttpServletRequest request, Result<OnlDragPage> result) {
        // Both limits apply only when DragCipherUtil.isLimited reports the request as limited;
        // otherwise the Result passes through unchanged.
        boolean business = DragCipherUtil.isLimited(request);
        if (business) {
            //统计现有数据表数量
            Integer dataSourceNum = onlDragDataSourceService.getTableNum();
            // The table count is checked first, so at 1000 or more tables the call fails whatever
            // the page count is.
            if (dataSourceNum >= 1000) {
                String template = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==";
                // The template's bytes are Base64-decoded, turned into a String with the platform
                // default charset, and formatted by MessageFormat with the limit as its single
                // argument.
                byte[] decode = Base64.getDecoder().decode(template.getBytes());

                result.setMessage(MessageFormat.format(new String(decode), 1000));
                result.setSuccess(false);
                return result;
            }
            //统计现有仪表盘数量
            Integer pageCount = pageService.count();
            // The page limit is inclusive: 499 existing pages pass and 500 fail.
            if (pageCount >= 500) {
                String template = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95Liq5Luq6KGo55uYIQ==";
                byte[] decode = Base64.getDecoder().decode(template.getBytes());

                result.setMessage(MessageFormat.format(new String(decode), 500));
                result.setSuccess(false);
                return result;
            }
        }
        return result;
    }

    /**
     * 仪表盘访问次数+1次
     */
    @RequestMapping(value = "/addVisitsNumber", method = RequestMethod.GET)
    public Result<?> addVisitsNumber(@RequestParam(name = "id", required = true) String id) {
        // Locking the map serializes counting across request threads. For example, the ninth visit
        // stores 9; the tenth computes 10, schedules updateVisitsNum(id, 10) and removes the key,
        // so the eleventh starts again from 1. Each flush therefore passes 10, and counts below 10
        // exist only in memory.
        synchronized (visitCounts) {
            // 如果是同一个id,则记录次数+1,否则初始化为1
            int count = visitCounts.getOrDefault(id, 0) + 1;
            // Map记录访问次数
            visitCounts.put(id, count);
            // 每到达指定访问次数,去执行db更新操作,并移除该id的计数
            if (count % 10 == 0) {
                // 异步执行
                executor.execute(() -> pageService.updateVisitsNum(id, count));
                visitCounts.remove(id);
            }
        }

        return Result.ok("仪表盘访问次数+1次");
    }

    /**
     * The constructor sets all collaborators and the visit-count map, so visitCounts is the
     * supplied map rather than the field's initial HashMap, and addVisitsNumber locks on that
     * supplied map.
     */
    public DragPageController2(IOnlDragPageService pageService, JmReportTokenClient onlDragTokenClient, JmReportBaseConfig jmBaseConfig, IOnlDragDataSourceService onlDragDataSourceService, Map<String, Integer> visitCounts) {
        this.pageService = pageService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
        this.onlDragDataSourceService = onlDragDataSourceService;
        this.visitCounts = visitCounts;
    }
}
