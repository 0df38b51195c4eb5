/*
 * Provides REST endpoints under /busPaymentReceivingRecordDetail that work directly on the detail
 * rows of payment receiving records, each tied to a main record through its pid. Writes here call
 * the generic save, updateById and remove methods. Nothing is stamped from the login context and
 * nothing cascades to the main record. Listing builds its conditions with QueryGenerator from the
 * bound entity and the raw request parameters. queryByPid returns the unpaged list for one main
 * record. Export and import use the inherited JeecgController helpers.
 */
package org.jeecg.modules.standingBook.controller;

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
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.service.IBusPaymentReceivingRecordDetailService;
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
 * @Description: 到款记录-明细
 */
@Api(tags="到款记录-明细")
@RestController
@RequestMapping("/busPaymentReceivingRecordDetail")
public class BusPaymentReceivingRecordDetailController extends JeecgController<BusPaymentReceivingRecordDetail, IBusPaymentReceivingRecordDetailService> {
	private static final Logger log = LoggerFactory.getLogger(BusPaymentReceivingRecordDetailController.class);

	/**
	 * Single service behind every endpoint of this controller.
	 */
	@Autowired
	private IBusPaymentReceivingRecordDetailService busPaymentReceivingRecordDetailService;
	
	/**
	 * 通过pid 查询明细
	 *
	 * @param pid
	 * @return
	 */
	@AutoLog(value = "通过pid 查询明细")
	@ApiOperation(value="通过pid 查询明细", notes="通过pid 查询明细")
	@GetMapping(value = "/queryByPid")
	public Result<?> queryByPid(@RequestParam(name="pid",required=true)String pid) {
		// Returns the list getByPid produces for one main record, with no paging applied. The main
		// controller's delete uses the matching removeByPid.
		List<BusPaymentReceivingRecordDetail> list = busPaymentReceivingRecordDetailService.getByPid(pid);
		return Result.OK(list);
	}	
	/**
	 * 分页列表查询
	 *
	 * @param busPaymentReceivingRecordDetail
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-分页列表查询")
	@ApiOperation(value="到款记录-明细-分页列表查询", notes="到款记录-明细-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusPaymentReceivingRecordDetail busPaymentReceivingRecordDetail,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The conditions are built from both the bound entity and the full request parameter map,
		// so parameters beyond pageNo and pageSize can narrow the result.
		QueryWrapper<BusPaymentReceivingRecordDetail> queryWrapper = QueryGenerator.initQueryWrapper(busPaymentReceivingRecordDetail, req.getParameterMap());
		Page<BusPaymentReceivingRecordDetail> page = new Page<BusPaymentReceivingRecordDetail>(pageNo, pageSize);
		// Standard MyBatis-Plus paging with 1-based pages: pageNo=2 with pageSize=10 covers rows
		// 11–20.
		IPage<BusPaymentReceivingRecordDetail> pageList = busPaymentReceivingRecordDetailService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param busPaymentReceivingRecordDetail
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-添加")
	@ApiOperation(value="到款记录-明细-添加", notes="到款记录-明细-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusPaymentReceivingRecordDetail busPaymentReceivingRecordDetail) {
		// Saved as sent. The pid and any audit fields are whatever the body and the entity mapping
		// supply.
		busPaymentReceivingRecordDetailService.save(busPaymentReceivingRecordDetail);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busPaymentReceivingRecordDetail
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-编辑")
	@ApiOperation(value="到款记录-明细-编辑", notes="到款记录-明细-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusPaymentReceivingRecordDetail busPaymentReceivingRecordDetail) {
		// The body must carry the row id, because updateById locates the row by it.
		busPaymentReceivingRecordDetailService.updateById(busPaymentReceivingRecordDetail);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-通过id删除")
	@ApiOperation(value="到款记录-明细-通过id删除", notes="到款记录-明细-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes only this detail row and leaves the main record in place.
		busPaymentReceivingRecordDetailService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-批量删除")
	@ApiOperation(value="到款记录-明细-批量删除", notes="到款记录-明细-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Uses the same comma split as the main controller, so "x,y" removes two rows in one call.
		this.busPaymentReceivingRecordDetailService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "到款记录-明细-通过id查询")
	@ApiOperation(value="到款记录-明细-通过id查询", notes="到款记录-明细-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Looks up a single detail row by its own id, not by pid.
		BusPaymentReceivingRecordDetail busPaymentReceivingRecordDetail = busPaymentReceivingRecordDetailService.getById(id);
		// A missing id gives an error result instead of a successful result with a null body.
		if(busPaymentReceivingRecordDetail==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busPaymentReceivingRecordDetail);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param busPaymentReceivingRecordDetail
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, BusPaymentReceivingRecordDetail busPaymentReceivingRecordDetail) {
      // Delegates to the base controller export, using the bound entity as the filter and the
      // detail title as the export title.
      return super.exportXls(request, busPaymentReceivingRecordDetail, BusPaymentReceivingRecordDetail.class, "到款记录-明细");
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
       // Delegates to the base controller import, which maps the uploaded rows onto
       // BusPaymentReceivingRecordDetail.
       return super.importExcel(request, response, BusPaymentReceivingRecordDetail.class);
   }

}
