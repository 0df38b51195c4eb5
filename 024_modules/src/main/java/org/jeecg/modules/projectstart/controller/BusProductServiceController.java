/*
 * Serves REST endpoints under /busProductService for the product-and-service requirement review
 * records: paging, add, edit, delete, lookup by id, a print-ready view and option lists scoped to
 * the logged-in user's organisation. Persistence and filtering go to IBusProductServiceService.
 * Department lookups supply the company identification bit for new item numbers and the department
 * name for printing. Dictionary lookups turn stored codes into display text. Editing a record also
 * calls IBusStartOrderService so that start orders linked to the record are updated after it is
 * saved.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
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

/**
 * @Description: 产品和服务要求评审表
 */
@Api(tags = "bus_product_service")
@RestController
@RequestMapping("/busProductService")
public class BusProductServiceController extends JeecgController<BusProductService, IBusProductServiceService> {

	/**
	 * SLF4J logger for the error paths of the write and list endpoints.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusProductServiceController.class);

	/**
	 * Main service for the review records: paging, item-number checks, yearly maximum, the
	 * org-scoped lists and the base save, update and remove calls.
	 */
	@Autowired
	private IBusProductServiceService busProductServiceService;
	/**
	 * Turns stored dictionary codes into display text for the print view.
	 */
	@Autowired
	private IBusDictItemService busDictItemService;
	/**
	 * Used by add to read the company identification bit of the bearing department.
	 */
	@Autowired
	private ISysDepartService sysDepartService;
	@Autowired
	private ISysUserService sysUserService;
	/**
	 * Called after an edit so that start orders tied to this record get its new start-basis data.
	 */
	@Autowired
	private IBusStartOrderService busStartOrderService;
	/**
	 * A second ISysDepartService reference; the print view uses it to resolve the department name.
	 */
	@Autowired
	private ISysDepartService departService;
	/**
	 * @Description: 产品和服务要求评审表列表查询
	 */
	@AutoLog(value = "产品和服务要求评审表列表查询")
    @ApiOperation(value="产品和服务要求评审表列表查询", notes="产品和服务要求评审表列表查询")
    @GetMapping(value = "/list")
	public Result<?> queryPageList(BusProductService busProductService,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
		// pageNo and pageSize default to 1 and 10, and the filter fields come from the request
		// parameters bound onto busProductService.
		Result<Page<BusProductService>> result = new Result<>();
		Page<BusProductService> pageList = new Page<BusProductService>(pageNo, pageSize);
		// The service fills the page it is given and returns it, so the reassignment keeps the
		// filled page.
		pageList = busProductServiceService.pageByParamsPage(pageList, busProductService);
		result.setSuccess(true);
		result.setResult(pageList);
		return Result.OK(pageList);
	}
	
