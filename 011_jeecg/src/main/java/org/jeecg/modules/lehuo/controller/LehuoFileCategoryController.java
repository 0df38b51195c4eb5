/*
 * REST endpoints under /lehuo/file/category for file categories: paged listing, lookup by id,
 * insert, update, single and batch deletion, and Excel export and import. Request data is bound by
 * Spring and passed to the injected ILehuoFileCategoryService, and each outcome is wrapped in a
 * Result. Export and import are delegated to the JeecgController base class with LehuoFileCategory
 * as the row type. Unlike a default MyBatis-Plus page, the listing switches off count-SQL
 * optimization before querying. No handler depends on state left by another.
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
import org.jeecg.modules.lehuo.entity.LehuoFileCategory;
import org.jeecg.modules.lehuo.service.ILehuoFileCategoryService;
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
 * @Description: 文件类别
 */
@Api(tags="文件类别")
@RestController
@RequestMapping("/lehuo/file/category")
public class LehuoFileCategoryController extends JeecgController<LehuoFileCategory, ILehuoFileCategoryService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoFileCategoryController.class);

	/**
	 * Every CRUD handler in this controller goes through this injected service, while export and
	 * import use the base class path.
	 */
	@Autowired
	private ILehuoFileCategoryService lehuoFileCategoryService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoFileCategory
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	 @AutoLog(value = "文件类别-分页列表查询")
	 @ApiOperation(value="文件类别-分页列表查询", notes="文件类别-分页列表查询")
	 @GetMapping(value = "/list")
	 public Result<?> queryPageList(LehuoFileCategory lehuoFileCategory,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {
		 // Filter conditions come from the bound LehuoFileCategory together with the raw request
		 // parameter map, so extra query parameters can shape the result.
		 QueryWrapper<LehuoFileCategory> queryWrapper = QueryGenerator.initQueryWrapper(lehuoFileCategory, req.getParameterMap());
		 // The page number is one-based, with defaults of page 1 and size 10. For example,
		 // pageNo=2 with pageSize=10 returns rows 11 to 20.
		 Page<LehuoFileCategory> page = new Page<LehuoFileCategory>(pageNo, pageSize);
		 // Turning off count optimization makes MyBatis-Plus run the total-count query over the
		 // full generated SQL instead of a simplified form. This keeps the total consistent with
		 // the listed rows when the statement cannot be trimmed safely.
		 page.setOptimizeCountSql(false);
		// The page object is filled with the records and the total count, and it is returned as-is
		// inside Result.OK.
		IPage<LehuoFileCategory> pageList = lehuoFileCategoryService.page(page, queryWrapper);
		return Result.OK(pageList);
	 }

	/**
	 *   添加
	 *
	 * @param lehuoFileCategory
	 * @return
	 */
	 @AutoLog(value = "文件类别-添加")
	 @ApiOperation(value="文件类别-添加", notes="文件类别-添加")
	 @PostMapping(value = "/add")
	 public Result<?> add(@RequestBody LehuoFileCategory lehuoFileCategory) {
		 // The return value of save is not checked, so a success message follows any call that
		 // does not throw.
		 lehuoFileCategoryService.save(lehuoFileCategory);
		 return Result.OK("添加成功！");
	 }

	/**
	 *  编辑
	 *
	 * @param lehuoFileCategory
	 * @return
	 */
	 @AutoLog(value = "文件类别-编辑")
	 @ApiOperation(value="文件类别-编辑", notes="文件类别-编辑")
	 @PutMapping(value = "/edit")
	 public Result<?> edit(@RequestBody LehuoFileCategory lehuoFileCategory) {
		 // The row to change is identified by the id field in the JSON body, so an edit without an
		 // id matches no record.
		 lehuoFileCategoryService.updateById(lehuoFileCategory);
		 return Result.OK("编辑成功!");
	 }

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog(value = "文件类别-通过id删除")
	 @ApiOperation(value="文件类别-通过id删除", notes="文件类别-通过id删除")
	 @DeleteMapping(value = "/delete")
	 public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		 // Whether a row was actually deleted is not checked, so the response is the same for an
		 // unknown id.
		 lehuoFileCategoryService.removeById(id);
		 return Result.OK("删除成功!");
	 }

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	 @AutoLog(value = "文件类别-批量删除")
	 @ApiOperation(value="文件类别-批量删除", notes="文件类别-批量删除")
	 @DeleteMapping(value = "/deleteBatch")
	 public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		 // The comma-separated ids string is split into a list before one batch removal. For
		 // example, "7,8" deletes two ids, and a trailing comma adds no empty id because split
		 // discards trailing empty strings.
		 lehuoFileCategoryService.removeByIds(Arrays.asList(ids.split(",")));
		 return Result.OK("批量删除成功!");
	 }

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog(value = "文件类别-通过id查询")
	 @ApiOperation(value="文件类别-通过id查询", notes="文件类别-通过id查询")
	 @GetMapping(value = "/queryById")
	 public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		 LehuoFileCategory lehuoFileCategory = lehuoFileCategoryService.getById(id);
		 // A null lookup result is turned into an error Result carrying a not-found message, so
		 // callers never receive OK with empty data.
		 if(lehuoFileCategory==null) {
			 return Result.error("未找到对应数据");
		 }
		 return Result.OK(lehuoFileCategory);
	 }

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoFileCategory
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoFileCategory lehuoFileCategory) {
        // The base class receives the bound category as the filter source, the entity class and
        // the title text for the export.
        return super.exportXls(request, lehuoFileCategory, LehuoFileCategory.class, "文件类别");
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
        // The uploaded file in the request is handled by the base class, which maps rows onto
        // LehuoFileCategory.
        return super.importExcel(request, response, LehuoFileCategory.class);
    }

}
