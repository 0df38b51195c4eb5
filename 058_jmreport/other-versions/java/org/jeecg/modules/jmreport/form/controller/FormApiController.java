/*
 * Exposes read-only GET endpoints under /jmreport/form that supply option data for form widgets:
 * dictionary items, table dictionaries, users, roles, departments and popup lists. Each handler
 * binds its query parameters, hands them unchanged to the injected form API service and wraps
 * whatever comes back in Result.OK. Filtering, paging and any lookup through apiUrl therefore
 * happen inside the service. The handlers share no state besides that service bean, and none of
 * them catches exceptions, so service failures pass out of the controller unhandled.
 */
package org.jeecg.modules.jmreport.form.controller;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.model.PageList;
import org.jeecg.modules.jmreport.api.model.RoleItem;
import org.jeecg.modules.jmreport.api.model.UserItem;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.JimuSignature;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level path is prefixed to each method mapping, so getDictList is served at
 * /jmreport/form/getDictList; the explicit bean name keeps this controller distinct from other
 * beans mapped under the same base path.
 */
@RequestMapping("/jmreport/form")
@RestController("jimuFormApiController")
public class FormApiController {

	/**
	 * The only collaborator; every endpoint below forwards to it and adds no logic of its own.
	 */
	@Autowired
	private IJimuFormApiService jmFormService;

	/**
	 * 获取字典数据
	 * @param dictCode
	 * @param type
	 * @param searchText
	 * @param searchValue
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@JimuNoLoginRequired
	@JimuSignature
	@GetMapping("/getDictList")
	public Result<List<JmDictModel>> getDictList(@RequestParam("dictCode") String dictCode, @RequestParam(value="type",required = false) String type,
									@RequestParam(value="searchText",required = false) String searchText, @RequestParam(value="searchValue",required = false) String searchValue,
									@RequestParam(value="pageNo",required = false)Integer pageNo, @RequestParam(value="pageSize",required = false)Integer pageSize,
									@RequestParam("queryAll") Boolean queryAll) {
		// Only dictCode and queryAll are mandatory, and Spring rejects a request missing either;
		// omitted optional parameters arrive as null and the service decides their defaults. This
		// endpoint is marked as needing no login but still carries the signature annotation.
		List<JmDictModel> dictList = jmFormService.getDictList(dictCode, type, searchText, searchValue, pageNo, pageSize, queryAll);
		return Result.OK(dictList);
	}
	/**
	 * 获取表数据字典
	 */
	@GetMapping("/getTableDictList")
	public Result<List<Map<String, Object>>> getTableDictList(@RequestParam("dictCode") String dictCode,
	@RequestParam(value="searchSql",required=false)String searchSql,
	@RequestParam(value="searchText",required = false) String searchText,
	@RequestParam(value="searchValue",required = false) String searchValue,
	@RequestParam(value="pageNo",required = false)Integer pageNo,
	@RequestParam(value="pageSize",required = false)Integer pageSize,
	@RequestParam("queryAll") Boolean queryAll){
		// Same flow as getDictList with an extra searchSql value forwarded alongside the rest;
		// queryAll is again required while every other parameter but dictCode may be null.
		List<Map<String, Object>> dictList = jmFormService.getTableDictList(dictCode, searchSql, searchText, searchValue, pageNo, pageSize, queryAll);
		return Result.OK(dictList);
	}

	/**
	 * 获取用户列表数据
	 * @param username
	 * @param realname
	 * @param pageNo
	 * @param pageSize
	 * @param apiUrl 查询数据的接口
	 * @param ids 查询指定id的选项
	 * @param queryAll 是否查询全部
	 * @return
	 */
	@JimuSignature
	@GetMapping("/getUserList")
	@RequiresRoles({"admin","lowdeveloper","dbadeveloper","chat2bi"})
	@RequiresPermissions("jmreport:design:save")
	public Result<PageList<UserItem>> getUserList(@RequestParam(value="username",required = false) String username, @RequestParam(value="realname",required = false) String realname,
							   @RequestParam(value="pageNo",required = false) Integer pageNo, @RequestParam(value="pageSize",required = false) Integer pageSize,
							   @RequestParam(value="apiUrl",required = false) String apiUrl,
							   @RequestParam(value="ids",required = false) String ids,
							   @RequestParam("queryAll") Boolean queryAll){
		// Of all the endpoints here, only this one combines the signature check with both a role
		// list and a permission; ids restricts the result to given entries, and the service's
		// PageList is returned as the payload without conversion.
		PageList userList = jmFormService.getUserList(username, realname, pageNo, pageSize, apiUrl, ids, queryAll);
		return Result.OK(userList);
	}

	/**
	 * 获取角色列表数据
	 * @param roleName
	 * @param pageNo
	 * @param pageSize
	 * @param apiUrl
	 * @param ids 查询指定id的选项
	 * @param queryAll 是否查询全部
	 * @return
	 */
	@JimuSignature
	@GetMapping("/getRoleList")
	public Result<PageList<RoleItem>> getRoleList(@RequestParam(value="roleName",required = false) String roleName, @RequestParam(value="pageNo",required = false)Integer pageNo,
									@RequestParam(value="pageSize",required = false)Integer pageSize,@RequestParam(value="apiUrl",required = false) String apiUrl,
									@RequestParam(value="ids",required = false) String ids,
									@RequestParam("queryAll") Boolean queryAll){
		// Same flow as the user list with roleName as the only filter, but guarded by the
		// signature annotation alone.
		PageList roleList = jmFormService.getRoleList(roleName, pageNo, pageSize, apiUrl ,ids, queryAll);
		return Result.OK(roleList);
	}

	/**
	 *  获取部门列表数据
	 * @param departName 部门名称关键字
	 * @param parentId 父级部门id
	 * @param apiUrl 接口url
	 * @param ids 查询指定id的选项
	 * @return
	 */
	@JimuSignature
	@GetMapping("/getDepartmentList")
	public Result<PageList<org.jeecg.modules.jmreport.api.model.DepartmentItem>> getDepartmentList(@RequestParam(value="departName",required = false) String departName, @RequestParam(value="parentId",required = false) String parentId,
																		   @RequestParam(value="apiUrl",required = false) String apiUrl,
																		   @RequestParam(value="ids",required = false) String ids){
		// Departments are filtered by name keyword and parentId rather than paged: no pageNo,
		// pageSize or queryAll is bound, so the service receives only these four values.
		PageList departmentList = jmFormService.getDepartmentList(departName, parentId, apiUrl, ids);
		return Result.OK(departmentList);
	}

    /**
     * 获取弹出列表数据
     * @param pageNo 第pageNo页
     * @param pageSize 每页大小
     * @param apiUrl 查询数据的接口
     * @param ids 查询指定id的选项
     * @return
     */
    @JimuSignature
    @GetMapping("/getPopupList")
    public Result<Map<String,Object>> getPopupList(@RequestParam(value="pageNo",required = false)Integer pageNo,
												 @RequestParam(value="pageSize",required = false)Integer pageSize,
												 @RequestParam("apiUrl") String apiUrl,
												 @RequestParam(value="ids",required = false) String ids,
												 @RequestParam("queryAll") Boolean queryAll){
        // apiUrl is mandatory here, unlike the user and role lists, since the popup data is read
        // from that interface; the service returns a plain map rather than a typed page, and it is
        // wrapped as is.
        Map<String, Object> popupList= jmFormService.getPopupList(pageNo, pageSize , apiUrl, ids, queryAll);
        return Result.OK(popupList);
    }

}
