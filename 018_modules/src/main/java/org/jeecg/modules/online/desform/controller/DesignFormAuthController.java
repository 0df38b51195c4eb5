/*
 * Serves the /desform/auth REST endpoints that read and write form-designer permission records
 * (DesignFormAuth). Every endpoint goes through IDesignFormAuthService. Some endpoints build
 * MyBatis-Plus wrappers from desformCode, authComKey and permission type. Others hand their
 * arguments straight to a service method. Replies are wrapped in Result. An exception thrown by
 * any handler here is turned into Result.error by the local exception handler. Several write
 * endpoints return Result.ok for both outcomes and differ only in the message text, so callers
 * must read the message.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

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
import org.jeecg.modules.online.desform.util.DesformAuthUtils;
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
@Tag(name="表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
@Slf4j
public class DesignFormAuthController {
	/**
	 * The only service the shown endpoints call; every query, save, update and delete goes through
	 * it.
	 */
	@Autowired
	private IDesignFormAuthService designFormAuthService;

	@Autowired
	private IDesignFormService designFormService;

	/**
	 * Spring applies this handler only to exceptions thrown by this controller's own endpoints, so
	 * each failure becomes a Result.error carrying the exception's message.
	 */
	@ExceptionHandler({Exception.class})
	public Result<?> handleException(Exception e) {
		try {
			// Rethrowing lets the catch clauses sort the exception by type. Business exceptions
			// return their message without a stack trace, while any other exception is printed
			// first.
			throw e;
		} catch (JeecgBootException jeecge) {
			return Result.error(jeecge.getMessage());
		} catch (Exception e1) {
			e1.printStackTrace();
			return Result.error(e1.getMessage());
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
	public Result<IPage<DesignFormAuth>> queryAuthPage(DesignFormAuth designFormAuth,
			@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			HttpServletRequest req) {
		Result<IPage<DesignFormAuth>> result = new Result<IPage<DesignFormAuth>>();
		// The filter is built from the bound entity's fields together with the raw request
		// parameters, so pageNo and pageSize also arrive in that map.
		QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
		// Page numbers start at 1, and the defaults give the first 10 rows.
		Page<DesignFormAuth> page = new Page<DesignFormAuth>(pageNo, pageSize);
		IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 从Token中获取用户信息
	 *
	 * @param token JWT Token
	 * @return
	 */
	@GetMapping(value = "/queryUserByToken")
	public Result<?> queryUserByToken(@RequestParam(name = "token") String token) {
		// Takes the username from the token through JwtUtil and reuses queryUser, so both
		// endpoints return the same shape.
		String username = JwtUtil.getUsername(token);
		return queryUser(username);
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
	 * 通过表单编码查询表单权限，传入taskId时按任务查询
	 * @param desformCode
	 * @return
	 */
	@GetMapping(value = "/query/{code}")
	public Result<?> queryByCode(@PathVariable("code") String desformCode,
			@RequestParam(name = "permissionType", required = false) String permissionType,
			@RequestParam(name = "taskId", required = false) String taskId,
			@RequestParam(name = "group", required = false, defaultValue = "false") Boolean group,
			@RequestParam(name = "onlyEnabled", required = false, defaultValue = "true") Boolean onlyEnabled) {
		// A non-empty taskId takes priority, and group and permissionType are then ignored.
		// Without a taskId, group=true merges all types and ignores onlyEnabled. For example, code
		// "f1" with no other parameters calls queryByCode("f1", null, false, true).
		if (StringUtils.isEmpty(taskId)) {
			if (group) {
				return Result.ok(designFormAuthService.queryByCodeMerge(desformCode));
			} else {
				return Result.ok(designFormAuthService.queryByCode(desformCode, permissionType, false, onlyEnabled));
			}
		} else {
			// 根据任务ID，查询表单字段权限信息
			return Result.ok(designFormAuthService.queryByTaskId(desformCode, taskId));
		}
	}

	/**
	 * 查询指定表单编码+字段唯一标示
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
	 * 批量更新
	 * @param auths
	 * @return
	 */
	@PostMapping(value = "/updateBatch")
	public Result<?> updateBatch(@RequestBody List<DesignFormAuth> auths) {
		// An empty list skips all work but still replies success. Temporary data is deleted only
		// for the first record's desformCode, so a batch should hold records of a single form.
		if(!auths.isEmpty()) {
			designFormAuthService.updateBatch(auths);
			// 删除该表单的临时权限数据
			designFormAuthService.deleteTempAuth(auths.get(0).getDesformCode());
		}
		return Result.ok("更新成功");
	}
	
	/**
	 * 根据唯一标识删除
	 * @param auth
	 * @return
	 */
	@DeleteMapping(value = "/deleteByComKey")
	public Result<?> deleteByComKey(@RequestBody DesignFormAuth auth) {
		// Both conditions must match, so only rows of this form with this exact authComKey are
		// removed.
		LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<DesignFormAuth>();
		queryWrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
		queryWrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
		// remove returns false when no row matched, and that case still replies ok with a
		// "condition did not match" message.
		if(designFormAuthService.remove(queryWrapper)) {
			return Result.ok("删除成功!");
		}
		return Result.ok("条件不匹配");
	}

	/**
	 * 添加授权信息（满足组件多授权信息）
	 * @param auth
	 * @return
	 */
	@PostMapping("/addAuth")
	public Result<?> addAuth(@RequestBody DesignFormAuth auth) {
		// Both outcomes reply ok, and only the message tells success from failure.
		if(designFormAuthService.initialAuthInfo(auth)) {
			return Result.ok("添加成功！");
		}else{
			return Result.ok("添加失败！");
		}
	}

	/**
	 * 批量添加授权信息
	 * @param authList
	 * @return
	 */
	@PostMapping("/addAuthBatch")
	public Result<?> addAuthBatch(@RequestBody List<DesignFormAuth> authList) {
		// A null or empty list is rejected here before the service is called.
		if (CollectionUtils.isEmpty(authList)) {
			return Result.error("请传入权限数据！");
		}
		designFormAuthService.initialAuthInfoBatch(authList);
		return Result.ok("批量添加成功！");
	}

	/**
	 *   编辑
	 * @param designFormAuth
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth designFormAuth) {
		Result<DesignFormAuth> result = new Result<DesignFormAuth>();
		// The existence check comes first, so an unknown id yields error500 rather than a silent
		// no-op update.
		DesignFormAuth designFormAuthEntity = designFormAuthService.getById(designFormAuth.getId());
		if(designFormAuthEntity==null) {
			result.error500("未找到对应实体");
		}else {
			boolean ok = designFormAuthService.updateById(designFormAuth);
			// When updateById returns false, no status is set and the newly built Result is
			// returned unchanged.
			if(ok) {
				result.success("修改成功!");
			}
		}
		return result;
	}

	/**
	 * 字段权限开关，进行enable禁用
	 * @param designFormAuth
	 * @return
	 */
	@PutMapping(value = "/updateFieldStatus")
	public Result<DesignFormAuth> updateFieldStatus(@RequestBody DesignFormAuth designFormAuth) {
		// The same wrapper serves both the status update and the later lookup of a row to copy. It
		// matches this form, this key and field-type records only.
		LambdaQueryWrapper<DesignFormAuth> updateWrapper = new LambdaQueryWrapper<>();
		updateWrapper.eq(DesignFormAuth::getDesformCode, designFormAuth.getDesformCode());
		updateWrapper.eq(DesignFormAuth::getAuthComKey, designFormAuth.getAuthComKey());
		updateWrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.FIELD.getValue());
		// Only status is set on the entity. Under MyBatis-Plus's default not-null update strategy,
		// only that column is written to every matching row.
		DesignFormAuth updateEntity = new DesignFormAuth();
		updateEntity.setStatus(designFormAuth.getStatus());
		int count = designFormAuthService.getBaseMapper().update(updateEntity, updateWrapper);
		// A count of zero means no field-type record exists for this key, so nothing is copied.
		if (count <= 0) {
			return Result.error("修改失败!");
		}
		// 匹配记录少于3条时，复制一条记录新增一条授权类型为3的权限
		if (count < 3) {
			// The count above zero guarantees that this one-row page finds a record. For example,
			// with 2 matching rows the first row is cloned, and the next call sees 3 matches and
			// inserts nothing.
			IPage<DesignFormAuth> pageList = designFormAuthService.page(new Page<>(1, 1), updateWrapper);
			DesignFormAuth auth = new DesignFormAuth();
			BeanUtils.copyProperties(pageList.getRecords().get(0), auth);
			// Clearing the id makes save insert a new row instead of overwriting the source.
			auth.setId(null);
			auth.setAuthType("3");
			auth.setAuthScopeUsersVal(null);
			auth.setAuthScopeRolesVal(null);
			auth.setAuthScopeDepartsVal(null);
			// The copy starts with no user, role or department scope and is not granted to
			// everyone.
			auth.setAuthScopeIsAll("N");
			designFormAuthService.save(auth);
		}
		return Result.OK();
	}

	/**
	 * 批量更新
	 *
	 * @param authList
	 * @return
	 */
	@PutMapping(value = "/saveOrUpdateBatch")
	public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> authList) {
		// MyBatis-Plus decides for each record whether to insert or update, based on its id. Both
		// outcomes reply ok with different messages.
		boolean ok = designFormAuthService.saveOrUpdateBatch(authList);
		if (ok) {
			return Result.ok("修改成功!");
		}
		return Result.ok("修改失败!");
	}
	
	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The exception is caught here, so the controller's exception handler is not reached and a
		// fixed failure message is returned instead.
		try {
			designFormAuthService.removeById(id);
		} catch (Exception e) {
			log.error("删除失败",e.getMessage());
			return Result.error("删除失败!");
		}
		return Result.ok("删除成功!");
	}
	
	/**
	 *  批量删除
	 * @param ids
	 * @return
	 */
	@DeleteMapping(value = "/deleteBatch")
	public Result<DesignFormAuth> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		Result<DesignFormAuth> result = new Result<DesignFormAuth>();
		// A blank value is rejected. Otherwise the ids are split on commas: "a,b" becomes
		// ["a","b"], and "a,," becomes ["a"] because split drops trailing empty strings.
		if(ids==null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		}else {
			designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 *  通过唯一标识authComKey批量删除
	 * @param desformCode
	 * @param authComKeys
	 * @return
	 */
	@DeleteMapping(value = "/deleteBatchByAuthComKey")
	public Result deleteBatchByAuthComKey(@RequestParam(name="desformCode") String desformCode,
			@RequestParam(name="authComKeys") String authComKeys) {
		// Rejecting an empty value keeps the IN clause below from being built with no keys.
		if (oConvertUtils.isEmpty(authComKeys)) {
			return Result.error("authComKeys 不能为空！");
		}
		LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
		// For example, "k1,k2" deletes rows whose authComKey is k1 or k2, but only within
		// desformCode.
		queryWrapper.in(DesignFormAuth::getAuthComKey, Arrays.asList(authComKeys.split(",")));
		// The removal result is ignored, so success is reported even when no row matched.
		designFormAuthService.remove(queryWrapper);
		return Result.ok("删除成功!");
	}
	
	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<DesignFormAuth> queryById(@RequestParam(name="id",required=true) String id) {
		Result<DesignFormAuth> result = new Result<DesignFormAuth>();
		// A missing id gives error500, and a found record is returned with success set.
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
	 * 查询微服务-角色权限控制（共用逻辑）
	 *
	 * @param designFormAuth
	 * @param permissionType
	 * @param roleCode
	 * @param desformCode
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/roleList/{roleCode}/{permissionType}/{desformCode}")
	public Result<?> queryRoleList(DesignFormAuth designFormAuth,
			@PathVariable("roleCode") String roleCode, @PathVariable("permissionType") String permissionType,
			@PathVariable("desformCode") String desformCode, HttpServletRequest request) {
		// The three scope endpoints differ only in the column passed to the service; this one uses
		// auth_scope_roles_val with the role code.
		return designFormAuthService.buildResultByPermissionType("auth_scope_roles_val", roleCode, designFormAuth, permissionType, desformCode,request);
	}

	/**
	 * 查询微服务-部门权限控制（共用逻辑）
	 *
	 * @param designFormAuth
	 * @param departId
	 * @param permissionType
	 * @param desformCode
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/departList/{departId}/{permissionType}/{desformCode}")
	public Result<?> queryDepartList(DesignFormAuth designFormAuth, @PathVariable("departId") String departId,
			@PathVariable("permissionType") String permissionType, @PathVariable("desformCode") String desformCode,
			HttpServletRequest request) {
		// Same shared logic as the role endpoint, but matching departId against
		// auth_scope_departs_val.
		return designFormAuthService.buildResultByPermissionType("auth_scope_departs_val", departId, designFormAuth, permissionType, desformCode,request);
	}

	/**
	 * 查询微服务-用户权限控制（共用逻辑）
	 *
	 * @param designFormAuth
	 * @param username
	 * @param permissionType
	 * @param desformCode
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/userList/{username}/{permissionType}/{desformCode}")
	public Result<?> queryUserList(DesignFormAuth designFormAuth, @PathVariable("username") String username,
			@PathVariable("permissionType") String permissionType, @PathVariable("desformCode") String desformCode,
			HttpServletRequest request) {
		// Same shared logic again, matching the username against auth_scope_users_val.
		return designFormAuthService.buildResultByPermissionType("auth_scope_users_val", username, designFormAuth, permissionType, desformCode,request);
	}

	/**
	 * 通用分页list查询
	 *
	 * @param designFormAuth
	 * @param permissionType
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list/{permissionType}/{desformCode}")
	public Result queryListByPermissionType(DesignFormAuth designFormAuth,
											@PathVariable("permissionType") String permissionType,
											@PathVariable("desformCode") String desformCode,
											@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
											@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
											HttpServletRequest req) {
		// An unrecognised permissionType gives null, which leads to the error reply at the end.
		PermissionTypeEnum perType = PermissionTypeEnum.getByValue(permissionType);
		if (perType != null) {
			QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
			// The path values are added as raw column conditions on top of whatever the request
			// parameters produced.
			queryWrapper.eq("permission_type", permissionType);
			queryWrapper.eq("desform_code", desformCode);
			// 按钮权限不做分页处理
			if (perType == PermissionTypeEnum.BUTTON) {
				// Setting -1 is how this endpoint tells pageList that the request is for buttons,
				// whatever pageNo the caller sent.
				pageNo = -1;
			}
			IPage<DesignFormAuth> pageList = designFormAuthService.pageList(pageNo, pageSize, queryWrapper);
			// The merge happens only when no authField filter is given. With one set, the database
			// rows are returned as they are.
			if(perType==PermissionTypeEnum.BUTTON && StringUtils.isBlank(designFormAuth.getAuthField())){
				// 按钮权限且未指定authField时，合并系统按钮与已有的按钮权限
				// step1 从数据库查询已有的按钮权限设置
				List<DesignFormAuth> allDbList = pageList.getRecords();
				// step2 获取系统支持的所有按钮权限
				List<DesignFormAuth> allButtonList = DesformAuthUtils.getNewButtonList();
				// step3 匹配两个数组生成新数组，字段是否已设置按钮权限
				List<DesignFormAuth> assignButtonList = DesformAuthUtils.assignButtonList(allButtonList, allDbList);
				// The merged list replaces the database records, and the total is reset so that it
				// matches the number of records actually returned.
				pageList.setRecords(assignButtonList);
				pageList.setTotal(assignButtonList.size());
			}
			return Result.ok(pageList);
		}else {
			return Result.error("不识别的permissionType值");
		}
	}

	/**
	 * 添加权限（满足组件多授权信息）,根据权限添加授权
	 *
	 * @param auth
	 * @param permissionType
	 * @return
	 */
	@PostMapping("/addAuth/{permissionType}")
	public Result addAuthByPermissionType(@RequestBody DesignFormAuth auth, @PathVariable("permissionType") String permissionType) {
		// The service's boolean decides only the message, and the reply is ok either way.
		if(designFormAuthService.addAuthByPermissionType(auth, permissionType)) {
			return Result.ok("添加成功！");
		}else{
			return Result.ok("添加失败！");
		}
	}

	/**
	 * 编辑权限（满足组件多授权信息）,根据权限添加授权
	 *
	 * @param auth
	 * @param permissionType
	 * @return
	 */
	@PutMapping(value = "/edit/{permissionType}")
	public Result editAuthByPermissionType(@RequestBody DesignFormAuth auth, @PathVariable("permissionType") String permissionType) {
		// As with adding, a failed edit still replies ok, with a failure message.
		if(designFormAuthService.editAuthByPermissionType(auth, permissionType)) {
			return Result.ok("修改成功！");
		}else {
			return Result.ok("修改失败！");
		}
	}

	/**
	 * 清理无效字段权限
	 *
	 * @param desformCode
	 * @return
	 */
	@PostMapping(value = "/cleanAuthData/{desformCode}")
	public Result<?> cleanAuthData(@PathVariable("desformCode") String desformCode) {
		// The service returns how many records it cleaned. Zero gets its own message, and 4, for
		// example, gives "清理完成，已清理 4 个异常字段".
		int cleanCount = designFormAuthService.cleanAuthData(desformCode);
		if (cleanCount == 0) {
			return Result.OK("没有需要清理的字段");
		} else {
			return Result.OK(String.format("清理完成，已清理 %s 个异常字段", cleanCount));
		}
	}

}
