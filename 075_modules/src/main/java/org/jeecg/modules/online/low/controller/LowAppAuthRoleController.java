/*
 * REST endpoints under /online/lowAppAuth for app roles and their members. They list roles with
 * optional member counts, add, update and remove role users, create, copy, edit and delete roles,
 * and check or grant a user's admin rights on an app. Each handler is a thin layer over
 * ILowAppAuthRoleService, ILowAppAuthRoleUserService and ILowAppService and wraps their results in
 * Result. Handlers that act for the caller take the user from the Shiro subject's principal rather
 * than from the request.
 */
package org.jeecg.modules.online.low.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleUserService;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.jeecg.modules.online.low.vo.AppAuthRoleInfo;
import org.jeecg.modules.online.low.vo.AppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AuthUserApp;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;
import org.jeecg.modules.online.low.vo.RoleUserRemoveModel;
import org.jeecg.modules.online.low.vo.RoleUserUpdateModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 应用角色表 前端控制器
 * </p>
 *
 */
@Slf4j
@RestController("lowAppAuthRoleController")
@RequestMapping("/online/lowAppAuth")
@Tag(name = "应用角色表")
public class LowAppAuthRoleController extends JeecgController<LowAppAuthRole, ILowAppAuthRoleService> {

    @Autowired
    private ILowAppAuthRoleService lowAppAuthRoleService;
    @Autowired
    private ILowAppAuthRoleUserService lowAppAuthRoleUserService;

    /**
     * Package-private field, used to load an app by id for the owner and tenant checks.
     */
    @Autowired
    ILowAppService lowAppService;

