/*
 * Exposes REST endpoints under /report/soSoDetails for SoSoDetails records: paged listing, add,
 * edit, single and batch delete, lookup by id, Excel export and import, and an order report query.
 * The CRUD endpoints delegate straight to the generic IService methods of ISoSoDetailsService and
 * wrap the outcome in Result.OK with a fixed message. Excel work is handed to the JeecgController
 * base class together with the entity class. The report endpoint passes every request parameter as
 * a map to a custom mapper query and returns the rows as maps.
 */
package org.jeecg.modules.report.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.report.entity.SoSoDetails;
import org.jeecg.modules.report.service.ISoSoDetailsService;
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
 * @Description: 订单统计报表
 */
@Api(tags="订单统计报表")
@RestController
@RequestMapping("/report/soSoDetails")
public class SoSoDetailsController extends JeecgController<SoSoDetails, ISoSoDetailsService> {
	private static final Logger log = LoggerFactory.getLogger(SoSoDetailsController.class);
	@Autowired
	private ISoSoDetailsService soSoDetailsService;
	
	/**
	 * 分页列表查询
	 *
	 * @param soSoDetails
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "订单统计报表-分页列表查询")
	@ApiOperation(value="订单统计报表-分页列表查询", notes="订单统计报表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SoSoDetails soSoDetails,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions are built from both the bound entity fields and the raw request
		// parameter map.
		QueryWrapper<SoSoDetails> queryWrapper = QueryGenerator.initQueryWrapper(soSoDetails, req.getParameterMap());
		// With the defaults pageNo=1 and pageSize=10, the first page holds rows 1 to 10; pageNo=3
		// would cover rows 21 to 30.
		Page<SoSoDetails> page = new Page<SoSoDetails>(pageNo, pageSize);
		// IService.page runs the query with paging applied and returns the records together with
		// the total count.
		IPage<SoSoDetails> pageList = soSoDetailsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param soSoDetails
	 * @return
	 */
	@AutoLog(value = "订单统计报表-添加")
	@ApiOperation(value="订单统计报表-添加", notes="订单统计报表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SoSoDetails soSoDetails) {
		soSoDetailsService.save(soSoDetails);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param soSoDetails
	 * @return
	 */
	@AutoLog(value = "订单统计报表-编辑")
	@ApiOperation(value="订单统计报表-编辑", notes="订单统计报表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SoSoDetails soSoDetails) {
		// updateById matches the row on the entity's id, and under the default MyBatis-Plus field
		// strategy only non-null fields are written.
		soSoDetailsService.updateById(soSoDetails);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单统计报表-通过id删除")
	@ApiOperation(value="订单统计报表-通过id删除", notes="订单统计报表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		soSoDetailsService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "订单统计报表-批量删除")
	@ApiOperation(value="订单统计报表-批量删除", notes="订单统计报表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is one comma-separated string; for example "a,b,c" splits into three ids that are
		// removed in a single call.
		this.soSoDetailsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单统计报表-通过id查询")
	@ApiOperation(value="订单统计报表-通过id查询", notes="订单统计报表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// getById yields null for an unknown id, and that null is still wrapped in Result.OK.
		SoSoDetails soSoDetails = soSoDetailsService.getById(id);
		return Result.OK(soSoDetails);
	}
	
  /**
      * 导出excel
   *
   * @param request
   * @param soSoDetails
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, SoSoDetails soSoDetails) {
      // The base class produces the export for this entity and request, and the last argument is
      // passed to it as the export title.
      return super.exportXls(request, soSoDetails, SoSoDetails.class, "订单统计报表");
  }

  /**
   *  通过excel导入数据
   *
   * @param request
   * @param response
   * @return
   */
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      // The base class does the import; SoSoDetails.class tells it which entity to build from the
      // uploaded rows.
      return super.importExcel(request, response, SoSoDetails.class);
  }

    /**
     * 订单查询报表
     * @param map 查询条件
     * @return 结果
     */
  @GetMapping(value = "/getSO_SOMainReport")
  public Result<List<Map<String, Object>>> getSO_SOMainReport(@RequestParam Map<String,Object> map){
      Result<List<Map<String, Object>>> result = new Result<>();
      try {
          // The map holds all request parameters unfiltered and reaches the mapper SQL under the
          // parameter name "map".
          List<Map<String, Object>> list = soSoDetailsService.getSO_SOMainReport(map);
          result.setResult(list);
          result.success("查询成功");
      } catch (Exception e) {
          // error500 fills in this result first, but the rethrow on the next line ends the method,
          // so this result object is not the one sent back.
          result.error500("查询失败："+e.getMessage());
          // Wrapping in RuntimeException hands the failure to Spring's exception handling, so the
          // client gets whatever response that produces.
          throw new RuntimeException(e);
      }
      // Only reached when the query succeeds.
      return result;
  }

}
