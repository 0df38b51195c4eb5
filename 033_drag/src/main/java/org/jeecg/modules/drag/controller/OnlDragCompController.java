/*
 * Exposes REST endpoints for the component table under /drag/comp. They cover paged and unpaged
 * queries, a tree list, keyword search and loading the children of a parent node. Add, edit,
 * delete and batch delete are guarded by Shiro permissions. In saas mode "created", both list
 * queries read the caller's username from the token client and set it as createBy on the query
 * object before passing it to the service. Results are wrapped in Result; edit and delete return
 * the Result that the service builds.
 */
package org.jeecg.modules.drag.controller;

import cn.hutool.core.lang.tree.Tree;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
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
 * 组件表
 *
 */
@RestController("onlDragCompController")
@RequestMapping("/drag/comp")
public class OnlDragCompController {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlDragCompController.class);

    /**
     * Set only by the constructor; every endpoint delegates its data work to this service.
     */
    private final IOnlDragCompService onlDragCompService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 组件表-分页列表查询
     */
    @RequestMapping(value = "/page", method = RequestMethod.GET)
    public Result<DragPage<OnlDragComp>> pageComps(OnlDragComp onlDragComp,
                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest request) {
        Result<DragPage<OnlDragComp>> result = new Result<>();

        // The username is read in every mode but used only in created mode.
        String username = onlDragTokenClient.getUsername(request);
        // saas模式为created 则只展示当前用户创建的组件，加入用户权限控制
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            onlDragComp.setCreateBy(username);
        }

        // pageNo and pageSize default to 1 and 10 when absent.
        result.setResult(this.onlDragCompService.pageList(onlDragComp, pageNo, pageSize));

        return result;
    }

    /**
     * 组件表-不分页列表查询
     *
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<List<OnlDragComp>> listComps(OnlDragComp onlDragComp, HttpServletRequest request) {
        Result<List<OnlDragComp>> result = new Result<>();

        String username = onlDragTokenClient.getUsername(request);
        // saas模式为created 则只展示当前用户创建的组件，加入用户权限控制
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            onlDragComp.setCreateBy(username);
        }

        result.setResult(this.onlDragCompService.getAll(onlDragComp));

        return result;
    }

    /**
     * 组件表-树形列表查询
     *
     */
    @RequestMapping(value = "/treeList", method = RequestMethod.GET)
    public Result<List<Tree<String>>> listCompTree(@RequestParam(value = "excludeComp") String excludeComp) {

        // excludeComp is required and is passed unchanged to the service, which builds the tree.
        return Result.OK(this.onlDragCompService.treeList(excludeComp));
    }

    /**
     * 添加
     */
    @RequiresPermissions("onl:drag:comp:add")
    @PostMapping("/add")
    public Result<OnlDragComp> addComp(@RequestBody OnlDragComp onlDragComp) {
        Result<OnlDragComp> result = new Result<>();
        try {
            // Any exception from the service becomes a 500 result with a fixed message. The
            // exception is not returned to the caller.
            this.onlDragCompService.addOnlComp(onlDragComp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     */
    @RequiresPermissions("onl:drag:comp:edit")
    @PostMapping("/edit")
    public Result<OnlDragComp> editComp(@RequestBody OnlDragComp onlDragComp) {
        // The service builds the Result itself, so success and error messages for edits come from
        // there.
        return this.onlDragCompService.updateOnlComp(onlDragComp);
    }

    /**
     * 删除
     */
    @RequiresPermissions("onl:drag:comp:delete")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deleteComp(@RequestParam(name = "id") String id) {
        return this.onlDragCompService.deleteOnlComp(id);
    }

    /**
     * 批量删除
     */
    @RequiresPermissions("onl:drag:comp:deleteBatch")
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    public Result<?> deleteComps(@RequestParam(name = "ids") String ids) {
        // The ids are split on commas, so "a,b" becomes ["a","b"] and an empty string becomes
        // [""]. The fixed success message is returned whenever deleteBatch does not throw.
        this.onlDragCompService.deleteBatch(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除组件成功");
    }

	/*=======================组件列表 同步到 树 分类====================*/

    /**
     * 查询某一父节点下的子分类集合
     */
    @RequestMapping(value = "/queryCompTreeSync", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> syncCompTree(@RequestParam(name = "pid", required = false) String pid,
                                                        @RequestParam(name = "ids", required = false) String ids) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        try {
            // Both pid and ids are optional and may reach the service as null.
            List<OnlDragCompTreeVo> list = this.onlDragCompService.queryTreeListByPid(pid, ids);
            result.setResult(list);
            // Success is set only on this path. After an exception the error is only logged, and
            // the Result goes back with no list and its default success flag.
            result.setSuccess(true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 根据关键字搜索相关的组件信息
     */
    @RequestMapping(value = "/searchByKeywords", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> searchComps(@RequestParam(name = "keyWord", required = true) String keyWord) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        List<OnlDragCompTreeVo> list = this.onlDragCompService.searchByKeyWord(keyWord);
        // A null or empty list yields success false and a "no matching data" message. Otherwise
        // the list is returned and the success flag keeps Result's default.
        if (list == null || list.size() == 0) {
            result.setSuccess(false);
            result.setMessage("未查询匹配数据！");
            return result;
        }
        result.setResult(list);
        return result;
    }

    public OnlDragCompController(IOnlDragCompService onlDragCompService,
                                 JmReportTokenClient onlDragTokenClient,
                                 JmReportBaseConfig jmBaseConfig) {
        this.onlDragCompService = onlDragCompService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
    }

}
