/*
 * Serves the REST endpoints under /desform/auth that read, add, change and delete a form's
 * permission records (DesignFormAuth), keyed by form code and often by authComKey and permission
 * type. Most handlers either build a MyBatis-Plus query wrapper themselves or pass their
 * parameters straight to IDesignFormAuthService, then wrap the outcome in a Result. The role,
 * department and user listings differ only in the scope column name they hand to the service.
 * Exceptions thrown from any handler here are turned into error Results by handleException instead
 * of escaping as raw errors.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesignFormAuthUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 表单设计器字段权限表
 */
@Slf4j
@Tag(name = "表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
public class DesignFormAuthController {

    /**
     * Holds nearly all persistence and permission logic; the handlers mostly route their
     * parameters to it.
     */
    @Autowired
    private IDesignFormAuthService designFormAuthService;

    @Autowired
    private IDesignFormService designFormService;

    /**
     * The caught exception is rethrown only to sort it by type. A JeecgBootException yields an
     * error Result carrying its message alone, while any other exception has its stack trace
     * printed first. Either way the client receives an error Result rather than a raw failure.
     */
    @ExceptionHandler(Exception.class)
    public Result<?> handleException(Exception e) {
        try {
            throw e;
        } catch (JeecgBootException jeecgBootException) {
            return Result.error(jeecgBootException.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
            return Result.error(exception.getMessage());
        }
    }

    /**
     * 分页列表查询
     *
     * @param designFormAuth
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping(value = "/list")
    public Result<IPage<DesignFormAuth>> listAuths(DesignFormAuth designFormAuth,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
        Result<IPage<DesignFormAuth>> result = new Result<IPage<DesignFormAuth>>();
        // QueryGenerator builds the filter from the fields bound onto the entity together with all
        // request parameters. pageNo and pageSize default to 1 and 10.
        QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
        Page<DesignFormAuth> page = new Page<DesignFormAuth>(pageNo, pageSize);
        IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    @GetMapping(value = "/queryUserByToken")
    public Result<?> queryUserByToken(@RequestParam(name = "token") String token) {
        // Reads the username from the given JWT and then answers exactly as queryUser does for
        // that name.
        String username = JwtUtil.getUsername(token);
        return queryUser(username);
    }

    @GetMapping(value = "/queryUser/{username}")
    public Result<?> queryUser(@PathVariable("username") String username) {
        return Result.ok(designFormAuthService.getUserInfoByUsername(username));
    }

    /**
     * 根据表单编码查询权限，传入流程任务id时按任务查询
     *
     * @param desformCode    表单编码
     * @param permissionType 权限类型
     * @param taskId         流程任务id
     * @return
     */
    @GetMapping(value = "/query/{code}")
    public Result<?> queryAuthByCode(@PathVariable("code") String desformCode,
                                     @RequestParam(name = "permissionType", required = false) String permissionType,
                                     @RequestParam(name = "taskId", required = false) String taskId,
                                     @RequestParam(name = "group", required = false, defaultValue = "false") Boolean group,
                                     @RequestParam(name = "onlyEnabled", required = false, defaultValue = "true") Boolean onlyEnabled) {
        // A taskId takes precedence: when present, group, permissionType and onlyEnabled are
        // ignored and the rights come from the task. Without it, group=true asks for merged
        // rights. Otherwise the plain list is filtered by permissionType and, by default, to
        // enabled rows only.
        if (StringUtils.isEmpty(taskId)) {
            if (group) {
                // 可合并权限
                return Result.ok(designFormAuthService.queryByCodeMerge(desformCode));
            } else {
                return Result.ok(designFormAuthService.queryByCode(desformCode, permissionType, false, onlyEnabled));
            }
        } else {
            return Result.ok(designFormAuthService.queryByTaskId(desformCode, taskId));
        }
    }

    /**
     * 根据表单编码和公共唯一字段key查询权限
     *
     * @param desformCode 表单编码
     * @param authComKey 权限唯一id
     * @return
     */
    @GetMapping(value = "/query/{desformCode}/{authComKey}")
    public Result<?> queryAuthByComKey(@PathVariable("desformCode") String desformCode,
                                       @PathVariable("authComKey") String authComKey) {
        // Looks up the rights of one form by the shared authComKey, both taken from the path.
        return Result.ok(designFormAuthService.queryByCodeAndAuthComKey(desformCode, authComKey));
    }

    @PostMapping(value = "/updateBatch")
    public Result<?> updateAuthBatch(@RequestBody List<DesignFormAuth> auths) {
        // An empty list changes nothing yet still reports success. The temporary-auth cleanup runs
        // after the update and uses only the first item's desformCode, so one batch is expected to
        // hold rows of a single form.
        if (!auths.isEmpty()) {
            // 字段权限编辑
            designFormAuthService.updateBatch(auths);
            // 清理该表单的临时权限
            designFormAuthService.deleteTempAuth(auths.get(0).getDesformCode());
        }
        return Result.ok("更新成功");
    }

    /**
     * 根据表单编码和权限唯一id删除字段权限
     *
     * @param auth
     * @return
     */
    @DeleteMapping(value = "/deleteByComKey")
    public Result<?> deleteByComKey(@RequestBody DesignFormAuth auth) {
        // Deletes every row matching both desformCode and authComKey, which can be more than one
        // row.
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        queryWrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
        // Both branches return an ok Result; only the message tells a deletion from no match.
        if (designFormAuthService.remove(queryWrapper)) {
            return Result.ok("删除成功!");
        } else {
            return Result.ok("条件不匹配");
        }
    }

    /**
     * 添加新的权限，需要传递各属性值
     *
     * @param auth
     * @return
     */
    @PostMapping(value = "/addAuth")
    public Result<?> addAuth(@RequestBody DesignFormAuth auth) {
        // Success and failure both come back as ok Results, so a client has to read the message to
        // tell them apart.
        if (designFormAuthService.initialAuthInfo(auth)) {
            return Result.ok("添加成功！");
        }
        return Result.ok("添加失败！");
    }

    @PostMapping(value = "/addAuthBatch")
    public Result<?> addAuthBatch(@RequestBody List<DesignFormAuth> authList) {
        // Null or empty lists are rejected before the service is called.
        if (CollectionUtils.isEmpty(authList)) {
            return Result.error("请传入权限数据！");
        }
        designFormAuthService.initialAuthInfoBatch(authList);
        return Result.ok("批量添加成功！");
    }

    /**
     * 编辑
     *
     * @param designFormAuth
     * @return
     */
    @PutMapping(value = "/edit")
    public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth designFormAuth) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // The row is loaded first only to confirm the id exists; updateById then writes the body
        // as sent.
        DesignFormAuth designFormAuthEntity = designFormAuthService.getById(designFormAuth.getId());
        if (designFormAuthEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = designFormAuthService.updateById(designFormAuth);
            //TODO 返回false说明什么？
            if (ok) {
                result.success("修改成功!");
            }
        }

        return result;
    }

    /**
     * 修改字段权限状态，匹配条数少于3时补充一条权限记录
     *
     * @param designFormAuth
     * @return
     */
    @PutMapping(value = "/updateFieldStatus")
    public Result<DesignFormAuth> updateFieldStatus(@RequestBody DesignFormAuth designFormAuth) {
        // Matches the field-type rows of one form that share the given authComKey. The update
        // entity carries only status, so only that column is written on the matched rows.
        LambdaQueryWrapper<DesignFormAuth> updateWrapper = new LambdaQueryWrapper<>();
        updateWrapper.eq(DesignFormAuth::getDesformCode, designFormAuth.getDesformCode());
        updateWrapper.eq(DesignFormAuth::getAuthComKey, designFormAuth.getAuthComKey());
        updateWrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.FIELD.getValue());
        DesignFormAuth updateEntity = new DesignFormAuth();
        updateEntity.setStatus(designFormAuth.getStatus());;
        int count = designFormAuthService.getBaseMapper().update(updateEntity, updateWrapper);
        // count is the number of rows updated; zero means no matching field rule.
        if (count <= 0) {
            return Result.error("修改失败!");
        } else if(count < 3) {
            IPage<DesignFormAuth> pageList = designFormAuthService.page(new Page(1, 1), updateWrapper);
            DesignFormAuth auth1 = new DesignFormAuth();
            BeanUtils.copyProperties(pageList.getRecords().get(0), auth1);
            auth1.setId(null);
            auth1.setAuthType("3");
            auth1.setAuthScopeUsersVal(null);
            auth1.setAuthScopeRolesVal(null);
            auth1.setAuthScopeDepartsVal(null);
            auth1.setAuthScopeIsAll("N");
            designFormAuthService.save(auth1);
        }
        return Result.OK();
    }

    /**
     * 批量编辑字段权限属性
     *
     * @param authList 字段权限集合
     * @return
     */
    @PutMapping(value = "/saveOrUpdateBatch")
    public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> authList) {
        // authList 可能是修改或添加
        boolean ok = designFormAuthService.saveOrUpdateBatch(authList);
        // saveOrUpdateBatch chooses insert or update for each row. A false result is still
        // returned as an ok Result, with a failure message.
        if (ok) {
            return Result.ok("修改成功!");
        } else {
            return Result.ok("修改失败!");
        }
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Any exception from the service becomes an error Result. A removal that matches no row
        // reaches the success message.
        try {
            designFormAuthService.removeById(id);
        } catch (Exception e) {
            log.error("删除失败", e.getMessage());
            return Result.error("删除失败!");
        }
        return Result.ok("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @DeleteMapping(value = "/deleteBatch")
    public Result<DesignFormAuth> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // Null, empty or whitespace-only ids give an error. Otherwise the string is split on
        // commas, so "a,b" deletes ids a and b.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            this.designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 批量删除
     *
     * @param desformCode
     * @param authComKeys
     * @return
     */
    @DeleteMapping(value = "/deleteBatchByAuthComKey")
    public Result deleteBatchByAuthComKey(@RequestParam(name = "desformCode") String desformCode,
                                          @RequestParam(name = "authComKeys") String authComKeys) {
        // authComKeys is split on commas, and removal is limited to the given form. Success is
        // reported whether or not any row matched.
        if (oConvertUtils.isEmpty(authComKeys)) {
            return Result.error("authComKeys 不能为空！");
        } else {
            LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
            queryWrapper.in(DesignFormAuth::getAuthComKey, Arrays.asList(authComKeys.split(",")));
            this.designFormAuthService.remove(queryWrapper);
            return Result.ok("删除成功!");
        }
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/queryById")
    public Result<DesignFormAuth> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // A missing id yields a 500 error Result rather than an empty success.
        DesignFormAuth designFormAuth = designFormAuthService.getById(id);
        if (designFormAuth == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(designFormAuth);
            result.setSuccess(true);
        }
        return result;
    }


    /**
     * 通过角色编码查找权限配置信息
     *
     * @param designFormAuth
     * @param roleCode       角色编码
     * @param permissionType 权限类型
     * @param desformCode    表单编码
     * @param request
     * @return
     */
    @GetMapping(value = "/roleList/{roleCode}/{permissionType}/{desformCode}")
    public Result<?> listByRole(DesignFormAuth designFormAuth,
                                @PathVariable("roleCode") String roleCode,
                                @PathVariable("permissionType") String permissionType,
                                @PathVariable("desformCode") String desformCode, HttpServletRequest request) {
        // Each of the three scope listings passes the database column that holds that scope's
        // values. The service does the filtering, paging and result building with it.
        final String roleAuthCol = "auth_scope_roles_val";
        return designFormAuthService.buildResultByPermissionType(roleAuthCol, roleCode, designFormAuth, permissionType, desformCode, request);
    }

    /**
     * 通过部门id查找权限配置信息
     *
     * @param designFormAuth
     * @param departId       部门id
     * @param permissionType 权限类型
     * @param desformCode
     * @param request
     * @return
     */
    @GetMapping(value = "/departList/{departId}/{permissionType}/{desformCode}")
    public Result<?> listByDepart(DesignFormAuth designFormAuth,
                                  @PathVariable("departId") String departId,
                                  @PathVariable("permissionType") String permissionType,
                                  @PathVariable("desformCode") String desformCode, HttpServletRequest request) {
        final String departCol = "auth_scope_departs_val";
        return designFormAuthService.buildResultByPermissionType(departCol, departId, designFormAuth, permissionType, desformCode, request);
    }

    /**
     * 通过用户名查找权限配置信息
     *
     * @param designFormAuth
     * @param username       用户名
     * @param permissionType 权限类型
     * @param desformCode
     * @param request
     * @return
     */
    @GetMapping(value = "/userList/{username}/{permissionType}/{desformCode}")
    public Result<?> listByUser(DesignFormAuth designFormAuth,
                                @PathVariable("username") String username,
                                @PathVariable("permissionType") String permissionType,
                                @PathVariable("desformCode") String desformCode, HttpServletRequest request) {
        final String userCol = "auth_scope_users_val";
        return designFormAuthService.buildResultByPermissionType(userCol, username, designFormAuth, permissionType, desformCode, request);
    }

    @GetMapping(value = "/list/{permissionType}/{desformCode}")
    public Result listByPermissionType(DesignFormAuth designFormAuth,
                                       @PathVariable("permissionType") String permissionType,
                                       @PathVariable("desformCode") String desformCode,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest req) {
        // An unknown permissionType yields an error Result before any query runs.
        PermissionTypeEnum perType = PermissionTypeEnum.getByValue(permissionType);
        if (perType != null) {
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
            queryWrapper.eq("permission_type", permissionType);
            queryWrapper.eq("desform_code", desformCode);
            // For button types the page number is set to -1 before calling pageList.
            if (perType == PermissionTypeEnum.BUTTON) {
                // 查询所有的button按钮
                pageNo = -1;
            }
            IPage<DesignFormAuth> pageList = designFormAuthService
                    .pageList(pageNo, pageSize, queryWrapper);
            // Without an authField filter, button results are replaced by the default button list
            // merged with the stored rows. The total is reset to the merged size, so it counts the
            // merged list, not the stored rows.
            if (perType == PermissionTypeEnum.BUTTON && StringUtils.isBlank(designFormAuth.getAuthField())) {
                List<DesignFormAuth> allDbList = pageList.getRecords();
                List<DesignFormAuth> allButtonList = DesignFormAuthUtil.getNewButtonList();
                List<DesignFormAuth> assignButtonList = DesignFormAuthUtil.mergeAuths(allButtonList, allDbList);
                pageList.setRecords(assignButtonList);
                pageList.setTotal(assignButtonList.size());
            }
            return Result.ok(pageList);
        } else {
            return Result.error("不识别的permissionType值");
        }
    }

    /**
     * 按权限类型添加权限
     *
     * @param auth
     * @param permissionType
     * @return
     */
    @PostMapping(value = "/addAuth/{permissionType}")
    public Result addAuthByPermissionType(@RequestBody DesignFormAuth auth,
                                          @PathVariable("permissionType") String permissionType) {
        // As with addAuth, a failed add still comes back as an ok Result that differs only in its
        // message.
        if (designFormAuthService.addAuthByPermissionType(auth, permissionType)) {
            return Result.ok("添加成功！");
        }
        return Result.ok("添加失败！");
    }

    /**
     * 按权限类型修改权限
     *
     * @param auth
     * @param permissionType
     * @return
     */
    @PutMapping(value = "/edit/{permissionType}")
    public Result editAuthByPermissionType(@RequestBody DesignFormAuth auth,
                                           @PathVariable("permissionType") String permissionType) {
        // A failed edit also comes back as an ok Result, told apart only by its message.
        if (designFormAuthService.editAuthByPermissionType(auth, permissionType)) {
            return Result.ok("修改成功！");
        }
        return Result.ok("修改失败！");
    }

    /**
     * 清理异常数据
     *
     * @param desformCode 表单编码
     * @return 清理结果
     */
    @PostMapping(value = "/cleanAuthData/{desformCode}")
    public Result<?> cleanAuthData(@PathVariable("desformCode") String desformCode) {
        // removed is the number of records the service cleaned; zero gets its own message.
        int removed = designFormAuthService.cleanAuthData(desformCode);
        if (removed == 0) {
            return Result.OK("没有需要清理的字段");
        } else {
            return Result.OK(String.format("清理完成，已清理 %s 个异常字段", removed));
        }
    }
}
