/*
 * REST endpoints under /eoa/plan for schedule plans, all delegating storage to IEoaPlanService
 * with MyBatis-Plus query wrappers. Most read endpoints take the user name from the request's JWT
 * and return an error when it is empty, then match plans where that user is in join_person or is
 * the creator. The by-day and by-month queries turn a timestamp or date into a start and end bound
 * and keep plans whose time span overlaps them. Add and edit work out a reminder time before
 * saving, and Excel export and import go through the jeecg easypoi views and ImportParams.
 */
package org.jeecg.modules.eoa.plan.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.HTMLUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.plan.entity.EoaPlan;
import org.jeecg.modules.eoa.plan.service.IEoaPlanService;
import org.jeecg.modules.eoa.plan.util.EoaPlanStatusEnum;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 日程计划
 */
@Api(tags="日程计划")
@RestController("eoaPlanController")
@RequestMapping("/eoa/plan")
public class EoaPlanController {

	/**
	 * Logger for failures caught in add, delete and import; other methods let exceptions reach the
	 * framework.
	 */
	private static final Logger log = LoggerFactory.getLogger(EoaPlanController.class);
	/**
	 * Injected service that every endpoint uses for list, page, save, update and remove calls and
	 * for the reminder-time and query-parameter helpers.
	 */
	@Autowired
	private IEoaPlanService eoaPlanService;

	/**
	 * 查询我创建的日程
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/queryMyCreation")
	public Result<?> queryMyCreation(HttpServletRequest request) {
		String username = JwtUtil.getUserNameByToken(request);
		if(StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		// Exact match on create_by, so only plans this user created are returned, with no paging
		// or ordering.
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		query.eq(EoaPlan::getCreateBy, username);
		return Result.ok(eoaPlanService.list(query));
	}
	/**
	 *   分页列表查询
	 *
	 * @param plan
	 * @param pageNo
	 * @param pageSize
	 * @param request
	 * @return
	 */
	@AutoLog(value = "日程计划-分页列表查询")
	@ApiOperation(value="日程计划-分页列表查询", notes="日程计划-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<EoaPlan>> pageList(EoaPlan plan,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest request) {
		Result<IPage<EoaPlan>> result = new Result<IPage<EoaPlan>>();
		// Wraps a non-empty remind type in commas, e.g. 2 becomes ,2, before the entity is turned
		// into query conditions; this changes the bound request object itself.
		if(oConvertUtils.isNotEmpty(plan.getRemindType())){
			plan.setRemindType("," + plan.getRemindType() + ",");
		}
		// Builds conditions from the entity's filled fields plus the raw request parameters, so
		// paging and filter values share one parameter map.
		QueryWrapper<EoaPlan> queryWrapper = QueryGenerator.initQueryWrapper(plan, request.getParameterMap());
		Page<EoaPlan> page = new Page<EoaPlan>(pageNo, pageSize);
		IPage<EoaPlan> pageList = eoaPlanService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}


	/**
	 * 根据日期查询日程
	 * @param day:日期
	 * @return
	 */
	@Deprecated
	@GetMapping(value = "/queryByDay")
	public Result<List<EoaPlan>> queryByDay(@RequestParam(name = "day") String day){
		Result<List<EoaPlan>> result = new Result<List<EoaPlan>>();
		QueryWrapper queryWrapper = new QueryWrapper();
		// The user comes from the Shiro subject, not from the JWT as in the other query methods.
		LoginUser user = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		// Both start_time and end_time must format to the same yyyyMMdd string as day, so only
		// plans that begin and end on that day match.
		queryWrapper.eq("DATE_FORMAT(start_time,'%Y%m%d')",day);
		queryWrapper.eq("DATE_FORMAT(end_time,'%Y%m%d')",day);
        queryWrapper.like("join_person", user.getUsername());
		queryWrapper.orderByAsc("start_time");
		List<EoaPlan> list = eoaPlanService.list(queryWrapper);
		result.setSuccess(true);
		result.setResult(list);
		return result;
}
	
