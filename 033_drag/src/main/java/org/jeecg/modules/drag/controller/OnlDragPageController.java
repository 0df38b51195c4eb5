package org.jeecg.modules.drag.controller;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.RequestUtil;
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
        String izTemplate = onlDragPage.getIzTemplate();//是否模板

        //LowApp 应用ID
        String lowAppId = RequestUtil.getLowAppId(req);
        log.info("---------自定义页面列表-------req.getParameter.lowAPPId:{}",lowAppId);
        log.info("---------自定义页面列表-------onlDragPage.getLowAppId:{}",onlDragPage.getLowAppId());
        log.info("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());
        // 用户created模式
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            if (!"1".equals(izTemplate)) {
                onlDragPage.setCreateBy(userName);
            }
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // 租户模式
            int tenantId = EmptyCheckUtil.toInt(RequestUtil.getTenantId(req));
            if (!"1".equals(izTemplate)) {
                onlDragPage.setTenantId(tenantId);
            }
        }

        if (EmptyCheckUtil.isNotEmpty(onlDragPage.getName())) {
            onlDragPage.setName(DragChartDataUtil.buildLikePattern(onlDragPage.getName()));
        }
        if (EmptyCheckUtil.isNotEmpty(lowAppId)) {
            onlDragPage.setLowAppId(lowAppId);
        }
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
        onlDragPage.setIzTemplate("1");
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
                onlDragPage.setTenantId(Integer.parseInt(tenantId));
            }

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
        OnlDragPage onlPage = pageService.getById(onlDragPage.getId());
        result = checkQuota(request, result);
        if (!result.isSuccess()) {
            return result;
        }
        if (onlPage == null) {
            result.error500("未找到对应实体");
        } else {
            pageService.editOnlPageById(onlDragPage);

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
        pageService.deleteOne(id);
        return Result.OK("删除仪表盘成功");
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
        Map<String, Object> data = new HashMap<>(5);
        //1.数据表总数
        Integer tableNum = onlDragDataSourceService.getTableNum();
        //2.可视化页面总数
        Integer pageNum = pageService.count();
        data.put("tableNum", tableNum);
        data.put("pageNum", pageNum);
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
        if (DragChartDataUtil.hasSuperId(request)) {
            Integer tableNum = onlDragDataSourceService.getTableNum();

            if (tableNum >= 500) {
                byte[] decode = Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5pSv5oyBezB95Liq5pWw5o2u5bqT6KGoIQ==");
                String msg = new String(decode);
                result.setMessage(MessageFormat.format(msg, 500));
                result.setSuccess(false);
                return result;
            }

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
            int num = EmptyCheckUtil.getInt(onlDragPage.getVisitsNum(), 0);
            num++;
            onlDragPage.setVisitsNum(num);
            pageService.updateVisitsNum(onlDragPage);
        }
        return Result.ok(onlDragPage);
    }


}
