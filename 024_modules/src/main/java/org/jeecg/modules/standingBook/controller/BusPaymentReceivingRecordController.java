/*
 * Exposes REST endpoints under /busPaymentReceivingRecord for payment receiving records, each of
 * which owns detail rows linked to it by pid. Add and edit stamp values from the login context
 * onto the incoming BusPaymentReceivingRecordMain before handing it to saveMain or updateMain.
 * Deletes remove the main row first and then its details through the detail service, so the two
 * injected services work together. Reads return only main records, and details are fetched
 * separately by pid from the detail controller. Excel export and import are delegated to the
 * inherited JeecgController helpers.
 */
package org.jeecg.modules.standingBook.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecord;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordMain;
import org.jeecg.modules.standingBook.service.IBusPaymentReceivingRecordDetailService;
import org.jeecg.modules.standingBook.service.IBusPaymentReceivingRecordService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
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
 * @Description: 到款记录
 */
@Api(tags="到款记录")
@RestController
@RequestMapping("/busPaymentReceivingRecord")
public class BusPaymentReceivingRecordController extends JeecgController<BusPaymentReceivingRecord, IBusPaymentReceivingRecordService> {
	private static final Logger log = LoggerFactory.getLogger(BusPaymentReceivingRecordController.class);

	/**
	 * Main-record service, used for every main-record operation here: paging, saveMain,
	 * updateMain, lookup by id and deletes.
	 */
	@Autowired
	private IBusPaymentReceivingRecordService busPaymentReceivingRecordService;

	/**
	 * Detail service, used here only to remove detail rows whose pid matches a deleted main record
	 * id.
	 */
	@Autowired
	private IBusPaymentReceivingRecordDetailService busPaymentReceivingRecordDetailService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busPaymentReceivingRecord
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "到款记录-分页列表查询")
	@ApiOperation(value="到款记录-分页列表查询", notes="到款记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusPaymentReceivingRecord busPaymentReceivingRecord,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {

		Result<Page<BusPaymentReceivingRecord>> result = new Result<Page<BusPaymentReceivingRecord>>();
		// MyBatis-Plus pages start at 1. The defaults ask for rows 1–10, and pageNo=3 with
		// pageSize=20 asks for rows 41–60.
		Page<BusPaymentReceivingRecord> pageList = new Page<BusPaymentReceivingRecord>(pageNo, pageSize);
		// Filtering is left to pageByParams, which gets the fields Spring bound from the query
		// parameters into the entity. The page it returns replaces the empty one built above.
		pageList = busPaymentReceivingRecordService.pageByParams(pageList, busPaymentReceivingRecord);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 添加
	 *
	 * @param busPaymentReceivingRecord
	 * @return
	 */
	@AutoLog(value = "到款记录-添加")
	@ApiOperation(value="到款记录-添加", notes="到款记录-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusPaymentReceivingRecordMain busPaymentReceivingRecord) {
		// Department, create time and creator come from the login context, so any values the
		// client put in the body for these fields are overwritten.
		busPaymentReceivingRecord.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
		busPaymentReceivingRecord.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busPaymentReceivingRecord.setCreateUser(LoginUtil.getLoginUserId());
		// saveMain receives the whole main object, and the service decides how any nested detail
		// rows are stored.
		busPaymentReceivingRecordService.saveMain(busPaymentReceivingRecord);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param busPaymentReceivingRecord
	 * @return
	 */
	@AutoLog(value = "到款记录-编辑")
	@ApiOperation(value="到款记录-编辑", notes="到款记录-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusPaymentReceivingRecordMain busPaymentReceivingRecord) {
		// Only the update time and the updater are stamped. Department and create fields are not
		// set here before updateMain runs.
		busPaymentReceivingRecord.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busPaymentReceivingRecord.setUpdateUser(LoginUtil.getLoginUserId());
		busPaymentReceivingRecordService.updateMain(busPaymentReceivingRecord);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "到款记录-通过id删除")
	@ApiOperation(value="到款记录-通过id删除", notes="到款记录-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The main row is removed before its details. The detail cleanup by pid still runs when no
		// main row had this id.
		busPaymentReceivingRecordService.removeById(id);
		busPaymentReceivingRecordDetailService.removeByPid(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "到款记录-批量删除")
	@ApiOperation(value="到款记录-批量删除", notes="到款记录-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are comma separated. "a,b," splits to [a, b] because String.split drops trailing
		// empty strings, while an empty string yields one empty id. The same split is repeated for
		// the detail loop below, so both steps see the same id list.
		this.busPaymentReceivingRecordService.removeByIds(Arrays.asList(ids.split(",")));
		for (String id : ids.split(",")) {
			busPaymentReceivingRecordDetailService.removeByPid(id);
		}
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "到款记录-通过id查询")
	@ApiOperation(value="到款记录-通过id查询", notes="到款记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Returns the main record only. Its details come from the detail controller's queryByPid.
		BusPaymentReceivingRecord busPaymentReceivingRecord = busPaymentReceivingRecordService.getById(id);
		// A missing id gives an error result rather than a successful result with a null body.
		if(busPaymentReceivingRecord==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busPaymentReceivingRecord);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param busPaymentReceivingRecord
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, BusPaymentReceivingRecord busPaymentReceivingRecord) {
      // Delegates to the base controller export, using the bound entity as the filter and the
      // record title as the export title.
      return super.exportXls(request, busPaymentReceivingRecord, BusPaymentReceivingRecord.class, "到款记录");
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
       // BusPaymentReceivingRecord.
       return super.importExcel(request, response, BusPaymentReceivingRecord.class);
   }

}
