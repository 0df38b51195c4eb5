/*
 * Serves REST endpoints under /mahjong/booking for creating, listing, reviewing, editing,
 * deleting, exporting and importing bookings. Each of the three list endpoints builds a
 * MyBatis-Plus query from request parameters with QueryGenerator, pages it through
 * IMahjongBookingService, then adds display strings to every record: a 今天 or 明天 date label, an
 * HH:mm arrival time and a departure label. The two staff lists also attach each booking's user,
 * fetched in one batch through ISysBaseAPI. myBooking limits results to the logged-in Shiro user's
 * upcoming bookings. Write endpoints hand the entity to the service, and export and import reuse
 * the JeecgController helpers.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongBooking;
import org.jeecg.modules.mahjong.service.IMahjongBookingService;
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
 * <p>
 * 预定 前端控制器
 * </p>
 *
 */
@Api(tags="预定")
@RestController
@RequestMapping("/mahjong/booking")
public class MahjongBookingController extends JeecgController<MahjongBooking, IMahjongBookingService> {

	private static final Logger log = LoggerFactory.getLogger(MahjongBookingController.class);

	/**
	 * Handles paging, the validated add, the status change and the generic CRUD calls.
	 */
	@Autowired
	private IMahjongBookingService mahjongBookingService;
	/**
	 * Used only to resolve the user ids on a page of bookings into LoginUser objects in one call.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 */
	@AutoLog(value = "预定-分页列表查询")
	@ApiOperation(value="预定-分页列表查询", notes="预定-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongBooking mahjongBooking,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Request parameters become equality or range conditions on the booking columns, so any
		// filter the client sends narrows the page.
		QueryWrapper<MahjongBooking> queryWrapper = QueryGenerator.initQueryWrapper(mahjongBooking, req.getParameterMap());
		Page<MahjongBooking> page = new Page<MahjongBooking>(pageNo, pageSize);
		IPage<MahjongBooking> pageList = mahjongBookingService.page(page, queryWrapper);
		List<MahjongBooking> records = pageList.getRecords();
		// An empty page skips the user lookup and the formatting, and the page is returned as it
		// is.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			List<String> userIds = records.stream().map(MahjongBooking::getUserId).collect(Collectors.toList());
			// Ids are taken from the current page only, so one lookup per request serves at most
			// pageSize bookings; a user with several bookings is passed once per booking.
			List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
			// Collectors.toMap throws if the lookup returns the same user id twice; a booking
			// whose user is not returned gets a null user from the map.
			Map<String, LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, user -> user));
			for (MahjongBooking record : records) {
				record.setUser(mapUser.get(record.getUserId()));
				// Today and tomorrow are formatted with the same pattern as the booking date, so
				// the label is set only when the strings match exactly; any other date leaves
				// bookDateStr unset for the client to handle.
				String bookDateStr = DateUtil.format(record.getBookDate(), "YYYY-MM-DD");
				if (bookDateStr.equals(DateUtil.format(DateUtil.date(), "YYYY-MM-DD"))) {
					record.setBookDateStr("今天");
				} else if (bookDateStr.equals(DateUtil.format(DateUtil.date().offset(DateField.DAY_OF_YEAR, 1), "YYYY-MM-DD"))) {
					record.setBookDateStr("明天");
				}

				// Takes characters 11 to 15 of the time's string form as the HH:mm part, for
				// example "19:30" from "Mon Jan 06 19:30:00 CST 2025". comeTime must be set here,
				// which add enforces for new bookings.
				String comeStr = record.getComeTime().toString().substring(11, 16);
				record.setComeTimeStr(comeStr);
				// nextDayFlag matters only when a leave time exists; a set flag prefixes the time
				// with 次日 to show the visit crosses midnight, for example 次日 02:00.
				if (record.getLeaveTime() != null && CommonConstant.YES.equals(record.getNextDayFlag())) {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr("次日 " +  leaveStr);
				} else if (record.getLeaveTime() == null) {
					record.setLeaveTimeStr("未设定");
				} else {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr(leaveStr);
				}
			}
		}
		return Result.OK(pageList);
	}

	@AutoLog(value = "预定-分页列表查询")
	@ApiOperation(value="预定-分页列表查询", notes="预定-分页列表查询")
	@GetMapping(value = "/listWaitProcess")
	public Result<?> listWaitProcess(MahjongBooking mahjongBooking,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<MahjongBooking> queryWrapper = QueryGenerator.initQueryWrapper(mahjongBooking, req.getParameterMap());
		// Added after the generated conditions, so whatever the client sends, only bookings still
		// awaiting a decision (status 10) are returned.
		queryWrapper.eq("status", MahjongConstant.BOOKING_STATUS_WAIT_PROCESS);
		Page<MahjongBooking> page = new Page<MahjongBooking>(pageNo, pageSize);
		IPage<MahjongBooking> pageList = mahjongBookingService.page(page, queryWrapper);
		List<MahjongBooking> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			// Same batch lookup and formatting as queryPageList, applied to the pending page only.
			List<String> userIds = records.stream().map(MahjongBooking::getUserId).collect(Collectors.toList());
			List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
			Map<String, LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, user -> user));
			for (MahjongBooking record : records) {
				record.setUser(mapUser.get(record.getUserId()));
				String bookDateStr = DateUtil.format(record.getBookDate(), "YYYY-MM-DD");
				if (bookDateStr.equals(DateUtil.format(DateUtil.date(), "YYYY-MM-DD"))) {
					record.setBookDateStr("今天");
				} else if (bookDateStr.equals(DateUtil.format(DateUtil.date().offset(DateField.DAY_OF_YEAR, 1), "YYYY-MM-DD"))) {
					record.setBookDateStr("明天");
				}

				String comeStr = record.getComeTime().toString().substring(11, 16);
				record.setComeTimeStr(comeStr);
				if (record.getLeaveTime() != null && CommonConstant.YES.equals(record.getNextDayFlag())) {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr("次日 " +  leaveStr);
				} else if (record.getLeaveTime() == null) {
					record.setLeaveTimeStr("未设定");
				} else {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr(leaveStr);
				}
			}
		}
		return Result.OK(pageList);
	}

	@AutoLog(value = "预定-分页列表查询")
	@ApiOperation(value="预定-分页列表查询", notes="预定-分页列表查询")
	@GetMapping(value = "/myBooking")
	public Result<?> myBooking(MahjongBooking mahjongBooking,
							   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
							   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
							   HttpServletRequest req) {
		QueryWrapper<MahjongBooking> queryWrapper = QueryGenerator.initQueryWrapper(mahjongBooking, req.getParameterMap());
		// The principal is read from the current Shiro subject, so the request must come from an
		// authenticated session.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// The user filter comes from the session, not the request, which is why this list needs no
		// user lookup: every record belongs to the caller.
		queryWrapper.eq("user_id", loginUser.getId());
		// Only bookings whose arrival time is now or later are listed; past visits drop out of
		// this view.
		queryWrapper.ge("come_time", DateUtil.date());
		Page<MahjongBooking> page = new Page<MahjongBooking>(pageNo, pageSize);
		IPage<MahjongBooking> pageList = mahjongBookingService.page(page, queryWrapper);
		List<MahjongBooking> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			for (MahjongBooking record : records) {
				String bookDateStr = DateUtil.format(record.getBookDate(), "YYYY-MM-DD");
				if (bookDateStr.equals(DateUtil.format(DateUtil.date(), "YYYY-MM-DD"))) {
					record.setBookDateStr("今天");
				} else if (bookDateStr.equals(DateUtil.format(DateUtil.date().offset(DateField.DAY_OF_YEAR, 1), "YYYY-MM-DD"))) {
					record.setBookDateStr("明天");
				}

				String comeStr = record.getComeTime().toString().substring(11, 16);
				record.setComeTimeStr(comeStr);
				if (record.getLeaveTime() != null && CommonConstant.YES.equals(record.getNextDayFlag())) {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr("次日 " +  leaveStr);
				} else if (record.getLeaveTime() == null) {
					record.setLeaveTimeStr("未设定");
				} else {
					String leaveStr = record.getLeaveTime().toString().substring(11, 16);
					record.setLeaveTimeStr(leaveStr);
				}
			}
		}
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 */
	@AutoLog(value = "预定-添加")
	@ApiOperation(value="预定-添加", notes="预定-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongBooking mahjongBooking) {

		// Date and arrival time are checked before the service call because the list endpoints
		// format both fields for every record they return.
		if (mahjongBooking.getBookDate() == null) {
			return Result.error("请选择预定日期！");
		}
		if (mahjongBooking.getComeTime() == null) {
			return Result.error("请选择预计到店时间！");
		}
		// Anything beyond the two checks above is left to the service's addBooking.
		mahjongBookingService.addBooking(mahjongBooking);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 */
	@AutoLog(value = "预定-编辑")
	@ApiOperation(value="预定-编辑", notes="预定-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongBooking mahjongBooking) {
		// Writes the submitted entity by id without the date checks that add performs.
		mahjongBookingService.updateById(mahjongBooking);
		return Result.OK("编辑成功!");
	}

	@AutoLog(value = "预定-编辑")
	@ApiOperation(value="预定-编辑", notes="预定-编辑")
	@PutMapping(value = "/editStatus")
	public Result<?> editStatus(@RequestBody MahjongBooking mahjongBooking) {
		// Only id, status and reject reason reach the service; the reject reason uses the codes 10
		// (closed) or 20 (full) and is meant for a rejection (status 30).
		mahjongBookingService.editStatus(mahjongBooking.getId(), mahjongBooking.getStatus(), mahjongBooking.getRejectReason());
		return Result.OK("操作成功!");
	}

	/**
	 * 通过id删除
	 */
	@AutoLog(value = "预定-通过id删除")
	@ApiOperation(value="预定-通过id删除", notes="预定-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes a single record by primary key; an unknown id still returns the success message.
		mahjongBookingService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 */
	@AutoLog(value = "预定-批量删除")
	@ApiOperation(value="预定-批量删除", notes="预定-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive as one comma-separated string, for example "a1,b2" becomes ["a1","b2"]; no
		// trimming is applied, so spaces stay part of the id.
		this.mahjongBookingService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 */
	@AutoLog(value = "预定-通过id查询")
	@ApiOperation(value="预定-通过id查询", notes="预定-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A null result means no booking has this id, reported as an error instead of an empty OK.
		MahjongBooking mahjongBooking = mahjongBookingService.getById(id);
		if(mahjongBooking==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongBooking);
	}

    /**
    * 导出excel
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, MahjongBooking mahjongBooking) {
        // The query entity's fields act as export filters in the inherited helper, and the sheet
        // title is 预定.
        return super.exportXls(request, mahjongBooking, MahjongBooking.class, "预定");
    }

    /**
    * 通过excel导入数据
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Parsing and saving of the uploaded sheet are done by the inherited helper, mapped onto
        // MahjongBooking.
        return super.importExcel(request, response, MahjongBooking.class);
    }

}
