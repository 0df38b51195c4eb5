/*
 * Exposes component management under /drag/comp as thin HTTP endpoints over IOnlDragCompService:
 * paged and unpaged queries, a tree view, keyword search, add, edit and single or batch delete.
 * The two query endpoints first resolve the caller's username from the request through
 * JmReportTokenClient. When JmReportBaseConfig reports SaaS mode "created", they narrow the filter
 * to that creator before calling the service. Edit and single delete return the Result the service
 * builds. The other endpoints build their own Result, some with a fixed message.
 */
package org.jeecg.modules.drag.controller;

import cn.hutool.core.lang.tree.Tree;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 组件管理
 */
@RestController("onlDragCompController")
@Slf4j
@AllArgsConstructor
@RequestMapping("/drag/comp")
public class OnlDragCompController {
    private final IOnlDragCompService onlCompService;
	@Lazy
	@Autowired
	private JmReportTokenClient onlDragTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
    /**
     * 分页列表查询
     *
     * @param onlDragComp
     * @param pageNo
     * @param pageSize
     * @return
     */
    @RequestMapping(value = "/page", method = RequestMethod.GET)
    public Result<DragPage<OnlDragComp>> page(OnlDragComp onlDragComp,
                                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                          HttpServletRequest req) {
        Result<DragPage<OnlDragComp>> result = new Result<>();
		// The username is read before the mode check, so the token client is called on every
		// request even when the filter ignores the result.
		String username = onlDragTokenClient.getUsername(req);
		// Only in "created" mode is the filter bound to the caller's own components. Any other
		// mode leaves createBy as the request supplied it.
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			onlDragComp.setCreateBy(username);
		}
        DragPage<OnlDragComp> pageList = onlCompService.pageList(onlDragComp,pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }


    /**
     * 不分页查询
     *
     * @param onlDragComp
     * @param req
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<List<OnlDragComp>> list(OnlDragComp onlDragComp, HttpServletRequest req) {
        Result<List<OnlDragComp>> result = new Result<>();
		String username = onlDragTokenClient.getUsername(req);
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			onlDragComp.setCreateBy(username);
		}
        // Same creator filtering as page, but the service returns every match as a plain list with
        // no page bounds.
        List<OnlDragComp> list = onlCompService.getAll(onlDragComp);
        result.setResult(list);
        return result;
    }


    /**
     * 查询组件树
     *
     * @param excludeComp 排除的节点id
     * @return 组件树
     */
    @RequestMapping(value = "/treeList", method = RequestMethod.GET)
    public Result<List<Tree<String>>> treeList(@RequestParam("excludeComp") String excludeComp) {
        // excludeComp is a required query parameter and is passed unchanged to the service's tree
        // builder.
        List<Tree<String>> list = onlCompService.treeList(excludeComp);
        return Result.OK(list);
    }

    /**
     * 添加
     *
     * @param onlDragComp
     * @return
     */
    @PostMapping("/add")
    public Result<OnlDragComp> add(@RequestBody OnlDragComp onlDragComp) {
        Result<OnlDragComp> result = new Result<>();
        // Any exception from the service becomes an error500 result with a generic message, so the
        // caller never sees the cause.
        try {
            onlCompService.addOnlComp(onlDragComp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param onlDragComp
     * @return
     */
    @PostMapping("/edit")
    public Result<OnlDragComp> edit(@RequestBody OnlDragComp onlDragComp) {
        // The service both updates and builds the Result, so success and message text are decided
        // there.
        return onlCompService.updateOnlComp(onlDragComp);
    }

    /**
     * 删除
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id") String id) {
        return onlCompService.deleteOnlComp(id);
    }

    /**
     * 批量删除  id支持多个以","分割
     *
     * @param ids
     * @return
     */
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    public Result<?> deleteBatch(@RequestParam(name = "ids") String ids) {
        // ids is split on commas with no trimming. For example, "a,b," gives ["a","b"] because
        // String.split drops trailing empty parts, and an empty string gives a single empty id.
        // The success message is returned whatever the service does with the list.
        onlCompService.deleteBatch(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除组件成功");
    }

    /**
     * 同步查询组件树
     *
     * @param parentId
     * @param ids
     * @return
     */
    @RequestMapping(value = "/queryCompTreeSync", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> queryCompTreeSync(@RequestParam(name = "pid", required = false) String parentId, @RequestParam(name = "ids", required = false) String ids) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        // pid and ids are both optional and may reach the service as null. On an exception the
        // error is only logged, and the result is returned without a list and without success
        // being set here.
        try {
            List<OnlDragCompTreeVo> list = onlCompService.queryTreeListByPid(parentId, ids);
            result.setResult(list);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 通过关键字搜索组件
     * @param keyWord
     * @return
     */
    @RequestMapping(value = "/searchByKeywords", method = RequestMethod.GET)
    public Result<List<OnlDragCompTreeVo>> searchByKeywords(@RequestParam(name = "keyWord", required = true) String keyWord) {
        Result<List<OnlDragCompTreeVo>> result = new Result<>();
        List<OnlDragCompTreeVo> treeList = onlCompService.searchByKeyWord(keyWord);
        // A null or empty match list ends the call early with success false and a "no matching
        // data" message. Otherwise the list is set and success is left as Result sets it.
        if (treeList == null || treeList.size() == 0) {
            result.setSuccess(false);
            result.setMessage("未查询匹配数据！");
            return result;
        }
        result.setResult(treeList);
        return result;
    }
}