    /**
	 * 分页列表查询
	 *
	 * @param lowAppAuthRole
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
    @Operation(summary = "应用角色表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<LowAppAuthRole>> pageAuthRoles(LowAppAuthRole lowAppAuthRole,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            HttpServletRequest req) {
        // Filters are built from the bound entity's fields together with the raw request parameter
        // map.
        QueryWrapper<LowAppAuthRole> queryWrapper = QueryGenerator.initQueryWrapper(lowAppAuthRole,
                req.getParameterMap());
        Page<LowAppAuthRole> page = new Page<LowAppAuthRole>(pageNo, pageSize);
        IPage<LowAppAuthRole> pageList = lowAppAuthRoleService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @GetMapping(value = "/roleList")
    public Result<List<LowAppAuthRole>> listRolesWithCount(LowAppAuthRole lowAppAuthRole,
            HttpServletRequest req) {
        QueryWrapper<LowAppAuthRole> queryWrapper = QueryGenerator.initQueryWrapper(lowAppAuthRole,
                req.getParameterMap());
        List<LowAppAuthRole> roleList = lowAppAuthRoleService.list(queryWrapper);
        // Counts are filled only when the request carries a non-empty countFlag parameter.
        if (oConvertUtils
                .isNotEmpty(req.getParameter("countFlag"))) {
            // The app id comes from the request through TokenUtils, not from the role filter, so
            // the counts are scoped to that app.
            String lowAppId = TokenUtils.getLowAppIdByRequest(req);
            log.info("应用ID={}", lowAppId);
            LambdaQueryWrapper<LowAppAuthRoleUser> countQuery = new LambdaQueryWrapper<>();
            // Selects the role id and count columns for this app, grouped by role id, so there is
            // one row per role.
            countQuery.select(LowAppAuthRoleUser::getAuthRoleId, LowAppAuthRoleUser::getCount)
                    .eq(LowAppAuthRoleUser::getAppId, lowAppId).groupBy(LowAppAuthRoleUser::getAuthRoleId);
            List<LowAppAuthRoleUser> countList = lowAppAuthRoleUserService.list(countQuery);
            // A nested scan pairs each role with its grouped row; roles with no row keep their
            // count unset, and the first matching row wins.
            for (LowAppAuthRole role : roleList) {
                for (LowAppAuthRoleUser count : countList) {
                    if (oConvertUtils.isNotEmpty(count.getAuthRoleId())
                            && count.getAuthRoleId().equals(role.getId())) {
                        role.setCount(count.getCount());
                        break;
                    }
                }
            }
        }
        return Result.OK(roleList);
    }

    @GetMapping(value = "/authRoleUserList")
    public Result<IPage<AppAuthRoleUser>> listAuthRoleUsers(AppAuthRoleUser query) {
        if (query != null) {
            // The order column and direction pass through SqlInjectionUtil before the service
            // builds its query.
            query.setOrderColumn(SqlInjectionUtil.getSqlInjectField(query.getOrderColumn()));
            query.setOrderType(SqlInjectionUtil.getSqlInjectOrderType(query.getOrderType()));
        }
        List<AppAuthRoleUser> roleUsers = lowAppAuthRoleService.selectAuthRoleUserList(query);
        // Only the records are set, so the page carries the service's full list with default
        // paging fields.
        IPage<AppAuthRoleUser> ipage = new com.baomidou.mybatisplus.extension.plugins.pagination.Page<>();
        ipage.setRecords(roleUsers);
        return Result.OK(ipage);
    }

    @PostMapping(value = "/authRoleUser")
    public Result<?> addAuthRoleUser(@RequestBody RoleUserRemoveModel model) {
        // 保存用户角色
        lowAppAuthRoleUserService.saveAuthRoleUser(model);
        return Result.ok("保存成功!");
    }

    @PutMapping(value = "/authRoleUser")
    public Result<?> updateAuthRoleUsers(@RequestBody RoleUserUpdateModel model) {
        // 更新用户角色
        lowAppAuthRoleUserService.updateAuthRoleUser(model);
        return Result.ok("操作成功!");
    }

    @DeleteMapping("/authRoleUser")
    public Result<?> deleteAuthRoleUser(@RequestBody RoleUserRemoveModel model) {
        // 移除用户角色
        lowAppAuthRoleUserService.removeAuthRoleUser(model);
        return Result.ok("操作成功!");
    }

    @GetMapping("/authRoleInfo")
    public Result<AppAuthRoleInfo> getAuthRoleInfo(@RequestParam(name = "id", required = true) String roleId) {
        AppAuthRoleInfo roleInfo = lowAppAuthRoleService.queryRoleInfo(roleId);
        return Result.OK(roleInfo);
    }

    @PostMapping("/authRoleInfo")
    public Result<?> createAuthRole(@RequestBody AppAuthRoleInfo roleInfo) {
        String roleId = lowAppAuthRoleService.createAuthRole(roleInfo);
        Result<Object> res = Result.ok("保存成功！");
        // The new role id goes in the result body alongside the message.
        res.setResult(roleId);
        return res;
    }

    @PutMapping("/authRoleInfo")
    public Result<?> updateAuthRole(@RequestBody AppAuthRoleInfo roleInfo) {
        // 保存角色信息
        lowAppAuthRoleService.updateAuthRole(roleInfo);
        return Result.ok("编辑成功！");
    }

    @DeleteMapping("/authRoleInfo")
    public Result<?> deleteAuthRole(@RequestParam(name = "id", required = true) String roleId) {
        lowAppAuthRoleService.deleteAuthRole(roleId);
        return Result.ok("删除成功！");
    }

    @DeleteMapping("/outOfApp")
    public Result<?> quitApp(@RequestParam(name = "appId") String appId) {
        // The acting user is taken from the session principal, not from the request.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LowApp lowApp = lowAppService.getById(appId);
        String ownerId = lowApp.getOwnerId();
        // The app's owner is refused; a null ownerId lets the caller through to the next check.
        if (ownerId != null && ownerId.equals(loginUser.getId())) {
            return Result.error("不能退出自己的应用！");
        }
        //判断用户个人应用是否存在在该部门下,如果存在则不能退出该部门应用
        List<AuthUserApp> authApps = lowAppAuthRoleUserService.selectDepartUserAppList(loginUser.getId(), appId);
        // If the service returns any entries, the call fails with no message, and the result holds
        // the type of the first entry, which the comment above treats as a department name.
        if (authApps != null && authApps.size() > 0) {
            Result result = new Result();
            String departName = authApps.get(0).getType();
            result.setSuccess(false);
            result.setResult(departName);
            return result;
        }
        // Reached only after both the owner check and the department check pass.
        lowAppAuthRoleUserService.outOfApp(loginUser.getId(), appId);
        return Result.ok("操作成功！");
    }

    @PostMapping("/copyAuthRole")
    public Result<?> copyAuthRole(@RequestBody AppAuthRoleInfo roleInfo) {
        // Only the id and name are read from the body; the id the service returns goes into the
        // result.
        String roleId = lowAppAuthRoleService.copyAuthRole(roleInfo.getId(), roleInfo.getName());
        Result<Object> res = Result.ok("复制成功！");
        res.setResult(roleId);
        return res;
    }

    @GetMapping(value = "/getMyAuth")
    public Result<LowAppFormAuthModel> getMyFormAuth(
            @RequestParam(name = "appId") String appId,
            @RequestParam(name = "formCode") String formCode) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Permissions are worked out for the session user on the given form code within the app.
        LowAppFormAuthModel authModel = lowAppAuthRoleService.getFormAuth(loginUser.getId(), appId, formCode);
        return Result.OK(authModel);
    }

    @GetMapping(value = "/hasAdminAuth")
    public Result<?> hasAdminAuth(@RequestParam(name = "appId") String appId) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        boolean isAdmin = lowAppAuthRoleService.hasAdminAuth(loginUser.getId(), appId);
        // Success carries no body; a user without admin rights gets an error result.
        if (isAdmin) {
            return Result.ok();
        }
        return Result.error("无权限");
    }

    @PutMapping(value = "/doManage")
    public Result<?> manageApp(@RequestBody LowApp lowApp) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        String userId = loginUser.getId();
        String appId = lowApp.getId();

        // 1.校验是否已是应用管理员
        if (lowAppAuthRoleService.hasAdminAuth(userId, appId)) {
            return Result.error("您已经是该应用的管理员角色");
        }
        // 2.加入管理员
        // 校验当前操作人是否是当前租户的管理人员
        LowApp storedApp = lowAppService.getById(appId);
        // A missing app stops here, before tenantId is read.
        if (storedApp == null) {
            return Result.error("应用不存在!");
        }
        Integer tenantId = storedApp.getTenantId();
        // The user is added to the admin role only if hasPackAuth holds for the app's tenant; the
        // whole login user is passed to the service, not just the id.
        if (lowAppAuthRoleService.hasPackAuth(tenantId, userId)) {
            lowAppAuthRoleService.addUser2AdminRole(loginUser, appId);
        } else {
            return Result.error("您没有租户管理员权限，无法执行该操作!");
        }

        return Result.ok("操作成功!");
    }
}
