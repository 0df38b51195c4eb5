/*
 * REST endpoints for detail rows of a party-A contract review form, each row tied to a parent
 * record through a pid value. Single-row create, edit, delete, batch delete, id lookup and paged
 * search go straight to the injected service's MyBatis-Plus methods, while Excel export and import
 * are handed to the JeecgController base class. Four pid lookups call different service methods
 * and differ only in how they report empty results and exceptions. The handlers keep no state
 * between requests beyond the injected service and the logger.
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
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartyaDetailService;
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
 * @Description: 甲方合同评审表-明细
 */
@Api(tags="甲方合同评审表-明细")
@RestController
@RequestMapping("/busContractReviewFormPartyaDetail")
public class BusContractReviewFormPartyaDetailController extends JeecgController<BusContractReviewFormPartyaDetail, IBusContractReviewFormPartyaDetailService> {
	/**
	 * Shared by the catch blocks of the three pid lookups that trap exceptions.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusContractReviewFormPartyaDetailController.class);

	 /**
	  * The pid lookups reach service methods beyond the generic CRUD set through this field, so
	  * its type must stay the detail service interface.
	  */
	 @Autowired
	 private IBusContractReviewFormPartyaDetailService busContractReviewFormPartyaDetailService;

	/**
	 * 	通过主表id查询--甲方合同评审表-明细
	 *
	 * @param pid
	 * @return
	 */
	@RequestMapping(value = "/queryPid",method = RequestMethod.GET)
	public Result<List<BusContractReviewFormPartyaDetail>> queryPid(@RequestParam(name = "pid", required = true) String pid) {
		// On the success path only setResult is called, never setSuccess(true), so the success
		// flag is whatever the Result constructor leaves.
		Result<List<BusContractReviewFormPartyaDetail>> result = new Result<>();
		// An exception here is logged and reported through error500 with a generic message, as in
		// queryByPid and queryAllByPid.
		try {
			// An empty list is returned as a normal result here, not turned into an error.
			List<BusContractReviewFormPartyaDetail> list = busContractReviewFormPartyaDetailService.queryPid(pid);
			result.setResult(list);
		} catch (Exception e) {
			// Only the message text from ExceptionUtil is logged, without the exception object, so
			// no stack trace is written.
			log.error(ExceptionUtil.getExceptionMessage(e));
			result.error500("操作失败");
		}
		return result;
	}


	/**
	 * 分页列表查询
	 *
	 * @param busContractReviewFormPartyaDetail
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-分页列表查询")
	@ApiOperation(value="甲方合同评审表-明细-分页列表查询", notes="甲方合同评审表-明细-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity's filled fields together with the raw request
		// parameter map, so query-string filters apply without extra code.
		QueryWrapper<BusContractReviewFormPartyaDetail> queryWrapper = QueryGenerator.initQueryWrapper(busContractReviewFormPartyaDetail, req.getParameterMap());
		// Page numbers start at 1; with no parameters the first ten rows are requested.
		Page<BusContractReviewFormPartyaDetail> page = new Page<BusContractReviewFormPartyaDetail>(pageNo, pageSize);
		// The returned page carries that page's records plus paging totals, all wrapped into the
		// OK result.
		IPage<BusContractReviewFormPartyaDetail> pageList = busContractReviewFormPartyaDetailService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param busContractReviewFormPartyaDetail
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-添加")
	@ApiOperation(value="甲方合同评审表-明细-添加", notes="甲方合同评审表-明细-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail) {
		// The boolean returned by save is not checked, so the success message is sent whatever it
		// reports.
		busContractReviewFormPartyaDetailService.save(busContractReviewFormPartyaDetail);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑 
	 *
	 * @param busContractReviewFormPartyaDetail
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-编辑")
	@ApiOperation(value="甲方合同评审表-明细-编辑", notes="甲方合同评审表-明细-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail) {
		// The row is matched on the id inside the request body; the update count is not checked.
		busContractReviewFormPartyaDetailService.updateById(busContractReviewFormPartyaDetail);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-通过id删除")
	@ApiOperation(value="甲方合同评审表-明细-通过id删除", notes="甲方合同评审表-明细-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deleting an id that matches no row still returns the success message.
		busContractReviewFormPartyaDetailService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-批量删除")
	@ApiOperation(value="甲方合同评审表-明细-批量删除", notes="甲方合同评审表-明细-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is split on commas with no trimming, so "a,b" becomes [a, b] but "a, b"
		// becomes [a, " b"].
		this.busContractReviewFormPartyaDetailService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "甲方合同评审表-明细-通过id查询")
	@ApiOperation(value="甲方合同评审表-明细-通过id查询", notes="甲方合同评审表-明细-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail = busContractReviewFormPartyaDetailService.getById(id);
		// A missing row becomes an error result rather than an OK result with a null body.
		if(busContractReviewFormPartyaDetail==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busContractReviewFormPartyaDetail);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busContractReviewFormPartyaDetail
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail) {
        // The request entity acts as the export filter, and the title string is handed to the base
        // class along with the entity class.
        return super.exportXls(request, busContractReviewFormPartyaDetail, BusContractReviewFormPartyaDetail.class, "甲方合同评审表-明细");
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
        // The base class reads the uploaded file or files from the request and saves the parsed
        // rows as this entity type.
        return super.importExcel(request, response, BusContractReviewFormPartyaDetail.class);
    }
    
    
    /**
     * 通过pid 查询明细
     *
     * @param pid
     * @return
     */
    @AutoLog(value = "通过pid 查询明细")
    @ApiOperation(value = "通过pid 查询明细", notes = "通过pid 查询明细")
    @GetMapping(value = "/getByPid")
    public Result<?> getByPid(@RequestParam(name = "pid", required = true) String pid) {
    	
    	 
         // No try block and no emptiness check: an empty list comes back as OK, and exceptions
         // propagate out of the handler.
         List<BusContractReviewFormPartyaDetail> 	list= busContractReviewFormPartyaDetailService.getByPid(pid); 
         return Result.OK(list);
    }
    
    @RequestMapping(value = "/queryByPid",method = RequestMethod.GET)
    public Result<List<BusContractReviewFormPartyaDetail>> queryByPid(@RequestParam(name = "pid", required = true) String pid) {
        Result<List<BusContractReviewFormPartyaDetail>> result = new Result<>();
        // Unlike queryPid and getByPid, a null or empty list is reported as an error, so a pid
        // with zero rows gets error500 with a not-found message, not an empty success.
        try {
        	List<BusContractReviewFormPartyaDetail> list= busContractReviewFormPartyaDetailService.queryByPid(pid);
            if (list!=null&&list.size()>0) {
            	result.setResult(list);
            	result.setSuccess(true);
            }else {
      			result.error500("未找到甲方合同评审表-明细信息");
      		}
        } catch (Exception e){
            // The exception object is passed to the logger, so the stack trace is recorded.
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }
    
    
    @RequestMapping(value = "/queryAllByPid",method = RequestMethod.GET)
    public Result<List<BusContractReviewFormPartyaDetail>> queryAllByPid(@RequestParam(name = "pid", required = true) String pid) {
        Result<List<BusContractReviewFormPartyaDetail>> result = new Result<>();
        try {
        	// Same handling as queryByPid; only the service method differs, so empty results again
        	// become error500.
        	List<BusContractReviewFormPartyaDetail> list= busContractReviewFormPartyaDetailService.queryAllByPid(pid);
            if (list!=null&&list.size()>0) {
            	result.setResult(list);
            	result.setSuccess(true);
            }else {
      			result.error500("未找到甲方合同评审表-明细信息");
      		}
        } catch (Exception e){
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

}
