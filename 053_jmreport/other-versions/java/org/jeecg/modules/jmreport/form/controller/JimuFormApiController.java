/*
 * Exposes GET endpoints under /jmreport/form that feed option lists to form fields: dictionary
 * items, table-backed dictionary rows, users, roles, departments and remote popup data. Each
 * handler passes its request parameters unchanged to IJimuFormApiService and wraps the returned
 * list, page or map in Result.OK. No handler checks or transforms the values itself, and absent
 * optional parameters reach the service as null.
 */
package org.jeecg.modules.jmreport.form.controller;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.vo.DeptOption;
import org.jeecg.modules.jmreport.api.vo.PageResult;
import org.jeecg.modules.jmreport.api.vo.RoleOption;
import org.jeecg.modules.jmreport.api.vo.UserOption;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 积木设计器，form配置表单接口
 */
@RequestMapping("/jmreport/form")
@RestController("jimuFormApiController")
public class JimuFormApiController {
	/**
	 * Holds all the lookup logic; the controller only binds HTTP parameters to it.
	 */
	@Autowired
	private IJimuFormApiService jmFormService;

	/**
	 * 获取字典数据
	 */
	@JimuNoLoginRequired
	@GetMapping("/getDictList")
	public Result<List<JmDictModel>> getDictList(@RequestParam("dictCode") String dictCode,
												 @RequestParam(name = "searchText",required = false) String searchText,
												 @RequestParam(name = "pageNo",required = false) Integer pageNo,
												 @RequestParam(name = "pageSize",required = false) Integer pageSize,
												 @RequestParam("queryAll") Boolean queryAll
												 ) {
		// This is the only handler here marked JimuNoLoginRequired. queryAll lacks required =
		// false, so Spring rejects a request without it as a bad request before this line runs,
		// while searchText, pageNo and pageSize may arrive as null.
		List<JmDictModel> dictList = jmFormService.getDictList( dictCode, searchText, pageNo, pageSize,queryAll);
		return Result.OK(dictList);
	}
	/**
	 * 获取字典数据
	 */
	@GetMapping("/getTableDictList")
	public Result<List<Map<String,Object>>> getTableDictList(@RequestParam("dictCode") String dictCode,
												 @RequestParam(name = "searchSql",required = false) String searchSql,
												 @RequestParam(name = "pageNo",required = false) Integer pageNo,
												 @RequestParam(name = "pageSize",required = false) Integer pageSize,
												 @RequestParam("queryAll") Boolean queryAll
												 ) {
		// searchSql is forwarded exactly as received. As with the dictionary endpoint, dictCode
		// and queryAll must be present.
		List<Map<String,Object>> dictList = jmFormService.getTableDictList( dictCode, searchSql, pageNo, pageSize,queryAll);
		return Result.OK(dictList);
	}

	/**
	 * 获取用户信息
	 */
	@GetMapping("/getUserList")
	public Result<PageResult<UserOption>> getUserList(@RequestParam(name = "username",required = false) String username,
													  @RequestParam(name = "realname",required = false) String realname,
													  @RequestParam(name = "pageNo",required = false) Integer pageNo,
													  @RequestParam(name = "pageSize",required = false) Integer pageSize,
													  @RequestParam(name = "apiUrl",required = false) String apiUrl,
													  @RequestParam(name = "ids",required = false) String ids,
													  @RequestParam("queryAll") Boolean queryAll) {
		// apiUrl and ids are optional and forwarded as they come, so the service decides what null
		// means. For example, a request with only queryAll = true reaches it with every other
		// argument null.
		PageResult<UserOption> userList = jmFormService.getUserList(username, realname, pageNo, pageSize, apiUrl, ids, queryAll);
		return Result.OK(userList);
		
	}
	
	/**
	 * 获取角色信息
	 */
	@GetMapping("/getRoleList")
	public Result<PageResult<RoleOption>> getRoleList(@RequestParam(name ="roleName",required = false) String roleName,
													   @RequestParam(name = "pageNo",required = false) Integer pageNo,
													   @RequestParam(name = "pageSize",required = false) Integer pageSize,
													   @RequestParam(name = "apiUrl",required = false) String apiUrl,
													   @RequestParam(name = "ids",required = false) String ids,
													   @RequestParam("queryAll") Boolean queryAll) {
		// Follows the same pattern as the user list, but with a single roleName filter instead of
		// username and realname.
		PageResult<RoleOption> roleList = jmFormService.getRoleList(roleName, pageNo,pageSize,apiUrl,ids,queryAll);
		return Result.OK(roleList);
	}
	
	/**
	 * 获取部门信息
	 */
	@GetMapping("/getDepartmentList")
	public Result<PageResult<DeptOption>> getDepartmentList(@RequestParam(name = "departName",required= false) String departName,
															 @RequestParam(name = "parentId",required = false) String parentId,
															 @RequestParam(name = "apiUrl",required = false) String apiUrl,
															 @RequestParam(name = "ids",required = false) String ids){
		// Unlike every other endpoint here, department lookup takes no paging parameters and no
		// queryAll, so a request with no parameters at all is accepted. parentId is forwarded for
		// the service to use.
		PageResult<DeptOption> departmentList = jmFormService.getDepartmentList(departName, parentId, apiUrl, ids);
		return Result.OK(departmentList);
	}
	
	/**
	 * 获取选择远程列表信息
	 */
	@GetMapping("/getPopupList")
	public Result<Map<String, Object>> getPopupList(
			@RequestParam(name = "pageNo", required = false) Integer pageNo,
            @RequestParam(name = "pageSize", required = false) Integer pageSize,
			@RequestParam("apiUrl") String apiUrl,
		    @RequestParam(name = "ids", required = false) String ids,
			@RequestParam("queryAll") Boolean queryAll){
		// apiUrl is required here, unlike in the user, role and department endpoints, so Spring
		// rejects a popup request without it. The service returns a plain map rather than a
		// PageResult.
		Map<String, Object> popupList = jmFormService.getPopupList(pageNo, pageSize, apiUrl, ids, queryAll);
		return Result.OK(popupList);
	}
	
	
}