	/**
	 * @Description: 产品和服务要求评审表添加
	 */
	@AutoLog(value = "产品和服务要求评审表添加")
    @ApiOperation(value="产品和服务要求评审表添加", notes="产品和服务要求评审表添加")
    @PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusProductService busProductService) {
		try {
			// Server-side defaults replace whatever the client sent for the edit flag, delete flag
			// and project status, so every new record starts at 0.
			busProductService.setIsEditFlag(0);
			busProductService.setDelFlag(0);
			busProductService.setProjectStatus(0);
			// The department code always mirrors the bearing department's org code; edit repeats
			// this copy.
			busProductService.setDepartmentCode(busProductService.getTaskBearingDepartment());//承担部门
			busProductService.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busProductService.setCreateUser(LoginUtil.getLoginUserId());
			// getIsHistory is compared as a number. If it is null, unboxing throws, and the catch
			// turns that into "添加失败！".
			if (busProductService.getIsHistory() ==0){
				String code = "";
				// A code that matches no department adds nothing here, and the number starts
				// directly with "K".
				SysDepart depart = sysDepartService.queryDepartByOrgCode(busProductService.getTaskBearingDepartment());
				if(null != depart){
					code = code + StringUtils.strTrim(depart.getCompanyIdentificationBit());
				}
				code = code + "K";
				// A category outside the four known keys adds no letter, so the number just skips
				// this position.
				String key = StringUtils.strTrim(busProductService.getProjectCategory());
				if("sale_code".equals(key)){//销售
					code = code + "X";
				}else if("technological_development_code".equals(key)){//研发
					code = code + "K";
				}else if("technical_service_code".equals(key)){//技术服务
					code = code + "F";
				}else if("other_code_val".equals(key)){//其他
					code = code + "Q";
				}
				String yyyy = CommonDateUtil.getNowTime("yyyy");
				// The year segment counts from 2021 as 1, so 2024 gives 2024 - 2021 + 1 = 4 and
				// appends "C4".
				int yearNum = Integer.parseInt(yyyy);
				yearNum = yearNum - 2021;
				code = code + "C"+ (yearNum+1)+"";
				//查询年度最大值
				Integer maxVal = busProductServiceService.selectMaxVal(yyyy);
				if(maxVal==null){
					maxVal = 1;
				}else{
					maxVal= maxVal+1;
				}
				// The sequence is zero-padded to three digits below 100, for example 7 becomes
				// "007" and 42 becomes "042". Values of 1000 or more are prefixed with "E". Worked
				// example: company bit "B", sale_code, year 2024, previous max 6, military
				// contract gives "B"+"K"+"X"+"C4"+"007"+"J" = "BKXC4007J".
				if(maxVal < 10){
					code = code + "00"+maxVal;
				}else if(maxVal < 100){

					code = code + "0"+maxVal;
				}else if(maxVal < 1000){
					code = code + "0"+maxVal;
				}else{
					code = code + "E"+maxVal;
				}
				// Stores the sequence value on the record so that the next selectMaxVal for this
				// year can see it.
				busProductService.setMaximumVal(maxVal);
				// An unrecognised or empty contract type leaves the number without its trailing
				// J/F letter.
				String contractType = StringUtils.strTrim(busProductService.getMilitaryContractType());
				if("military_products_code".equals(contractType)){
					code = code + "J";
				}else if("non_military_products_code".equals(contractType)){
					code = code + "F";
				}
				busProductService.setItemNo(code);
			} else{
				//历史数据录入
				String yyyy = CommonDateUtil.getNowTime("yyyy");
				// A historical entry may not carry the current year anywhere in its item number.
				// For example, with year 2024, any number containing "2024" is rejected. A null
				// item number throws, and the catch reports it as an add failure.
				if (busProductService.getItemNo().indexOf(yyyy) != -1){
					return Result.error("当前年度禁止以历史数据录入！");
				}
				// Passing null as the second argument checks the number against all records. A
				// false result is reported as the number already existing.
				boolean b = busProductServiceService.queryByItemNo(busProductService.getItemNo(), null);
				if (!b){
					return Result.error("项目编号已存在！");
				}
			}
			// Every new record, generated or historical, starts with the proposal-finished flag at
			// 0.
			busProductService.setProposalFinsh(0);
			// Only reached after numbering or the history checks succeed. Any exception above
			// means nothing is saved here.
			busProductServiceService.save(busProductService);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("添加失败！");
		}
		return Result.OK("添加成功！");
	}
	
	/**
	 * @Description: 产品和服务要求评审表编辑
	 */
	@AutoLog(value = "产品和服务要求评审表编辑")
    @ApiOperation(value="产品和服务要求评审表编辑", notes="产品和服务要求评审表编辑")
    @PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusProductService busProductService) {
		try {
			busProductService.setDepartmentCode(busProductService.getTaskBearingDepartment());//承担部门
			busProductService.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busProductService.setUpdateUser(LoginUtil.getLoginUserId());
			// Only records flagged as historical have their item number checked. Generated numbers
			// are written back as the client sent them.
			if (busProductService.getIsHistory()==1){
				//历史数据录入
				String yyyy = CommonDateUtil.getNowTime("yyyy");
				if (busProductService.getItemNo().indexOf(yyyy) != -1){
					return Result.error("当前年度禁止以历史数据录入！");
				}
				// Passes the record's own id, so the duplicate check can allow the number this
				// record already holds.
				boolean b = busProductServiceService.queryByItemNo(busProductService.getItemNo(),busProductService.getId());
				if (!b){
					return Result.error("项目编号已存在！");
				}
			}
			// The record is updated before the start orders are updated, so
			// updateStartBasisByProductServiceId receives the edited values.
			busProductServiceService.updateById(busProductService);
			busStartOrderService.updateStartBasisByProductServiceId(busProductService);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败！");
		}
		return Result.OK("编辑成功!");
	}
	
	/**
	 * @Description: 产品和服务要求评审表通过id删除
	 */
	@AutoLog(value = "产品和服务要求评审表通过id删除")
    @ApiOperation(value="产品和服务要求评审表通过id删除", notes="产品和服务要求评审表通过id删除")
    @DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes by id with no check that the record exists. The reply is always the success
		// message.
		busProductServiceService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * @Description: 产品和服务要求评审表批量删除
	 */
	@AutoLog(value = "产品和服务要求评审表批量删除")
    @ApiOperation(value="产品和服务要求评审表批量删除", notes="产品和服务要求评审表批量删除")
    @DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Takes a comma-separated id list, for example "a,b,c" becomes three ids, and removes them
		// in one call.
		this.busProductServiceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * @Description: 产品和服务要求评审表通过id查询
	 */
	@AutoLog(value = "产品和服务要求评审表通过id查询")
    @ApiOperation(value="产品和服务要求评审表通过id查询", notes="产品和服务要求评审表通过id查询")
    @GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Returns the stored record with its codes unchanged. queryPrintById returns the
		// print-formatted version.
		BusProductService busProductService = busProductServiceService.getById(id);
		if(busProductService==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busProductService);
	}
	
	/**
	 * @Description: 产品和服务要求评审表通过id查询
	 */
	@AutoLog(value = "产品和服务要求评审表通过id查询")
    @ApiOperation(value="产品和服务要求评审表通过id查询", notes="产品和服务要求评审表通过id查询")
    @GetMapping(value = "/queryPrintById")
	public Result<?> queryPrintById(@RequestParam(name="id",required=true) String id) {
		try {
			// The loaded entity is reshaped in memory for printing. Nothing in this method saves
			// it back.
			BusProductService busProductService = busProductServiceService.getById(id);
			if(busProductService==null) {
				return Result.error("未找到对应数据");
			}

			String cycleStart = StringUtils.strTrim(busProductService.getCycleStart());

			// A date such as "2024-03-15" becomes "2024年03月". A value with no "-" makes split[1]
			// throw, and the catch returns "查询错误！". An empty value becomes three tabs, which act
			// as a blank placeholder on the printout.
			if(!"".equals(cycleStart)){
				String[] split = cycleStart.split("-");
				cycleStart = split[0]+"年"+split[1]+"月";
			}else{
				cycleStart = "\t\t\t";
			}

			busProductService.setCycleStart(cycleStart);

			String cycleEnd = StringUtils.strTrim(busProductService.getCycleEnd());

			if(!"".equals(cycleEnd)){
				String[] split = cycleEnd.split("-");
				cycleEnd = split[0]+"年"+split[1]+"月";
			}else{
				cycleEnd = "\t\t\t";
			}
			busProductService.setCycleEnd(cycleEnd);

			// The bearing-department field is overwritten with the department's name. It becomes
			// empty when the org code matches no department.
			SysDepart depart = departService.queryDepartByOrgCode(busProductService.getTaskBearingDepartment());

			String departName = "";
			if(depart!=null){
				departName = StringUtils.strTrim(depart.getDepartName());
			}

			busProductService.setTaskBearingDepartment(departName);

			// Each coded field is replaced by the trimmed text that getPidAndCode returns for its
			// dictionary group and stored code. Review items one and two use "only_yes_no", and
			// items three to eight use "yes_or".
			String reviewConclusion = busDictItemService.getPidAndCode("review_conclusion",busProductService.getReviewConclusion());
			busProductService.setReviewConclusion(StringUtils.strTrim(reviewConclusion));
			String projectClassification = busDictItemService.getPidAndCode("project_classification",busProductService.getProjectClassification());
			busProductService.setProjectClassification(StringUtils.strTrim(projectClassification));

			busProductService.setReviewContentOne(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no",busProductService.getReviewContentOne())));
			busProductService.setReviewContentTwo(StringUtils.strTrim(busDictItemService.getPidAndCode("only_yes_no",busProductService.getReviewContentTwo())));
			busProductService.setReviewContentThree(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentThree())));
			busProductService.setReviewContentFour(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentFour())));
			busProductService.setReviewContentFive(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentFive())));
			busProductService.setReviewContentSix(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentSix())));
			busProductService.setReviewContentSeven(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentSeven())));
			busProductService.setReviewContentEight(StringUtils.strTrim(busDictItemService.getPidAndCode("yes_or",busProductService.getReviewContentEight())));


			//开始依据
			//依据 projectSource
			String projectSourceV = busProductService.getProjectSource();
			String startBasis = busDictItemService.getPidAndCode("project_source",busProductService.getProjectSource());

			busProductService.setProjectSource(StringUtils.strTrim(startBasis));

			// updateUser carries the start-basis detail for printing. For the other, fax and
			// contract sources it takes the matching free-text field, and for every other source
			// it is empty.
			if("other_code".equals(projectSourceV)){
				busProductService.setUpdateUser(StringUtils.strTrim(busProductService.getProjectSourceOther()));
			}else if("fax_code".equals(projectSourceV)){
				busProductService.setUpdateUser(StringUtils.strTrim(busProductService.getCzAddr()));
			}else if("contract_code".equals(projectSourceV)){
				busProductService.setUpdateUser(StringUtils.strTrim(busProductService.getHtNote()));
			}else{
				busProductService.setUpdateUser("");
			}
			// getIdAndCode takes the stored value first and the dictionary group second, the
			// reverse of getPidAndCode.
			busProductService.setFirstPartyCompany(StringUtils.strTrim(busDictItemService.getIdAndCode(busProductService.getFirstPartyCompany(),"project_party")));

			return Result.OK(busProductService);
		}catch (Exception e){
			// Any failure while formatting, such as a malformed cycle date, gives one generic
			// error. It is not logged.
			return Result.error("查询错误！");
		}
	}

	/**
	 * Lists records for the logged-in user's org code through the service's project-status query.
	 * An empty or null list is reported through error500, not as an empty success.
	 */
	@RequestMapping(value = "/queryByProjectStatus", method = RequestMethod.GET)
    public Result<List<BusProductService>> queryByProjectStatus(){
        Result<List<BusProductService>> result = new Result<List<BusProductService>>();
        try {
            List<BusProductService> list = busProductServiceService.queryByProjectStatus(LoginUtil.getLoginUserOrgCode());
            if(list!=null && list.size()>0){
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

	/**
	 * Same shape as queryByProjectStatus, but the data comes from the service's
	 * queryByProjectStatusNo for the same org code.
	 */
	@RequestMapping(value = "/queryByProjectStatusNo", method = RequestMethod.GET)
    public Result<List<BusProductService>> queryByProjectStatusNo(){
        Result<List<BusProductService>> result = new Result<List<BusProductService>>();
        try {
            List<BusProductService> list = busProductServiceService.queryByProjectStatusNo(LoginUtil.getLoginUserOrgCode());
            if(list!=null && list.size()>0){
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

	/**
	 * Returns every record the service's queryByProjectAll gives for the user's org code. The
	 * option-list endpoints below share this query.
	 */
	@RequestMapping(value = "/queryByProjectAll", method = RequestMethod.GET)
    public Result<List<BusProductService>> queryByProjectAll(){
        Result<List<BusProductService>> result = new Result<List<BusProductService>>();
        try {
            List<BusProductService> list = busProductServiceService.queryByProjectAll(LoginUtil.getLoginUserOrgCode());
            if(list!=null && list.size()>0){
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

	/**
	 * Turns the org-scoped records into select options, using the item number as the title and the
	 * id as the value. An empty result is reported through error500.
	 */
	@RequestMapping(value = "/queryByProjectXlAll", method = RequestMethod.GET)
	public Result<List<Map<String,String>>> queryByProjectXlAll(){
        Result<List<Map<String,String>>> result = new Result<List<Map<String,String>>>();
        try {
			List<Map<String,String>> list = new ArrayList<>();
            List<BusProductService> productServices = busProductServiceService.queryByProjectAll(LoginUtil.getLoginUserOrgCode());
            if(productServices!=null && productServices.size()>0){
				if(productServices!=null && productServices.size()>0){
					Map<String,String> option = null;
					for (int k=0;k<productServices.size();k++){
						// A new map for each record, so each option in the list has its own
						// entries.
						option =new HashMap<>();
						option.put("title",productServices.get(k).getItemNo());
						option.put("value",productServices.get(k).getId());
						list.add(option);
					}
				}
                result.setResult(list);
                result.setSuccess(true);
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

	/**
	 * Loads the item number, bearing department and project leader for one id through getMxById. A
	 * null result is returned as "未找到对应数据".
	 */
	@AutoLog(value = "通过id查询  项目编号   承担部门  项目负责人")
    @ApiOperation(value="通过id查询  项目编号   承担部门  项目负责人", notes="通过id查询  项目编号   承担部门  项目负责人")
    @GetMapping(value = "/queryMxById")
	public Result<?> queryMxById(@RequestParam(name="id",required=true) String id) {
		Result<BusProductServiceSelect> result = new Result<>();
		BusProductServiceSelect busProductServiceSelect = null;
		try {
			 busProductServiceSelect = busProductServiceService.getMxById(id);
			if(busProductServiceSelect==null) {
				return Result.error("未找到对应数据");
			}
		}catch (Exception e) {
			log.error(e.getMessage(),e);
			result.error500("操作失败");
			e.printStackTrace();
		}
		return Result.OK(busProductServiceSelect);
	}

	/**
	 * Builds options that use the project name as the title and the id as the value. The options
	 * list is set as the result after either branch, so an empty query still returns an empty list
	 * in the result.
	 */
	@RequestMapping(value = "/queryByProjectAllSelect", method = RequestMethod.GET)
    public Result queryByProjectAllSelect(){
        Result<List<Map<String,String>>> result = new Result<List<Map<String,String>>>();
        try {
			List<Map<String,String>> options = new ArrayList<>();
            List<BusProductService> list = busProductServiceService.queryByProjectAll(LoginUtil.getLoginUserOrgCode());
            if(list!=null && list.size()>0){
				Map<String,String> option = null;
				for (int k=0;k<list.size();k++){
					option =new HashMap<>();
					option.put("title",list.get(k).getName());
					option.put("value",list.get(k).getId());
					options.add(option);
				}
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
			result.setResult(options);
			result.setSuccess(true);
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }

	/**
	 * Same as queryByProjectAllSelect, except the option title is the item number and not the
	 * project name.
	 */
	@RequestMapping(value = "/queryByProjectCodeAllSelect", method = RequestMethod.GET)
    public Result queryByProjectCodeAllSelect(){
        Result<List<Map<String,String>>> result = new Result<List<Map<String,String>>>();
        try {
			List<Map<String,String>> options = new ArrayList<>();
            List<BusProductService> list = busProductServiceService.queryByProjectAll(LoginUtil.getLoginUserOrgCode());
            if(list!=null && list.size()>0){
				Map<String,String> option = null;
				for (int k=0;k<list.size();k++){
					option =new HashMap<>();
					option.put("title",list.get(k).getItemNo());
					option.put("value",list.get(k).getId());
					options.add(option);
				}
            }else {
                result.error500("未找到产品和服务要求评审表信息");
            }
			result.setResult(options);
			result.setSuccess(true);
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            result.error500("操作失败");
        }
        return result;
    }
}
