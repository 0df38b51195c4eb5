/*
 * Exposes REST endpoints under /lehuo/match/price for LehuoMatchPrice records, plus one lookup
 * that returns LehuoMatchPriceType entries for a given match. Paged listing, add, edit, delete,
 * batch delete and lookup by id forward directly to the LehuoMatchPrice service and wrap its
 * outcome in a Result. Excel export and import are handed to the JeecgController base with the
 * entity class. The listByMatchId endpoint does not touch the price service. It relies only on the
 * price type service's own listByMatchId query.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMatchPrice;
import org.jeecg.modules.lehuo.entity.LehuoMatchPriceType;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPriceTypeService;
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
 * @Description: lehuo_match_price
 */
@Api(tags = "lehuo_match_price")
@RestController
@RequestMapping("/lehuo/match/price")
public class LehuoMatchPriceController extends JeecgController<LehuoMatchPrice, ILehuoMatchPriceService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchPriceController.class);
	@Autowired
	private ILehuoMatchPriceService lehuoMatchPriceService;
	/**
	 * The price type service is used only by queryListByMatchId.
	 */
	@Autowired
	private ILehuoMatchPriceTypeService lehuoMatchPriceTypeService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchPrice
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("lehuo_match_price-分页列表查询")
	@ApiOperation(value = "lehuo_match_price-分页列表查询", notes = "lehuo_match_price-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchPrice lehuoMatchPrice,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// The WHERE clause is built from the bound entity fields together with the raw request
		// parameters.
		QueryWrapper<LehuoMatchPrice> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchPrice, req.getParameterMap());
		// Page numbers start at 1. With the defaults (1, 10), rows 1-10 are returned, and pageNo=2
		// gives rows 11-20.
		Page<LehuoMatchPrice> page = new Page<LehuoMatchPrice>(pageNo, pageSize);
		// The IPage result holds this page's records along with the total count for the same
		// filter.
		IPage<LehuoMatchPrice> pageList = lehuoMatchPriceService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 按赛事id查询价格类型列表
	 *
	 * @param matchId
	 * @param req
	 * @return
	 */
	@AutoLog("lehuo_match_price-分页列表查询")
	@ApiOperation(value = "lehuo_match_price-分页列表查询", notes = "lehuo_match_price-分页列表查询")
	@GetMapping(value = "/listByMatchId")
	public Result<?> queryListByMatchId(@RequestParam(name = "matchId") String matchId,
									    HttpServletRequest req) {
		// matchId is required by Spring's default, so a request without it is rejected before this
		// method runs. The list comes back unpaged, and whatever the service returns, including an
		// empty list, is wrapped in an OK Result.
		List<LehuoMatchPriceType> list = lehuoMatchPriceTypeService.listByMatchId(matchId);
		return Result.OK(list);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchPrice
	 * @return
	 */
	@AutoLog("lehuo_match_price-添加")
	@ApiOperation(value = "lehuo_match_price-添加", notes = "lehuo_match_price-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchPrice lehuoMatchPrice) {
		// Once save returns, the fixed success message is sent. An exception thrown by save is not
		// caught here.
		lehuoMatchPriceService.save(lehuoMatchPrice);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchPrice
	 * @return
	 */
	@AutoLog("lehuo_match_price-编辑")
	@ApiOperation(value = "lehuo_match_price-编辑", notes = "lehuo_match_price-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchPrice lehuoMatchPrice) {
		// The id carried in the request body picks which row is updated.
		lehuoMatchPriceService.updateById(lehuoMatchPrice);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("lehuo_match_price-通过id删除")
	@ApiOperation(value = "lehuo_match_price-通过id删除", notes = "lehuo_match_price-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// Only the single row whose primary key equals id is targeted.
		lehuoMatchPriceService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("lehuo_match_price-批量删除")
	@ApiOperation(value = "lehuo_match_price-批量删除", notes = "lehuo_match_price-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// ids is split on commas, so "x,y" removes two rows. A trailing comma adds no empty id,
		// because String.split drops trailing empty pieces.
		this.lehuoMatchPriceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("lehuo_match_price-通过id查询")
	@ApiOperation(value = "lehuo_match_price-通过id查询", notes = "lehuo_match_price-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		// getById yields null when nothing matches, which the next check turns into an error
		// Result.
		LehuoMatchPrice lehuoMatchPrice = lehuoMatchPriceService.getById(id);
		if (lehuoMatchPrice == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchPrice);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchPrice
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchPrice lehuoMatchPrice) {
        // Export is handled by JeecgController. Only the filter entity, the class and the title
        // text are supplied here.
        return super.exportXls(request, lehuoMatchPrice, LehuoMatchPrice.class, "lehuo_match_price");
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
        // Import is handed to the base class, which maps uploaded rows onto LehuoMatchPrice.
        return super.importExcel(request, response, LehuoMatchPrice.class);
    }

}
