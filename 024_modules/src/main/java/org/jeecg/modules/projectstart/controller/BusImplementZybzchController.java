/*
 * Provides REST endpoints under /busImplementZybzch for BusImplementZybzch records: lookup by
 * project id, paged filtered listing, create, update, single and comma-separated bulk delete,
 * lookup by primary key, and spreadsheet export and import. Most handlers make one call on the
 * injected IBusImplementZybzchService and wrap the result in a Result. Export and import use the
 * inherited JeecgController helpers instead. Nothing is stamped, validated or cross-updated here,
 * and the two lookups differ: queryById reports a missing row as an error, while queryByProjectId
 * has no not-found branch.
 */
package org.jeecg.modules.projectstart.controller;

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
import org.jeecg.modules.projectstart.entity.BusImplementZybzch;
import org.jeecg.modules.projectstart.service.IBusImplementZybzchService;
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
 * @Description: 资源保障策划
 */
@Api(tags="资源保障策划")
@RestController
@RequestMapping("/busImplementZybzch")
public class BusImplementZybzchController extends JeecgController<BusImplementZybzch, IBusImplementZybzchService> {
	 private static final Logger log = LoggerFactory.getLogger(BusImplementZybzchController.class);
	/**
	 * Injected service that every handler except export and import calls.
	 */
	@Autowired
	private IBusImplementZybzchService busImplementZybzchService;


	 /**
	  * 通过id查询
	  *
	  * @param
	  * @return
	  */
	 @AutoLog(value = "bus_implement_goals-通过id查询")
	 @ApiOperation(value="bus_implement_goals-通过id查询", notes="bus_implement_goals-通过id查询")
	 @GetMapping(value = "/queryByProjectId")
	 public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
		 // Keyed by projectId rather than the record's own id; there is no not-found check, so an
		 // empty lookup still comes back as an OK result.
		 BusImplementZybzch busImplementGoals = busImplementZybzchService.getByProjectId(projectId);

		 return Result.OK(busImplementGoals);
	 }

	/**
	 * 分页列表查询
	 *
	 * @param busImplementZybzch
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "资源保障策划-分页列表查询")
	@ApiOperation(value="资源保障策划-分页列表查询", notes="资源保障策划-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusImplementZybzch busImplementZybzch,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter combines the entity fields bound from the query string with the raw request
		// parameter map.
		QueryWrapper<BusImplementZybzch> queryWrapper = QueryGenerator.initQueryWrapper(busImplementZybzch, req.getParameterMap());
		// Pages count from 1 with a default size of 10, so pageNo=4 starts at row 31.
		Page<BusImplementZybzch> page = new Page<BusImplementZybzch>(pageNo, pageSize);
		// MyBatis-Plus returns the slice of records for that page together with the total count
		// for the filter.
		IPage<BusImplementZybzch> pageList = busImplementZybzchService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param busImplementZybzch
	 * @return
	 */
	@AutoLog(value = "资源保障策划-添加")
	@ApiOperation(value="资源保障策划-添加", notes="资源保障策划-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusImplementZybzch busImplementZybzch) {
		// The body is saved exactly as received; no department, time or user fields are set here.
		busImplementZybzchService.save(busImplementZybzch);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param busImplementZybzch
	 * @return
	 */
	@AutoLog(value = "资源保障策划-编辑")
	@ApiOperation(value="资源保障策划-编辑", notes="资源保障策划-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusImplementZybzch busImplementZybzch) {
		// updateById finds the row through the id inside the body, so that id must be present.
		busImplementZybzchService.updateById(busImplementZybzch);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "资源保障策划-通过id删除")
	@ApiOperation(value="资源保障策划-通过id删除", notes="资源保障策划-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removal by primary key; the success message does not depend on whether a row matched.
		busImplementZybzchService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "资源保障策划-批量删除")
	@ApiOperation(value="资源保障策划-批量删除", notes="资源保障策划-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas, so "x,y" removes two records in one call; trailing empty pieces
		// are dropped by String.split.
		this.busImplementZybzchService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "资源保障策划-通过id查询")
	@ApiOperation(value="资源保障策划-通过id查询", notes="资源保障策划-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusImplementZybzch busImplementZybzch = busImplementZybzchService.getById(id);
		// A missing row yields an error result, unlike queryByProjectId above.
		if(busImplementZybzch==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busImplementZybzch);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busImplementZybzch
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusImplementZybzch busImplementZybzch) {
        // Filter fields bound onto busImplementZybzch travel with the request to the inherited
        // export helper, along with the entity class and the label string.
        return super.exportXls(request, busImplementZybzch, BusImplementZybzch.class, "资源保障策划");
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
        // Import is handed to the inherited helper with the request, response and target entity
        // class.
        return super.importExcel(request, response, BusImplementZybzch.class);
    }


}
