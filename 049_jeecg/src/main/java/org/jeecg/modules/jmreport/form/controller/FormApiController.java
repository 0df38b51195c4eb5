/*
 * Serves option lists for form widgets over GET under /jmreport/form: dictionary entries, table
 * dictionary rows, users, roles, departments and popup data. Each endpoint hands its request
 * parameters unchanged to one method of the injected IJimuFormApiService and wraps the return
 * value in Result.OK. Paging, filtering and any lookup through apiUrl happen in that service, not
 * here. The controller keeps no state of its own besides the service reference, so the endpoints
 * are independent and need no call order.
 */
package org.jeecg.modules.jmreport.form.controller;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.vo.DeptOptionsVO;
import org.jeecg.modules.jmreport.api.vo.OptionsResult;
import org.jeecg.modules.jmreport.api.vo.RoleOptionsVO;
import org.jeecg.modules.jmreport.api.vo.UserOptionsVO;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/jmreport/form")
@RestController("jimuFormApiController")
public class FormApiController {

    /**
     * Single collaborator; every endpoint in this class delegates to it.
     */
    @Autowired
    private IJimuFormApiService jmFormService;

    /**
     * This is the only endpoint in the class carrying JimuNoLoginRequired. queryAll is required,
     * while searchText, pageNo and pageSize may be omitted and then reach the service as null.
     */
    @JimuNoLoginRequired
    @GetMapping("/getDictList")
    public Result<List<JmDictModel>> getDictList(@RequestParam("dictCode") String dictCode,
                                                 @RequestParam(value = "searchText", required = false) String searchText,
                                                 @RequestParam(value = "pageNo", required = false) Integer pageNo,
                                                 @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                                 @RequestParam("queryAll") Boolean queryAll){
        // Result.OK wraps whatever the service returns, including an empty list, without
        // inspecting it.
        return Result.OK( jmFormService.getDictList(dictCode, searchText, pageNo, pageSize, queryAll) );
    }

    /**
     * searchSql arrives as a plain request parameter and is forwarded to getTableDictList with no
     * processing in this controller.
     */
    @GetMapping("/getTableDictList")
    public Result<List<Map<String,Object>>> getTableDictList(@RequestParam("dictCode") String dictCode,
                                                @RequestParam(value = "searchSql", required = false) String searchSql,
                                                @RequestParam(value = "pageNo", required = false) Integer pageNo,
                                                @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                                @RequestParam("queryAll") Boolean queryAll){
        return Result.OK(jmFormService.getTableDictList(dictCode, searchSql, pageNo, pageSize, queryAll));
    }

    /**
     * pageNo defaults to 1 when omitted, but pageSize has no default and reaches the service as
     * null. For example, a request with only queryAll=true calls getUserList(null, null, 1, null,
     * null, null, true).
     */
    @GetMapping("/getUserList")
    public Result<OptionsResult<UserOptionsVO>> getUserList(@RequestParam(value = "username", required = false) String username,
                                                            @RequestParam(value = "realname", required = false) String realname,
                                                            @RequestParam(value = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                                            @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                                            @RequestParam(value = "apiUrl", required = false) String apiUrl,
                                                            @RequestParam(value = "ids", required = false) String ids,
                                                            @RequestParam("queryAll") Boolean queryAll){
        return Result.OK(jmFormService.getUserList(username, realname, pageNo, pageSize, apiUrl, ids, queryAll));
    }

    /**
     * Same paging binding as getUserList: an absent pageNo becomes 1 and an absent pageSize stays
     * null.
     */
    @GetMapping("/getRoleList")
    public Result<OptionsResult<RoleOptionsVO>> getRoleList(@RequestParam(value = "roleName", required = false) String roleName,
                               @RequestParam(value = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                               @RequestParam(value = "pageSize", required = false) Integer pageSize,
                               @RequestParam(value = "apiUrl", required = false) String apiUrl,
                               @RequestParam(value = "ids", required = false) String ids,
                               @RequestParam("queryAll") Boolean queryAll){
        return Result.OK(jmFormService.getRoleList(roleName, pageNo, pageSize, apiUrl, ids, queryAll));
    }

    /**
     * This is the only list endpoint with neither paging nor queryAll. All four parameters are
     * optional and forwarded as given, so a bare request passes four nulls.
     */
    @GetMapping("/getDepartmentList")
    public Result<OptionsResult<DeptOptionsVO>> getDepartmentList(@RequestParam(value = "departName", required = false) String departName,
                                                                  @RequestParam(value = "parentId", required = false) String parentId,
                                                                  @RequestParam(value = "apiUrl", required = false) String apiUrl,
                                                                  @RequestParam(value = "ids", required = false) String ids){
        return Result.OK( jmFormService.getDepartmentList(departName, parentId, apiUrl, ids) );
    }

    /**
     * apiUrl and queryAll are required here, so Spring rejects a request missing either before the
     * service is called. Unlike the user and role lists, pageNo has no default and may arrive as
     * null.
     */
    @GetMapping("/getPopupList")
    public Result<Map<String,Object>> getPopupList(@RequestParam(value = "pageNo", required = false) Integer pageNo,
                               @RequestParam(value = "pageSize", required = false) Integer pageSize,
                               @RequestParam(value = "apiUrl") String apiUrl,
                               @RequestParam(value = "ids", required = false) String ids,
                               @RequestParam(value = "queryAll") Boolean queryAll){
        return Result.OK(jmFormService.getPopupList(pageNo, pageSize, apiUrl, ids, queryAll));
    }
}
