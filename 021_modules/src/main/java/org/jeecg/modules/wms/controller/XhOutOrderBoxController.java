/*
 * Exposes REST endpoints under /wms/xhOutOrderBox to page, add, edit, delete, look up, export and
 * import XhOutOrderBox rows. Each CRUD handler forwards to the injected IXhOutOrderBoxService and
 * returns a Result. The spreadsheet handlers use the methods inherited from JeecgController. Only
 * list and queryById run without a Shiro permission check. The other handlers each require a
 * distinct wms:xh_out_order_box permission. The only thing the handlers share is the injected
 * service, so no call order is needed.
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
import org.jeecg.modules.wms.entity.XhOutOrderBox;
import org.jeecg.modules.wms.service.IXhOutOrderBoxService;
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
 * @Description: 料箱出库信息
 */
@Api(tags="料箱出库信息")
@RestController
@RequestMapping("/wms/xhOutOrderBox")
public class XhOutOrderBoxController extends JeecgController<XhOutOrderBox, IXhOutOrderBoxService> {
	private static final Logger log = LoggerFactory.getLogger(XhOutOrderBoxController.class);
	/**
	 * Service injected for the CRUD handlers; export and import use the superclass methods and not
	 * this field directly.
	 */
	@Autowired
	private IXhOutOrderBoxService xhOutOrderBoxService;
	
	/**
	 * 分页列表查询
	 *
	 * @param xhOutOrderBox
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="料箱出库信息-分页列表查询", notes="料箱出库信息-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<XhOutOrderBox>> queryPageList(XhOutOrderBox xhOutOrderBox,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Turns the bound XhOutOrderBox fields and the request's parameter map into query
		// conditions, so extra filter parameters need no code in this method.
		QueryWrapper<XhOutOrderBox> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderBox, req.getParameterMap());
		// Page numbers start at 1: pageNo 2 with pageSize 10 selects rows 11 to 20, and a request
		// without paging parameters gets rows 1 to 10.
		Page<XhOutOrderBox> page = new Page<XhOutOrderBox>(pageNo, pageSize);
		// The result includes the page's records and the total row count for the client's pager.
		IPage<XhOutOrderBox> pageList = xhOutOrderBoxService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param xhOutOrderBox
	 * @return
	 */
	@AutoLog(value = "料箱出库信息-添加")
	@ApiOperation(value="料箱出库信息-添加", notes="料箱出库信息-添加")
	@RequiresPermissions("wms:xh_out_order_box:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhOutOrderBox xhOutOrderBox) {
		// The reply is the fixed success text whatever save returns; only an exception from the
		// service changes it.
		xhOutOrderBoxService.save(xhOutOrderBox);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param xhOutOrderBox
	 * @return
	 */
	@AutoLog(value = "料箱出库信息-编辑")
	@ApiOperation(value="料箱出库信息-编辑", notes="料箱出库信息-编辑")
	@RequiresPermissions("wms:xh_out_order_box:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhOutOrderBox xhOutOrderBox) {
		// The row to update is chosen by the primary key carried in the body; the mapping serves
		// PUT and POST alike.
		xhOutOrderBoxService.updateById(xhOutOrderBox);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "料箱出库信息-通过id删除")
	@ApiOperation(value="料箱出库信息-通过id删除", notes="料箱出库信息-通过id删除")
	@RequiresPermissions("wms:xh_out_order_box:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		xhOutOrderBoxService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "料箱出库信息-批量删除")
	@ApiOperation(value="料箱出库信息-批量删除", notes="料箱出库信息-批量删除")
	@RequiresPermissions("wms:xh_out_order_box:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is cut on commas: "x,y" removes two rows, while a trailing comma as in
		// "x,y," still yields two ids because String.split discards trailing empty parts.
		this.xhOutOrderBoxService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="料箱出库信息-通过id查询", notes="料箱出库信息-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<XhOutOrderBox> queryById(@RequestParam(name="id",required=true) String id) {
		XhOutOrderBox xhOutOrderBox = xhOutOrderBoxService.getById(id);
		// If no row has this id, an error Result is returned instead of OK with a null body.
		if(xhOutOrderBox==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(xhOutOrderBox);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param xhOutOrderBox
    */
    @RequiresPermissions("wms:xh_out_order_box:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhOutOrderBox xhOutOrderBox) {
        // The bound entity, its class and a title string go to the inherited export, whose view is
        // returned unchanged.
        return super.exportXls(request, xhOutOrderBox, XhOutOrderBox.class, "料箱出库信息");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_out_order_box:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Parsing the upload and persisting its rows take place in the inherited importExcel,
        // given only the entity class here.
        return super.importExcel(request, response, XhOutOrderBox.class);
    }

}
