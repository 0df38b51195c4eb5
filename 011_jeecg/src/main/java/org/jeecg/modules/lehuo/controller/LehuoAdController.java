/*
 * Exposes the ad records over REST: one lookup of enabled ads by type, a filtered paged list,
 * create, update, single and batch delete, lookup by id, and Excel export and import. Every query
 * and write handler goes straight to the injected ad service. Export and import are handed to the
 * generic JeecgController superclass, which receives the entity class and a sheet title. Each
 * handler returns a Result wrapper; only queryById returns an error result, when no row matches.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoAd;
import org.jeecg.modules.lehuo.service.ILehuoAdService;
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
 * @Description: 广告
 */
@Api(tags="广告")
@RestController
@RequestMapping("/lehuo/ad")
public class LehuoAdController extends JeecgController<LehuoAd, ILehuoAdService> {

	private static final Logger log = LoggerFactory.getLogger(LehuoAdController.class);

   /**
    * All handlers in this class except export and import use this service directly.
    */
   @Autowired
	private ILehuoAdService lehuoAdService;



	 /**
  * 按类型查询已启用的广告列表
  * @param type
  * @return
  */
 @AutoLog(value = "广告-分页列表查询")
 @ApiOperation(value="广告-分页列表查询", notes="广告-分页列表查询")
 @GetMapping(value = "/listByType")
 public Result<?> queryPageListByType(@RequestParam(name="type",required=true) String type) {
	 // The lambda wrapper takes column names from the entity getters, so renaming a field updates
	 // the query with it.
	 LambdaQueryWrapper<LehuoAd> queryWrapper = new LambdaQueryWrapper<>();

	 // Sorted by the sort field in ascending order and not paged: every enabled ad of the type is
	 // returned in one list.
	 queryWrapper.orderByAsc(LehuoAd::getSort);
	 // Disabled ads are excluded; only rows whose enable flag equals CommonConstant.YES qualify.
	 queryWrapper.eq(LehuoAd::getEnableFlag, CommonConstant.YES);
	 queryWrapper.eq(LehuoAd::getType, type);

	 List<LehuoAd> list = lehuoAdService.list(queryWrapper);
	 return Result.OK(list);
 }

	/**
	 * 分页列表查询
	 *
	 * @param lehuoAd
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "广告-分页列表查询")
	@ApiOperation(value="广告-分页列表查询", notes="广告-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoAd lehuoAd,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the conditions from the entity bound from the request and from the
		// raw parameter map, so filters come straight from query parameters.
		QueryWrapper<LehuoAd> queryWrapper = QueryGenerator.initQueryWrapper(lehuoAd, req.getParameterMap());
		Page<LehuoAd> page = new Page<LehuoAd>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimisation, so the total is counted with the full
		// generated query.
		page.setOptimizeCountSql(false);
		IPage<LehuoAd> pageList = lehuoAdService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param lehuoAd
	 * @return
	 */
	@AutoLog(value = "广告-添加")
	@ApiOperation(value="广告-添加", notes="广告-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoAd lehuoAd) {
		lehuoAdService.save(lehuoAd);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoAd
	 * @return
	 */
	@AutoLog(value = "广告-编辑")
	@ApiOperation(value="广告-编辑", notes="广告-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoAd lehuoAd) {
		// The row to update is selected by the id carried in the request body.
		lehuoAdService.updateById(lehuoAd);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "广告-通过id删除")
	@ApiOperation(value="广告-通过id删除", notes="广告-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		lehuoAdService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "广告-批量删除")
	@ApiOperation(value="广告-批量删除", notes="广告-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list, so "a,b,c" removes three rows; no trimming is done, so
		// spaces stay part of each id.
		this.lehuoAdService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "广告-通过id查询")
	@ApiOperation(value="广告-通过id查询", notes="广告-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoAd lehuoAd = lehuoAdService.getById(id);
		// getById returns null when no row has this id, which becomes an error result rather than
		// an empty success.
		if(lehuoAd==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoAd);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoAd
    */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoAd lehuoAd) {
        // The bound entity serves as the export filter, and "广告" is passed as the title for the
        // file.
        return super.exportXls(request, lehuoAd, LehuoAd.class, "广告");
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
        // The superclass reads the uploaded Excel files from the multipart request and maps their
        // rows onto the ad entity class.
        return super.importExcel(request, response, LehuoAd.class);
    }

}
