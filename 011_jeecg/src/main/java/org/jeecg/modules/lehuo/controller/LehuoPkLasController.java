/*
 * Provides CRUD over LehuoPkLas records under /lehuo/pk/las. It offers a paged and filtered list,
 * create, update, delete by id or by a comma-separated id list, lookup by id, and Excel export and
 * import inherited from JeecgController. Each handler passes its input straight to
 * ILehuoPkLasService and wraps the outcome in Result. No returned entity is post-processed, and
 * the controller keeps no state beyond the injected service.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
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
 * @Description: lehuo_pk_las
 */
@Slf4j
@Api(tags="lehuo_pk_las")
@RestController
@RequestMapping("/lehuo/pk/las")
public class LehuoPkLasController extends JeecgController<LehuoPkLas, ILehuoPkLasService> {
	/**
	 * Performs all reads and writes. It is the same service type that parameterises the base
	 * class.
	 */
	@Autowired
	private ILehuoPkLasService lehuoPkLasService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoPkLas
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-分页列表查询")
	@ApiOperation(value="lehuo_pk_las-分页列表查询", notes="lehuo_pk_las-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoPkLas lehuoPkLas,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Any non-empty entity field or matching request parameter becomes a query condition. With
		// no filters, the whole table is paged.
		QueryWrapper<LehuoPkLas> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPkLas, req.getParameterMap());
		Page<LehuoPkLas> page = new Page<LehuoPkLas>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-query rewriting, so the total is counted over the
		// unmodified query.
		page.setOptimizeCountSql(false);
		// pageNo starts at 1. With pageNo 2 and pageSize 10, rows 11 to 20 come back along with
		// the total.
		IPage<LehuoPkLas> pageList = lehuoPkLasService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoPkLas
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-添加")
	@ApiOperation(value="lehuo_pk_las-添加", notes="lehuo_pk_las-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoPkLas lehuoPkLas) {
		// add goes through the service's own method instead of save, so any extra handling lives
		// in the service.
		lehuoPkLasService.add(lehuoPkLas);
		// Only a message is returned, so callers do not receive any id assigned during add.
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoPkLas
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-编辑")
	@ApiOperation(value="lehuo_pk_las-编辑", notes="lehuo_pk_las-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoPkLas lehuoPkLas) {
		// The update result is not checked, so a nonexistent id still yields the success message.
		lehuoPkLasService.updateById(lehuoPkLas);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-通过id删除")
	@ApiOperation(value="lehuo_pk_las-通过id删除", notes="lehuo_pk_las-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The removal result is ignored, so a missing id still reports success.
		lehuoPkLasService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-批量删除")
	@ApiOperation(value="lehuo_pk_las-批量删除", notes="lehuo_pk_las-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splitting "x,y,z" on commas yields three ids. Spaces stay part of an id, and a trailing
		// comma adds no empty entry because String.split drops trailing empty strings.
		this.lehuoPkLasService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_las-通过id查询")
	@ApiOperation(value="lehuo_pk_las-通过id查询", notes="lehuo_pk_las-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoPkLas lehuoPkLas = lehuoPkLasService.getById(id);
		// Returns an error result rather than OK with a null body when no row has this id.
		if (lehuoPkLas == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoPkLas);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoPkLas
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoPkLas lehuoPkLas) {
        // The base class filters by the bound entity and request and titles the export
        // lehuo_pk_las.
        return super.exportXls(request, lehuoPkLas, LehuoPkLas.class, "lehuo_pk_las");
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
        // The base class parses the uploaded Excel file into LehuoPkLas rows and stores them.
        return super.importExcel(request, response, LehuoPkLas.class);
    }

}
