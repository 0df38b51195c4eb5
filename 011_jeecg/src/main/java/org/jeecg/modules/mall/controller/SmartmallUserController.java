/*
 * Serves REST endpoints under /mall/user that list, create, edit, delete, fetch, export and import
 * mall user records, and one endpoint that finds the mall user for the logged-in system user. Each
 * handler passes its input to the injected ISmartmallUserService, whose implementation works on
 * the "mall" data source, and wraps the outcome in a Result. loginUser also goes through
 * ISysBaseAPI: Shiro principal, then third-party binding, then unionId, then mall user.
 */
package org.jeecg.modules.mall.controller;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mall.entity.SmartmallUser;
import org.jeecg.modules.mall.service.ISmartmallUserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@Api(tags="smartmall_user")
@RestController
@RequestMapping("/mall/user")
public class SmartmallUserController extends JeecgController<SmartmallUser, ISmartmallUserService> {
	private static final Logger log = LoggerFactory.getLogger(SmartmallUserController.class);
	/**
	 * Service behind every CRUD handler and the unionId lookup in this controller.
	 */
	@Autowired
	private ISmartmallUserService smartmallUserService;

	/**
	 * Used only by loginUser, to read the wechat_applet third-party record bound to the current
	 * system user.
	 */
	@Autowired
	ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param smartmallUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_user-分页列表查询")
	@ApiOperation(value="smartmall_user-分页列表查询", notes="smartmall_user-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallUser smartmallUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The where-clause is built from the fields bound onto smartmallUser together with the
		// full raw request parameter map.
		QueryWrapper<SmartmallUser> queryWrapper = QueryGenerator.initQueryWrapper(smartmallUser, req.getParameterMap());
		// pageNo is 1-based and defaults to 1, and pageSize defaults to 10; for example pageNo=3
		// with pageSize=10 asks for rows 21 to 30.
		Page<SmartmallUser> page = new Page<SmartmallUser>(pageNo, pageSize);
		page.setOptimizeCountSql(false); // 设置禁用优化查询效率方式
		// page() runs a count query and a limited select, and the returned page carries both the
		// total and the records.
		IPage<SmartmallUser> pageList = smartmallUserService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param smartmallUser
	 * @return
	 */
	@AutoLog(value = "smartmall_user-添加")
	@ApiOperation(value="smartmall_user-添加", notes="smartmall_user-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SmartmallUser smartmallUser) {
		// Inserts the body as a new row; the reply holds only a message, not the stored entity or
		// its id.
		smartmallUserService.save(smartmallUser);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param smartmallUser
	 * @return
	 */
	@AutoLog(value = "smartmall_user-编辑")
	@ApiOperation(value="smartmall_user-编辑", notes="smartmall_user-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SmartmallUser smartmallUser) {
		// Updates the row whose id is carried in the body; the reply does not depend on whether a
		// row matched.
		smartmallUserService.updateById(smartmallUser);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_user-通过id删除")
	@ApiOperation(value="smartmall_user-通过id删除", notes="smartmall_user-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes by primary key; the same message comes back whether or not a row had that id.
		smartmallUserService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "smartmall_user-批量删除")
	@ApiOperation(value="smartmall_user-批量删除", notes="smartmall_user-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated, so "3,7,9" becomes ["3","7","9"] and all three are removed in
		// one call.
		this.smartmallUserService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_user-通过id查询")
	@ApiOperation(value="smartmall_user-通过id查询", notes="smartmall_user-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		SmartmallUser smartmallUser = smartmallUserService.getById(id);
		// getById gives null when no row has the id, and that becomes an error Result rather than
		// an empty success.
		if(smartmallUser==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(smartmallUser);
	}

	/**
	 * Resolves the caller's mall user by following the current principal to its wechat_applet
	 * binding, then its unionId, then the SmartmallUser with that weixin unionid.
	 */
	@AutoLog(value = "smartmall_user-当前登录用户对应的商城用户")
	@ApiOperation(value="smartmall_user-当前登录用户对应的商城用户", notes="smartmall_user-当前登录用户对应的商城用户")
	@GetMapping(value = "/loginUser")
	public Result<?> loginUser() {
		// The cast relies on the Shiro principal being a LoginUser.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		JSONObject thirdUser = sysBaseAPI.getThirdUser(loginUser.getId(), "wechat_applet");
		// A missing binding and a binding without a unionId key both fall through to the error
		// result at the end.
		if(ObjectUtil.isNotEmpty(thirdUser)&&thirdUser.containsKey("unionId")){
			//通过unionid换用户
			SmartmallUser smartmallUser = smartmallUserService.getByUnionId(thirdUser.getString("unionId"));
			// If no mall user has that unionId, the call ends in the same error.
			if(ObjectUtil.isNotEmpty(smartmallUser)){
				return Result.OK(smartmallUser);
			}
		}
		return Result.error("未找到对应数据");
	}

    /**
    * 导出excel
    *
    * @param request
    * @param smartmallUser
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SmartmallUser smartmallUser) {
        // Export is done by the base controller, which gets the filter entity, the entity class
        // and the title "smartmall_user".
        return super.exportXls(request, smartmallUser, SmartmallUser.class, "smartmall_user");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is done entirely by the base controller for SmartmallUser rows.
        return super.importExcel(request, response, SmartmallUser.class);
    }

}
