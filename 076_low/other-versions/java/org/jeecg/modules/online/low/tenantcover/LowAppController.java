/*
 * Serves the REST endpoints under /online/lowApp for low-code app records. It covers paged and
 * grouped listing, creating and editing apps, renaming groups, logical deletion with owner checks,
 * restoring, and detail views that include the menu tree. It also handles Excel import and export
 * through the inherited base controller, copying, stars, owner changes, and backups that can be
 * restored over an app. Most handlers bind the request, hand it to one of four injected services
 * and wrap the outcome in a Result. Where ownership, tenancy or stars matter, the current user is
 * the Shiro subject's principal cast to LoginUser.
 */
package org.jeecg.modules.online.low.tenantcover;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppBackup;
import org.jeecg.modules.online.low.service.ILowAppBackupService;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.jeecg.modules.online.low.vo.JeecgLicVo;
import org.jeecg.modules.online.low.vo.LowAppAndOwnerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@Api(tags = "low_app")
@RestController("lowAppController")
@RequestMapping("/online/lowApp")
public class LowAppController extends JeecgController<LowApp, ILowAppService> {
    /**
     * Used only to record the message of an exception thrown during logical deletion.
     */
    private static final Logger log = LoggerFactory.getLogger(LowAppController.class);
    /**
     * Main app service: CRUD, copying, ordering, owner changes, and creating, restoring and
     * deleting backups all go through it.
     */
    @Autowired
    private ILowAppService lowAppService;

    /**
     * Supplies the menu tree attached to both detail endpoints.
     */
    @Autowired
    private ILowAppMenuService lowAppMenuService;

    /**
     * Backs the tenant app list and the star features.
     */
    @Autowired
    private ILowAppGroupService lowAppGroupService;

    /**
     * Only the paged backup listing reads through this service; other backup operations go through
     * lowAppService.
     */
    @Autowired
    private ILowAppBackupService lowAppBackupService;


