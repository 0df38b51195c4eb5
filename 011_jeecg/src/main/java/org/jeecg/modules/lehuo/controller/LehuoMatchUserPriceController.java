/*
 * Serves REST endpoints for lehuo_match_user_price records, passing each request straight to the
 * injected service: paged filtered listing, add, edit, delete by id, comma-separated batch delete,
 * lookup by id, and Excel export and import through the JeecgController base class. The write
 * endpoints do not inspect what the service returns, so each one replies with fixed success text.
 * No state is kept between requests beyond the injected beans.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchUserPrice;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserPriceService;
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
 * @Description: lehuo_match_user_price
 */
@Api(tags="lehuo_match_user_price")
@RestController
@RequestMapping("/lehuo/match/userPrice")
public class LehuoMatchUserPriceController extends JeecgController<LehuoMatchUserPrice, ILehuoMatchUserPriceService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchUserPriceController.class);

	/**
	 * Spring injects the service by its interface, and every data endpoint below reads and writes
	 * through it.
	 */
	@Autowired
	private ILehuoMatchUserPriceService lehuoMatchUserPriceService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchUserPrice
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-分页列表查询")
	@ApiOperation(value="lehuo_match_user_price-分页列表查询", notes="lehuo_match_user_price-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchUserPrice lehuoMatchUserPrice,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Combines the entity bound from the query parameters with the full request parameter map
		// to build the query conditions.
		QueryWrapper<LehuoMatchUserPrice> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchUserPrice, req.getParameterMap());
		// MyBatis-Plus pages are 1-based, so pageNo=2 with pageSize=10 fetches rows 11 to 20 of
		// the filtered result.
		Page<LehuoMatchUserPrice> page = new Page<LehuoMatchUserPrice>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimisation, so the total is counted over the full
		// generated query rather than a trimmed form of it.
		page.setOptimizeCountSql(false);
		// The IPage holds both this page's records and the total count, and it is returned to the
		// client unchanged.
		IPage<LehuoMatchUserPrice> pageList = lehuoMatchUserPriceService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchUserPrice
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-添加")
	@ApiOperation(value="lehuo_match_user_price-添加", notes="lehuo_match_user_price-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchUserPrice lehuoMatchUserPrice) {
		// Whatever save returns is not checked, so the reply is the same success text either way.
		lehuoMatchUserPriceService.save(lehuoMatchUserPrice);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchUserPrice
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-编辑")
	@ApiOperation(value="lehuo_match_user_price-编辑", notes="lehuo_match_user_price-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchUserPrice lehuoMatchUserPrice) {
		// Matches the row by the id carried in the body, so a body without an id updates nothing.
		// Under MyBatis-Plus's default field strategy, null fields in the body are left unchanged.
		lehuoMatchUserPriceService.updateById(lehuoMatchUserPrice);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-通过id删除")
	@ApiOperation(value="lehuo_match_user_price-通过id删除", notes="lehuo_match_user_price-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Replies with success whether or not a row with this id existed.
		lehuoMatchUserPriceService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-批量删除")
	@ApiOperation(value="lehuo_match_user_price-批量删除", notes="lehuo_match_user_price-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas, so "a,b,c" removes three ids. A trailing comma, as in "a,b,", yields
		// only two ids because String.split drops trailing empty strings.
		this.lehuoMatchUserPriceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_price-通过id查询")
	@ApiOperation(value="lehuo_match_user_price-通过id查询", notes="lehuo_match_user_price-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchUserPrice lehuoMatchUserPrice = lehuoMatchUserPriceService.getById(id);
		// A missing row is reported as an error result rather than as OK with null data.
		if(lehuoMatchUserPrice==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchUserPrice);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoMatchUserPrice
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoMatchUserPrice lehuoMatchUserPrice) {
      // Delegates to the base class, passing the bound entity as filter input, the entity class,
      // and the table name string.
      return super.exportXls(request, lehuoMatchUserPrice, LehuoMatchUserPrice.class, "lehuo_match_user_price");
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
      // The base class handles the import, given the raw request and response and the entity class
      // as the target type.
      return super.importExcel(request, response, LehuoMatchUserPrice.class);
  }

}
