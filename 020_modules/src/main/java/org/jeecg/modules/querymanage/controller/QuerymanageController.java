/*
 * Serves REST endpoints under /querymanage/querymanage for paged listing, adding, editing,
 * deleting and fetching Querymanage records, and for Excel export and import. The CRUD handlers
 * hand their bound input directly to the injected IQuerymanageService and wrap its outcome in a
 * Result. Export and import go through the JeecgController base class, which is parameterised with
 * the same entity and service types. No handler keeps state between requests, so no call order is
 * required.
 */
package org.jeecg.modules.querymanage.controller;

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
import org.jeecg.modules.querymanage.entity.Querymanage;
import org.jeecg.modules.querymanage.service.IQuerymanageService;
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
 * @Description: 查询接口管理
 */
@Api(tags = "查询接口管理")
@RestController
@RequestMapping("/querymanage/querymanage")
public class QuerymanageController extends JeecgController<Querymanage, IQuerymanageService> {
	private static final Logger log = LoggerFactory.getLogger(QuerymanageController.class);
	/**
	 * The field is filled by Spring with the service bean. The list, add, edit, delete and query
	 * handlers use it directly, while export and import rely on base class methods.
	 */
	@Autowired
	private IQuerymanageService querymanageService;

	/**
	 * 分页列表查询
	 *
	 * @param querymanage
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value = "查询接口管理-分页列表查询", notes = "查询接口管理-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<Querymanage>> queryPageList(Querymanage querymanage,
													@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
													@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
													HttpServletRequest req) {
		// Query conditions come from two sources: the entity populated from request parameters and
		// the full parameter map read from the servlet request.
		QueryWrapper<Querymanage> queryWrapper = QueryGenerator.initQueryWrapper(querymanage, req.getParameterMap());
		// MyBatis-Plus pages are 1-based. For example, pageNo 2 with pageSize 10 selects rows 11
		// to 20, and omitted parameters fall back to 1 and 10.
		Page<Querymanage> page = new Page<Querymanage>(pageNo, pageSize);
		// Runs the paged query and returns the page with both its records and its paging data,
		// which goes back as the Result body as is.
		IPage<Querymanage> pageList = querymanageService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param querymanage
	 * @return
	 */
	@AutoLog(value = "查询接口管理-添加")
	@ApiOperation(value = "查询接口管理-添加", notes = "查询接口管理-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody Querymanage querymanage) {
		// Inserts the record bound from the JSON body as a new row. The caller gets only a fixed
		// success message, not the stored record.
		querymanageService.save(querymanage);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param querymanage
	 * @return
	 */
	@AutoLog(value = "查询接口管理-编辑")
	@ApiOperation(value = "查询接口管理-编辑", notes = "查询接口管理-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody Querymanage querymanage) {
		// The update is keyed on the primary key in the body, so a body without a matching id does
		// not change any existing row.
		querymanageService.updateById(querymanage);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "查询接口管理-通过id删除")
	@ApiOperation(value = "查询接口管理-通过id删除", notes = "查询接口管理-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// Removes one row by primary key. The success reply is returned whether or not that id
		// existed.
		querymanageService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "查询接口管理-批量删除")
	@ApiOperation(value = "查询接口管理-批量删除", notes = "查询接口管理-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Turns the comma-separated parameter into a list of ids. For example, "x,y" becomes two
		// ids, a trailing comma adds nothing, and an inner empty segment stays as an empty id.
		this.querymanageService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "查询接口管理-通过id查询", notes = "查询接口管理-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<Querymanage> queryById(@RequestParam(name = "id", required = true) String id) {
		Querymanage querymanage = querymanageService.getById(id);
		// A null from getById means no row has that id, and the client then receives an error
		// Result instead of OK.
		if (querymanage == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(querymanage);
	}


    /**
     * Excel export is delegated to the base class with the bound entity as the filter, the entity
     * class and a title string.
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Querymanage querymanage) {
        return super.exportXls(request, querymanage, Querymanage.class, "查询接口管理");
    }

    /**
      * 导入
      *
      * @param request
     * @param response
      * @return
      */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Upload processing is delegated to the base class, with Querymanage.class as the entity
        // type to build.
        return super.importExcel(request, response, Querymanage.class);
    }

}