    /**
     * 分页列表查询
     * @param lowApp
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "low_app-分页列表查询")
    @ApiOperation(value="low_app-分页列表查询", notes="low_app-分页列表查询")
    @GetMapping(value = "/list")
    public Result listPage(LowApp lowApp,
                               @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                               @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                               HttpServletRequest req) {
        // QueryGenerator turns the bound entity fields and the raw request parameters into where
        // clauses, so filters sent in the URL narrow the page.
        QueryWrapper<LowApp> lowAppQueryWrapper = QueryGenerator.initQueryWrapper(lowApp, req.getParameterMap());
        // pageNo counts from 1; with the defaults 1 and 10 the first ten matching rows come back.
        Page<LowApp> page = new Page<LowApp>(pageNo, pageSize);
        IPage<LowApp> pageList = lowAppService.page(page, lowAppQueryWrapper);
        return Result.OK(pageList);
    }

    @GetMapping("/listByGroup")
    public Result listByGroup(LowApp app, HttpServletRequest req) {
        QueryWrapper<LowApp> queryWrapper = QueryGenerator.initQueryWrapper(app, req.getParameterMap());
        // Rows come back ordered by label, then by order_num ascending, then newest first; each
        // group's list below keeps that order because rows are appended in query order.
        queryWrapper.orderByDesc("app_label");
        queryWrapper.orderByAsc("order_num");
        queryWrapper.orderByDesc("create_time");
        List<LowApp> appList = lowAppService.list(queryWrapper);

        List<LowApp> noGroup = new ArrayList<>();
        // HashMap does not keep key order, so groups in the response need not follow the sorted
        // label order; the capacity of 5 is only an initial size.
        Map<String, List<LowApp>> groupMap = new HashMap<>(5);
        for (LowApp lowApp: appList) {
            String appLabel = lowApp.getAppLabel();
            // Apps with a null or empty label go to the unlabelled bucket instead of a map key.
            if (oConvertUtils.isNotEmpty(appLabel)) {
                if (groupMap.containsKey(appLabel)) {
                    groupMap.get(appLabel).add(lowApp);
                } else {
                    List<LowApp> list = new ArrayList<>();
                    list.add(lowApp);
                    groupMap.put(appLabel, list);
                }
            } else {
                noGroup.add(lowApp);
            }
        }
        JSONArray groupList = new JSONArray();
        JSONArray labelList = new JSONArray();
        // labelList and groupList are filled in the same pass, so for the labelled groups index i
        // of each refers to the same label.
        for (String key: groupMap.keySet()) {
            labelList.add(key);
            JSONObject obj = new JSONObject();
            obj.put("label", key);
            obj.put("list", groupMap.get(key));
            groupList.add(obj);
        }
        // The unlabelled bucket is appended last, only when non-empty, and its label is not added
        // to labelList. For example, apps labelled A, A, B plus one without a label give three
        // groupList entries but two labelList entries.
        if (noGroup.size() > 0) {
            JSONObject obj = new JSONObject();
            obj.put("label", "无分组");
            obj.put("list", noGroup);
            groupList.add(obj);
        }
        JSONObject result = new JSONObject();
        result.put("groupList", groupList);
        result.put("labelList", labelList);

        return Result.OK(result);
    }

    @AutoLog(value = "low_app-添加")
    @ApiOperation(value="low_app-添加", notes="low_app-添加")
    @PostMapping(value = "/add")
    public Result addApp(@RequestBody LowApp app) {
        // createApp returns the new record's id, which is put in the result field so the caller
        // can open the new app.
        String id = lowAppService.createApp(app);
        Result res = Result.OK("添加成功！");
        res.setResult(id);
        return res;
    }

    @AutoLog(value = "low_app-编辑")
    @ApiOperation(value="low_app-编辑", notes="low_app-编辑")
    @PutMapping(value = "/edit")
    public Result editApp(@RequestBody LowApp app) {
        // The posted body must carry the id, which selects the row to update.
        lowAppService.updateById(app);
        return Result.OK("编辑成功!");
    }

    @AutoLog(value = "low_app-编辑")
    @ApiOperation(value="low_app-编辑", notes="low_app-编辑")
    @PutMapping(value = "/editNameAndIcon")
    public Result editNameAndIcon(@RequestBody LowApp app) {
        // Only the app name and icon type are copied onto the stored row, so any other posted
        // fields are ignored.
        String appId = app.getId();
        LowApp record = lowAppService.getById(appId);
        // An unknown id skips the update but still reports success.
        if (record != null) {
            record.setAppName(app.getAppName());
            record.setIconType(app.getIconType());
            lowAppService.updateById(record);
        }
        return Result.OK("编辑成功!");
    }

    @PutMapping("/groupRename")
    public Result renameGroup(@RequestBody JSONObject jo) {
        String newLabel = jo.getString("newLabel");
        String oldLabel = jo.getString("oldLabel");
        // Both labels must be non-empty; otherwise an error is returned and nothing is updated.
        if (!oConvertUtils.isEmpty(newLabel) && !oConvertUtils.isEmpty(oldLabel)) {

            // Every row whose label equals oldLabel receives newLabel, so the whole group is
            // renamed in one statement.
            LambdaQueryWrapper<LowApp> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(LowApp::getAppLabel, oldLabel);

            LowApp app = new LowApp();
            app.setAppLabel(newLabel);
            lowAppService.update(app, queryWrapper);
        } else {
            return Result.error("分组名不能为空！");
        }
        return Result.OK("重命名成功");
    }

    @PostMapping("/moveToGroup")
    public Result moveToGroup(@RequestBody LowApp app) {
        lowAppService.moveToGroup(app);
        return Result.OK("移动成功！");
    }

    @AutoLog(value = "low_app-批量编辑")
    @ApiOperation(value="low_app-批量编辑", notes="low_app-批量编辑")
    @PutMapping(value = "/editBatch")
    public Result editBatch(@RequestBody List<LowApp> list) {
        // Each element is matched to its row by id.
        lowAppService.updateBatchById(list);
        return Result.OK("批量编辑成功！");
    }

    @AutoLog(value = "low_app-通过id删除")
    @ApiOperation(value="low_app-通过id删除", notes="low_app-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result deleteApp(@RequestParam(name="id") String id) {

        // A missing record is reported before the owner check runs.
        LowApp record = lowAppService.getById(id);

        if(record == null){
            return Result.error("应用不存在！");
        }

        // 检查拥有者
        String ownerId = record.getOwnerId();
        // Only the app's owner may delete it: the logged-in user's id must equal the stored
        // ownerId.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (!user.getId().equals(ownerId)) {
            return Result.error("该应用拥有者不是当前您,无权删除！");
        }
        try {
            // The deleting user's name is stored on the record before the service performs the
            // logical delete. Any exception is logged by its message only and answered with a
            // generic failure.
            record.setDeleteInfo(user.getUsername());
            lowAppService.deleteLowAppLogically(record);
        } catch (Exception e) {
            log.error(e.getMessage());
            return Result.error("删除失败");
        }
        return Result.OK("删除成功!");
    }

    /**
     * 从回收站恢复应用
     */
    @AutoLog(value = "low_app-通过id从回收站恢复数据")
    @GetMapping(value = "/restore")
    public Result restoreApp(@RequestParam(name="id") String id) {
        LowApp record = lowAppService.getById(id);

        if(record == null){
            return Result.error("应用不存在！");
        }

        // Setting delFlag back to 0 undoes the logical delete.
        record.setDelFlag(0);
        lowAppService.updateById(record);
        return Result.OK("操作成功!");
    }

