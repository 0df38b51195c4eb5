/*
 * Serves REST endpoints under /lehuo/match/squadUser for LehuoMatchSquadUser records: a paged,
 * filterable list, insert, update, delete by one id or many, lookup by id, and Excel export and
 * import. Each handler passes request data straight to the injected service and wraps the outcome
 * in a Result. Excel work is handed to the inherited JeecgController methods. The handlers keep no
 * state of their own between calls.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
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
 * @Description: lehuo_match_squad_user
 */
@Api(tags="lehuo_match_squad_user")
@RestController
@RequestMapping("/lehuo/match/squadUser")
public class LehuoMatchSquadUserController extends JeecgController<LehuoMatchSquadUser, ILehuoMatchSquadUserService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchSquadUserController.class);
	/**
	 * Every handler except export and import calls this injected service for its database work.
	 */
	@Autowired
	private ILehuoMatchSquadUserService lehuoMatchSquadUserService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchSquadUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-分页列表查询")
	@ApiOperation(value="lehuo_match_squad_user-分页列表查询", notes="lehuo_match_squad_user-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchSquadUser lehuoMatchSquadUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the fields Spring bound onto the entity together with the raw
		// request parameter map, so both sources reach QueryGenerator.
		QueryWrapper<LehuoMatchSquadUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchSquadUser, req.getParameterMap());
		// pageNo is 1-based and defaults to 1, pageSize defaults to 10; for example pageNo=3 and
		// pageSize=10 ask for rows 21 to 30, since the offset is (3-1)*10 = 20.
		Page<LehuoMatchSquadUser> page = new Page<LehuoMatchSquadUser>(pageNo, pageSize);
		// The returned IPage holds the page's records along with the total and paging figures, and
		// it goes back to the caller unchanged.
		IPage<LehuoMatchSquadUser> pageList = lehuoMatchSquadUserService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param lehuoMatchSquadUser
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-添加")
	@ApiOperation(value="lehuo_match_squad_user-添加", notes="lehuo_match_squad_user-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchSquadUser lehuoMatchSquadUser) {
		// The body is inserted without any checks in this handler, and the boolean from save is
		// not read, so the reply is the success message unless an exception escapes.
		lehuoMatchSquadUserService.save(lehuoMatchSquadUser);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoMatchSquadUser
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-编辑")
	@ApiOperation(value="lehuo_match_squad_user-编辑", notes="lehuo_match_squad_user-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchSquadUser lehuoMatchSquadUser) {
		// updateById finds the row by the id carried in the body, so callers must send it; an id
		// that matches nothing still gets the success message.
		lehuoMatchSquadUserService.updateById(lehuoMatchSquadUser);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-通过id删除")
	@ApiOperation(value="lehuo_match_squad_user-通过id删除", notes="lehuo_match_squad_user-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The removeById result is ignored, so deleting an id that does not exist also reports
		// success.
		lehuoMatchSquadUserService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-批量删除")
	@ApiOperation(value="lehuo_match_squad_user-批量删除", notes="lehuo_match_squad_user-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated, e.g. "a,b,c" becomes three ids removed in one call; String.split
		// drops trailing empty pieces, so "a,b," yields two.
		this.lehuoMatchSquadUserService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad_user-通过id查询")
	@ApiOperation(value="lehuo_match_squad_user-通过id查询", notes="lehuo_match_squad_user-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchSquadUser lehuoMatchSquadUser = lehuoMatchSquadUserService.getById(id);
		// A missing row is answered with an error Result rather than an OK Result carrying null.
		if(lehuoMatchSquadUser==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchSquadUser);
	}

	/**
	  * 导出excel
	  *
	  * @param request
	  * @param lehuoMatchSquadUser
	  */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoMatchSquadUser lehuoMatchSquadUser) {
		// Delegates to the inherited exportXls with the bound filter entity, the entity class and
		// the title string.
		return super.exportXls(request, lehuoMatchSquadUser, LehuoMatchSquadUser.class, "lehuo_match_squad_user");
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
		// Hands the raw request and response to the inherited importExcel along with the entity
		// class, which decides how the upload is read.
		return super.importExcel(request, response, LehuoMatchSquadUser.class);
	}

}
