/*
 * Exposes HTTP endpoints under /drag/comp that page, list, tree-query, add, edit, delete and
 * keyword-search drag components, each handing the work to IOnlDragCompService. The page and list
 * endpoints get the caller's username from the token client. When the configured SaaS mode is
 * "created", they narrow the filter to rows created by that user. Some endpoints pass back the
 * service's own Result unchanged, while others build a Result here.
 */
package org.jeecg.modules.drag.controller;

import cn.hutool.core.lang.tree.Tree;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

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
 * Description: 拖拽组件接口
 *
 */
@RestController("onlDragCompController")
@RequestMapping("/drag/comp")
public class OnlDragCompController {

    private static final Logger log = LoggerFactory.getLogger(OnlDragCompController.class);
    private final IOnlDragCompService compService;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    public OnlDragCompController(IOnlDragCompService compService,
                                 JmReportTokenClient onlDragTokenClient,
                                 JmReportBaseConfig jmBaseConfig) {
        this.compService = compService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
    }

    /**
     * @param comp     拖拽组件
     * @param pageNo   当前页
     * @param pageSize 每页数量
     * @param req      HTTP请求
     * @return 分页拖拽组件集合
     */
    @RequestMapping(value = "/page", method = RequestMethod.GET)
    public Result<DragPage<OnlDragComp>> pageComps(OnlDragComp comp,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {

        Result<DragPage<OnlDragComp>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        // In "created" mode, createBy is overwritten with the caller's username, so a value sent
        // in the request cannot widen the query. Any other mode, including a null one, fails this
        // match and leaves the bound filter as sent.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            comp.setCreateBy(username);
        }
        // Without request values, pageNo is 1 and pageSize is 10, so an unparameterised call asks
        // the service for the first ten matches.
        result.setResult(compService.pageList(comp, pageNo, pageSize));
        return result;
    }

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<List<OnlDragComp>> listComps(OnlDragComp comp, HttpServletRequest req) {
        Result<List<OnlDragComp>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        // This applies the same per-user narrowing as the page endpoint, but getAll returns every
        // match without paging.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            comp.setCreateBy(username);
        }
        result.setResult(compService.getAll(comp));
        return result;
    }

    /**
     * 查询组件树并排除指定组件
     * @param excludeComp 排除的组件
     * @return 组件树
     */
    @RequestMapping(value = "/treeList", method = RequestMethod.GET)
    public Result<List<Tree<String>>> getTreeList(@RequestParam("excludeComp") String excludeComp) {
        // excludeComp is a required parameter and is passed through unchanged; the service decides
        // which nodes it removes from the tree.
        return Result.OK(compService.treeList(excludeComp));
    }

    /**
     * 新增拖拽组件信息
     *
     * @param comp 拖拽组件
     * @return Result
     */
    @PostMapping("/add")
    public Result<OnlDragComp> addComp(@RequestBody OnlDragComp comp) {
        Result<OnlDragComp> result = new Result<>();
        // Any exception from the service becomes an error500 result with the generic message
        // "操作失败", so the caller gets no detail about the cause.
        try {
            compService.addOnlComp(comp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑拖拽组件信息
     *
     * @param comp 拖拽组件实体
     * @return Result
     */
    @PostMapping("/edit")
    public Result<OnlDragComp> editComp(@RequestBody OnlDragComp comp) {
        // The service builds this Result itself, so the success flag and message text are decided
        // there; the same holds for deleteComp.
        return compService.updateOnlComp(comp);
    }


    /**
     * 通过id删除组件信息
     *
     * @param id 拖拽组件id
     * @return Result
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deleteComp(@RequestParam(name = "id") String id) {
        return compService.deleteOnlComp(id);
    }

    /**
     * 根据ids批量删除拖拽组件信息
     *
     * @param ids 拖拽组件ids
     * @return Result
     */
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    public Result<?> deleteComps(@RequestParam(name = "ids") String ids) {
        // The ids are split on commas, so "a,b" becomes ["a","b"] and "a,,b" keeps an empty middle
        // id. The success message is returned whenever deleteBatch does not throw.
        this.compService.deleteBatch(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除组件成功");
    }

    /**
     * 查询组件模板树列表
     *
     * @param pid 父id
     * @param ids ids
     * @return Result
     */
    @RequestMapping(value = "/queryCompTreeSync", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> queryCompTreeSync(@RequestParam(name = "pid", required = false) String pid,
                                                             @RequestParam(name = "ids", required = false) String ids) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        // If the service throws, the exception is only logged. The returned Result then has no
        // data, and its success flag is never set to true.
        try {
            result.setResult(compService.queryTreeListByPid(pid, ids));
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 搜索拖拽组件
     *
     * @param keyWord 关键字
     * @return Result
     */
    @RequestMapping(value = "/searchByKeywords", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> searchCompsByKeyword(@RequestParam(name = "keyWord", required = true) String keyWord) {

        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        List<OnlDragCompTreeVo> ls = compService.searchByKeyWord(keyWord);
        // A null or empty match list ends the request early with success false and a "no matching
        // data" message.
        if (ls == null || ls.size() == 0) {
            result.setSuccess(false);
            result.setMessage("未查询匹配数据！");
            return result;
        }
        // This branch sets only the data, so the success flag stays as the Result was constructed.
        result.setResult(ls);
        return result;
    }
}
