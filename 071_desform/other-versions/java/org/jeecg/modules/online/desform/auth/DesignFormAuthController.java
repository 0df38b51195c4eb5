/*
 * Exposes REST endpoints under /desform/auth that read, create, change and delete form-designer
 * field-permission records. Almost every endpoint hands its work to IDesignFormAuthService and
 * wraps the outcome in a Result. List endpoints turn the bound entity and the raw request
 * parameters into a query wrapper through QueryGenerator before paging. The permission-type
 * endpoints check the type against PermissionTypeEnum, and button lists are merged with
 * DesignFormAuthUtils' defaults. Any exception thrown by an endpoint reaches handleException,
 * which turns it into an error Result.
 */
package org.jeecg.modules.online.desform.auth;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.export.DesignFormAuthUtils;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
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
@Api(tags="表单设计器字段权限表")
@RestController("designFormAuthController")
@RequestMapping("/desform/auth")
public class DesignFormAuthController {

	/**
	 * Used only by delete to log a failed removal together with its stack trace.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DesignFormAuthController.class);

	@Autowired
	private IDesignFormAuthService designFormAuthService;

	@Autowired
	private IDesignFormService designFormService;

	/**
	 * Rethrows the exception only so that catch clauses can sort it by type. A JeecgBootException
	 * gives an error Result with its message and no stack trace. Any other exception is printed
	 * first and then gives an error Result with the same message.
	 */
	@ExceptionHandler(Exception.class)
	public Result<?> handleException(Exception ex) {
		try {
			throw ex;
		} catch (JeecgBootException e) {
			return Result.error(e.getMessage());
		} catch (Exception e) {
		   e.printStackTrace();
		}
		return Result.error(ex.getMessage());
	}