	/**
	 *   添加
	 *
	 * @param eoaPlan
	 * @return
	 */
	@AutoLog(value = "日程计划-添加")
	@ApiOperation(value="日程计划-添加", notes="日程计划-添加")
	@PostMapping(value = "/add")
	public Result<EoaPlan> addPlan(@RequestBody EoaPlan eoaPlan) {
		Result<EoaPlan> result = new Result<EoaPlan>();
		try {
			String remind = eoaPlan.getRemind();
			// A reminder time is computed only when remind is set and not "0"; otherwise whatever
			// reminderTime the client sent is saved unchanged.
			if(StringUtils.isNotBlank(remind)&&!remind.equals("0")){
				eoaPlan.setReminderTime(eoaPlanService.remindedTime(eoaPlan));
			}
			// Status is forced to NOT_STARTED on every add, whatever the client sent.
			eoaPlan.setStatus(EoaPlanStatusEnum.NOT_STARTED.getValue());
			eoaPlanService.save(eoaPlan);
			result.success("添加成功！");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// Any exception from the reminder calculation or the save ends here as a generic 500
			// result.
			result.error500("操作失败");
		}
		return result;
	}
	
	/**
	 *  编辑
	 *
	 * @param eoaPlan
	 * @return
	 */
	@AutoLog(value = "日程计划-编辑")
	@ApiOperation(value="日程计划-编辑", notes="日程计划-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<EoaPlan> editPlan(@RequestBody EoaPlan eoaPlan) throws ParseException {
		Result<EoaPlan> result = new Result<EoaPlan>();
		EoaPlan eoaPlanEntity = eoaPlanService.getById(eoaPlan.getId());
		String remind = eoaPlan.getRemind();
		// Three reminder cases: remind off ("0" or blank) clears the time; reminders other than
		// "0" asks the service for a time; reminders "0" sets the reminder to now, but only while
		// now is still before the start time, and otherwise keeps the client's value.
		if(StringUtils.isBlank(remind)||remind.equals("0")){
			eoaPlan.setReminderTime(null);
		}else if(!eoaPlan.getReminders().equals("0")){
			eoaPlan.setReminderTime(eoaPlanService.remindedTime(eoaPlan));
		}else{
			Calendar c = Calendar.getInstance();
			if(c.getTime().getTime() < eoaPlan.getStartTime().getTime()){
				eoaPlan.setReminderTime(c.getTime());
			}
		}
		// The existence check comes after the reminder work, and the update writes the incoming
		// object, not the loaded entity; if updateById returns false no success message is set.
		if(eoaPlanEntity==null) {
			result.error500("未找到对应实体");
		}else {
			boolean ok = eoaPlanService.updateById(eoaPlan);
			if(ok) {
				result.success("修改成功!");
			}
		}
		return result;
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "日程计划-通过id删除")
	@ApiOperation(value="日程计划-通过id删除", notes="日程计划-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> deletePlan(@RequestParam(name="id",required=true) String id) {
		try {
			eoaPlanService.removeById(id);
		} catch (Exception e) {
			log.error("删除失败:"+e.getMessage(), e);
			return Result.error("删除失败!");
		}
		return Result.ok("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "日程计划-批量删除")
	@ApiOperation(value="日程计划-批量删除", notes="日程计划-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<EoaPlan> deletePlans(@RequestParam(name="ids",required=true) String ids) {
		Result<EoaPlan> result = new Result<EoaPlan>();
		// ids is a comma list, e.g. "a,b" is removed as ["a","b"]; a blank value yields a 500
		// result instead of a delete.
		if(ids==null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		}else {
			this.eoaPlanService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "日程计划-通过id查询")
	@ApiOperation(value="日程计划-通过id查询", notes="日程计划-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<EoaPlan> queryById(@RequestParam(name="id", required = true) String id) {
		Result<EoaPlan> result = new Result<EoaPlan>();
		EoaPlan eoaPlanEntity = eoaPlanService.getById(id);
		if(eoaPlanEntity==null) {
			result.error500("未找到对应实体");
		}else {
			result.setResult(eoaPlanEntity);
			result.setSuccess(true);
		}
		return result;
	}
    /**
    * 导出excel
    *
    * @param request
    * @param eoaPlan
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportPlans(HttpServletRequest request, EoaPlan eoaPlan) {
        // Export uses the same query-building rules as the list endpoint but without paging, so
        // every matching row is written.
        QueryWrapper<EoaPlan> queryWrapper = QueryGenerator.initQueryWrapper(eoaPlan, request.getParameterMap());
        LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();

        List<EoaPlan> list = eoaPlanService.list(queryWrapper);

        //去除html标签
        for (EoaPlan plan : list) {
			// Strips HTML from remark before export so the sheet cell holds plain text; the change
			// stays on the loaded objects and is not saved.
			plan.setRemark(HTMLUtils.getInnerText(plan.getRemark()));
		}
        //导出文件名称
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", "日程计划列表");
        mv.addObject("entity", EoaPlan.class);
        // The sheet title line carries the exporting user's real name taken from the Shiro
        // principal.
        ExportParams params = new ExportParams("日程计划列表数据", "导出人:"+loginUser.getRealname(), "导出信息");
        mv.addObject("params",params);
        mv.addObject("data", list);
        return mv;
    }

   /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importPlans(HttpServletRequest request, HttpServletResponse response) {
   		Map<String, MultipartFile> fileMap = ((MultipartHttpServletRequest)request).getFileMap();
   		// The method returns inside the loop, so only the first uploaded file is read; with no
   		// files the loop is skipped and the closing message is returned.
   		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
   			// 获取上传文件对象
   			MultipartFile file = entity.getValue();
   			// 通过easypoi的入参设置导入规则
   			ImportParams params = new ImportParams();
   			// Two title rows and one header row are skipped before data rows are mapped onto
   			// EoaPlan fields.
   			params.setTitleRows(2);
   			params.setHeadRows(1);
   			params.setNeedSave(true);
   			try {
   				List<EoaPlan> dataList = ExcelImportUtil.importExcel(file.getInputStream(), EoaPlan.class, params);
   				// Rows are saved in one batch; a parse or save error returns its message in the
   				// error result.
   				eoaPlanService.saveBatch(dataList);
   				return Result.ok("文件导入成功！数据行数:" + dataList.size());
   			} catch (Exception e) {
   				log.error(e.getMessage(),e);
   				return Result.error("文件导入失败:"+e.getMessage());
   			} finally {
   				try {
   					file.getInputStream().close();
   				} catch (IOException e) {
   					e.printStackTrace();
   				}
   			}
   		}
   		return Result.ok("文件导入失败！");
    }

	 /**
     * 通过时间查询我参与的日程
     * @param date 时间戳(毫秒)
     * @return
     */
	@GetMapping(value = "/queryMyCreationByDate")
	public Result<?> queryMyCreationByDate(@RequestParam(name="date",required=false)String date,HttpServletRequest request) {
		String username = JwtUtil.getUserNameByToken(request);
		if(StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		// LIKE on join_person, so any plan whose participant text contains the user name matches.
		query.like(EoaPlan::getJoinPerson, username);
        query.orderByAsc(EoaPlan::getStartTime);
        if(!StringUtils.isBlank(date)){
			long datelong=Long.parseLong(date);
			long offset = TimeZone.getDefault().getRawOffset();
			// Rounds the millisecond timestamp down to local midnight by shifting into local time,
			// truncating to whole days and shifting back. With a raw offset of 28,800,000 and date
			// 100,000,000: (128,800,000/86,400,000)*86,400,000 = 86,400,000, minus the offset
			// gives 57,600,000. The raw offset leaves out daylight saving.
			datelong  = (datelong+offset)/(86400000)*86400000 - offset;
			Date setDate = new Date(datelong);
			// Day end is one millisecond before the next midnight, e.g. 57,600,000+86,400,000-1 =
			// 143,999,999.
			long time = (datelong+86400000) -1 ;
			Date dayEnd = new Date(time);
			// start_time <= day end and end_time >= day start keeps every plan that overlaps the
			// day, including ones spanning several days.
			query.le(EoaPlan::getStartTime, dayEnd);
			query.ge(EoaPlan::getEndTime, setDate);
			return Result.ok(eoaPlanService.list(query));
		}
		// Without a date, all of the user's participating plans are returned, ordered by start
		// time.
		return Result.ok(eoaPlanService.list(query));
	}
	/**
	 * 通过月份查询日程
	 * @param date 日期,yyyy-MM-dd
	 * @return
	 */
	@GetMapping(value = "/queryMyPlanByDate")
	public Result<?> queryMyPlanByDate(@RequestParam(name="date",required=false)String date,HttpServletRequest request)throws Exception {

		String username = JwtUtil.getUserNameByToken(request);
		if(StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		query.like(EoaPlan::getJoinPerson, username);
		query.orderByAsc(EoaPlan::getStartTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar firstDayCal = Calendar.getInstance();
		// date must be yyyy-MM-dd; the month is read from it and the day part is replaced below.
		firstDayCal.setTime(format.parse(date));
		firstDayCal.add(Calendar.MONTH, 0);
		// add(MONTH, 0) leaves the date as is; setting DATE to 1 moves it to the first day of that
		// month.
		firstDayCal.set(Calendar.DATE, 1);
		String firstDay=format.format(firstDayCal.getTime())+" 00:00:00";
		Calendar lastDayCal = Calendar.getInstance();
		lastDayCal.setTime(format.parse(date));
		lastDayCal.add(Calendar.MONTH, 1);
		// Moving one month ahead and then setting day 0 makes the lenient Calendar roll back to
		// the last day of the original month, e.g. a day in a 30-day month gives day 30.
		lastDayCal.set(Calendar.DATE, 0);
		String lastDay=format.format(lastDayCal.getTime())+" 23:59:59";
		// The day strings with 00:00:00 and 23:59:59 are parsed back into Dates, giving bounds
		// that cover the whole month.
		Date firstDate = dateTimeFormat.parse(firstDay);
		Date lastDate = dateTimeFormat.parse(lastDay);
		// The same overlap test as the by-day query, so plans that start before the month or end
		// after it are still returned.
		query.le(EoaPlan::getStartTime, lastDate);
		query.ge(EoaPlan::getEndTime, firstDate);
		return Result.ok(eoaPlanService.list(query));

	}



	 /**
     * 直接查询用户日程
     * @param username
     * @return
     */
	@GetMapping(value = "/queryPlanByUser")
	public Result<?> queryPlanByUser(@RequestParam(name="username",required=false)String username,HttpServletRequest request) {
		// No token check here; the user name comes straight from the request parameter.
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		query.like(EoaPlan::getJoinPerson, username);
		return Result.ok(eoaPlanService.list(query));
	}

	/**
	 * 查询我的 日程
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/queryMyPlan")
	public Result<?> queryMyPlan(HttpServletRequest request) {
		String username = JwtUtil.getUserNameByToken(request);
		if(StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		// Same participant LIKE match as the other "my" queries, without date bounds or ordering.
		query.like(EoaPlan::getJoinPerson, username);
		return Result.ok(eoaPlanService.list(query));
	}

	/**
	 * Runs the month-bounds steps of queryMyPlanByDate on a fixed sample date and prints the first
	 * and last day of that month.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		String date= "2016-07-16";
// 获取本月的第一天
		Calendar firstDayCal = Calendar.getInstance();
		firstDayCal.setTime(format.parse(date));
		firstDayCal.add(Calendar.MONTH, 0);
		firstDayCal.set(Calendar.DATE, 1);
		String firstDay = format.format(firstDayCal.getTime());

// 获取本月的最后一天
		Calendar lastDayCal = Calendar.getInstance();
		lastDayCal.setTime(format.parse(date));
		lastDayCal.add(Calendar.MONTH, 1);
		// Day 0 after adding a month gives the last day of the sample's month, as in
		// queryMyPlanByDate.
		lastDayCal.set(Calendar.DATE, 0);
		String lastDay = format.format(lastDayCal.getTime());
		System.out.println("本月第一天和最后一天分别是：" + firstDay +" 和 " + lastDay+"。");
	}

	/**
	 *   分页列表查询我参与创建的日程列表标识
	 *
	 * @param eoaPlan
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "日程计划-分页查询我参与创建的日程")
	@ApiOperation(value="日程计划-分页查询我参与创建的日程", notes="日程计划-分页查询我参与创建的日程")
	@GetMapping(value = "/myPlanlist")
	public Result<IPage<EoaPlan>> queryMyPlanPage(EoaPlan eoaPlan,
										  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
										  HttpServletRequest req) {
		Result<IPage<EoaPlan>> result = new Result<IPage<EoaPlan>>();
		String username = JwtUtil.getUserNameByToken(req);
		// Conditions built from the entity and parameters are kept, and the user clause below is
		// ANDed onto them as one group.
		QueryWrapper<EoaPlan> queryWrapper = QueryGenerator.initQueryWrapper(eoaPlan, req.getParameterMap());
		Page<EoaPlan> page = new Page<EoaPlan>(pageNo, pageSize);
		// Nested as AND (join_person LIKE user OR create_by = user), so the OR cannot widen the
		// other filters; no empty-token check is made here.
		queryWrapper.and(wrapper -> wrapper.like("join_person", username).or(qw -> qw.eq("create_by", username)));
		IPage<EoaPlan> pageList = eoaPlanService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 *   查询我参与创建的日程列表标识
	 * @param eoaPlan
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/getPlanList")
	public Result<List<EoaPlan>> getPlanList(EoaPlan eoaPlan, HttpServletRequest req) {
		String username = JwtUtil.getUserNameByToken(req);
		if(StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		LambdaQueryWrapper<EoaPlan> query = new LambdaQueryWrapper<EoaPlan>();
		// Which filters apply from the request, and how the user name is used, is left to the
		// service's setQueryParams.
		eoaPlanService.setQueryParams(query, req,username);
		return Result.ok(eoaPlanService.list(query));
	}
	
	/**
	 *   分页列表查询我参与创建的日程列表标识
	 *
	 * @param eoaPlan
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "日程计划-分页查询我参与创建的日程")
	@ApiOperation(value="日程计划-分页查询我参与创建的日程", notes="日程计划-分页查询我参与创建的日程")
	@GetMapping(value = "/getPlanListByPage")
	public Result<IPage<EoaPlan>> getPlanListByPage(EoaPlan eoaPlan,
										  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
										  HttpServletRequest req) {
		Result<IPage<EoaPlan>> result = new Result<IPage<EoaPlan>>();
		String username = JwtUtil.getUserNameByToken(req);
		if (StringUtils.isEmpty(username)) {
			return Result.error("Token无效或已过期");
		}
		LambdaQueryWrapper<EoaPlan> queryWrapper = new LambdaQueryWrapper<EoaPlan>();
		Page<EoaPlan> page = new Page<EoaPlan>(pageNo, pageSize);
		// Filters come from the service as in getPlanList, then paging is applied with the latest
		// start time first.
		eoaPlanService.setQueryParams(queryWrapper, req, username);
		queryWrapper.orderByDesc(EoaPlan::getStartTime);
		IPage<EoaPlan> pageList = eoaPlanService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
}
