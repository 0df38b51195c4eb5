/*
 * Serves plain single-table endpoints for the detail rows of party-B contract review forms. Add,
 * edit and delete act only on detail rows and never touch the parent form or the contract ledger.
 * Paged listing builds its filter from the bound entity and the request parameters. Two extra GET
 * endpoints return the detail list for one parent id through two different service methods, and
 * each turns an exception into a logged 500 result.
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
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybDetailService;
import org.jeecg.modules.system.util.ExceptionUtil;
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
 * 乙方合同评审表-明细
 */
@Api(tags="乙方合同评审表-明细")
@RestController
@RequestMapping("/busContractReviewFormPartybDetail")
public class BusContractReviewFormPartybDetailController extends JeecgController<BusContractReviewFormPartybDetail, IBusContractReviewFormPartybDetailService> {

	/**
	 * Only queryGridById and queryPid write to this logger, in their catch blocks.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusContractReviewFormPartybDetailController.class);

	@Autowired
	private IBusContractReviewFormPartybDetailService busContractReviewFormPartybDetailService;
	
	/**
	 * 分页列表查询
	 *
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-分页列表查询")
	@ApiOperation(value="乙方合同评审表-明细-分页列表查询", notes="乙方合同评审表-明细-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusContractReviewFormPartybDetail busContractReviewFormPartybDetail,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the query conditions from the bound entity together with the raw
		// request parameter map.
		QueryWrapper<BusContractReviewFormPartybDetail> queryWrapper = QueryGenerator.initQueryWrapper(busContractReviewFormPartybDetail, req.getParameterMap());
		// pageNo and pageSize default to 1 and 10, so a request with neither returns the first ten
		// rows.
		Page<BusContractReviewFormPartybDetail> page = new Page<BusContractReviewFormPartybDetail>(pageNo, pageSize);
		IPage<BusContractReviewFormPartybDetail> pageList = busContractReviewFormPartybDetailService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-添加")
	@ApiOperation(value="乙方合同评审表-明细-添加", notes="乙方合同评审表-明细-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusContractReviewFormPartybDetail busContractReviewFormPartybDetail) {
		// The row is saved as sent. Its parent link is not checked, and the ledger detail rows are
		// not updated.
		busContractReviewFormPartybDetailService.save(busContractReviewFormPartybDetail);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-编辑")
	@ApiOperation(value="乙方合同评审表-明细-编辑", notes="乙方合同评审表-明细-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusContractReviewFormPartybDetail busContractReviewFormPartybDetail) {
		// Only this detail row is updated. The ledger is not recalculated here, unlike the parent
		// controller's edit.
		busContractReviewFormPartybDetailService.updateById(busContractReviewFormPartybDetail);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-通过id删除")
	@ApiOperation(value="乙方合同评审表-明细-通过id删除", notes="乙方合同评审表-明细-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Only the detail row is removed. The parent form and the ledger detail rows are left as
		// they are.
		busContractReviewFormPartybDetailService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-批量删除")
	@ApiOperation(value="乙方合同评审表-明细-批量删除", notes="乙方合同评审表-明细-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// "x,y" becomes the list [x, y] and both rows are removed in one bulk call.
		busContractReviewFormPartybDetailService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-明细-通过id查询")
	@ApiOperation(value="乙方合同评审表-明细-通过id查询", notes="乙方合同评审表-明细-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing id returns an error result instead of a null payload.
		BusContractReviewFormPartybDetail busContractReviewFormPartybDetail = busContractReviewFormPartybDetailService.getById(id);
		if(busContractReviewFormPartybDetail==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busContractReviewFormPartybDetail);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busContractReviewFormPartybDetail
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractReviewFormPartybDetail busContractReviewFormPartybDetail) {
        // The bound entity acts as the filter for the base export, and the title string names the
        // sheet and file.
        return super.exportXls(request, busContractReviewFormPartybDetail, BusContractReviewFormPartybDetail.class, "乙方合同评审表-明细");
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
        // The base class reads the uploaded file and maps its rows to the detail entity.
        return super.importExcel(request, response, BusContractReviewFormPartybDetail.class);
    }

	/**
	 * 根据主表id查询明细列表
	 * @return
	 */
	@RequestMapping(value = "/queryGridById", method = RequestMethod.GET)
	public Result<List<BusContractReviewFormPartybDetail>> queryGridById(String id) {
		// id is not a required parameter, so a request without it passes null to queryGridByPid.
		Result<List<BusContractReviewFormPartybDetail>> result = new Result<List<BusContractReviewFormPartybDetail>>();

		try {
			List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybDetailService.queryGridByPid(id);
			// The list is stored as returned, with no empty-list check like the one in the parent
			// controller's queryPartya.
			result.setResult(list);

		} catch (Exception e) {
			// Only the formatted exception text is logged, and the client gets a generic
			// "operation failed" 500.
			log.error(ExceptionUtil.getExceptionMessage(e));
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 根据pid查询明细
	 * @return
	 */
	@RequestMapping(value = "/queryPid", method = RequestMethod.GET)
	public Result<List<BusContractReviewFormPartybDetail>> queryPid(@RequestParam(name = "pid", required = true) String pid) {
		Result<List<BusContractReviewFormPartybDetail>> result = new Result<List<BusContractReviewFormPartybDetail>>();

		try {
			// Unlike queryGridById, a missing pid is rejected by Spring before this method runs,
			// because the parameter is required.
			List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybDetailService.queryPid(pid);
			result.setResult(list);

		} catch (Exception e) {
			// Only the formatted exception text is logged, and the client gets a generic
			// "operation failed" 500.
			log.error(ExceptionUtil.getExceptionMessage(e));
			result.error500("操作失败");
		}

		return result;
	}
}
