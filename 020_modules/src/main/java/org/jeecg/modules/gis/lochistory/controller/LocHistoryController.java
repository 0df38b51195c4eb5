/*
 * Exposes REST endpoints under /gis.lochistory/locHistory for paging, adding, editing, deleting
 * and fetching LocHistory records, plus Excel export and import. Each CRUD handler passes the
 * request data straight to the injected ILocHistoryService, whose MyBatis-Plus implementation
 * works through LocHistoryMapper, and wraps the outcome in a Result. Export and import are handed
 * to the JeecgController base class, which is typed to the same entity and service. The handlers
 * keep no state between calls, so they can be called in any order.
 */
package org.jeecg.modules.gis.lochistory.controller;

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
import org.jeecg.modules.gis.lochistory.entity.LocHistory;
import org.jeecg.modules.gis.lochistory.service.ILocHistoryService;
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
 * @Description: 定位信息表
 */
@Api(tags = "定位信息表")
@RestController
@RequestMapping("/gis.lochistory/locHistory")
public class LocHistoryController extends JeecgController<LocHistory, ILocHistoryService> {
	private static final Logger log = LoggerFactory.getLogger(LocHistoryController.class);
	/**
	 * Spring injects the service implementation here. Every CRUD handler below calls it for its
	 * database work, while the export and import handlers call the base class methods instead.
	 */
	@Autowired
	private ILocHistoryService locHistoryService;

	/**
	 * 分页列表查询
	 *
	 * @param locHistory
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value = "定位信息表-分页列表查询", notes = "定位信息表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LocHistory>> queryPageList(LocHistory locHistory,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the query conditions from the fields bound onto the entity and from the raw
		// request parameter map, so a filter can arrive either way.
		QueryWrapper<LocHistory> queryWrapper = QueryGenerator.initQueryWrapper(locHistory, req.getParameterMap());
		// Page numbers start at 1. With the defaults, pageNo 1 and pageSize 10 select rows 1 to
		// 10, and pageNo 3 selects rows 21 to 30.
		Page<LocHistory> page = new Page<LocHistory>(pageNo, pageSize);
		// The returned page object holds this slice's records together with its paging data, and
		// it is sent back unchanged as the Result body.
		IPage<LocHistory> pageList = locHistoryService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param locHistory
	 * @return
	 */
	@AutoLog(value = "定位信息表-添加")
	@ApiOperation(value = "定位信息表-添加", notes = "定位信息表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody LocHistory locHistory) {
		// The JSON body is bound to a new entity and inserted as one row. The reply is fixed text,
		// and the generated key is not returned.
		locHistoryService.save(locHistory);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param locHistory
	 * @return
	 */
	@AutoLog(value = "定位信息表-编辑")
	@ApiOperation(value = "定位信息表-编辑", notes = "定位信息表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody LocHistory locHistory) {
		// Updates the row whose primary key matches the id in the request body, so the body must
		// carry the id of an existing record.
		locHistoryService.updateById(locHistory);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "定位信息表-通过id删除")
	@ApiOperation(value = "定位信息表-通过id删除", notes = "定位信息表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// Deletes by a single primary key. The reply is the same success text whether or not a row
		// matched.
		locHistoryService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "定位信息表-批量删除")
	@ApiOperation(value = "定位信息表-批量删除", notes = "定位信息表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Splits the comma-separated list into ids: "a1,b2,c3" becomes three ids. String.split
		// drops trailing empty pieces, so "a1,b2," yields two ids, but "a1,,b2" keeps an empty id
		// in the middle.
		this.locHistoryService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "定位信息表-通过id查询", notes = "定位信息表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<LocHistory> queryById(@RequestParam(name = "id", required = true) String id) {
		LocHistory locHistory = locHistoryService.getById(id);
		// getById gives null when no row has this id. That case becomes an error Result rather
		// than an OK Result with an empty body.
		if (locHistory == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(locHistory);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param locHistory
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LocHistory locHistory) {
        // Delegates to the base class and passes the bound entity as the filter, the entity class
        // and the title text.
        return super.exportXls(request, locHistory, LocHistory.class, "定位信息表");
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
        // Hands the whole upload handling to the base class, with LocHistory.class as the target
        // entity type.
        return super.importExcel(request, response, LocHistory.class);
    }

}
