/*
 * Exposes REST endpoints under /desform/auth for the field, data and button permission records of
 * designed forms. Each record is a DesignFormAuth row. Almost every method turns request input
 * into a MyBatis-Plus query wrapper or entity and hands it to IDesignFormAuthService, then wraps
 * the outcome in a Result. The controller keeps no state of its own beyond the injected services.
 * Any exception that escapes a handler reaches handleException, which returns it as an error
 * Result carrying the exception message.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformAuthUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@Api(tags = "表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
public class DesignFormAuthController {

    private static final Logger log = LoggerFactory.getLogger(DesignFormAuthController.class);

    @Autowired
    private IDesignFormAuthService designFormAuthService;
    @Autowired
    private IDesignFormService designFormService;

    /**
     * 统一异常处理，返回错误信息
     */
    @ExceptionHandler(Exception.class)
    public Result<?> handleException(Exception exception) {
        // Rethrowing the caught exception lets the catch clauses below dispatch on its runtime
        // type.
        try {
            throw exception;
        } catch (JeecgBootException e) {
            // A business exception carries a message meant for the caller, so only that message is
            // returned, with no stack trace printed.
            return Result.error(e.getMessage());
        } catch (Exception e) {
            // Any other exception is printed to stderr before its message is returned. That
            // message may be null for exceptions created without one.
            e.printStackTrace();
            return Result.error(e.getMessage());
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
    @GetMapping("/list")
    public Result<IPage<DesignFormAuth>> queryPageList(DesignFormAuth designFormAuth,
                                                       @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                       @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                                       HttpServletRequest req) {
        Result<IPage<DesignFormAuth>> result = new Result<IPage<DesignFormAuth>>();
        // QueryGenerator builds the filter conditions from the bound entity and the raw request
        // parameter map.
        QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
        // With the defaults of 1 and 10, a call with no paging parameters returns the first ten
        // rows.
        Page<DesignFormAuth> page = new Page<DesignFormAuth>(pageNo, pageSize);
        IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 通过token获取用户信息
     *
     */
    @GetMapping("/queryUserByToken")
    public Result<?> queryUserByToken(@RequestParam(name = "token") String token) {
        // The username taken from the token is passed to queryUser, so both user endpoints answer
        // with the same user-info shape.
        String username = JwtUtil.getUsername(token);
        return this.queryUser(username);
    }

    /**
     * 根据用户名获取用户信息
     *
     */
    @GetMapping("/queryUser/{username}")
    public Result<?> queryUser(@PathVariable("username") String username) {
        return Result.ok(designFormAuthService.getUserInfoByUsername(username));
    }

    /**
     * 根据设计器编码获取权限信息
     * @param desformCode
     * @return
     */
    @GetMapping("/query/{code}")
    public Result<?> queryByCode(@PathVariable("code") String desformCode, @RequestParam(name = "taskId", required = false) String taskId,
                                 @RequestParam(name = "group", required = false, defaultValue = "false") Boolean group) {
        // A null or empty taskId selects the form-level query, where group is honoured. With a
        // taskId, the task-specific query is used and group is ignored.
        if (StringUtil.isEmpty(taskId)) {
            return Result.ok(designFormAuthService.queryByCode(desformCode, group));
        } else {
            return Result.ok(designFormAuthService.queryByTaskId(desformCode, taskId));
        }
    }

    /**
     * 根据设计器编码和权限组件key获取权限信息
     * @param desformCode
     * @param authComKey
     * @return
     */
    @GetMapping("/query/{desformCode}/{authComKey}")
    public Result<?> queryByCodeAndAuthComKey(@PathVariable("desformCode") String desformCode,
                                 @PathVariable("authComKey") String authComKey) {
        return Result.ok(designFormAuthService.queryByCodeAndAuthComKey(desformCode, authComKey));
    }

    @PostMapping("/updateBatch")
    public Result<?> updateBatch(@RequestBody List<DesignFormAuth> auths) {
        // An empty list skips both service calls yet still reports success.
        if (!auths.isEmpty()) {
            // Only the first item's desformCode is used to clear temporary data, so one batch is
            // expected to belong to a single form. The update runs first, so the temporary data is
            // dropped only after it returns.
            designFormAuthService.updateBatch(auths);
            // 删除临时保存的数据
            designFormAuthService.deleteTempAuth(auths.get(0).getDesformCode());
        }
        return Result.ok("更新成功");
    }

    /**
     * 删除权限
     * @param auth
     * @return
     */
    @DeleteMapping("/deleteByComKey")
    public Result<?> deleteByComKey(@RequestBody DesignFormAuth auth) {
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        // A row is removed only when both desformCode and authComKey match the values in the
        // request body.
        queryWrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        queryWrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
        // remove returns false when no row matched. That case is still answered with an ok Result
        // carrying a different message, not with an error.
        if (designFormAuthService.remove(queryWrapper)) {
            return Result.ok("删除成功!");
        }
        return Result.ok("条件不匹配");
    }

    /**
     * 新增字段权限
     *
     */
    @PostMapping("/addAuth")
    public Result<?> addAuth(@RequestBody DesignFormAuth auth) {
        // A false service result is reported as an ok Result with a failure message, so callers
        // must read the message rather than the success flag.
        if (designFormAuthService.initialAuthInfo(auth)) {
            return Result.ok("添加成功！");
        }
        return Result.ok("添加失败！");
    }

    /**
     * 编辑字段权限
     *
     * @param designFormAuth
     * @return
     */
    @PutMapping("/edit")
    public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth designFormAuth) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // The existence check runs first, so an unknown id yields a 500 error Result instead of an
        // update that touches nothing.
        DesignFormAuth designFormAuthEntity = designFormAuthService.getById(designFormAuth.getId());
        if (designFormAuthEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = designFormAuthService.updateById(designFormAuth);
            if (ok) {
                result.success("修改成功!");
            }
        }
        return result;
    }

    /**
     * 数据权限 批量保存或修改
     *
     */
    @PutMapping("/saveOrUpdateBatch")
    public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> authList) {
        // As with addAuth, a false result from the batch save is still sent as an ok Result with a
        // failure message.
        boolean ok = designFormAuthService.saveOrUpdateBatch(authList);
        if (ok) {
            return Result.ok("修改成功!");
        }
        return Result.ok("修改失败!");
    }
    
    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @DeleteMapping("/delete")
    public Result<?> delete(@RequestParam(name="id",required=true) String id) {
        try {
            // Any exception from the removal is logged and turned into an error Result. An id that
            // matches no row throws nothing and is reported as success.
            designFormAuthService.removeById(id);
        } catch (Exception e) {
            log.error("删除失败",e.getMessage());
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
    @DeleteMapping("/deleteBatch")
    public Result<DesignFormAuth> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // Spring already rejects a missing ids parameter, so this branch catches an empty or
        // whitespace-only value.
        if(ids==null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        }else {
            // Ids are split on commas without trimming: "1,2" becomes ["1","2"], while "1, 2"
            // keeps the leading space on the second id.
            designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 根据 authComKey 批量删除
     *
     * @param desformCode
     * @param authComKeys
     * @return
     */
    @DeleteMapping("/deleteBatchByAuthComKey")
    public Result deleteBatchByAuthComKey(@RequestParam(name = "desformCode") String desformCode, @RequestParam(name = "authComKeys") String authComKeys) {
        // An empty key list is rejected before any delete is attempted.
        if (StringUtil.isEmpty(authComKeys)) {
            return Result.error("authComKeys 不能为空！");
        }
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth:: getDesformCode, desformCode);
        // Deletion is scoped to one form. For example, desformCode "f1" with authComKeys "a,b"
        // removes only the rows of form f1 whose authComKey is a or b.
        queryWrapper.in(DesignFormAuth:: getAuthComKey, Arrays.asList(authComKeys.split(",")));
        designFormAuthService.remove(queryWrapper);
        return Result.ok("删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping("/queryById")
    public Result<DesignFormAuth> queryById(@RequestParam(name="id",required=true) String id) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        DesignFormAuth designFormAuth = designFormAuthService.getById(id);
        if(designFormAuth==null) {
            result.error500("未找到对应实体");
        }else {
            result.setResult(designFormAuth);
            result.setSuccess(true);
        }
        return result;
    }

  /**
   * 获取 角色权限列表 (角色授予数据权限)
   *
   */
  @GetMapping("/roleList/{roleCode}/{permissionType}/{desformCode}")
  public Result queryRolePageListByPermissionType(DesignFormAuth designFormAuth,
                                                       @PathVariable("roleCode") String roleCode,
                                                       @PathVariable("permissionType") String permissionType,
                                                       @PathVariable("desformCode") String desformCode,
                                                       HttpServletRequest request) {
      // The role endpoint reuses the generic permission-type builder. It passes a fixed column
      // name together with roleCode, and the service decides how they are applied.
      String authScopeField = "auth_scope_roles_val";
      return designFormAuthService.buildResultByPermissionType(authScopeField, roleCode, designFormAuth, permissionType, desformCode, request);
  }

    /**
     * 获取 权限点列表
     *
     */

    @GetMapping("/list/{permissionType}/{desformCode}")
    public Result queryPageListByPermissionType(DesignFormAuth designFormAuth,
                                         @PathVariable("permissionType") String permissionType,
                                         @PathVariable("desformCode") String desformCode,
                                         @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                         @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                         HttpServletRequest req) {
        // getByValue yields null for a type string it does not know, which falls through to the
        // error Result at the end.
        PermissionTypeEnum perType = PermissionTypeEnum.getByValue(permissionType);
        if (perType != null) {
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
            // Permission type and form code are added on top of any filters generated from the
            // request.
            queryWrapper.eq("permission_type", permissionType);
            queryWrapper.eq("desform_code", desformCode);
            if (perType == PermissionTypeEnum.BUTTON) {
                // For button permissions the page number is forced to -1 before pageList is
                // called, whatever the client sent.
                pageNo = -1;
            }
            IPage<DesignFormAuth> pageList = designFormAuthService.pageList(pageNo, pageSize, queryWrapper);
            // Without an authField filter, the stored button rows are merged into the built-in
            // button list from DesformAuthUtils. The total is then reset to the merged list's
            // size, so it counts the records returned rather than the database rows.
            if (perType == PermissionTypeEnum.BUTTON && StringUtil.isBlank(designFormAuth.getAuthField())) {
                List<DesignFormAuth> allDbList = pageList.getRecords();
                List<DesignFormAuth> allButtonList = DesformAuthUtils.getNewButtonList();
                List<DesignFormAuth> assignButtonList = DesformAuthUtils.assignButtonList(allButtonList, allDbList);
                pageList.setRecords(assignButtonList);
                pageList.setTotal(assignButtonList.size());
            }
            return Result.ok(pageList);
        }
        return Result.error("不识别的permissionType值");
    }

    @PostMapping("/addAuth/{permissionType}")
    public Result addAuthByPermissionType(@RequestBody DesignFormAuth auth, @PathVariable("permissionType") String permissionType) {
        // As with addAuth, a false service result becomes an ok Result with a failure message.
        if (designFormAuthService.addAuthByPermissionType(auth, permissionType)) {
            return Result.ok("添加成功！");
        }
        return Result.ok("添加失败！");
    }

    /**
     * This overloads edit with a path variable. Spring routes /edit and /edit/{permissionType} to
     * separate handlers, and only this one delegates by permission type.
     */
    @PutMapping("/edit/{permissionType}")
    public Result edit(@RequestBody DesignFormAuth auth, @PathVariable("permissionType") String permissionType) {
        if (designFormAuthService.editAuthByPermissionType(auth, permissionType)) {
            return Result.ok("修改成功！");
        }
        return Result.ok("修改失败！");
    }

}
