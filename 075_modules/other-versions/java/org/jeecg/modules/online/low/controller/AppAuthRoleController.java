/*
 * Serves REST endpoints under /online/lowAppAuth for an app's authorization roles, the users
 * granted to those roles, and the current user's own standing in an app. Most handlers read
 * request data, and sometimes the logged-in Shiro principal, then hand off to the role, role-user
 * or app service and wrap the outcome in Result. Only roleList, exitApp and doManage carry their
 * own logic: roleList merges per-role user counts into the listed roles, and the other two run
 * ordered checks before the service write. The injected services are the only state shared between
 * calls.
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
 * @Description: 应用角色表
 */
@Slf4j
@Tag(name="应用角色表")
@RestController("lowAppAuthRoleController")
@RequestMapping("/online/lowAppAuth")
public class AppAuthRoleController extends JeecgController<LowAppAuthRole, ILowAppAuthRoleService> {
	/**
	 * Role service behind paging, role create, edit, delete and copy, and the permission checks
	 * used by getMyAuth, hasAdminAuth and doManage.
	 */
	@Autowired
	private ILowAppAuthRoleService lowAppAuthRoleService;

    /**
     * Role-user link service; supplies the grouped counts in roleList and performs grant, update,
     * removal and app exit.
     */
    @Autowired
    private ILowAppAuthRoleUserService lowAppAuthRoleUserService;

    /**
     * Loads the stored app record for the owner check in exitApp and the tenant check in doManage.
     */
    @Autowired
    ILowAppService lowAppService;

	/**
	 * 分页列表查询
	 * @param lowAppAuthRole
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@Operation(summary="应用角色表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LowAppAuthRole>> pageAuthRoles(LowAppAuthRole lowAppAuthRole,
									  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									  HttpServletRequest req) {
		// QueryGenerator builds conditions from the bound entity fields together with the raw
		// request parameters; pageNo and pageSize default to 1 and 10.
		QueryWrapper<LowAppAuthRole> queryWrapper = QueryGenerator.initQueryWrapper(lowAppAuthRole, req.getParameterMap());
		Page<LowAppAuthRole> page = new Page<LowAppAuthRole>(pageNo, pageSize);
		IPage<LowAppAuthRole> pageList = lowAppAuthRoleService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

    /**
     * 角色列表查询，countFlag 不为空时附带各角色的授权用户数
     * @param lowAppAuthRole
     * @param req
     * @return
     */
    @GetMapping(value = "/roleList")
    public Result<List<LowAppAuthRole>> roleList(LowAppAuthRole lowAppAuthRole,HttpServletRequest req) {
        // Same filtering as the paged list, but every matching role is returned without paging.
        QueryWrapper<LowAppAuthRole> queryWrapper = QueryGenerator.initQueryWrapper(lowAppAuthRole, req.getParameterMap());
        List<LowAppAuthRole> roleList = lowAppAuthRoleService.list(queryWrapper);
        String countFlag = req.getParameter("countFlag");
        // Counts are attached only when a non-empty countFlag parameter is sent; otherwise each
        // role keeps whatever count it was loaded with.
        if(oConvertUtils.isNotEmpty(countFlag)){
            // The app id comes from the request through TokenUtils, not from the bound role
            // fields, so counts are scoped to that app alone.
            String lowAppId = TokenUtils.getLowAppIdByRequest(req);
            log.info("应用ID={}",lowAppId);
            // Selects the role id and the entity's count column grouped by role id, giving at most
            // one row per role that has users in this app.
            LambdaQueryWrapper<LowAppAuthRoleUser> query2 = new LambdaQueryWrapper<LowAppAuthRoleUser>()
                    .select(LowAppAuthRoleUser::getAuthRoleId, LowAppAuthRoleUser::getCount)
                    .eq(LowAppAuthRoleUser::getAppId, lowAppId)
                    .groupBy(LowAppAuthRoleUser::getAuthRoleId);
            List<LowAppAuthRoleUser> roleUserCountList = lowAppAuthRoleUserService.list(query2);
            // Each role is matched against the count rows, so the work is roles times rows; a role
            // with no row keeps its count, e.g. roles A and B with only row {A: 3} give A.count =
            // 3 and leave B unchanged.
            for(LowAppAuthRole role : roleList){

                for (LowAppAuthRoleUser roleUser: roleUserCountList) {
                    // Rows without a role id are skipped, and the inner loop stops at the first
                    // match because grouping yields one row per role.
                    if(oConvertUtils.isNotEmpty(roleUser.getAuthRoleId()) && roleUser.getAuthRoleId().equals(role.getId())){
                        role.setCount(roleUser.getCount());
                        break;
                    }
                }

            }
        }

        return Result.OK(roleList);
    }




