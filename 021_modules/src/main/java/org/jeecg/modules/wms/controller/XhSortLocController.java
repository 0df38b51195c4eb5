/*
 * Exposes XhSortLoc records over HTTP under /wms/xhSortLoc: a filtered page query, single add,
 * edit and delete, comma-separated batch delete, lookup by id, and Excel export and import. The
 * handlers forward directly to IXhSortLocService, while export and import run in the
 * JeecgController parent. Every handler except list and queryById requires a
 * wms:xh_sort_loc:<action> Shiro permission.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.XhSortLoc;
import org.jeecg.modules.wms.service.IXhSortLocService;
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
 * @Description: 分拣区库位
 */
@Api(tags="分拣区库位")
@RestController
@RequestMapping("/wms/xhSortLoc")
public class XhSortLocController extends JeecgController<XhSortLoc, IXhSortLocService> {

	private static final Logger log = LoggerFactory.getLogger(XhSortLocController.class);
	 /**
	  * Injected by Spring and used directly by each CRUD handler below.
	  */
	 @Autowired
	 private IXhSortLocService xhSortLocService;
	
	/**
	 * 分页列表查询
	 *
	 * @param xhSortLoc
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="分拣区库位-分页列表查询", notes="分拣区库位-分页列表查询")
	 @GetMapping(value = "/list")
	public Result<IPage<XhSortLoc>> queryPageList(XhSortLoc xhSortLoc,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the bound XhSortLoc together with the raw parameter map, which
		// also still carries the paging parameters.
		QueryWrapper<XhSortLoc> queryWrapper = QueryGenerator.initQueryWrapper(xhSortLoc, req.getParameterMap());
		// The page number is 1-based, so pageNo=4 with pageSize=10 selects rows 31 to 40.
		Page<XhSortLoc> page = new Page<XhSortLoc>(pageNo, pageSize);
		// The query is run with both the filter and the page limits applied.
		IPage<XhSortLoc> pageList = xhSortLocService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param xhSortLoc
	 * @return
	 */
	@AutoLog(value = "分拣区库位-添加")
	@ApiOperation(value="分拣区库位-添加", notes="分拣区库位-添加")
	@RequiresPermissions("wms:xh_sort_loc:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhSortLoc xhSortLoc) {
		// The JSON body goes to save without checks or defaults added here.
		xhSortLocService.save(xhSortLoc);
		// The success text is fixed and ignores save's boolean result.
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param xhSortLoc
	 * @return
	 */
	@AutoLog(value = "分拣区库位-编辑")
	@ApiOperation(value="分拣区库位-编辑", notes="分拣区库位-编辑")
	@RequiresPermissions("wms:xh_sort_loc:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhSortLoc xhSortLoc) {
		// updateById finds the row by the id in the body, so that id must be present and must
		// exist.
		xhSortLocService.updateById(xhSortLoc);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "分拣区库位-通过id删除")
	@ApiOperation(value="分拣区库位-通过id删除", notes="分拣区库位-通过id删除")
	@RequiresPermissions("wms:xh_sort_loc:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// A missing id is rejected by Spring because the parameter is required. An unknown id
		// still reaches removeById.
		xhSortLocService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "分拣区库位-批量删除")
	@ApiOperation(value="分拣区库位-批量删除", notes="分拣区库位-批量删除")
	@RequiresPermissions("wms:xh_sort_loc:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// "p,q,r" becomes three ids. A trailing comma adds nothing because split drops trailing
		// empty parts, and each part is used untrimmed.
		this.xhSortLocService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="分拣区库位-通过id查询", notes="分拣区库位-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<XhSortLoc> queryById(@RequestParam(name="id",required=true) String id) {
		// A null here means no row has this id.
		XhSortLoc xhSortLoc = xhSortLocService.getById(id);
		if(xhSortLoc==null) {
			// Missing records are signalled with Result.error rather than an empty OK.
			return Result.error("未找到对应数据");
		}
		return Result.OK(xhSortLoc);
	}

    /**
    * 导出excel
    *
    * @param request
     * @param xhSortLoc
     */
    @RequiresPermissions("wms:xh_sort_loc:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhSortLoc xhSortLoc) {
        // The parent export uses the bound entity as filter and the given title. No HTTP method
        // restriction is set on this mapping.
        return super.exportXls(request, xhSortLoc, XhSortLoc.class, "分拣区库位");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_sort_loc:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // POST only; the parent reads the uploaded content into XhSortLoc rows.
        return super.importExcel(request, response, XhSortLoc.class);
    }

}
