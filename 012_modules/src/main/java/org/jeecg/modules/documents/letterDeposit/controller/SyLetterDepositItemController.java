/*
 * Exposes REST endpoints for listing, adding, editing, deleting, looking up, exporting and
 * importing the child rows of a letter deposit. Every request handler passes its work to the
 * injected item service, whose MyBatis-Plus methods run the database access. The Excel export and
 * import go to the shared JeecgController base, which is typed to SyLetterDepositItem and
 * ISyLetterDepositItemService. No state is shared between calls besides the injected service.
 */
package org.jeecg.modules.documents.letterDeposit.controller;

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
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.service.ISyLetterDepositItemService;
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
 * @Description: 预托书子表
 */
@Api(tags="预托书子表")
@RestController
@RequestMapping("/letterDeposit/syLetterDepositItem")
public class SyLetterDepositItemController extends JeecgController<SyLetterDepositItem, ISyLetterDepositItemService> {
	private static final Logger log = LoggerFactory.getLogger(SyLetterDepositItemController.class);
	/**
	 * The item service is a MyBatis-Plus IService over the child table, and every CRUD endpoint
	 * below calls it directly.
	 */
	@Autowired
	private ISyLetterDepositItemService syLetterDepositItemService;

	 /**
	  * 分页列表查询
	  *
	  * @param syLetterDepositItem
	  * @param pageNo
	  * @param pageSize
	  * @param req
	  * @return
	  */
	@AutoLog(value = "预托书子表-分页列表查询")
	@ApiOperation(value="预托书子表-分页列表查询", notes="预托书子表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SyLetterDepositItem syLetterDepositItem,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the filter from the fields bound onto the entity from the query string, together
		// with the raw request parameter map.
		QueryWrapper<SyLetterDepositItem> queryWrapper = QueryGenerator.initQueryWrapper(syLetterDepositItem, req.getParameterMap());
		// Page numbers start at 1, so pageNo=2 with pageSize=10 asks for rows 11 to 20 of the
		// filtered result.
		Page<SyLetterDepositItem> page = new Page<SyLetterDepositItem>(pageNo, pageSize);
		// The result carries both the current page's records and the paging totals.
		IPage<SyLetterDepositItem> pageList = syLetterDepositItemService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param syLetterDepositItem
	 * @return
	 */
	@AutoLog(value = "预托书子表-添加")
	@ApiOperation(value="预托书子表-添加", notes="预托书子表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SyLetterDepositItem syLetterDepositItem) {
		// The boolean that save returns is not checked, so the success message goes back whenever
		// save throws no exception.
		syLetterDepositItemService.save(syLetterDepositItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param syLetterDepositItem
	 * @return
	 */
	@AutoLog(value = "预托书子表-编辑")
	@ApiOperation(value="预托书子表-编辑", notes="预托书子表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SyLetterDepositItem syLetterDepositItem) {
		// The body must carry the id, because updateById finds the row by that key; the result of
		// the update is not checked either.
		syLetterDepositItemService.updateById(syLetterDepositItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "预托书子表-通过id删除")
	@ApiOperation(value="预托书子表-通过id删除", notes="预托书子表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The reply is the same success text whether or not a row with this id existed.
		syLetterDepositItemService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "预托书子表-批量删除")
	@ApiOperation(value="预托书子表-批量删除", notes="预托书子表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids come as one comma-separated string, so "a,b,c" becomes a list of three ids
		// removed in one call.
		this.syLetterDepositItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "预托书子表-通过id查询")
	@ApiOperation(value="预托书子表-通过id查询", notes="预托书子表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// When no row has this id, getById gives null and the OK result wraps that null.
		SyLetterDepositItem syLetterDepositItem = syLetterDepositItemService.getById(id);
		return Result.OK(syLetterDepositItem);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param syLetterDepositItem
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyLetterDepositItem syLetterDepositItem) {
        // Passes the entity to the base export as the filter and the item class for the sheet
        // columns, with the table's name as the export title.
        return super.exportXls(request, syLetterDepositItem, SyLetterDepositItem.class, "预托书子表");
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
        // The base import reads the uploaded Excel file from the request and maps its rows onto
        // SyLetterDepositItem.
        return super.importExcel(request, response, SyLetterDepositItem.class);
    }

}