    /**
     * 角色授权用户分页查询
     * @return
     */
    @GetMapping(value = "/authRoleUserList")
    public Result<IPage<AppAuthRoleUser>> authRoleUserList(AppAuthRoleUser appAuthRoleUser) {
        // Order column and order type pass through SqlInjectionUtil before the service uses them
        // in its query; a null argument skips this step.
        if (appAuthRoleUser != null) {
            appAuthRoleUser.setOrderColumn(
                    SqlInjectionUtil.getSqlInjectField(appAuthRoleUser.getOrderColumn()));
            appAuthRoleUser.setOrderType(SqlInjectionUtil.getSqlInjectOrderType(
                    appAuthRoleUser.getOrderType()));
        }
        List<AppAuthRoleUser> pageList = lowAppAuthRoleService.selectAuthRoleUserList(appAuthRoleUser);
        // The service returns a plain list, which is placed into a new Page with only its records
        // set, so total, size and current keep the Page defaults instead of describing the result.
        IPage<AppAuthRoleUser> page = new Page<>();
        page.setRecords(pageList);
        return Result.OK(page);
    }

    /**
     * 角色授权用户添加，排除用户
     * @return
     */
    @PostMapping(value = "/authRoleUser")
    public Result<?> saveAuthRoleUser(@RequestBody RoleUserRemoveModel model) {
        // The success message is fixed and does not report how many users were saved.
        lowAppAuthRoleUserService.saveAuthRoleUser(model);
        return Result.ok("保存成功!");
    }

    /**
     * 角色授权用户更新
     * @return
     */
    @PutMapping(value = "/authRoleUser")
    public Result<?> updateAuthRoleUser(@RequestBody RoleUserUpdateModel model) {
        lowAppAuthRoleUserService.updateAuthRoleUser(model);
        return Result.ok("操作成功!");
    }

    /**
     * 角色授权用户批量删除
     * @return
     */
    @DeleteMapping(value = "/authRoleUser")
    public Result<?> removeAuthRoleUser(@RequestBody RoleUserRemoveModel model) {
        lowAppAuthRoleUserService.removeAuthRoleUser(model);
        return Result.ok("操作成功!");
    }

    /**
     * 查询权限角色信息
     * @param id
     * @return
     */
    @GetMapping(value = "/authRoleInfo")
    public Result<AppAuthRoleInfo> getAuthRoleInfo(@RequestParam(name = "id", required = true) String id) {
        AppAuthRoleInfo info = lowAppAuthRoleService.queryRoleInfo(id);
        return Result.OK(info);
    }

   /**
    *  新增权限角色
    * @param appAuthRoleInfo
    * @return
     */
    @PostMapping(value = "/authRoleInfo")
    public Result<?> addAuthRole(@RequestBody AppAuthRoleInfo appAuthRoleInfo) {
        // The new role id is returned in the result field so the client can refer to the created
        // role.
        String roleId =  lowAppAuthRoleService.createAuthRole(appAuthRoleInfo);
      Result result =  Result.ok("保存成功！");
      result.setResult(roleId);
      return result;
    }

    /**
     * 编辑权限角色
     * @param appAuthRoleInfo
     * @return
     */
    @PutMapping(value = "/authRoleInfo")
    public Result<?> updateAuthRoleInfo(@RequestBody AppAuthRoleInfo appAuthRoleInfo) {
        lowAppAuthRoleService.updateAuthRole(appAuthRoleInfo);
        return Result.ok("编辑成功！");
    }

    /**
     * 删除权限角色
     * @param id
     * @return
     */
    @DeleteMapping(value = "/authRoleInfo")
    public Result<?> deleteAuthRole(@RequestParam(name = "id", required = true) String id) {
        lowAppAuthRoleService.deleteAuthRole(id);
        return Result.ok("删除成功！");
    }

