/*
 * Serves REST endpoints under /wms/wmsPallet for pallet records: a paged, filtered list, add,
 * edit, single and batch delete, lookup by id, Excel export and import, and a take-out request.
 * The record endpoints pass request data straight to the injected pallet service. The Excel
 * endpoints hand off to the inherited JeecgController helpers with the WmsPallet class. The
 * take-out endpoint copies the pallet code, the source and target location codes and the logged-in
 * user's name into an outbound-task request. It sends that request through WmsApi and turns the
 * reply code into a success or error result.
 */
package org.jeecg.modules.wms.controller;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.pad.api.WmsApi;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateOutTaskReq;
import org.jeecg.modules.wms.entity.WmsPallet;
import org.jeecg.modules.wms.service.IWmsPalletService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 托盘管理
 */
@Api(tags = "托盘管理")
@RestController
@RequestMapping("/wms/wmsPallet")
public class WmsPalletController extends JeecgController<WmsPallet, IWmsPalletService> {

	/**
	 * Used only by the take-out endpoint, to record the incoming payload as JSON before the task
	 * is built.
	 */
	private final static Logger log = LoggerFactory.getLogger(WmsPalletController.class);

	@Autowired
	private IWmsPalletService wmsPalletService;

	/**
	 * Client for the warehouse API; in this controller only the take-out endpoint calls it.
	 */
	@Resource
	private WmsApi wmsApi;

	/**
	 * 分页列表查询
	 *
	 * @param wmsPallet
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="托盘管理-分页列表查询", notes="托盘管理-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsPallet>> queryPageList(WmsPallet wmsPallet,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Combines the entity bound from the query string with the full request parameter map into
		// one MyBatis-Plus query wrapper.
		QueryWrapper<WmsPallet> queryWrapper = QueryGenerator.initQueryWrapper(wmsPallet, req.getParameterMap());
		// pageNo is the 1-based current page, so the defaults (page 1, size 10) return the first
		// ten matching rows.
		Page<WmsPallet> page = new Page<WmsPallet>(pageNo, pageSize);
		IPage<WmsPallet> pageList = wmsPalletService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param wmsPallet
	 * @return
	 */
	@AutoLog(value = "托盘管理-添加")
	@ApiOperation(value="托盘管理-添加", notes="托盘管理-添加")
	@RequiresPermissions("wms:wms_pallet:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsPallet wmsPallet) {
		// The boolean returned by save is not checked, so the success message comes back whenever
		// no exception is thrown.
		wmsPalletService.save(wmsPallet);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsPallet
	 * @return
	 */
	@AutoLog(value = "托盘管理-编辑")
	@ApiOperation(value="托盘管理-编辑", notes="托盘管理-编辑")
	@RequiresPermissions("wms:wms_pallet:edit")
	@RequestMapping(value = {"/edit"}, method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsPallet wmsPallet) {
		// The row is matched by the entity's primary key. The returned boolean is ignored, so an
		// id that matches no row still gets the success message.
		wmsPalletService.updateById(wmsPallet);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "托盘管理-通过id删除")
	@ApiOperation(value="托盘管理-通过id删除", notes="托盘管理-通过id删除")
	@RequiresPermissions("wms:wms_pallet:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		wmsPalletService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "托盘管理-批量删除")
	@ApiOperation(value="托盘管理-批量删除", notes="托盘管理-批量删除")
	@RequiresPermissions("wms:wms_pallet:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated ids and removes them in one call: "a1,b2,c3" gives three ids.
		// String.split drops trailing empty parts, so "a1,b2," gives two ids.
		this.wmsPalletService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="托盘管理-通过id查询", notes="托盘管理-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsPallet> queryById(@RequestParam(name="id",required=true) String id) {
		WmsPallet wmsPallet = wmsPalletService.getById(id);
		// A missing row gives an error result rather than an OK result carrying null.
		if(wmsPallet==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsPallet);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param wmsPallet
	 */
	@RequiresPermissions("wms:wms_pallet:exportXls")
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, WmsPallet wmsPallet) {
		// Uses the inherited export, passing the request-bound entity as the filter, the entity
		// class and a title.
		return super.exportXls(request, wmsPallet, WmsPallet.class, "托盘管理");
	}

	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequiresPermissions("wms:wms_pallet:importExcel")
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// Hands the request and response to the inherited import, with WmsPallet as the target row
		// type.
		return super.importExcel(request, response, WmsPallet.class);
	}

	/**
	 * 容器货品取货
	 *
	 * @param wmsPallet
	 * @return
	 */
	@AutoLog(value = "容器货品-通过id取货")
	@ApiOperation(value="容器货品-通过id取货", notes="容器货品-通过id取货")
	@PostMapping(value = "/takeOutOne")
	public Result taskOutOne(@RequestBody WmsPallet wmsPallet) {
		log.info("取货参数: {}", JSON.toJSONString(wmsPallet));
		CreateOutTaskReq req = new CreateOutTaskReq();
		// The pallet code becomes the task's box, locCode becomes its source location and
		// toLocCode becomes its destination.
		req.setBox(wmsPallet.getPalletCode());
		req.setFromLoc(wmsPallet.getLocCode());
		req.setToLoc(wmsPallet.getToLocCode());
		// Needs an authenticated Shiro subject whose principal is a LoginUser; that user's
		// username is stamped on the outbound task.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		req.setUser(sysUser.getUsername());
        WmsRes res = wmsApi.createOutTask(req);
		// Only code 200 counts as success. In both cases the remote message becomes the result
		// payload or the error text.
		return res.getCode() == 200 ? Result.OK(res.getMsg()) : Result.error(res.getMsg());
	}
}
