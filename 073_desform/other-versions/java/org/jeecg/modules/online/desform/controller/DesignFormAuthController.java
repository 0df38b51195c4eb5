/*
 * Serves REST endpoints under /desform/auth for listing, querying, adding, editing and deleting
 * DesignFormAuth permission records of designed forms. Most endpoints hand straight off to
 * IDesignFormAuthService. The delete, status-update and list endpoints build MyBatis-Plus wrappers
 * themselves, keyed on desform code, component key and permission type. Any exception thrown from
 * these handlers is turned into an error Result by the local exception handler rather than
 * escaping as a raw servlet error.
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
import org.jeecg.modules.online.desform.util.ButtonUtil;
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
 * @Description: 表单设计器字段权限
 */
@Api(tags = "表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
public class DesignFormAuthController {

    /**
     * Written to only by the single-id delete endpoint when its removal throws.
     */
    private static final Logger log = LoggerFactory.getLogger(DesignFormAuthController.class);

    @Autowired
    private IDesignFormAuthService designFormAuthService;

    @Autowired
    private IDesignFormService designFormService;

    /**
     * Spring routes exceptions from this controller's handler methods here, so clients always get
     * a Result body instead of an error page.
     */
    @ExceptionHandler(Exception.class)
    public Result<?> handleException(Exception e) {
        try {
            // Rethrowing lets the catch clauses sort by runtime type: JeecgBootException passes
            // its message through without printing a stack trace, and anything else prints one
            // first.
            throw e;
        } catch (JeecgBootException e1) {
            return Result.error(e1.getMessage());
        } catch (Exception e2) {
            e2.printStackTrace();
            return Result.error(e2.getMessage());
        }
    }

    /**
     * 分页列表查询
     *
     * @param auth      字段权限实体
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping("/list")
    public Result<IPage<DesignFormAuth>> queryPage(DesignFormAuth auth,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {
        Result<IPage<DesignFormAuth>> result = new Result<IPage<DesignFormAuth>>();
        // Filter conditions come from both the bound entity and the raw request parameters, so any
        // matching query string value narrows the page.
        QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(auth, req.getParameterMap());
        // pageNo counts from 1 and defaults to 1, with pageSize defaulting to 10.
        Page<DesignFormAuth> page = new Page<DesignFormAuth>(pageNo, pageSize);
        IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 根据token获取用户信息
     *
     * @param token
     * @return
     */
    @GetMapping(value = "/queryUserByToken")
    public Result<?> queryUserByToken(@RequestParam(name = "token") String token) {
        // Takes the username out of the JWT and reuses the by-username lookup, so both endpoints
        // return the same shape.
        return queryUser(JwtUtil.getUsername(token));
    }

    /**
     * 根据用户名获取用户信息
     *
     * @param username 用户名
     * @return
     */
    @GetMapping(value = "/queryUser/{username}")
    public Result<?> queryUser(@PathVariable("username") String username) {
        return Result.ok(designFormAuthService.getUserInfoByUsername(username));
    }

    /**
     * 根据表单code获取权限配置列表
     *
     * @param code           表单code
     * @param permissionType 类型
     * @param taskId         流程任务id
     * @param group          根据group分组
     * @return
     */
    @GetMapping(value = "/query/{code}")
    public Result<?> queryByCode(@PathVariable("code") String code,
                                 @RequestParam(name = "permissionType", required = false) String permissionType,
                                 @RequestParam(name = "taskId", required = false) String taskId,
                                 @RequestParam(name = "group", required = false, defaultValue = "false") Boolean group,
                                 @RequestParam(name = "onlyEnabled", required = false, defaultValue = "true") Boolean onlyEnabled) {
        // A non-empty taskId takes precedence, and then group, permissionType and onlyEnabled are
        // all ignored; e.g. taskId=abc with group=true still goes to queryByTaskId.
        if (StringUtil.isEmpty(taskId)) {
            // The grouped query uses only the code, so permissionType and onlyEnabled have no
            // effect when group is true.
            if (group) {
                return Result.ok(designFormAuthService.queryByCodeMerge(code));
            }
            return Result.ok(designFormAuthService.queryByCode(code, permissionType, false, onlyEnabled));
        } else {
            // 根据taskId获取权限
            return Result.ok(designFormAuthService.queryByTaskId(code, taskId));
        }
    }

    /**
     * 根据表单code、字段key获取权限详情
     * @param desformCode
     * @param authComKey
     * @return
     */
    @GetMapping(value = "/query/{desformCode}/{authComKey}")
    public Result<?> queryByCodeAndAuthComKey(@PathVariable("desformCode") String desformCode,
                                              @PathVariable("authComKey") String authComKey) {
        return Result.ok(designFormAuthService.queryByCodeAndAuthComKey(desformCode, authComKey));
    }

    /**
     * 批量更新权限配置列表
     *
     * @param list 权限实体集合
     * @return
     */
    @PostMapping(value = "/updateBatch")
    public Result<?> updateBatch(@RequestBody List<DesignFormAuth> list) {
        // An empty list skips both steps but still reports success.
        if (!list.isEmpty()) {
            designFormAuthService.updateBatch(list);
            // 更新之后，删除临时表单权限配置信息
            designFormAuthService.deleteTempAuth(list.get(0).getDesformCode());
        }
        return Result.ok("更新成功");
    }

    /**
     * 根据表单code和字段key删除权限配置列表
     *
     * @param auth
     * @return
     */
    @DeleteMapping(value = "/deleteByComKey")
    public Result<?> deleteByComKey(@RequestBody DesignFormAuth auth) {
        // Both code and key must match, so rows of the same key under other forms stay.
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        wrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
        // remove is false when no row matched, and that case still returns an ok status with a
        // different message.
        if (designFormAuthService.remove(wrapper)) {
            return Result.ok("删除成功!");
        }
        return Result.ok("条件不匹配");
    }

    /**
     * 字段权限初始化
     *
     * @return
     */
    @PostMapping(value = "/addAuth")
    public Result<?> addAuth(@RequestBody DesignFormAuth auth) {
        // A failed initialisation still comes back as ok, so callers must read the message text.
        if (designFormAuthService.initialAuthInfo(auth)) {
            return Result.ok("添加成功！");
        } else {
            return Result.ok("添加失败！");
        }
    }

    /**
     * 编辑
     *
     * @param auth
     * @return
     */
    @PutMapping(value = "/edit")
    public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth auth) {
        Result<DesignFormAuth> result = new Result<DesignFormAuth>();
        // The existence check runs first so a missing id yields a 500-style message. If updateById
        // then returns false, the result is returned with no success or error set.
        DesignFormAuth designFormAuth = designFormAuthService.getById(auth.getId());
        if (designFormAuth == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = designFormAuthService.updateById(auth);
            if (ok) {
                result.success("修改成功!");
            }
        }

        return result;
    }

    /**
     * 更新字段权限状态
     *
     * @param auth
     * @return
     */
    @PutMapping(value = "/updateFieldStatus")
    public Result<DesignFormAuth> updateFieldStatus(@RequestBody DesignFormAuth auth) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        wrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
        // Limited to field-type permissions, so button or other permission rows sharing the same
        // key are left alone.
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.FIELD.getValue());
        // A fresh entity carrying only status is used so that just the status changes.
        // MyBatis-Plus by default leaves null fields out of the SET clause.
        DesignFormAuth auth1 = new DesignFormAuth();
        auth1.setStatus(auth.getStatus());
        if (designFormAuthService.update(auth1, wrapper)) {
            return Result.OK();
        }
        return Result.error("修改失败!");
    }

    /**
     * 批量保存或更新
     *
     * @param list list
     * @return
     */
    @PutMapping(value = "/saveOrUpdateBatch")
    public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> list) {
        // Each record is inserted or updated depending on its id, and failure is reported as ok
        // with a failure message.
        if (designFormAuthService.saveOrUpdateBatch(list)) {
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
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        try {
            // Any exception from removal is caught and logged, and turned into an error Result
            // here rather than reaching the handler above.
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
        // A null or whitespace-only ids string is rejected before any delete.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            // Ids are comma-separated, e.g. "a1,b2" removes records a1 and b2.
            this.designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 批量删除列表信息
     *
     * @param desformCode
     * @param authComKeys
     * @return
     */
    @DeleteMapping(value = "/deleteBatchByAuthComKey")
    public Result deleteBatchByAuthComKey(@RequestParam(name = "desformCode") String desformCode,
                                          @RequestParam(name = "authComKeys") String authComKeys) {
        // Rejects a missing key list, because an empty IN list would leave nothing to restrict the
        // delete within the form.
        if (StringUtil.isEmpty(authComKeys)) {
            return Result.error("authComKeys 不能为空！");
        }
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        // Every listed key is deleted within one form; e.g. authComKeys="k1,k2" removes both keys'
        // rows for desformCode.
        wrapper.in(DesignFormAuth::getAuthComKey, Arrays.asList(authComKeys.split(",")));
        // The removal result is not checked, so success is returned even when no row matched.
        this.designFormAuthService.remove(wrapper);
        return Result.ok("删除成功!");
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
     * 根据roleCode获取列表
     *
     * @param roleCode
     * @param permissionType
     * @param desformCode
     * @return
     */
    @GetMapping(value = "/roleList/{roleCode}/{permissionType}/{desformCode}")
    public Result queryRoleList(DesignFormAuth auth,
                                @PathVariable("roleCode") String roleCode,
                                @PathVariable("permissionType") String permissionType,
                                @PathVariable("desformCode") String desformCode,
                                HttpServletRequest request) {
        // Passes the literal column name alongside roleCode; matching and result building happen
        // in the service.
        return designFormAuthService.buildResultByPermissionType("auth_scope_roles_val", roleCode, auth, permissionType, desformCode, request);
    }

    /**
     * 根据permissionType && desformCode 分页查询
     *
     * @param auth
     * @param permissionType
     * @param desformCode
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @GetMapping(value = "/list/{permissionType}/{desformCode}")
    public Result listByPermissionType(DesignFormAuth auth,
                                       @PathVariable("permissionType") String permissionType,
                                       @PathVariable("desformCode") String desformCode,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest request) {
        // Unrecognised type strings return null here and fall through to the error response at the
        // end.
        PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.getByValue(permissionType);
        if (permissionTypeEnum != null) {
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(auth, request.getParameterMap());
            // The path values are added on top of the generated filters, so the query is always
            // confined to one type and one form.
            queryWrapper.eq("permission_type", permissionType);
            queryWrapper.eq("desform_code", desformCode);
            // 去掉按钮的分页
            if (PermissionTypeEnum.BUTTON == permissionTypeEnum) {
                // -1 is only a signal for pageList, which the button branch uses to avoid page
                // slicing; pageSize is still passed unchanged.
                pageNo = -1;
            }
            IPage pageList = designFormAuthService.pageList(pageNo, pageSize, queryWrapper);
            // 获取到对应的按钮列表，需要转换一次
            if (PermissionTypeEnum.BUTTON == permissionTypeEnum && StringUtil.isBlank(auth.getAuthField())) {
                List<DesignFormAuth> authList = pageList.getRecords();
                // Combines a fresh default button list with the stored button records.
                List<DesignFormAuth> lastList = ButtonUtil.mergeButtonList(ButtonUtil.getNewButtonList(), authList);
                pageList.setRecords(lastList);
                // Total is reset to the merged size, e.g. a merged list of 7 buttons reports total
                // 7 in a single page.
                pageList.setTotal(lastList.size());
            }
            return Result.ok(pageList);
        }
        return Result.error("不识别的permissionType值");
    }

    /**
     * 添加特殊权限配置
     *
     * @param auth
     * @param permissionType
     * @return
     */
    @PostMapping(value = "/addAuth/{permissionType}")
    public Result addAuthByPermissionType(@RequestBody DesignFormAuth auth,
                                          @PathVariable("permissionType") String permissionType) {
        // Failure is reported with an ok status and a failure message.
        if (designFormAuthService.addAuthByPermissionType(auth, permissionType)) {
            return Result.ok("添加成功！");
        } else {
            return Result.ok("添加失败！");
        }

    }

    /**
     * 编辑特殊权限配置
     *
     * @param auth
     * @param permissionType
     * @return
     */
    @PutMapping(value = "/edit/{permissionType}")
    public Result editAuthByPermissionType(@RequestBody DesignFormAuth auth,
                                           @PathVariable("permissionType") String permissionType) {
        // As with adding, an unsuccessful edit still returns ok, distinguished only by the
        // message.
        if (designFormAuthService.editAuthByPermissionType(auth, permissionType)) {
            return Result.ok("修改成功！");
        } else {
            return Result.ok("修改失败！");
        }
    }
}
