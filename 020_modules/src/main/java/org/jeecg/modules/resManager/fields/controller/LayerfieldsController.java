/*
 * Exposes HTTP endpoints that list, add, edit, delete, look up, export and import Layerfields
 * rows, each keyed by a layer name and holding a field name, alias and xh value. Most handlers
 * pass straight through to the injected ILayerfieldsService, whose MyBatis-Plus methods do the
 * database work. Export and import go to the JeecgController base class instead. Only add has
 * logic of its own: it can turn one request holding comma-separated names and aliases into several
 * rows.
 */
package org.jeecg.modules.resManager.fields.controller;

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
import org.jeecg.modules.resManager.fields.entity.Layerfields;
import org.jeecg.modules.resManager.fields.service.ILayerfieldsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 图层查询展示字段
 */
@Api(tags="图层查询展示字段")
@RestController
@RequestMapping("/resManager.fields/layerfields")
public class LayerfieldsController extends JeecgController<Layerfields, ILayerfieldsService> {
	private static final Logger log = LoggerFactory.getLogger(LayerfieldsController.class);
	/**
	 * Injected service used by every handler here except export and import, which rely on the base
	 * class.
	 */
	@Autowired
	private ILayerfieldsService layerfieldsService;

	/**
	 * 分页列表查询
	 *
	 * @param layerfields
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-分页列表查询")
	@ApiOperation(value="图层查询展示字段-分页列表查询", notes="图层查询展示字段-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(Layerfields layerfields,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the query conditions from the entity bound from request
		// parameters, together with the raw parameter map.
		QueryWrapper<Layerfields> queryWrapper = QueryGenerator.initQueryWrapper(layerfields, req.getParameterMap());
		// pageNo is one-based and defaults to 1, and pageSize defaults to 10. For example, pageNo
		// 3 with pageSize 10 asks for rows 21 to 30.
		Page<Layerfields> page = new Page<Layerfields>(pageNo, pageSize);
		IPage<Layerfields> pageList = layerfieldsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param layerfields
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-添加")
	@ApiOperation(value="图层查询展示字段-添加", notes="图层查询展示字段-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody Layerfields layerfields) {
		// Both lists are split on commas, and as with String.split, trailing empty entries are
		// dropped, so "a,b," yields two names.
		String[] fields = layerfields.getName().split(",");
		String[] aliases = layerfields.getAlias().split(",");

		// Exactly one name and one alias means the request body is saved as is, keeping every
		// field it carries.
		if(fields.length == 1 && aliases.length == 1){
			layerfieldsService.save(layerfields);
		}
		else{
			String layerName = layerfields.getLayername();
			int xh_start = layerfields.getXh();
			// This is checked before any insert, so a short alias list saves nothing: names "a,b"
			// with alias "A" fails. Extra aliases are ignored, and a single name with two aliases
			// also lands in this branch and saves one row.
			if (aliases.length < fields.length) {
				return Result.error("别名数量少于字段数量");
			}
			for (int i=0; i<fields.length; ++i){
				// Each new row copies only the layer name, field name, alias and xh from the
				// request, so other request fields are not carried over.
				Layerfields lf = new Layerfields();
				lf.setLayername(layerName);
				lf.setName(fields[i]);
				lf.setAlias(aliases[i]);
				// xh counts up from the request value: names "a,b,c" with xh 5 give rows numbered
				// 5, 6 and 7.
				lf.setXh(xh_start + i);
				layerfieldsService.save(lf);
			}
		}
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param layerfields
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-编辑")
	@ApiOperation(value="图层查询展示字段-编辑", notes="图层查询展示字段-编辑")
	@PostMapping(value = "/edit")
	public Result<?> edit(@RequestBody Layerfields layerfields) {
		// updateById locates the row by the id carried in the body, and its result is not checked
		// before reporting success.
		layerfieldsService.updateById(layerfields);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-通过id删除")
	@ApiOperation(value="图层查询展示字段-通过id删除", notes="图层查询展示字段-通过id删除")
	@PostMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deleting an id that does not exist still returns the success message, since the
		// removeById result is not checked.
		layerfieldsService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-批量删除")
	@ApiOperation(value="图层查询展示字段-批量删除", notes="图层查询展示字段-批量删除")
	@PostMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids parameter is a comma-separated list, so "7,9" removes rows 7 and 9 in one call.
		this.layerfieldsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "图层查询展示字段-通过id查询")
	@ApiOperation(value="图层查询展示字段-通过id查询", notes="图层查询展示字段-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		Layerfields layerfields = layerfieldsService.getById(id);
		// A missing id is reported as an error Result rather than as an empty success.
		if(layerfields==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(layerfields);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param layerfields
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Layerfields layerfields) {
        // Delegates to the base class, passing the bound entity as the filter along with a title
        // string.
        return super.exportXls(request, layerfields, Layerfields.class, "图层查询展示字段");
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
        // The base class handles the uploaded file and maps it to Layerfields.
        return super.importExcel(request, response, Layerfields.class);
    }

}