    @AutoLog(value = "low_app-批量删除")
    @ApiOperation(value="low_app-批量删除", notes="low_app-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result deleteBatch(@RequestParam(name="ids") String ids) {
        // Deletion runs in two phases. The first checks ownership of every found id and rejects
        // the whole batch before anything is deleted; ids with no record are skipped. For example,
        // with "a,b,c" where b does not exist and c belongs to another user, nothing is deleted
        // and an error is returned.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<LowApp> records = new ArrayList<>();
        for (String id : Arrays.asList(ids.split(","))) {
            LowApp record = lowAppService.getById(id);
            if (record == null) {
                continue;
            }
            // 检查拥有者
            if (!user.getId().equals(record.getOwnerId())) {
                return Result.error("该应用拥有者不是当前您,无权删除！");
            }
            records.add(record);
        }
        try {
            // The second phase stops at the first exception; records already handled earlier in
            // the loop are not rolled back here.
            for (LowApp record : records) {
                record.setDeleteInfo(user.getUsername());
                lowAppService.deleteLowAppLogically(record);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return Result.error("删除失败");
        }
        return Result.OK("批量删除成功!");
    }

    @AutoLog(value = "low_app-通过id查询")
    @ApiOperation(value="low_app-通过id查询", notes="low_app-通过id查询")
    @GetMapping(value = "/queryById")
    public Result queryAppById(@RequestParam(name="id") String id) {
        LowApp app = this.lowAppService.getById(id);
        if (app == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(app);
    }

    @GetMapping("/queryDetail")
    public Result<?> queryAppDetail(@RequestParam(name = "id") String id) {
        LowApp app = lowAppService.getById(id);
        if (app == null) {
            // Answers with code 404 so the caller can tell a missing app from other errors.
            return Result.error(404, "未找到对应数据");
        }
        // Builds the app's menu list together with its children.
        List<JSONObject> menuList = lowAppMenuService.listAndChildren(id);

        JSONObject lowAppDetail = new JSONObject();
        lowAppDetail.put("record", app);
        lowAppDetail.put("menuList", menuList);
        return Result.OK(lowAppDetail);
    }

    @GetMapping("/queryDetailForShare")
    public Result<?> queryShareDetail(@RequestParam(name = "id") String id) {
        // Loads the app through getByIdForShare rather than getById.
        LowApp app = lowAppService.getByIdForShare(id);
        if (app == null) {
            return Result.error(404, "未找到对应数据");
        }
        // 检查租户
        int tenantId = app.getTenantId();
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // relTenantIds is a comma-separated list, and access requires an exact string match with
        // one entry. For example, tenant 3 passes against "1,3" but fails against "13".
        String usersTenantIds = user.getRelTenantIds();
        String[] usersTenantIdsList = usersTenantIds.split(",");
        if (!oConvertUtils.isIn(String.valueOf(tenantId), usersTenantIdsList)) {
            return Result.error("您不在该租户内，无法查看应用！");
        }

        List<JSONObject> menuList = lowAppMenuService.listAndChildren(id);

        JSONObject lowAppDetail = new JSONObject();
        lowAppDetail.put("record", app);
        lowAppDetail.put("menuList", menuList);
        // The app's tenant id is echoed back so the caller knows which tenant the shared app
        // belongs to.
        lowAppDetail.put("shareTenantId", tenantId);
        return Result.OK(lowAppDetail);
    }

    /**
     * 导出low_app
     * @param request
     * @param lowApp
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportAppXls(HttpServletRequest request, LowApp lowApp) {
        // Delegates to the base controller's Excel export, using the query entity as filter and
        // "low_app" as title.
        return super.exportXls(request, lowApp, LowApp.class, "low_app");
    }

    /**
     * 通过excel导入数据
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importAppExcel(HttpServletRequest request, HttpServletResponse response) {
        // Delegates Excel import of LowApp rows to the base controller.
        return super.importExcel(request, response, LowApp.class);
    }

    @RequestMapping(value = "/checkAuth", method = RequestMethod.POST)
    public Result<?> checkAuth(@RequestBody JeecgLicVo jeecgLicVo) {
        String licId = jeecgLicVo.getLicenceId();
        String licKey = jeecgLicVo.getLicenceKey();
        // A null id or key yields the prompt to fill in a code. Otherwise the call succeeds only
        // when both values exactly match the fixed pair compared below.
        if (licId != null && licKey != null) {
            if ("jeecg".equals(licId) && "1111111111".equals(licKey)) {
                return Result.OK("授权通过");
            } else {
                return Result.error("授权码无效");
            }
        } else {
            return Result.error("请填写授权码");
        }
    }

    @AutoLog(value = "应用复制")
    @ApiOperation(value="应用复制", notes="应用复制")
    @GetMapping(value = "/copy")
    public Result copyApp(@RequestParam(name="id") String id,
                          @RequestParam(name="tenantId", required=false) String tenantId) {

        String newAppId = "";
        // A non-empty tenantId selects the copy into that tenant; otherwise a plain copy is made.
        // Either way the new app id is returned in the result field.
        if (oConvertUtils.isNotEmpty(tenantId)) {
            newAppId = lowAppService.copyWithTenantId(id, tenantId);
        } else {
            newAppId = lowAppService.copy(id);
        }
        Result result = Result.OK("应用复制成功！");
        result.setResult(newAppId);
        return result;
    }

    /**
     * 获取应用列表，按租户ID查询
     * @param tenantId
     * @return
     */
    @GetMapping("/queryList")
    public Result<?> queryAppList(@RequestParam(name = "tenantId") Integer tenantId) {
        // tenantId is required, and a non-numeric value fails parameter binding before this line
        // runs.
        List<JSONObject> appList = lowAppGroupService.queryAppList(tenantId);
        return Result.ok(appList);
    }

    /**
     * 获取用户标星的应用列表
     * @return
     */
    @GetMapping("/allStarAppList")
    public Result<?> listStarApps() {
        // Stars are per user, so the list is looked up by the current user's id.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<JSONObject> starList = lowAppGroupService.queryStarAppList(user.getId());
        return Result.ok(starList);
    }

    @PutMapping("/updateAppStar")
    public Result updateAppStar(@RequestBody LowApp lowApp) {
        // Only starStatus and id are read from the body.
        lowAppGroupService.updateAppStar(lowApp.getStarStatus(), lowApp.getId());
        return Result.OK("编辑成功！");
    }

    @PostMapping(value = "/resetAppOrderNum")
    public Result<?> resetAppOrderNum(@RequestBody JSONObject jsonObject) {
        // The JSON body is passed through unchanged; its expected shape is defined by the service.
        lowAppService.resetAppOrderNum(jsonObject);
        return Result.ok();
    }

    /**
     * 查询应用列表，携带拥有者信息
     * @return
     */
    @GetMapping("/tenantAppList")
    public Result<List<LowAppAndOwnerInfo>> listTenantApps(LowAppAndOwnerInfo lowApp) {
        // The filter object is bound from request parameters and handed to the service, which
        // joins owner details onto each app.
        return Result.ok(lowAppService.getLowAppListWithOwnerInfo(lowApp));
    }

    @PutMapping("/changeOwner")
    public Result<?> changeOwner(@RequestBody LowApp lowApp) {
        // The whole posted record, including the target app's id and the new owner, goes to the
        // service.
        lowAppService.changeOwner(lowApp);
        return Result.ok();
    }

    //------------------数据覆盖----------------------------
    // *) 根据应用创建备份
    @AutoLog(value = "low_app-备份")
    @ApiOperation(value="low_app-备份", notes="low_app-备份")
    @GetMapping(value = "/doBackup")
    public Result backupApp(LowAppBackup lowAppBackup) {
        // As a GET handler, the backup's fields are bound from query parameters.
        lowAppService.backupApp(lowAppBackup);
        return Result.ok("备份成功！");
    }

    // *) 根据应用查询备份列表
    @GetMapping("/backupList")
    public Result<IPage<LowAppBackup>> listBackups(LowAppBackup lowAppBackup,
                                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                                   HttpServletRequest req) {
        // Follows the same QueryGenerator paging pattern as listPage, but over the backup table,
        // so an app field in the URL limits the page to that app's backups.
        QueryWrapper<LowAppBackup> backupQueryWrapper = QueryGenerator.initQueryWrapper(lowAppBackup, req.getParameterMap());
        Page<LowAppBackup> page = new Page<LowAppBackup>(pageNo, pageSize);
        IPage<LowAppBackup> pageList = lowAppBackupService.page(page, backupQueryWrapper);
        return Result.OK(pageList);
    }

    // *) 根据备份数据还原数据
    @PutMapping("/coverByBackup")
    public Result<?> coverByBackup(@RequestBody LowAppBackup lowAppBackup) {
        // Overwrites the app's current data with the contents of the given backup.
        lowAppService.coverByBackup(lowAppBackup);
        return Result.ok("还原成功!");
    }

    // *) 删除备份数据
    @AutoLog(value = "应用备份删除")
    @ApiOperation(value="应用备份删除", notes="应用备份删除")
    @DeleteMapping(value = "/deleteBackup")
    public Result deleteBackup(@RequestParam(name="id") String id) {
        // Backups are deleted through lowAppService, not through lowAppBackupService.
        lowAppService.deleteBackup(id);
        return Result.OK("删除成功！");
    }

}
