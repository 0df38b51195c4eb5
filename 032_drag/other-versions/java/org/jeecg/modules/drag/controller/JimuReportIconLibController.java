/*
 * Serves create, read, update and delete endpoints under /drag/jimuReportIconLib for icon library
 * records, delegating storage to IJimuReportIconLibService and wrapping results in Result. The
 * list query is scoped by creator or tenant depending on the SaaS mode. add stamps whatever tenant
 * and user the request carries, whatever the mode. Edit, delete and lookup act directly on ids
 * supplied by the client.
 */
package org.jeecg.modules.drag.controller;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuReportIconLib;
import org.jeecg.modules.drag.service.IJimuReportIconLibService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragRequestUtil;
import org.jeecg.modules.drag.util.DragTokenUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuReportIconLibController")
@RequestMapping("/drag/jimuReportIconLib")
public class JimuReportIconLibController {
    private static final Logger log = LoggerFactory.getLogger(JimuReportIconLibController.class);

    @Autowired
    private IJimuReportIconLibService jimuReportIconLibService;
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分页列表查询
     */
    @GetMapping(value = "/list")
    public Result<DragPage<JimuReportIconLib>> list(JimuReportIconLib jimuReportIconLib,
                                                    @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                    HttpServletRequest req) {
        Result<DragPage<JimuReportIconLib>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        // In "created" mode only the caller's icons are returned. In "tenant" mode the token's
        // tenant id, parsed as an int, becomes the filter. Any other mode leaves the bound query
        // fields as the client sent them.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            jimuReportIconLib.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            int tenantId = DragCommonUtil.getInt(DragTokenUtil.getUserToken(req));
            jimuReportIconLib.setTenantId(tenantId);
        }
        // 执行查询
        DragPage<JimuReportIconLib> pageList = jimuReportIconLibService.pageList(jimuReportIconLib, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody JimuReportIconLib jimuReportIconLib, HttpServletRequest request) {
        String username = onlDragTokenClient.getUsername(request);
        // Tenant and creator are set whenever the request carries them, regardless of the SaaS
        // mode that list uses; 0 is passed to toInteger as the fallback for the tenant id.
        String tenantId = DragTokenUtil.getUserToken(request);
        if (DragCommonUtil.isNotEmpty((Object) tenantId)) {
            Integer num = DragRequestUtil.toInteger(tenantId, 0);
            jimuReportIconLib.setTenantId(num);
        }

        if (DragCommonUtil.isNotEmpty((Object) username)) {
            jimuReportIconLib.setCreateBy(username);
        }
        jimuReportIconLibService.save(jimuReportIconLib);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody JimuReportIconLib jimuReportIconLib) {
        // Updates the record by the id carried in the body; unlike the category controller, there
        // is no existence check before the update.
        jimuReportIconLibService.updateById(jimuReportIconLib);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        jimuReportIconLibService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids arrive as one comma-separated string, so "a1,b2" splits into ["a1", "b2"]. Nothing
        // is trimmed, so "a1, b2" yields " b2" with a leading space.
        jimuReportIconLibService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     */
    @GetMapping(value = "/queryById")
    public Result<JimuReportIconLib> queryById(@RequestParam(name = "id", required = true) String id) {
        JimuReportIconLib jimuReportIconLib = jimuReportIconLibService.getById(id);
        // A missing id returns an error result rather than an OK result with a null payload.
        if (jimuReportIconLib == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(jimuReportIconLib);
    }

}