	/**
	 * 分页列表查询
	 */
	@GetMapping(value = "/list")
	public Result<IPage<DesignFormAuth>> pageAuths(DesignFormAuth designFormAuth,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		Result<IPage<DesignFormAuth>> result = new Result<>();
		// Filter conditions come from the fields bound onto designFormAuth and from the request
		// parameter map, so query-string filters narrow the page. When no page values are sent,
		// the page is page 1 with 10 rows.
		QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
		Page<DesignFormAuth> page = new Page<>(pageNo, pageSize);
		IPage<DesignFormAuth> pageList = designFormAuthService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	@GetMapping(value = "/queryUserByToken")
	public Result<?> queryUserByToken(@RequestParam(name = "token") String token) {
		// The username is read from the token itself, and the lookup then runs exactly as in
		// queryUser.
		String username = JwtUtil.getUsername(token);
		return queryUser(username);
	}

	@GetMapping(value = "/queryUser/{username}")
	public Result<?> queryUser(@PathVariable(name = "username") String username) {
		return Result.ok(designFormAuthService.getUserInfoByUsername(username));
	}

	@GetMapping(value = "/query/{code}")
	public Result<?> queryByCode(@PathVariable(name = "code") String code,
								 @RequestParam(name = "taskId",required = false) String taskId,
								 @RequestParam(name = "group",required = false,defaultValue = "false") Boolean group) {
		// A non-empty taskId selects the task-based lookup, and the group flag is then not used.
		// An absent or empty taskId queries by form code and passes group on; group defaults to
		// false.
		if(StringUtils.isEmpty(taskId)){
			return Result.ok(designFormAuthService.queryByCode(code, group));
		}else{
			return Result.ok(designFormAuthService.queryByTaskId(code, taskId));
		}
	}

	@GetMapping(value = "/query/{desformCode}/{authComKey}")
	public Result<?> queryByCodeAndAuthComKey(@PathVariable("desformCode") String desformCode,@PathVariable("authComKey")  String authComKey) {
		return Result.ok(designFormAuthService.queryByCodeAndAuthComKey(desformCode, authComKey));
	}

	/**
	 * 批量更新字段权限
	 */
	@PostMapping(value = "/updateBatch")
	public Result<?> updateBatch(@RequestBody List<DesignFormAuth> authArray){
		designFormAuthService.updateBatch(authArray);
		return Result.ok("更新成功");
	}

	/**
	 * 根据组件key删除
	 */
	@DeleteMapping(value = "/deleteByComKey")
	public Result<?> deleteByComKey(@RequestBody DesignFormAuth desformAuth){
		LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
		// Both conditions are ANDed, so only rows with this form code and this component key are
		// removed.
		queryWrapper.eq(DesignFormAuth::getDesformCode, desformAuth.getDesformCode());
		queryWrapper.eq(DesignFormAuth::getAuthComKey, desformAuth.getAuthComKey());
		boolean deleteResult = designFormAuthService.remove(queryWrapper);
		if (deleteResult) {
			return Result.ok("删除成功!");
		}
		// A delete that matched no rows still returns a success status; only the message differs.
		return Result.ok("条件不匹配");

	}

	@PostMapping(value = "/addAuth")
	public Result<?> addAuth(@RequestBody DesignFormAuth designFormAuth){
		// Either outcome returns a success status, and only the message tells the caller whether
		// the record was added.
		boolean result = designFormAuthService.initialAuthInfo(designFormAuth);
		if (result) {
			return Result.ok("添加成功！");
		} else {
			return Result.ok("添加失败！");
		}
	}

	/**
	 * 更新字段权限
	 */
	@PutMapping(value = "/edit")
	public Result<DesignFormAuth> edit(@RequestBody DesignFormAuth designFormAuth){
		Result<DesignFormAuth> result = new Result<>();
		// The record must already exist under the given id before it is updated; an unknown id
		// gives a 500 error and nothing is written.
		DesignFormAuth formAuth = designFormAuthService.getById(designFormAuth.getId());
		if (formAuth == null) {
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
	 * 批量保存或更新权限数据
	 */
	@PutMapping(value = "/saveOrUpdateBatch")
	public Result saveOrUpdateBatch(@RequestBody List<DesignFormAuth> authArray){
		// Success and failure both come back with a success status, and the message carries the
		// outcome.
		boolean flag = designFormAuthService.saveOrUpdateBatch(authArray);
		if(flag){
			return Result.ok("修改成功!");
		}else{
			return Result.ok("修改失败!");
		}

	}

	/**
	 * 字段权限设计器控件-单记录删除
	 */
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		try {
			// Any exception from the removal is logged with its stack trace and answered with an
			// error Result instead of reaching handleException.
			designFormAuthService.removeById(id);
		} catch (Exception e) {
			logger.error("删除失败", e);
			return Result.error("删除失败!");
		}
		return Result.ok("删除成功!");
	}

	/**
	 * 字段权限设计器控件-多记录删除
	 */
	@DeleteMapping(value = "/deleteBatch")
	public Result<DesignFormAuth> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<DesignFormAuth> result = new Result<>();
		// A null or blank ids value gives a 500 error. Otherwise the string is split on commas, so
		// "a,b" removes the records with ids a and b.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			this.designFormAuthService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 按表单编码和逗号分隔的组件key批量删除
	 */
	@DeleteMapping(value = "/deleteBatchByAuthComKey")
	public Result deleteBatchByAuthComKey(@RequestParam(name = "desformCode", required = true) String desformCode,
										  @RequestParam(name = "authComKeys", required = true) String authComKeys) {
		// An empty key list is refused before the query is built. For example desformCode=F with
		// authComKeys=k1,k2 deletes the rows of form F whose component key is k1 or k2.
		if(StringUtils.isEmpty(authComKeys)){
			return Result.error("authComKeys 不能为空！");
		}
		LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
		queryWrapper.in(DesignFormAuth::getAuthComKey, Arrays.asList(authComKeys.split(",")));
		this.designFormAuthService.remove(queryWrapper);
		return Result.ok("删除成功!");
	}

	/**
	 * 字段权限设计器控件-通过id查询
	 */
	@GetMapping(value = "/queryById")
	public Result<DesignFormAuth> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<DesignFormAuth> result = new Result<>();
		// An unknown id gives a 500 error result instead of an empty success.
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
	 * 获取角色列表
	 */
	@GetMapping(value = "/roleList/{roleCode}/{permissionType}/{desformCode}")
	public Result roleList(DesignFormAuth designFormAuth,
						   @PathVariable("roleCode") String roleCode,
						   @PathVariable("permissionType") String permissionType,
						   @PathVariable("desformCode") String desformCode,
						   HttpServletRequest req) {
		// The service receives the fixed key auth_scope_roles_val together with the role code,
		// form code, permission type and the request, and builds the whole Result itself.
		return designFormAuthService.buildResultByPermissionType("auth_scope_roles_val",roleCode,designFormAuth,permissionType,desformCode,req);
	}
	/**
	 * 不同的权限的搜索列表
	 */
	@GetMapping(value = "/list/{permissionType}/{desformCode}")
	public Result listByPermissionType(DesignFormAuth designFormAuth,
									   @PathVariable("permissionType") String permissionType,
									   @PathVariable("desformCode") String desformCode,
									   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									   HttpServletRequest req) {
		// A permission type that PermissionTypeEnum does not recognise is answered with an error
		// before any query runs.
		PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.getByValue(permissionType);
		if(permissionTypeEnum!=null){
			QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
			// The permission type and form code from the path are ANDed onto the filters taken
			// from the request.
			queryWrapper.eq("permission_type", permissionType);
			queryWrapper.eq("desform_code", desformCode);
			IPage<DesignFormAuth> pageList = designFormAuthService.pageList(pageNo, pageSize, queryWrapper);

			// For the button type, when no authField filter is given, the stored rows are merged
			// with DesignFormAuthUtils' new-button list. The page total then becomes the size of
			// the merged list, not the row count from the database.
			if(permissionTypeEnum == PermissionTypeEnum.BUTTON && StringUtils.isBlank(designFormAuth.getAuthField())){
				List<DesignFormAuth> finalNewButtonList = DesignFormAuthUtils.getNewButtonList();
				List<DesignFormAuth> dbList = pageList.getRecords();
				List<DesignFormAuth> result = DesignFormAuthUtils.mergeAuths(finalNewButtonList,dbList);
				pageList.setRecords(result);
				pageList.setTotal(result.size());
			}
			return Result.ok(pageList);
		}else{
			return Result.error("不识别的permissionType值");
		}
	}

	/**
	 * 不同的权限的添加
	 */
	@PostMapping(value = "/addAuth/{permissionType}")
	public Result addAuthByPermissionType(@RequestBody DesignFormAuth designFormAuth,
										  @PathVariable("permissionType") String permissionType) {
		// Either outcome returns a success status, and the message carries the result.
		boolean success = designFormAuthService.addAuthByPermissionType(designFormAuth, permissionType);
		if (success) {
			return Result.ok("添加成功！");
		} else {
			return Result.ok("添加失败！");
		}
	}

	/**
	 * 不同的权限的修改
	 */
	@PutMapping(value = "/edit/{permissionType}")
	public Result editAuthByPermissionType(@RequestBody DesignFormAuth designFormAuth,
										   @PathVariable("permissionType") String permissionType) {
		// Either outcome returns a success status and the same two messages that the add endpoint
		// uses.
		boolean success = designFormAuthService.editAuthByPermissionType(designFormAuth, permissionType);
		if (success) {
			return Result.ok("添加成功！");
		} else {
			return Result.ok("添加失败！");
		}
	}

}
