/*
 * Exposes REST endpoints under /lehuo/lehuoMatchPeoriaHole to list, add, edit, delete,
 * batch-delete and fetch LehuoMatchPeoriaHole records, and to export or import them as Excel. Each
 * handler forwards its input to the injected MyBatis-Plus service and wraps the outcome in a
 * Result. Export and import go to the JeecgController base with this entity class. The handlers
 * keep no state between calls beyond the Spring-injected service, and no call order is required
 * between the endpoints.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;
import org.jeecg.modules.lehuo.service.ILehuoMatchPeoriaHoleService;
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
 * @Description: 新新贝利亚抽洞
 */
@Api(tags = "新新贝利亚抽洞")
@RestController
@RequestMapping("/lehuo/lehuoMatchPeoriaHole")
public class LehuoMatchPeoriaHoleController extends JeecgController<LehuoMatchPeoriaHole, ILehuoMatchPeoriaHoleService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchPeoriaHoleController.class);
	/**
	 * Spring injects this service bean, and every CRUD handler below goes through it.
	 */
	@Autowired
	private ILehuoMatchPeoriaHoleService lehuoMatchPeoriaHoleService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchPeoriaHole
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-分页列表查询")
	@ApiOperation(value = "新新贝利亚抽洞-分页列表查询", notes = "新新贝利亚抽洞-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchPeoriaHole lehuoMatchPeoriaHole,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// The WHERE clause is built from the bound entity and the raw request parameters, so any
		// filter field sent in the query string narrows the page.
		QueryWrapper<LehuoMatchPeoriaHole> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchPeoriaHole, req.getParameterMap());
		// Page numbers start at 1. With the defaults, a call without paging parameters returns
		// rows 1-10, and pageNo=3 with pageSize=10 covers rows 21-30.
		Page<LehuoMatchPeoriaHole> page = new Page<LehuoMatchPeoriaHole>(pageNo, pageSize);
		// The returned IPage carries both this page's records and the total count for the same
		// filter.
		IPage<LehuoMatchPeoriaHole> pageList = lehuoMatchPeoriaHoleService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchPeoriaHole
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-添加")
	@ApiOperation(value = "新新贝利亚抽洞-添加", notes = "新新贝利亚抽洞-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchPeoriaHole lehuoMatchPeoriaHole) {
		// The success message is sent once save returns. An exception thrown by save is not caught
		// here and goes to the framework.
		lehuoMatchPeoriaHoleService.save(lehuoMatchPeoriaHole);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchPeoriaHole
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-编辑")
	@ApiOperation(value = "新新贝利亚抽洞-编辑", notes = "新新贝利亚抽洞-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchPeoriaHole lehuoMatchPeoriaHole) {
		// The row to change is chosen by the id inside the request body, so the client must send
		// it.
		lehuoMatchPeoriaHoleService.updateById(lehuoMatchPeoriaHole);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-通过id删除")
	@ApiOperation(value = "新新贝利亚抽洞-通过id删除", notes = "新新贝利亚抽洞-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// Only the single row whose primary key equals id is targeted.
		lehuoMatchPeoriaHoleService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-批量删除")
	@ApiOperation(value = "新新贝利亚抽洞-批量删除", notes = "新新贝利亚抽洞-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// ids is a comma-separated list: "a,b,c" becomes ["a","b","c"]. String.split drops
		// trailing empty pieces, so "a,b," gives two ids.
		this.lehuoMatchPeoriaHoleService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("新新贝利亚抽洞-通过id查询")
	@ApiOperation(value = "新新贝利亚抽洞-通过id查询", notes = "新新贝利亚抽洞-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		// getById gives null when no row has this id, and that case becomes an error Result
		// instead of an OK with empty data.
		LehuoMatchPeoriaHole lehuoMatchPeoriaHole = lehuoMatchPeoriaHoleService.getById(id);
		if (lehuoMatchPeoriaHole == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchPeoriaHole);
	}
	
	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoMatchPeoriaHole
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoMatchPeoriaHole lehuoMatchPeoriaHole) {
		// Export is wholly handled by JeecgController. This handler only binds the filter entity
		// from the request and supplies the class and the title text.
		return super.exportXls(request, lehuoMatchPeoriaHole, LehuoMatchPeoriaHole.class, "新新贝利亚抽洞");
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
		// Import is likewise handled by the base class, which is told to map the uploaded rows
		// onto LehuoMatchPeoriaHole.
		return super.importExcel(request, response, LehuoMatchPeoriaHole.class);
	}

}
