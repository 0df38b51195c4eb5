/*
 * Serves the REST endpoints under /desform/auth that read and change the permission records of
 * designed forms, held as DesignFormAuth rows. Most handlers build a MyBatis-Plus query wrapper
 * from path variables, request parameters or body fields and hand it to IDesignFormAuthService.
 * The more involved ones are queryAuth, updateFieldStatus and listByPermissionType. queryAuth
 * picks one of three service queries from its optional parameters. updateFieldStatus changes
 * status and may insert an extra row, and listByPermissionType merges stored button permissions
 * with a default button list. Any exception that escapes a handler here is turned into an error
 * Result by handleException.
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
import org.jeecg.modules.online.desform.util.AuthPermissionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@Api(tags="表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
public class DesignFormAuthController {
	/**
	 * Used only by deleteById, which catches its own exception and so bypasses handleException.
	 */
	private static final Logger log = LoggerFactory.getLogger(DesignFormAuthController.class);

	@Autowired
	private IDesignFormAuthService designFormAuthService;
	@Autowired
	private IDesignFormService designFormService;


	/**
	 * Rethrows the caught exception so the catch clauses can sort it by type. A JeecgBootException
	 * yields its message only, while any other exception also prints a stack trace. In both cases
	 * the caller gets an error Result carrying the message, and as a controller-level handler it
	 * covers this controller's endpoints only.
	 */
	@ExceptionHandler({Exception.class})
	public Result<?> handleException(Exception e) {
		try {
			throw e;
		} catch (JeecgBootException jeecgBootException) {
			return Result.error(jeecgBootException.getMessage());
		}catch (Exception exception) {
			exception.printStackTrace();
			return Result.error(exception.getMessage());
		}
	}

	/**
	 * 列表查询
	 * @param designFormAuth
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping("/list")
	public Result<IPage<DesignFormAuth>> listPage(DesignFormAuth designFormAuth,
										@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
										@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
										HttpServletRequest req) {
		Result<IPage<DesignFormAuth>> result = new Result<>();
		// QueryGenerator is given both the bound entity and the full request parameter map to
		// build the filter, so pageNo and pageSize are part of that map too.
		QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
		// pageNo is 1-based. With no parameters this asks for page 1 of 10 rows.
		Page<DesignFormAuth> page = new Page<>(pageNo, pageSize);
		IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/*
	   通过 token 获取用户信息
	 */
	@GetMapping("/queryUserByToken")
	public Result<?> queryUserByToken(@RequestParam(name = "token")String token){
		// The token is used only to get a username, which is then looked up exactly as the
		// /queryUser/{username} endpoint does.
		String username = JwtUtil.getUsername(token);
		return queryUser(username);
	}

	/*
	根据用户名查询用户信息
	 */
	@GetMapping("/queryUser/{username}")
	public Result<?> queryUser(@PathVariable("username")String username) {
	    return Result.ok(designFormAuthService.getUserInfoByUsername(username));
	}


	/**
	 * 根据表单code获取权限信息
	 * @param desformCode:
	 * @param permissionType:
	 * @param taskId: 传入时按任务查询权限
	 * @param group: 为 true 时返回合并后的权限信息
	 * @param onlyEnabled: 是否仅筛选启用的权限
	 * @return
	 */
	@GetMapping("/query/{code}")
	public Result<?> queryAuth(@PathVariable("code") String desformCode,
	                           @RequestParam(name = "permissionType", required = false) String permissionType,
	                           @RequestParam(name = "taskId", required = false) String taskId,
		                       @RequestParam(name = "group", required = false, defaultValue = "false") Boolean group,
	                           @RequestParam(name = "onlyEnabled", required = false, defaultValue = "true") Boolean onlyEnabled) {
		// Branch order matters. With a taskId, only the task query runs and group, permissionType
		// and onlyEnabled are ignored. Without one, group=true returns the merged view and ignores
		// permissionType and onlyEnabled. Otherwise queryByCode runs with its third argument fixed
		// to false. group and onlyEnabled have defaults, so unboxing them never meets null.
		if (StringUtil.isEmpty(taskId)) {
			if (group) {
				return Result.ok(designFormAuthService.queryByCodeMerge(desformCode));
			}
			return Result.ok(designFormAuthService.queryByCode(desformCode, permissionType, false, onlyEnabled));
		}else {
			return Result.ok(designFormAuthService.queryByTaskId(desformCode, taskId));
		}
	}

	/**
	 * 根据字段权限标识查询字段详情信息
	 *
	 * @param desformCode
	 * @param authComKey
	 * @return
	 */
	@GetMapping("/query/{desformCode}/{authComKey}")
	public Result<?> queryByCodeAndAuthComKey(@PathVariable("desformCode") String desformCode, @PathVariable("authComKey") String authComKey) {
		return Result.ok(designFormAuthService.queryByCodeAndAuthComKey(desformCode, authComKey));
	}

	/**
	 * 批量添加更新权限
	 * @param authList
	 * @return
	 */
	@PostMapping("/updateBatch")
	public Result<?> updateBatch(@RequestBody List<DesignFormAuth> authList) {
		// An empty list changes nothing but still reports success. deleteTempAuth takes the form
		// code from the first element only and runs after updateBatch, so the batch is expected to
		// belong to a single form.
		if (!authList.isEmpty()) {
			designFormAuthService.updateBatch(authList);
			designFormAuthService.deleteTempAuth(authList.get(0).getDesformCode());
		}
	    return Result.ok("更新成功");
	}

	/**
	 * 根据DesformCode和auth_com_key 删除
	 * @param designFormAuth
	 * @return
	 */
	@DeleteMapping("/deleteByComKey")
	public Result<?> deleteByComKey(@RequestBody DesignFormAuth designFormAuth) {
		// Both conditions are required, so only rows of this form with this exact auth key are
		// removed, and there may be several.
		LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignFormAuth::getDesformCode, designFormAuth.getDesformCode());
		queryWrapper.eq(DesignFormAuth::getAuthComKey, designFormAuth.getAuthComKey());
		boolean res = designFormAuthService.remove(queryWrapper);
		// Both outcomes return an ok Result; only the message tells a removal apart from no match.
		if (res) {
			return Result.ok("删除成功!");
		}
		return Result.ok("条件不匹配");
	}

	/**
	 * 添加
	 * @param designFormAuth
	 * @return
	 */
	@PostMapping("/addAuth")
	public Result<?> addAuth(@RequestBody DesignFormAuth designFormAuth) {
		// Success and failure both come back as ok Results that differ only in the message, so
		// callers must read the message.
		if (designFormAuthService.initialAuthInfo(designFormAuth)) {
			return Result.ok("添加成功！");
		}
		return Result.ok("添加失败！");
	}


	/**
	 * 编辑
	 * @param designFormAuth
	 * @return
	 */
	@PutMapping("/edit")
    public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth designFormAuth) {
		Result<DesignFormAuth> result = new Result();
		// The existence check gives a missing id an explicit 500 message instead of running an
		// update that matches nothing.
		DesignFormAuth designFormAuthEntity = designFormAuthService.getById(designFormAuth.getId());
		if(designFormAuthEntity==null) {
			result.error500("未找到对应实体");
		}else {
			// When updateById reports false, neither success nor error is set, so the Result is
			// returned in its default state.
			boolean ok = designFormAuthService.updateById(designFormAuth);
			if(ok) {
				result.success("修改成功!");
			}
		}
		return result;
    }

	/**
	 * 更新字段的状态,设置字段的是否禁用
	 *
	 * @param auth
	 * @return
	 */
	@PutMapping("/updateFieldStatus")
	public Result<DesignFormAuth> updateFieldStatus(@RequestBody DesignFormAuth auth) {
		// Limits the update to field-type permission rows of one form and one auth key.
		final LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
		wrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
		wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.FIELD.getValue());
		// Only status is set on the update entity, so with MyBatis-Plus's default non-null field
		// strategy the other columns of the matched rows stay unchanged.
		DesignFormAuth updateData = new DesignFormAuth();
		updateData.setStatus(auth.getStatus());
		int update = designFormAuthService.getBaseMapper().update(updateData, wrapper);
		// Zero matched rows ends here, so no supplementary row is created.
		if (update <= 0) {
			return Result.error("修改失败!");
		}
		//修改条数小于3条时,复制一条记录补一条授权类型为3的字段权限
		if (update < 3) {
			// This runs after the update and uses the same wrapper with a page size of 1. The row
			// it fetches therefore already holds the new status, and since at least one row
			// matched, get(0) has a record to read.
			final IPage<DesignFormAuth> pageInfo = designFormAuthService.page(new Page<>(1L, 1L), wrapper);
			DesignFormAuth authNew = new DesignFormAuth();
			BeanUtils.copyProperties(pageInfo.getRecords().get(0), authNew);
			// Clearing the id makes save insert a new row instead of overwriting the copied one.
			authNew.setId(null);
			authNew.setAuthType("3");
			authNew.setAuthScopeUsersVal(null);
			authNew.setAuthScopeRolesVal(null);
			authNew.setAuthScopeDepartsVal(null);
			authNew.setAuthScopeIsAll("N");
			designFormAuthService.save(authNew);
		}
		return Result.OK();
	}


	/**
	 * 批量编辑
	 * @param entityList
	 * @return
	 */
	@PutMapping("/saveOrUpdateBatch")
	public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> entityList) {
		// MyBatis-Plus chooses insert or update for each entity by its id. Both outcomes return an
		// ok Result differing only in the message.
		boolean ok = designFormAuthService.saveOrUpdateBatch(entityList);
		if(ok) {
			return Result.ok("修改成功!");
		}
		return Result.ok("修改失败!");
	}


	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@DeleteMapping("/delete")
	public Result<?> deleteById(@RequestParam(name = "id", required = true) String id) {
		try {
			// Exceptions are caught here, so handleException never sees them for this endpoint. A
			// removal that matches no row still reports success.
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
	@DeleteMapping("/deleteBatch")
	public Result<DesignFormAuth> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<DesignFormAuth> result = new Result<>();
		// The parameter is required, so the check mainly rejects blank input. Example: "1,2,3"
		// removes three ids, and "1,,2" passes an empty string as one of the ids.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 根据表单code和权限标识批量删除
	 *
	 * @return
	 */
	@DeleteMapping("/deleteBatchByAuthComKey")
	public Result deleteBatchByAuthComKey(@RequestParam(name = "desformCode") String desformCode,
										  @RequestParam(name = "authComKeys") String authComKeys
	) {
		// Example: authComKeys "k1,k2" removes the rows of desformCode whose auth key is k1 or k2.
		// A blank value is rejected before any delete runs.
		if (StringUtil.isEmpty(authComKeys)) {
			return Result.error("authComKeys 不能为空！");
		}
		final LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
		// desformCode is not checked for emptiness, so it is applied as given.
		wrapper.in(DesignFormAuth::getAuthComKey, Arrays.asList(authComKeys.split(",")));
		designFormAuthService.remove(wrapper);
		return Result.ok("删除成功!");
	}

	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@GetMapping("/queryById")
	public Result<DesignFormAuth> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<DesignFormAuth> result = new Result<>();
		DesignFormAuth designFormAuth = designFormAuthService.getById(id);
		// A missing id gives a 500 message. Only a found record sets success.
		if (designFormAuth == null) {
			result.error500("未找到对应实体");
		} else {
			result.setResult(designFormAuth);
			result.setSuccess(true);
		}
		return result;
	}


	/**
	 * 根据表单code获取权限列表————新权限管理(角色)
	 *
	 * @param designFormAuth
	 * @param roleCode
	 * @param req
	 * @return
	 */
	@GetMapping("/roleList/{roleCode}/{permissionType}/{desformCode}")
	public Result<?> roleList(DesignFormAuth designFormAuth,
							  @PathVariable("roleCode") String roleCode,
							  @PathVariable("permissionType") String permissionType,
							  @PathVariable("desformCode") String desformCode,
							  HttpServletRequest req) {
		// roleList, departList and userList differ only in this column name, which tells the
		// service which scope column to match the path value against.
		final String field = "auth_scope_roles_val";
		return designFormAuthService.buildResultByPermissionType(field, roleCode,
			designFormAuth, permissionType, desformCode, req);
	}


	/**
	 * 根据表单code获取部门列表————新权限管理
	 *
	 * @param designFormAuth
	 * @param departName
	 * @param req
	 * @return
	 */
	@GetMapping("/departList/{departId}/{permissionType}/{desformCode}")
	public Result<?> departList(DesignFormAuth designFormAuth,
								@PathVariable("departId") String departName,
								@PathVariable("permissionType") String permissionType,
								@PathVariable("desformCode") String desformCode,
								HttpServletRequest req) {
		// The path segment named departId is bound to the parameter departName and passed on
		// unchanged.
		final String field = "auth_scope_departs_val";
		return designFormAuthService.buildResultByPermissionType(field, departName,
			designFormAuth, permissionType, desformCode, req);
	}

	/**
	 * 根据表单code获取用户列表————新权限管理
	 *
	 * @param designFormAuth
	 * @param username
	 * @param req
	 * @return
	 */
	@GetMapping("/userList/{username}/{permissionType}/{desformCode}")
	public Result<?> userList(DesignFormAuth designFormAuth,
							  @PathVariable("username") String username,
							  @PathVariable("permissionType") String permissionType,
							  @PathVariable("desformCode") String desformCode,
							  HttpServletRequest req) {
		final String field = "auth_scope_users_val";
		return designFormAuthService.buildResultByPermissionType(field, username,
			designFormAuth, permissionType, desformCode, req);
	}

	/**
	 * 根据表单code获取同一种权限类型的所有权限列表————新权限管理
	 *
	 * @param designFormAuth
	 * @param permissionType
	 * @param desformCode
	 * @param pageNo         -1 表示不分页
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping("/list/{permissionType}/{desformCode}")
	public Result listByPermissionType(DesignFormAuth designFormAuth,
									   @PathVariable("permissionType") String permissionType,
									   @PathVariable("desformCode") String desformCode,
									   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									   HttpServletRequest req) {
		// A permissionType that getByValue does not recognise returns an error before any query
		// runs.
		final PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.getByValue(permissionType);
		if (permissionTypeEnum != null) {
			final QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
			// These equality conditions are added on top of whatever QueryGenerator built from the
			// request.
			queryWrapper.eq("permission_type", permissionType);
			queryWrapper.eq("desform_code", desformCode);
			//如果是按钮权限,默认返回全部
			if (PermissionTypeEnum.BUTTON == permissionTypeEnum) {
				pageNo = -1;
			}
			// For buttons pageNo was forced to -1 just above, so every stored button row comes
			// back before the merge.
			final IPage iPage = designFormAuthService.pageList(pageNo, pageSize, queryWrapper);
			//未按字段筛选按钮权限时,与默认按钮权限合并
			if (PermissionTypeEnum.BUTTON == permissionTypeEnum && StringUtil.isBlank(designFormAuth.getAuthField())) {
				final List<DesignFormAuth> existList = iPage.getRecords();
				final List<DesignFormAuth> newButtonList = AuthPermissionUtil.getNewButtonList();
				final List<DesignFormAuth> mergeList = AuthPermissionUtil.mergeRecords(newButtonList, existList);
				iPage.setRecords(mergeList);
				// The total is reset to the merged size, since the merged list can hold default
				// buttons that have no stored row.
				iPage.setTotal(mergeList.size());
			}
			return Result.ok(iPage);
		} else {
			return Result.error("不识别的permissionType值");
		}
	}

	/**
	 * 新的权限管理,添加权限————新权限管理
	 *
	 * @param designFormAuth
	 * @param permissionType
	 * @return
	 */
	@PostMapping("/addAuth/{permissionType}")
	public Result addAuthByPermissionType(@RequestBody DesignFormAuth designFormAuth,
										  @PathVariable("permissionType") String permissionType) {
		// Both outcomes are ok Results; only the message shows whether the service added the
		// record.
		boolean result = designFormAuthService.addAuthByPermissionType(designFormAuth, permissionType);
		if (result) {
			return Result.ok("添加成功！");
		}
		return Result.ok("添加失败！");
	}

	/**
	 * 编辑权限————新权限管理
	 *
	 * @param designFormAuth
	 * @param permissionType
	 * @return
	 */
	@PutMapping("/edit/{permissionType}")
	public Result editByPermissionType(@RequestBody DesignFormAuth designFormAuth,
									   @PathVariable("permissionType") String permissionType) {
		// As with adding, failure is reported only through the message and not through an error
		// status.
		boolean result = designFormAuthService.editAuthByPermissionType(designFormAuth, permissionType);
		if (result) {
			return Result.ok("修改成功！");
		}
		return Result.ok("修改失败！");
	}

}