    /**
     * 当前用户退出应用
     * @param appId
     * @return
     */
    @DeleteMapping(value = "/outOfApp")
    public Result<?> exitApp(@RequestParam(name = "appId") String appId) {
        // The acting user is taken from the Shiro subject, not from a request parameter.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LowApp lowApp = lowAppService.getById(appId);
        String ownerId = lowApp.getOwnerId();
        // An app's owner may not leave it; ownership is decided by comparing the owner id with the
        // current user id.
        if(ownerId != null &&  ownerId.equals(user.getId())){
            return Result.error("不能退出自己的应用！");
        }

        List<AuthUserApp> list =  lowAppAuthRoleUserService.selectDepartUserAppList(user.getId(), appId);
        // If selectDepartUserAppList returns any rows for this user and app, nothing is removed
        // and success is false; only the first row's type is sent back in the result field.
        if(list != null && list.size()>0){
            Result res = new Result();
            String type = list.get(0).getType();
            res.setSuccess(false);
            res.setResult(type);
            return res;
        }

        // Reached only after both the owner check and the row check pass.
        lowAppAuthRoleUserService.outOfApp(user.getId(),appId);
        return Result.ok("操作成功！");
    }
    /**
     * 复制角色
     * @return
     */
    @PostMapping(value = "/copyAuthRole")
    public Result<?> copyAuthRole(@RequestBody AppAuthRoleInfo appAuthRoleInfo) {
        // Only the source role id and the new name are read from the body; any other fields it
        // carries are ignored.
        String roleId = lowAppAuthRoleService.copyAuthRole(appAuthRoleInfo.getId(),appAuthRoleInfo.getName());
        Result result =  Result.ok("复制成功！");
        result.setResult(roleId);
        return result;
    }

    /**
     * 查询当前用户在应用表单上的权限
     * @param appId
     * @param formCode
     * @return
     */
    @GetMapping(value = "/getMyAuth")
    public Result<LowAppFormAuthModel> getMyAuth(@RequestParam(name = "appId") String appId,@RequestParam(name = "formCode") String formCode) {
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Form permissions are resolved from the current user id, the app id and the form code
        // together.
        LowAppFormAuthModel  mode = lowAppAuthRoleService.getFormAuth(user.getId() ,appId,formCode);
        return Result.OK(mode);
    }

    /**
     * 判断是否有应用管理员权限
     * @param appId
     * @return
     */
    @GetMapping(value = "/hasAdminAuth")
    public Result<?> hasAdminAuth(@RequestParam(name = "appId") String appId) {
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        boolean flag = lowAppAuthRoleService.hasAdminAuth(user.getId(),appId);
        // The boolean from the service becomes either an empty OK result or an error message.
        if(flag){
            return Result.ok();
        }else {
            return Result.error("无权限");
        }
    }


    /**
     * 具有租户管理员权限的当前用户加入应用管理员角色
     * @param lowApp
     * @return
     */
    @PutMapping(value = "/doManage")
    public Result<?> doManage(@RequestBody LowApp lowApp){
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId  =  sysUser.getId();
        String appId = lowApp.getId();
        // Checks run in a fixed order: already admin, app exists, tenant admin right, then the
        // write; an existing admin is rejected before the app is even loaded.
        boolean flag  = lowAppAuthRoleService.hasAdminAuth(userId,appId);
        if(flag){
            return Result.error("您已经是该应用的管理员角色");
        }
        // Only the id is used from the body; the app is reloaded so that the tenant id comes from
        // the stored record and not from the client.
        LowApp storedApp = lowAppService.getById(appId);
        if(storedApp == null){
            return Result.error("应用不存在!");
        }
        Integer tenantId =   storedApp.getTenantId();
        // hasPackAuth decides, from the stored tenant id and the user id, whether the user may
        // take admin on this app.
        boolean flag2  = lowAppAuthRoleService.hasPackAuth(tenantId,userId);
        if(!flag2){
            return Result.error("您没有租户管理员权限，无法执行该操作!");
        }

        // The whole LoginUser is passed, not just its id, when the user is added to the app's
        // admin role.
        lowAppAuthRoleService.addUser2AdminRole(sysUser,appId);
        return Result.ok("操作成功!");
    }


}
