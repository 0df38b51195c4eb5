/*
 * Exposes the REST endpoints under /online/lowAppGroup for application groups: paged listing,
 * single and batch create, edit and delete, Excel export and import, and calls that link apps to
 * groups, reorder them and build tenant index data. Each handler passes its bound request data
 * straight to the injected ILowAppGroupService and wraps whatever comes back in a Result. The
 * Excel endpoints instead reuse generic helpers inherited from JeecgController. Beyond the
 * injected service no state is held, so the endpoints can be called in any order.
 */
package org.jeecg.modules.online.low.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppGroup;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: low_app_group
 */
@Tag(name = "low_app_group")
@RestController("lowAppGroupController")
@RequestMapping("/online/lowAppGroup")
@Slf4j
public class LowAppGroupController extends JeecgController<LowAppGroup, ILowAppGroupService> {
    /**
     * Service that every handler here calls directly; the Excel endpoints go through the base
     * controller's helpers instead.
     */
    @Autowired
    private ILowAppGroupService lowAppGroupService;

    /**
     * 分页列表查询
     *
     * @param lowAppGroup
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @Operation(summary = "low_app_group-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<LowAppGroup>> queryPageList(LowAppGroup lowAppGroup,
                                                    @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                    HttpServletRequest req) {
        // Filter conditions come from the fields Spring bound into lowAppGroup together with the
        // raw request parameter map, so extra query parameters can also shape the query.
        QueryWrapper<LowAppGroup> queryWrapper = QueryGenerator.initQueryWrapper(lowAppGroup, req.getParameterMap());
        // The page index starts at 1, so pageNo=3 with pageSize=10 asks for the rows in positions
        // 21 to 30; with no parameters the defaults give the first 10 rows.
        Page<LowAppGroup> page = new Page<LowAppGroup>(pageNo, pageSize);
        IPage<LowAppGroup> pageList = lowAppGroupService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param lowAppGroup
     * @return
     */
    @AutoLog(value = "low_app_group-添加")
    @Operation(summary = "low_app_group-添加")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody LowAppGroup lowAppGroup) {
        // The request body is saved exactly as received; no field is checked or defaulted before
        // the insert.
        lowAppGroupService.save(lowAppGroup);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lowAppGroup
     * @return
     */
    @AutoLog(value = "low_app_group-编辑")
    @Operation(summary = "low_app_group-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody LowAppGroup lowAppGroup) {
        // The row to update is chosen by the id inside the body.
        lowAppGroupService.updateById(lowAppGroup);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "low_app_group-通过id删除")
    @Operation(summary = "low_app_group-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // The id query parameter is required, so a call without it is rejected before this method
        // runs.
        lowAppGroupService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "low_app_group-批量删除")
    @Operation(summary = "low_app_group-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids arrive as one comma-separated string, for example "a,b,c" becomes the list [a,
        // b, c]; a doubled comma such as "a,,b" puts an empty id in the list.
        this.lowAppGroupService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @Operation(summary = "low_app_group-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<LowAppGroup> queryById(@RequestParam(name = "id", required = true) String id) {
        LowAppGroup lowAppGroup = lowAppGroupService.getById(id);
        // A missing row gives an error result rather than an OK result with null data.
        if (lowAppGroup == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lowAppGroup);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lowAppGroup
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LowAppGroup lowAppGroup) {
        // Export delegates to the inherited helper, passing the entity class and "low_app_group"
        // as the sheet title; lowAppGroup carries any filters from the request.
        return super.exportXls(request, lowAppGroup, LowAppGroup.class, "low_app_group");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import delegates to the inherited helper, which reads the uploaded workbook into
        // LowAppGroup rows.
        return super.importExcel(request, response, LowAppGroup.class);
    }

    /*
     * @description 添加关联关系
     * @param relations
     * @return org.jeecg.common.api.vo.Result<java.lang.String>
     */
    @PostMapping("/addAppGroupRelation")
    public Result<String> addAppGroupRelation(@RequestBody LowAppGroupRelation relations) {
        // The whole relation body is handed to the service, which decides how the app and group
        // are linked.
        lowAppGroupService.addRelation(relations);
        return Result.OK("");
    }

    /**
     * Counterpart of addAppGroupRelation: the single relation in the body is passed to the service
     * to be unlinked.
     */
    @PostMapping("/removeAppGroupRelation")
    public Result<String> removeAppGroupRelation(@RequestBody LowAppGroupRelation relation) {
        lowAppGroupService.removeRelation(relation);
        return Result.OK("");
    }

    /**
     * 重置应用和分组的关系
     *
     * @param jsonObject
     * @return
     */
    @PostMapping("/resetAppGroup")
    public Result<String> resetAppGroup(@RequestBody JSONObject jsonObject) {
        // The JSON body goes to the service without any shape check in this controller.
        lowAppGroupService.resetAppGroup(jsonObject);
        return Result.OK("");
    }

    //这个是用来返回Index界面渲染的数据的
    @GetMapping("/back2IndexData")
    public Result<?> back2IndexData(HttpServletRequest request) {
        // The tenant comes from the X-Tenant-Id request header here, while resetGroupAppOrderNum
        // reads it through TokenUtils.
        String header = request.getHeader("X-Tenant-Id");
        if (oConvertUtils.isEmpty(header)) {
            return Result.error("租户信息没有获取到!");
        }
        // The header must hold only digits, for example "12" becomes 12; any other text makes
        // parseInt throw NumberFormatException, which this method does not catch.
        Integer tenantId = Integer.parseInt(header);
        return Result.OK(lowAppGroupService.queryBack2IndexData(tenantId));
    }

    /**
     * 重置分组的排序
     */
    @PostMapping("/resetGroupOrderNum")
    public Result<?> resetGroupOrderNum(@RequestBody JSONObject jsonObject) {
        // The new group ordering is taken entirely from the JSON body, with no tenant passed in.
        lowAppGroupService.resetGroupOrderNum(jsonObject);
        return Result.ok();
    }

    /**
     * 重置分组应用的排序
     */
    @PostMapping("/resetGroupAppOrderNum")
    public Result<?> resetGroupAppOrderNum(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        // The tenant id stays a String and is passed to the service together with the body, which
        // scopes the reordering of apps inside groups.
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        lowAppGroupService.resetGroupAppOrderNum(jsonObject, tenantId);
        return Result.ok();
    }
}
