/*
 * Serves REST endpoints under /lehuo/lehuoGamePk_8421 for LehuoGamePk8421 records: a filtered page
 * list, add, edit, delete by id, batch delete, fetch by id, and Excel export and import. Each CRUD
 * handler takes its input from the request, passes it to the injected service, and wraps the
 * outcome in a Result. Export and import go to the JeecgController base class along with the
 * entity class. The handlers keep no state of their own besides the injected service, so they can
 * be called in any order.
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
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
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
 * @Description: lehuo_game_pk_8421
 */
@Api(tags="lehuo_game_pk_8421")
@RestController
@RequestMapping("/lehuo/lehuoGamePk_8421")
public class LehuoGamePk8421Controller extends JeecgController<LehuoGamePk8421, ILehuoGamePk8421Service> {
	private static final Logger log = LoggerFactory.getLogger(LehuoGamePk8421Controller.class);
	/**
	 * Service that every CRUD handler below uses to read and write rows. Export and import work
	 * through the base class instead.
	 */
	@Autowired
	private ILehuoGamePk8421Service lehuoGamePk_8421Service;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoGamePk_8421
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_game_pk_8421-分页列表查询")
	@ApiOperation(value="lehuo_game_pk_8421-分页列表查询", notes="lehuo_game_pk_8421-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoGamePk8421 lehuoGamePk_8421,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the query conditions from the fields Spring bound onto the entity and from the
		// raw parameter map. A client filters by adding ordinary query-string parameters next to
		// pageNo and pageSize.
		QueryWrapper<LehuoGamePk8421> queryWrapper = QueryGenerator.initQueryWrapper(lehuoGamePk_8421, req.getParameterMap());
		// Page numbers start at 1. For example, pageNo=2 and pageSize=10 ask for records 11 to 20,
		// and the defaults give the first ten.
		Page<LehuoGamePk8421> page = new Page<LehuoGamePk8421>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimization. The total is then counted over the whole
		// generated query rather than a trimmed form of it.
		page.setOptimizeCountSql(false);
		// Runs both the count query and the page query. The IPage holds the page's records
		// together with the total, so the client can work out how many pages there are.
		IPage<LehuoGamePk8421> pageList = lehuoGamePk_8421Service.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 */
	@AutoLog(value = "lehuo_game_pk_8421-添加")
	@ApiOperation(value="lehuo_game_pk_8421-添加", notes="lehuo_game_pk_8421-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoGamePk8421 lehuoGamePk_8421) {
		// Replies with the success message without looking at the boolean that save returns.
		lehuoGamePk_8421Service.save(lehuoGamePk_8421);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 */
	@AutoLog(value = "lehuo_game_pk_8421-编辑")
	@ApiOperation(value="lehuo_game_pk_8421-编辑", notes="lehuo_game_pk_8421-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoGamePk8421 lehuoGamePk_8421) {
		// Updates the row whose id is in the request body. The reply is the same whether or not
		// any row matched that id.
		lehuoGamePk_8421Service.updateById(lehuoGamePk_8421);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *  通过id删除
	 */
	@AutoLog(value = "lehuo_game_pk_8421-通过id删除")
	@ApiOperation(value="lehuo_game_pk_8421-通过id删除", notes="lehuo_game_pk_8421-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		lehuoGamePk_8421Service.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 */
	@AutoLog(value = "lehuo_game_pk_8421-批量删除")
	@ApiOperation(value="lehuo_game_pk_8421-批量删除", notes="lehuo_game_pk_8421-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the id list on commas without trimming. "a,b," gives [a, b] because split drops
		// trailing empty strings, while "a, b" keeps the leading space in " b".
		this.lehuoGamePk_8421Service.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 */
	@AutoLog(value = "lehuo_game_pk_8421-通过id查询")
	@ApiOperation(value="lehuo_game_pk_8421-通过id查询", notes="lehuo_game_pk_8421-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoGamePk8421 lehuoGamePk_8421 = lehuoGamePk_8421Service.getById(id);
		// An unknown id gets an error Result instead of a success carrying null.
		if (lehuoGamePk_8421 == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoGamePk_8421);
	}

  /**
   * 导出excel
   *
   * @param request
   * @param lehuoGamePk_8421
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoGamePk8421 lehuoGamePk_8421) {
      // Hands the bound entity to the base class as the export filter, along with the entity class
      // and the string used as the title.
      return super.exportXls(request, lehuoGamePk_8421, LehuoGamePk8421.class, "lehuo_game_pk_8421");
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
      // Hands the request, the response and the entity class to the base class, which performs the
      // import and builds the Result.
      return super.importExcel(request, response, LehuoGamePk8421.class);
  }

}
