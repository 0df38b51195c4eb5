/*
 * REST endpoints under /lehuo/feeUser for the user balance table: paged listing, lookup by id,
 * insert, update, single and batch deletion, plus Excel export and import. Each handler takes
 * request data bound by Spring and passes it to the injected ILehuoFeeUserService. It then wraps
 * the outcome in a Result. Export and import are handed to the JeecgController base class with
 * FeeUser as the row type. The handlers keep no mutable state between requests, so clients need no
 * particular call order.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.FeeUser;
import org.jeecg.modules.lehuo.service.ILehuoFeeUserService;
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

 /**
 * @Title: Controller
 * @Description: 用户余额表
 */
@Api(tags="用户余额表")
@RestController
@RequestMapping("/lehuo/feeUser")
public class LehuoFeeUserController extends JeecgController<FeeUser, ILehuoFeeUserService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoFeeUserController.class);

	/**
	 * The injected service backs every CRUD handler here, while exportXls and importExcel reach
	 * the data through the base class instead.
	 */
	@Autowired
	private ILehuoFeeUserService feeUserService;

	/**
	 * 分页列表查询
	 *
	 * @param feeUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	 @AutoLog(value = "用户余额表-分页列表查询")
	 @ApiOperation(value="用户余额表-分页列表查询", notes="用户余额表-分页列表查询")
	 @GetMapping(value = "/list")
	 public Result<?> queryPageList(FeeUser feeUser,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {
		 // The wrapper is built from both the bound FeeUser and the full request parameter map, so
		 // the filter depends on what the client sends and not only on entity fields.
		 QueryWrapper<FeeUser> queryWrapper = QueryGenerator.initQueryWrapper(feeUser, req.getParameterMap());

		 // pageNo is one-based and defaults to 1, and pageSize defaults to 10. With pageNo=3 and
		 // pageSize=10 the page covers rows 21 to 30.
		 Page<FeeUser> page = new Page<FeeUser>(pageNo, pageSize);
		// The returned IPage holds this page's records together with the paging totals, and it is
		// passed back unchanged inside Result.OK.
		IPage<FeeUser> pageList = feeUserService.page(page, queryWrapper);
		return Result.OK(pageList);
	 }

	/**
	 *   添加
	 *
	 * @param feeUser
	 * @return
	 */
	 @AutoLog(value = "用户余额表-添加")
	 @ApiOperation(value="用户余额表-添加", notes="用户余额表-添加")
	 @PostMapping(value = "/add")
	 public Result<?> add(@RequestBody FeeUser feeUser) {
		 // The result of save is not inspected, so the same success message is returned whenever
		 // no exception is thrown.
		 feeUserService.save(feeUser);
		 return Result.OK("添加成功！");
	 }

	/**
	 *  编辑
	 *
	 * @param feeUser
	 * @return
	 */
	 @AutoLog(value = "用户余额表-编辑")
	 @ApiOperation(value="用户余额表-编辑", notes="用户余额表-编辑")
	 @PutMapping(value = "/edit")
	 public Result<?> edit(@RequestBody FeeUser feeUser) {
		 // updateById finds the row by the id inside the request body, so the body must carry the
		 // id of an existing record.
		 feeUserService.updateById(feeUser);
		 return Result.OK("编辑成功!");
	 }

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog(value = "用户余额表-通过id删除")
	 @ApiOperation(value="用户余额表-通过id删除", notes="用户余额表-通过id删除")
	 @DeleteMapping(value = "/delete")
	 public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		 // The boolean from removeById is ignored, so the reply is identical whether or not a row
		 // with that id existed.
		 feeUserService.removeById(id);
		 return Result.OK("删除成功!");
	 }

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	 @AutoLog(value = "用户余额表-批量删除")
	 @ApiOperation(value="用户余额表-批量删除", notes="用户余额表-批量删除")
	 @DeleteMapping(value = "/deleteBatch")
	 public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		 // ids is a comma-separated list. "a,b,c" yields three ids, and String.split drops
		 // trailing empty pieces, so "a,b," yields two.
		 feeUserService.removeByIds(Arrays.asList(ids.split(",")));
		 return Result.OK("批量删除成功!");
	 }

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog(value = "用户余额表-通过id查询")
	 @ApiOperation(value="用户余额表-通过id查询", notes="用户余额表-通过id查询")
	 @GetMapping(value = "/queryById")
	 public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		 FeeUser feeUser = feeUserService.getById(id);
		 // A missing row produces an error Result with a not-found message rather than an OK
		 // Result holding null.
		 if(feeUser==null) {
			 return Result.error("未找到对应数据");
		 }
		 return Result.OK(feeUser);
	 }

    /**
    * 导出excel
    *
    * @param request
    * @param feeUser
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, FeeUser feeUser) {
        // Export is delegated to the base class, which receives the bound FeeUser as the filter
        // source, the entity class and the title string.
        return super.exportXls(request, feeUser, FeeUser.class, "用户余额表");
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
        // Import goes through the base class, and FeeUser.class tells it which entity type the
        // uploaded rows map to.
        return super.importExcel(request, response, FeeUser.class);
    }

}
