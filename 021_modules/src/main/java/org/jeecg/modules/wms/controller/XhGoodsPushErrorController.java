/*
 * Serves REST endpoints under /wms/xhGoodsPushError that page, create, update, delete, fetch,
 * export and import XhGoodsPushError records. Each CRUD handler calls the injected
 * IXhGoodsPushErrorService and wraps the outcome in a Result. The two spreadsheet handlers pass
 * their work to the inherited JeecgController methods. The read endpoints, list and queryById,
 * carry no Shiro permission check. Every write, export and import handler needs its own
 * wms:xh_goods_push_error permission string. No state is kept between requests apart from the
 * injected service, so the endpoints can be called in any order.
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
import org.jeecg.modules.wms.entity.XhGoodsPushError;
import org.jeecg.modules.wms.service.IXhGoodsPushErrorService;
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
 * @Description: 物料推送失败记录
 */
@Api(tags="物料推送失败记录")
@RestController
@RequestMapping("/wms/xhGoodsPushError")
public class XhGoodsPushErrorController extends JeecgController<XhGoodsPushError, IXhGoodsPushErrorService> {
	private static final Logger log = LoggerFactory.getLogger(XhGoodsPushErrorController.class);
	/**
	 * Injected service behind every CRUD handler in this class; the export and import handlers go
	 * through the superclass instead.
	 */
	@Autowired
	private IXhGoodsPushErrorService xhGoodsPushErrorService;
	
	/**
	 * 分页列表查询
	 *
	 * @param xhGoodsPushError
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="物料推送失败记录-分页列表查询", notes="物料推送失败记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<XhGoodsPushError>> queryPageList(XhGoodsPushError xhGoodsPushError,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the query conditions from the fields bound onto the request entity and from the
		// raw request parameter map, so filters sent as query parameters reach the query without
		// extra code here.
		QueryWrapper<XhGoodsPushError> queryWrapper = QueryGenerator.initQueryWrapper(xhGoodsPushError, req.getParameterMap());
		// MyBatis-Plus pages count from 1: pageNo 3 with pageSize 10 asks for rows 21 to 30, and
		// the defaults return the first ten rows.
		Page<XhGoodsPushError> page = new Page<XhGoodsPushError>(pageNo, pageSize);
		// The page object returned holds both the records and the total count, and it is sent back
		// as is inside Result.OK.
		IPage<XhGoodsPushError> pageList = xhGoodsPushErrorService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param xhGoodsPushError
	 * @return
	 */
	@AutoLog(value = "物料推送失败记录-添加")
	@ApiOperation(value="物料推送失败记录-添加", notes="物料推送失败记录-添加")
	@RequiresPermissions("wms:xh_goods_push_error:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhGoodsPushError xhGoodsPushError) {
		// The boolean returned by save does not affect the reply, so the fixed success text is
		// sent unless the service throws.
		xhGoodsPushErrorService.save(xhGoodsPushError);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param xhGoodsPushError
	 * @return
	 */
	@AutoLog(value = "物料推送失败记录-编辑")
	@ApiOperation(value="物料推送失败记录-编辑", notes="物料推送失败记录-编辑")
	@RequiresPermissions("wms:xh_goods_push_error:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhGoodsPushError xhGoodsPushError) {
		// Updates the row whose primary key is set on the request body; the mapping accepts both
		// PUT and POST.
		xhGoodsPushErrorService.updateById(xhGoodsPushError);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "物料推送失败记录-通过id删除")
	@ApiOperation(value="物料推送失败记录-通过id删除", notes="物料推送失败记录-通过id删除")
	@RequiresPermissions("wms:xh_goods_push_error:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		xhGoodsPushErrorService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "物料推送失败记录-批量删除")
	@ApiOperation(value="物料推送失败记录-批量删除", notes="物料推送失败记录-批量删除")
	@RequiresPermissions("wms:xh_goods_push_error:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the id list on commas, so "a,b,c" deletes three ids; String.split drops trailing
		// empty parts, so "a,b," yields two.
		this.xhGoodsPushErrorService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="物料推送失败记录-通过id查询", notes="物料推送失败记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<XhGoodsPushError> queryById(@RequestParam(name="id",required=true) String id) {
		XhGoodsPushError xhGoodsPushError = xhGoodsPushErrorService.getById(id);
		// An unknown id returns an error Result instead of OK with a null payload.
		if(xhGoodsPushError==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(xhGoodsPushError);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param xhGoodsPushError
    */
    @RequiresPermissions("wms:xh_goods_push_error:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, XhGoodsPushError xhGoodsPushError) {
        // Hands the bound entity, the entity class and a title string to the inherited export and
        // returns its view unchanged.
        return super.exportXls(request, xhGoodsPushError, XhGoodsPushError.class, "物料推送失败记录");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequiresPermissions("wms:xh_goods_push_error:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Reading the uploaded file and saving its rows happen in the inherited importExcel; this
        // handler only names the entity class.
        return super.importExcel(request, response, XhGoodsPushError.class);
    }

}
