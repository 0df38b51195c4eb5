/*
 * REST endpoints under /drag/comp for drag components: paged and full listing, tree queries,
 * keyword search, add, edit and delete. The two listing methods resolve the caller's username
 * through the token client. When the report configuration's SaaS flag is on, they write it into
 * createBy on the query object, so the service filters to that creator's records. The add, edit
 * and delete endpoints carry Shiro permission checks. Edit and single delete return the service's
 * Result unchanged, while add and batch delete build their own.
 */
package org.jeecg.modules.drag.controller;

import cn.hutool.core.lang.tree.Tree;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.token.DragTokenClient;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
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

/****
 * 拖拽组件（页面）信息
 */
@RestController("onlDragCompController")
@RequestMapping("/drag/comp")
public class OnlDragCompController {

    private static final Logger logger = LoggerFactory.getLogger(OnlDragCompController.class);

    /**
     * Final, so only the constructor assigns it.
     */
    private final IOnlDragCompService compService;

    @Autowired
    private DragTokenClient onlDragTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分页获取（页面）组件信息
     */
    @RequestMapping(value = "/page", method = RequestMethod.GET)
    public Result<DragPage<OnlDragComp>> pageComps(OnlDragComp comp,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest request) {
        Result<DragPage<OnlDragComp>> result = new Result<>();

        // The username is resolved on every call but only used when SaaS mode is on.
        String username = onlDragTokenClient.getUsernameFromRequest(request);
        if(jmBaseConfig.getSaas()){
            // saas用户权限控制
            comp.setCreateBy(username);
        }

        // Unset paging parameters fall back to page 1 with 10 rows before reaching the service.
        result.setResult(compService.pageList(comp, pageNo, pageSize));

        return result;
    }

    /**
     * 默认获取全部（页面）组件信息
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<List<OnlDragComp>> listComps(OnlDragComp comp, HttpServletRequest request) {
        Result<List<OnlDragComp>> result = new Result<>();

        String username = onlDragTokenClient.getUsernameFromRequest(request);
        if(jmBaseConfig.getSaas()) {
            // saas用户权限控制
            comp.setCreateBy(username);
        }

        result.setResult(compService.getAll(comp));

        return result;
    }

    @RequestMapping(value = "/treeList", method = RequestMethod.GET)
    public Result<List<Tree<String>>> treeComps(@RequestParam("excludeComp") String excludeComp) {

        return Result.OK(compService.treeList(excludeComp));
    }

    @RequiresPermissions("onl:drag:comp:add")
    @PostMapping("/add")
    public Result<OnlDragComp> addComp(@RequestBody OnlDragComp comp) {
        Result<OnlDragComp> result = new Result<>();
        // Any exception from the service becomes a 500-coded result with a fixed message, so the
        // cause is not passed to the caller.
        try {
            compService.addOnlComp(comp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }

        return result;
    }

    /**
     * 编辑（页面）组件信息
     */
    @RequiresPermissions("onl:drag:comp:edit")
    @PostMapping("/edit")
    public Result<OnlDragComp> editComp(@RequestBody OnlDragComp comp) {

        return compService.updateOnlComp(comp);
    }

    /**
     * 根据id删除（页面）组件信息
     */
    @RequiresPermissions("onl:drag:comp:delete")
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deleteComp(@RequestParam(name = "id") String id) {

        return compService.deleteOnlComp(id);
    }

    /**
     * 批量删除（页面）组件信息
     *
     * @param ids 逗号分隔的id
     */
    @RequiresPermissions("onl:drag:comp:deleteBatch")
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    public Result<?> deleteComps(@RequestParam(name = "ids") String ids) {
        // String.split drops trailing empty pieces but keeps inner ones: "a,b," gives [a, b],
        // while "a,,b" gives [a, "", b].
        compService.deleteBatch(Arrays.asList(ids.split(",")));
        // The success message is returned whatever the service did, since its return value is not
        // checked.
        return Result.OK("批量删除组件成功");
    }

    /**
     * 组件树形列表查询
     *
     * @param pid 父节点id
     * @param ids 组件id
     */
    @RequestMapping(value = "/queryCompTreeSync", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> queryTreeSync(@RequestParam(name = "pid", required = false) String pid,
                                                         @RequestParam(name = "ids", required = false) String ids) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        // On an exception the error is logged and the result goes back without a list and without
        // setSuccess(true).
        try {
            List<OnlDragCompTreeVo> list = compService.queryTreeListByPid(pid, ids);
            result.setResult(list);
            result.setSuccess(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 根据关键字查询组件信息
     */
    @RequestMapping(value = "/searchByKeywords", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> searchByKeyword(@RequestParam(name = "keyWord", required = true) String keyWord) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        List<OnlDragCompTreeVo> list = compService.searchByKeyWord(keyWord);
        // A null or empty match list yields success false with a message; otherwise only the list
        // is set, and success keeps whatever value Result starts with.
        if (list == null || list.size() == 0) {
            result.setSuccess(false);
            result.setMessage("未查询匹配数据！");
            return result;
        }
        result.setResult(list);
        return result;
    }

    /**
     * Injects all three dependencies; the two autowired fields are assigned here as well.
     */
    public OnlDragCompController(IOnlDragCompService compService, DragTokenClient onlDragTokenClient,
                                 JmReportBaseConfig jmBaseConfig) {
        this.compService = compService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.jmBaseConfig = jmBaseConfig;
    }
}
