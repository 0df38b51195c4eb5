/*
 * Serves plain REST endpoints under /lehuo/cbaFileAuthor for file author records: a paged list,
 * add, edit, delete by id or by a comma-separated id list, lookup by id, and Excel export and
 * import. Each data endpoint passes straight through to the injected file author service. Export
 * and import go to the inherited JeecgController methods together with the entity class.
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
import org.jeecg.modules.lehuo.entity.CbaFileAuthor;
import org.jeecg.modules.lehuo.service.ICbaFileAuthorService;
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
 * @Description: 文件作者
 */
@Api(tags = "文件作者")
@RestController
@RequestMapping("/lehuo/cbaFileAuthor")
public class CbaFileAuthorController extends JeecgController<CbaFileAuthor, ICbaFileAuthorService> {
	private static final Logger log = LoggerFactory.getLogger(CbaFileAuthorController.class);
	/**
	 * Injected service that performs every read and write in this controller.
	 */
	@Autowired
	private ICbaFileAuthorService cbaFileAuthorService;
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaFileAuthor
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "文件作者-分页列表查询")
	@ApiOperation(value="文件作者-分页列表查询", notes="文件作者-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaFileAuthor cbaFileAuthor,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// All filtering comes from QueryGenerator, built from the CbaFileAuthor fields bound from
		// the request plus the raw parameter map. No other conditions are added.
		QueryWrapper<CbaFileAuthor> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileAuthor, req.getParameterMap());
		Page<CbaFileAuthor> page = new Page<CbaFileAuthor>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimization, so the total is counted from the full
		// generated query rather than a simplified one.
		page.setOptimizeCountSql(false);
		// With the defaults of pageNo 1 and pageSize 10, this returns the first ten matching rows
		// along with the total count.
		IPage<CbaFileAuthor> pageList = cbaFileAuthorService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param cbaFileAuthor
	 * @return
	 */
	@AutoLog(value = "文件作者-添加")
	@ApiOperation(value="文件作者-添加", notes="文件作者-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaFileAuthor cbaFileAuthor) {
		// Inserts the posted body as given; the success message follows once the call returns.
		cbaFileAuthorService.save(cbaFileAuthor);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param cbaFileAuthor
	 * @return
	 */
	@AutoLog(value = "文件作者-编辑")
	@ApiOperation(value="文件作者-编辑", notes="文件作者-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaFileAuthor cbaFileAuthor) {
		// Updates the row matched by the id carried in the body.
		cbaFileAuthorService.updateById(cbaFileAuthor);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "文件作者-通过id删除")
	@ApiOperation(value="文件作者-通过id删除", notes="文件作者-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes the single row with this id.
		cbaFileAuthorService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "文件作者-批量删除")
	@ApiOperation(value="文件作者-批量删除", notes="文件作者-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas, so "1,2" removes two ids in one call.
		this.cbaFileAuthorService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "文件作者-通过id查询")
	@ApiOperation(value="文件作者-通过id查询", notes="文件作者-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaFileAuthor cbaFileAuthor = cbaFileAuthorService.getById(id);
		// Null means no row has this id, which is reported as an error result rather than an OK
		// result carrying null.
		if(cbaFileAuthor==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaFileAuthor);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param cbaFileAuthor
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaFileAuthor cbaFileAuthor) {
        // The inherited base method does the export, given the bound filter object, the entity
        // class and "文件作者" as the title.
        return super.exportXls(request, cbaFileAuthor, CbaFileAuthor.class, "文件作者");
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
        // The inherited base method does the import, given the request, the response and the
        // CbaFileAuthor class.
        return super.importExcel(request, response, CbaFileAuthor.class);
    }

}
