/*
 * Serves the dashboard page routes under /drag/page, each handing its work to IOnlDragPageService
 * and wrapping the outcome in a Result. The list route narrows the filter before querying, using
 * the SaaS switch from JmReportBaseConfig and the user from JmReportTokenClient, and add fills in
 * the app and tenant from the request's token data. Edit, lookup and copy first load the page by
 * id and answer with an error 500 result when it is missing.
 */
package org.jeecg.modules.drag.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * OnlDragPage
 */
@RestController("onlDragPageController")
@RequestMapping("/drag/page")
public class PageController {

  private static final Logger log = LoggerFactory.getLogger(PageController.class);

  /**
   * Final and set only by the constructor at the end of the class; the other two fields are
   * injected both through the field and through that constructor.
   */
  private final IOnlDragPageService pageService;

  @Autowired
  private JmReportTokenClient onlDragTokenClient;
  
  @Autowired
  private JmReportBaseConfig jmBaseConfig;

  /**
   * 列表
   * @param onlDragPage
   * @param pageNo
   * @param pageSize
   * @return
   */
  @RequestMapping(value = "/list", method = RequestMethod.GET)
  public Result<DragPage<OnlDragPage>> list(OnlDragPage onlDragPage,
                                            @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                            @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                            HttpServletRequest request) {
    Result<DragPage<OnlDragPage>> result = new Result<>();

    // SaaS模式下非模板的情况，只查询当前用户创建的
    String username = onlDragTokenClient.getUsername(request);
    // Template pages stay visible to everyone; for other queries in SaaS mode the list shows only
    // the caller's pages. For example, izTemplate null with SaaS on sets createBy to the caller,
    // while izTemplate "1" leaves createBy as sent.
    if (!"1".equals(onlDragPage.getIzTemplate()) && jmBaseConfig.getSaas()) {
      onlDragPage.setCreateBy(username);
    }
    if(EmptyCheckUtil.isNotEmpty((Object) onlDragPage.getName())){
      // A non-empty name filter is rewritten by DragChartDataUtil.buildLikePattern before the
      // query; an empty one is left as it is.
      onlDragPage.setName(DragChartDataUtil.buildLikePattern(onlDragPage.getName()));
    }
    String lowAppId = request.getParameter("lowAppId");
    if(EmptyCheckUtil.isNotEmpty((Object) lowAppId)){
      // Only a non-empty lowAppId parameter is copied into the filter.
      onlDragPage.setLowAppId(lowAppId);
    }
    result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
    return result;
  }
  @RequestMapping(value = "/queryTemplateList", method = RequestMethod.GET)
  public Result<DragPage<OnlDragPage>> queryTemplateList(OnlDragPage onlDragPage,
                                            @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                            @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                            HttpServletRequest request) {
    Result<DragPage<OnlDragPage>> result = new Result<>();
    if(EmptyCheckUtil.isNotEmpty((Object) onlDragPage.getName())){
      onlDragPage.setName(DragChartDataUtil.buildLikePattern(onlDragPage.getName()));
    }
    // Forced to "1" so this route returns only template pages, whatever the caller sent, and
    // applies no SaaS owner filter.
    onlDragPage.setIzTemplate("1");
    result.setResult(pageService.pageList(onlDragPage, pageNo, pageSize));
    return result;
  }
  /**
   * 添加
   *
   * @param onlDragPage
   * @return
   */
  @AutoLowApp(action = LowAppAopEnum.ADD, bizType = "drag")
  @RequestMapping(value = "/add", method = RequestMethod.POST)
  public Result<OnlDragPage> add(@RequestBody OnlDragPage onlDragPage,HttpServletRequest request) {
    Result<OnlDragPage> result = new Result<>();
    try {
      String lowAppId = TokenUtils.getLowAppIdByRequest(request);
      String tenantId = TokenUtils.getTenantIdByRequest(request);
      // Blank values and the text "undefined" are ignored, which keeps any lowAppId already in the
      // body.
      if (StringUtil.isNotBlank(lowAppId) && !"undefined".equalsIgnoreCase(lowAppId)) {
        onlDragPage.setLowAppId(lowAppId);
      }
      if (StringUtil.isNotBlank(tenantId)) {
        // A tenant id that is not an integer makes parseInt throw, and the catch below turns that
        // into the generic failure result.
        onlDragPage.setTenantId(Integer.parseInt(tenantId));
      }
      pageService.addOnlPage(onlDragPage);
      // Returns the same entity that was passed to addOnlPage, so anything that call sets on it
      // reaches the client.
      result.setResult(onlDragPage);
      result.success("添加成功！");
    } catch (Exception e) {
      // Any failure, including one thrown by addOnlPage, yields the same 500 message with no
      // detail.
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
  @PostMapping("/edit")
  public Result<OnlDragPage> edit(@RequestBody OnlDragPage onlDragPage) {
    Result<OnlDragPage> result = new Result<>();
    OnlDragPage page = pageService.getById(onlDragPage.getId());
    // Only existence is checked here; the request body, not the stored row, is passed to
    // editOnlPageById and echoed back.
    if(page==null) {
      result.error500("未找到对应实体");
    }else {
      pageService.editOnlPageById(onlDragPage);
      result.setResult(onlDragPage);
      result.success("修改成功!");
    }

    return result;
  }

  /**
   * 删除
   *
   * @param id
   * @return
   */
  @RequiresPermissions("onl:drag:page:delete")
  @AutoLowApp(action = LowAppAopEnum.DELETE, bizType = "drag")
  @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
  public Result<?> delete(@RequestParam(name="id",required=true) String id) {
    // No lookup comes before the delete, so an unknown id still gets the success message; the
    // route requires the onl:drag:page:delete permission.
    pageService.deleteOne(id);
    return Result.OK("删除仪表盘成功");
  }

  /**
   * 通过id查询dragpage
   * @param id
   * @return
   */
  @RequestMapping(value = "/queryById", method = RequestMethod.GET)
  public Result<OnlDragPage> queryById(@RequestParam(name="id",required=true) String id) {
    Result<OnlDragPage> result = new Result<>();
    OnlDragPage page = pageService.getById(id);

    if(page==null) {
      result.error500("未找到对应实体");
    }else {
      // The response is what getOneOnlPage builds from the loaded page, not the row itself.
      result.setResult(pageService.getOneOnlPage(page));
      result.setSuccess(true);
    }
    return result;
  }
  /**
   * 通过id复制dragpage
   * @param id
   * @return
   */
  @RequestMapping(value = "/copyPage", method = RequestMethod.GET)
  public Result<OnlDragPage> copyPage(@RequestParam(name="id",required=true) String id) {
    Result<OnlDragPage> result = new Result<>();
    OnlDragPage page = pageService.getById(id);

    if(page==null) {
      result.error500("未找到对应实体");
    }else {
      // The page is loaded first so copyPage receives the stored row, and the copy it returns
      // becomes the result.
      result.setResult(pageService.copyPage(page));
      result.setSuccess(true);
    }
    return result;
  }
  /**
   * 获取分享信息
   * @param id
   * @param type
   * @return
   */
  @RequestMapping(value = "/getShareInfo", method = RequestMethod.GET)
  public Result<Map> getShareInfo(@RequestParam(name="id",required=true) String id,@RequestParam(name="type",required=true) String type) {
    Result<Map> result = new Result<>();

    // Unlike the other lookups, this route makes no existence check; id and type go straight to
    // the service.
    result.setResult(pageService.getShareInfo(id,type));
    result.setSuccess(true);
    return result;
  }

  /**
   * Spring uses this sole constructor to supply all three dependencies, which is what lets
   * pageService be final.
   */
  public PageController(IOnlDragPageService pageService,JmReportTokenClient onlDragTokenClient,JmReportBaseConfig jmBaseConfig) {
    this.pageService = pageService;
    this.onlDragTokenClient = onlDragTokenClient;
    this.jmBaseConfig = jmBaseConfig;
  }

}
