/*
 * Exposes REST CRUD, paged listing and Excel import and export for recent-browsing records. Each
 * endpoint passes its input straight to the generic MyBatis-Plus service methods or to the
 * JeecgController base methods, with no processing of its own.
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
import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;
import org.jeecg.modules.lehuo.service.ICbaRecentBrowsingService;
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
 * @Description: 最近浏览
 */
@Api(tags = "最近浏览")
@RestController
@RequestMapping("/lehuo/cbaRecentBrowsing")
public class CbaRecentBrowsingController extends JeecgController<CbaRecentBrowsing, ICbaRecentBrowsingService> {
	private static final Logger log = LoggerFactory.getLogger(CbaRecentBrowsingController.class);
	@Autowired
	private ICbaRecentBrowsingService cbaRecentBrowsingService;
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaRecentBrowsing
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "最近浏览-分页列表查询")
	@ApiOperation(value="最近浏览-分页列表查询", notes="最近浏览-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaRecentBrowsing cbaRecentBrowsing,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity plus the raw request parameter map, so any field
		// the caller sends becomes a filter.
		QueryWrapper<CbaRecentBrowsing> queryWrapper = QueryGenerator.initQueryWrapper(cbaRecentBrowsing, req.getParameterMap());
		// pageNo defaults to 1 and pageSize to 10. For example, pageNo 3 with pageSize 10 returns
		// rows 21 to 30 of the filtered result.
		Page<CbaRecentBrowsing> page = new Page<>(pageNo, pageSize);
		IPage<CbaRecentBrowsing> pageList = cbaRecentBrowsingService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param cbaRecentBrowsing
	 * @return
	 */
	@AutoLog(value = "最近浏览-添加")
	@ApiOperation(value="最近浏览-添加", notes="最近浏览-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaRecentBrowsing cbaRecentBrowsing) {
		// The body is inserted as it is, with nothing set or checked here before the save.
		cbaRecentBrowsingService.save(cbaRecentBrowsing);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param cbaRecentBrowsing
	 * @return
	 */
	@AutoLog(value = "最近浏览-编辑")
	@ApiOperation(value="最近浏览-编辑", notes="最近浏览-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaRecentBrowsing cbaRecentBrowsing) {
		// updateById locates the row by the id in the body. A body without an id has no row to
		// match.
		cbaRecentBrowsingService.updateById(cbaRecentBrowsing);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "最近浏览-通过id删除")
	@ApiOperation(value="最近浏览-通过id删除", notes="最近浏览-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes one record by id and reports success whether or not a row existed.
		cbaRecentBrowsingService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "最近浏览-批量删除")
	@ApiOperation(value="最近浏览-批量删除", notes="最近浏览-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The comma-separated ids are split and removed in one batch. For example, "x,y,z" removes
		// three rows.
		this.cbaRecentBrowsingService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "最近浏览-通过id查询")
	@ApiOperation(value="最近浏览-通过id查询", notes="最近浏览-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaRecentBrowsing cbaRecentBrowsing = cbaRecentBrowsingService.getById(id);
		// A missing record yields an error Result rather than a success with a null payload.
		if(cbaRecentBrowsing==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaRecentBrowsing);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param cbaRecentBrowsing
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, CbaRecentBrowsing cbaRecentBrowsing) {
      // The base controller runs the filtered query and builds the workbook, using the given title
      // for the sheet.
      return super.exportXls(request, cbaRecentBrowsing, CbaRecentBrowsing.class, "最近浏览");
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
      // The base controller reads the uploaded workbook and stores its rows as CbaRecentBrowsing
      // records.
      return super.importExcel(request, response, CbaRecentBrowsing.class);
  }

}
