/*
 * Serves the REST endpoints for party-B contract review forms and keeps a contract ledger record
 * in step with each form. Adding a form saves it first, then uses the returned form id to create
 * the matching ledger main row. Editing passes the detail list returned by the form update on to
 * the ledger update. Deleting removes the form, its detail rows, the ledger row and the ledger
 * detail rows, all keyed by the same form id. The list query is limited to the login user's org
 * code. The print query turns stored department and dictionary codes into display text, while
 * export and import are handled by the JeecgController base.
 */
package org.jeecg.modules.standingBook.controller;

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
import org.jeecg.modules.projectstart.entity.BusContractManagementMain;
import org.jeecg.modules.projectstart.service.IBusContractManagementDetailService;
import org.jeecg.modules.projectstart.service.IBusContractManagementService;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyb;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybMain;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybDetailService;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybService;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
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
 * 乙方合同评审表
 */
@Api(tags="乙方合同评审表")
@RestController
@RequestMapping("/busContractReviewFormPartyb")
public class BusContractReviewFormPartybController extends JeecgController<BusContractReviewFormPartyb, IBusContractReviewFormPartybService> {

	/**
	 * Only queryPartya writes to this logger, and only when its service call throws.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusContractReviewFormPartybController.class);

	@Autowired
	private IBusContractReviewFormPartybService busContractReviewFormPartybService;

	@Autowired
	private IBusContractManagementService busContractManagementService;

	@Autowired
	private ISysDepartService departService;

	@Autowired
	private IBusContractReviewFormPartybDetailService busContractReviewFormPartybDetailService;
	@Autowired
	private IBusDictItemService busDictItemService;
	@Autowired
	private IBusContractManagementDetailService busContractManagementDetailService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busContractReviewFormPartyb
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-分页列表查询")
	@ApiOperation(value="乙方合同评审表-分页列表查询", notes="乙方合同评审表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusContractReviewFormPartyb busContractReviewFormPartyb,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<BusContractReviewFormPartyb>> result = new Result<Page<BusContractReviewFormPartyb>>();

		Page<BusContractReviewFormPartyb> pageList = new Page<BusContractReviewFormPartyb>(pageNo, pageSize);

		// Any departmentCode bound from the request is replaced by the login user's org code
		// before pageByParams runs, so a client cannot choose another department's filter.
		busContractReviewFormPartyb.setDepartmentCode(LoginUtil.getLoginUserOrgCode());

		// pageByParams returns the filled page, so the variable is reassigned and the original
		// empty Page is dropped.
		pageList = busContractReviewFormPartybService.pageByParams(pageList, busContractReviewFormPartyb);

		result.setSuccess(true);
		result.setResult(pageList);

		return result;
	}

	/**
	 * 添加
	 *
	 * @param busContractReviewFormPartybMain
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-添加")
	@ApiOperation(value="乙方合同评审表-添加", notes="乙方合同评审表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusContractReviewFormPartybMain busContractReviewFormPartybMain) {

		// The department here comes from the form's own task-bearing department, not from the
		// login user as in the list query.
		busContractReviewFormPartybMain.setDepartmentCode(busContractReviewFormPartybMain.getTaskBearingDepartment());
		busContractReviewFormPartybMain.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busContractReviewFormPartybMain.setCreateUser(LoginUtil.getLoginUserId());

		// saveMain returns the id of the new form, and the ledger row below needs that id, so the
		// form must be saved first.
		String yfid = busContractReviewFormPartybService.saveMain(busContractReviewFormPartybMain);

		//保存合同台账
		BusContractManagementMain busContractManagement = new BusContractManagementMain();

		busContractManagement.setDepartmentCode(busContractReviewFormPartybMain.getTaskBearingDepartment());
		busContractManagement.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busContractManagement.setCreateUser(LoginUtil.getLoginUserId());
		// This back-reference is what removeByPbId in delete and deleteBatch later match on.
		busContractManagement.setContractReviewFormPartybId(yfid);

		// Contract number and name are both set to the form id, so a new ledger row carries the
		// same value in all three fields.
		busContractManagement.setContractNo(yfid);
		busContractManagement.setName(yfid);

		// The ledger row shares the form's department, create time and creator, but its time
		// string comes from a second clock call.
		busContractManagementService.saveTbMain(busContractManagement);

		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busContractReviewFormPartybMain
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-编辑")
	@ApiOperation(value="乙方合同评审表-编辑", notes="乙方合同评审表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusContractReviewFormPartybMain busContractReviewFormPartybMain) {
		busContractReviewFormPartybMain.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busContractReviewFormPartybMain.setUpdateUser(LoginUtil.getLoginUserId());
		// updateMain returns the form's detail rows, and updateTbMain takes them together with the
		// edited form to update the ledger, so the form update has to run first.
		List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybService.updateMain(busContractReviewFormPartybMain);
		busContractManagementService.updateTbMain(busContractReviewFormPartybMain,list);
		
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-通过id删除")
	@ApiOperation(value="乙方合同评审表-通过id删除", notes="乙方合同评审表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The form, its detail rows (by pid), the ledger row and the ledger detail rows (both by
		// form id) are removed one after another by the same id.
		busContractReviewFormPartybService.removeById(id);
		busContractReviewFormPartybDetailService.removeByPid(id);
		busContractManagementService.removeByPbId(id);
		busContractManagementDetailService.removeByPbId(id);

		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-批量删除")
	@ApiOperation(value="乙方合同评审表-批量删除", notes="乙方合同评审表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated string that is split twice, once for the bulk form delete and
		// once for the per-id child deletes. For example, "a,b" removes forms a and b, then
		// removes the details, ledger row and ledger details of a, then those of b.
		busContractReviewFormPartybService.removeByIds(Arrays.asList(ids.split(",")));
		for (String id : ids.split(",")) {
			busContractReviewFormPartybDetailService.removeByPid(id);
			busContractManagementService.removeByPbId(id);
			busContractManagementDetailService.removeByPbId(id);
		}
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-通过id查询")
	@ApiOperation(value="乙方合同评审表-通过id查询", notes="乙方合同评审表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing id returns an error result instead of a null payload.
		BusContractReviewFormPartyb busContractReviewFormPartyb = busContractReviewFormPartybService.getById(id);
		if(busContractReviewFormPartyb==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busContractReviewFormPartyb);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busContractReviewFormPartyb
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractReviewFormPartyb busContractReviewFormPartyb) {
        // The bound entity acts as the filter for the base export, and the title string names the
        // sheet and file.
        return super.exportXls(request, busContractReviewFormPartyb, BusContractReviewFormPartyb.class, "乙方合同评审表");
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
        // The base class reads the uploaded file from the request and maps its rows to the review
        // form entity.
        return super.importExcel(request, response, BusContractReviewFormPartyb.class);
    }

	/**
	 * 乙方合同下推查询
	 * @return
	 */
	@RequestMapping(value = "/queryPartyb", method = RequestMethod.GET)
	public Result<List<BusContractReviewFormPartyb>> queryPartya() {
		// A null or empty list is reported as a 500 "not found" result, while a thrown exception
		// is logged and reported as "operation failed". Only a non-empty list sets success.
		Result<List<BusContractReviewFormPartyb>> result = new Result<List<BusContractReviewFormPartyb>>();

		try {
			List<BusContractReviewFormPartyb> list = busContractReviewFormPartybService.queryPartyb();

			if (list != null && list.size() > 0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到乙方合同");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 通过id查询（打印用，字典值转为文本）
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "乙方合同评审表-通过id查询")
	@ApiOperation(value = "乙方合同评审表-通过id查询", notes = "乙方合同评审表-通过id查询")
	@GetMapping(value = "/queryPrintById")
	public Result<?> queryPrintById(@RequestParam(name = "id", required = true) String id) {
		BusContractReviewFormPartyb busContractReviewFormPartyb = busContractReviewFormPartybService.getById(id);
		if (busContractReviewFormPartyb == null) {
			return Result.error("未找到对应数据");
		}

		try {
			// A blank or null task-bearing department (after strTrim) becomes an empty string.
			// Otherwise the org code is replaced by the department name. If the lookup finds no
			// department, getDepartName throws into the catch below, and every field after this
			// point keeps its stored code.
			if (!"".equals(StringUtils.strTrim(busContractReviewFormPartyb.getTaskBearingDepartment()))) {
				SysDepart depart = departService.queryDepartByOrgCode(busContractReviewFormPartyb.getTaskBearingDepartment());
				busContractReviewFormPartyb.setTaskBearingDepartment(depart.getDepartName());
			} else {
				busContractReviewFormPartyb.setTaskBearingDepartment("");
			}

			//密级
			String projectSource = busDictItemService.getPidAndCode("contract_text_intensive", busContractReviewFormPartyb.getTextSecurityLevel());
			// The security-level text was looked up just above, this line converts the contract
			// nature, and the next line writes the security-level text. Each lookup result is
			// passed through strTrim before it is stored.
			busContractReviewFormPartyb.setYnatureContract(StringUtils.strTrim(busDictItemService.getPidAndCode("ynature_contract", busContractReviewFormPartyb.getYnatureContract())));
			busContractReviewFormPartyb.setTextSecurityLevel(StringUtils.strTrim(projectSource));
			//评审结论
			String reviewConclusion = busDictItemService.getPidAndCode("yf_review_conclusion", busContractReviewFormPartyb.getReviewConclusion());
			busContractReviewFormPartyb.setReviewConclusion(StringUtils.strTrim(reviewConclusion));

			//1-7
			String yesOr1 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemOne());
			// Items one to seven are each looked up in the "yes_or" dictionary. A failure partway
			// leaves the earlier items as text and the later ones as codes.
			busContractReviewFormPartyb.setItemOne(StringUtils.strTrim(yesOr1));
			String yesOr2 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemTwo());
			busContractReviewFormPartyb.setItemTwo(StringUtils.strTrim(yesOr2));
			String yesOr3 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemThree());
			busContractReviewFormPartyb.setItemThree(StringUtils.strTrim(yesOr3));
			String yesOr4 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemFour());
			busContractReviewFormPartyb.setItemFour(StringUtils.strTrim(yesOr4));
			String yesOr5 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemFive());
			busContractReviewFormPartyb.setItemFive(StringUtils.strTrim(yesOr5));
			String yesOr6 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemSix());
			busContractReviewFormPartyb.setItemSix(StringUtils.strTrim(yesOr6));
			String yesOr7 = busDictItemService.getPidAndCode("yes_or", busContractReviewFormPartyb.getItemSeven());
			busContractReviewFormPartyb.setItemSeven(StringUtils.strTrim(yesOr7));
		}catch (Exception e){
			// 转换失败时返回已转换部分
		}

		// The entity is returned whether or not conversion finished, so the caller cannot tell
		// converted text from raw codes.
		return Result.OK(busContractReviewFormPartyb);
	}
}
