/*
 * Serves the REST endpoints for finance items, which are income and spending entries, and hands
 * most work to ILehuoFinanceItemService. The longest path is listForTeam. It turns a year/month
 * span into an inclusive timestamp range and pages the team's items within it. It then attaches
 * each item's subject from ILehuoFinanceSubjectService, runs two separate sum queries for income
 * and spending over the same range, and reads the team's current money from ILehuoTeamService.
 * Writes go through the service's own add, edit and delete methods, and export and import reuse
 * the JeecgController base.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoFinanceItem;
import org.jeecg.modules.lehuo.entity.LehuoFinanceSubject;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.service.ILehuoFinanceItemService;
import org.jeecg.modules.lehuo.service.ILehuoFinanceSubjectService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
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
 * @Description: 收入支持项目
 */
@Api(tags="收入支持项目")
@RestController
@RequestMapping("/lehuo/financeItem")
public class LehuoFinanceItemController extends JeecgController<LehuoFinanceItem, ILehuoFinanceItemService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoFinanceItemController.class);
	@Autowired
	private ILehuoFinanceItemService lehuoFinanceItemService;
	@Autowired
	private ILehuoFinanceSubjectService lehuoFinanceSubjectService;

	@Autowired
	private ILehuoTeamService teamService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoFinanceItem
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "收入支持项目-分页列表查询")
	@ApiOperation(value="收入支持项目-分页列表查询", notes="收入支持项目-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoFinanceItem lehuoFinanceItem,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the conditions from the bound entity's fields together with the
		// raw request parameters, so any matching request parameter narrows the page.
		QueryWrapper<LehuoFinanceItem> queryWrapper = QueryGenerator.initQueryWrapper(lehuoFinanceItem, req.getParameterMap());
		// pageNo counts from 1, so the defaults return the first 10 rows.
		Page<LehuoFinanceItem> page = new Page<LehuoFinanceItem>(pageNo, pageSize);
		IPage<LehuoFinanceItem> pageList = lehuoFinanceItemService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "收入支持项目-分页列表查询")
	@ApiOperation(value="收入支持项目-分页列表查询", notes="收入支持项目-分页列表查询")
	@GetMapping(value = "/listForTeam")
	public Result<?> listForTeam(String teamId,
								 Integer beginYear,Integer beginMonth,
								 Integer endYear,Integer endMonth,
								 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								 HttpServletRequest req) {
		// the bounds are bound as timestamps, not text: SQLite, the desktop's database, holds the
		// times as numbers and compares no text with them
		Timestamp beginTime=Timestamp.valueOf(beginYear+"-"+beginMonth+"-01 00:00:00");
		// Only the date part of this calendar is used later, so the current time of day it starts
		// with does not matter.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, endYear); //设置年份
		// Calendar months count from 0, so a 1-based endMonth lands on the month after the one
		// asked for; the next step relies on this.
		cal.set(Calendar.MONTH,endMonth);
		int lastDay = cal.getMinimum(Calendar.DAY_OF_MONTH);			//获取月份中的最小天数
		// getMinimum(DAY_OF_MONTH) is 1, so the day becomes 0, and the lenient calendar rolls day
		// 0 back to the last day of the previous month. For example, endMonth=2 sets March, and
		// day 0 resolves to the last day of February, 28 or 29.
		cal.set(Calendar.DAY_OF_MONTH,lastDay-1);			//第0天即结束月份的最后一天
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String lastDayOfMonth = sdf.format(cal.getTime());
		// The end bound is the last second of that day, which the inclusive le below keeps within
		// the range.
		Timestamp endTime=Timestamp.valueOf(lastDayOfMonth+" 23:59:59");

		// The empty entity adds no field conditions, so team and range filters come only from the
		// explicit eq/ge/le calls and from request parameters.
		LehuoFinanceItem lehuoFinanceItem =new LehuoFinanceItem();
		QueryWrapper<LehuoFinanceItem> queryWrapper = QueryGenerator.initQueryWrapper(lehuoFinanceItem, req.getParameterMap());
		//团队id
		queryWrapper.eq("team_id",teamId);
		//开始时间
		queryWrapper.ge("happen_time",beginTime);
		//结束时间
		queryWrapper.le("happen_time",endTime);
		// Newest entries come first, and create_time breaks ties between items with the same
		// happen_time.
		queryWrapper.orderByDesc("happen_time");
		queryWrapper.orderByDesc("create_time");
		Page<LehuoFinanceItem> page = new Page<LehuoFinanceItem>(pageNo, pageSize);
		IPage<LehuoFinanceItem> pageList = lehuoFinanceItemService.page(page, queryWrapper);

		//处理收入支出科目
		List<LehuoFinanceItem> records = pageList.getRecords();
		// Subject lookup is skipped for an empty page, so listByIds is never called with an empty
		// id list.
		if(ObjectUtil.isNotEmpty(records)) {
			List<String> listSubjectId = records.stream().map(LehuoFinanceItem::getSubjectId).collect(Collectors.toList());
			// Repeated subject ids among the records collapse in the id lookup, so each subject
			// row comes back once and toMap sees no duplicate keys.
			List<LehuoFinanceSubject> listSubject = lehuoFinanceSubjectService.listByIds(listSubjectId);
			Map<String, LehuoFinanceSubject> mapSubject = listSubject.stream().collect(Collectors.toMap(LehuoFinanceSubject::getId, subject -> subject));
			records.forEach(item -> {
				LehuoFinanceSubject subject=mapSubject.get(item.getSubjectId());
				// An item whose subject is not found gets an empty subject object instead of null.
				item.setSubject(ObjectUtil.isEmpty(subject)?new LehuoFinanceSubject():subject);
			});
		}

		//统计收入
		QueryWrapper<LehuoFinanceItem> wrapper=new QueryWrapper<>();
		// The totals use a fresh wrapper without the request parameters, so they cover every item
		// of the team in the range, not just the current page or the request's extra filters.
		wrapper.eq("flag", LehuoConstant.FINANCE_IN);
		wrapper.eq("team_id",teamId);
		wrapper.ge("happen_time",beginTime);
		wrapper.le("happen_time",endTime);
		// select replaces the column list with a single aggregate, and the alias fee makes the sum
		// land in the entity's fee property.
		wrapper.select(" sum(fee) as fee");
		LehuoFinanceItem itemIn=lehuoFinanceItemService.getOne(wrapper);
		// A null result row is read as zero.
		BigDecimal feeIn=ObjectUtil.isEmpty(itemIn)?BigDecimal.ZERO:itemIn.getFee();
		// The value is rounded to two places half up, so 12.345 becomes 12.35 and zero becomes
		// 0.00.
		feeIn=feeIn.setScale(2,RoundingMode.HALF_UP);

		//统计支出
		QueryWrapper<LehuoFinanceItem> wrapper2=new QueryWrapper<>();
		wrapper2.eq("flag", LehuoConstant.FINANCE_OUT);
		wrapper2.eq("team_id",teamId);
		wrapper2.ge("happen_time",beginTime);
		wrapper2.le("happen_time",endTime);
		wrapper2.select(" sum(fee) as fee");
		LehuoFinanceItem itemOut=lehuoFinanceItemService.getOne(wrapper2);
		BigDecimal feeOut=ObjectUtil.isEmpty(itemOut)?BigDecimal.ZERO:itemOut.getFee();
		feeOut=feeOut.setScale(2,RoundingMode.HALF_UP);

		//团队当前经费
		LehuoTeam team=teamService.getById(teamId);
		// feeLeft is the team's stored money as it is now, independent of the chosen range; a null
		// value counts as zero.
		BigDecimal feeLeft=ObjectUtil.isEmpty(team.getMoney())?BigDecimal.ZERO:team.getMoney();
		feeLeft=feeLeft.setScale(2,RoundingMode.HALF_UP);

		//构造返回对象
		Map map=new HashMap();
		map.put("pageData",pageList);
		// Totals are sent as strings, so the two-decimal scale survives, for example "0.00".
		map.put("feeIn",""+feeIn);
		map.put("feeOut",""+feeOut);
		map.put("feeLeft",""+feeLeft);
		map.put("team",team);

		return Result.OK(map);
	}

	/**
	 * 添加
	 *
	 * @param lehuoFinanceItem
	 * @return
	 */
	@AutoLog(value = "收入支持项目-添加")
	@ApiOperation(value="收入支持项目-添加", notes="收入支持项目-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoFinanceItem lehuoFinanceItem) {
		// Adding goes through the service's addItem rather than the generic save.
		lehuoFinanceItemService.addItem(lehuoFinanceItem);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoFinanceItem
	 * @return
	 */
	@AutoLog(value = "收入支持项目-编辑")
	@ApiOperation(value="收入支持项目-编辑", notes="收入支持项目-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoFinanceItem lehuoFinanceItem) {
		// Editing goes through the service's editItem rather than updateById.
		lehuoFinanceItemService.editItem(lehuoFinanceItem);
		return Result.OK("编辑成功!");
	}


	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "收入支持项目-通过id删除")
	@ApiOperation(value="收入支持项目-通过id删除", notes="收入支持项目-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deleting goes through the service's deleteItem rather than removeById.
		lehuoFinanceItemService.deleteItem(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "收入支持项目-通过id查询")
	@ApiOperation(value="收入支持项目-通过id查询", notes="收入支持项目-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoFinanceItem lehuoFinanceItem = lehuoFinanceItemService.getById(id);
		// An unknown id returns an error result instead of an empty OK.
		if(lehuoFinanceItem==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoFinanceItem);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoFinanceItem
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoFinanceItem lehuoFinanceItem) {
        // The base controller builds the spreadsheet from this entity class under the given title.
        return super.exportXls(request, lehuoFinanceItem, LehuoFinanceItem.class, "收入支持项目");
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
        // The base controller parses the uploaded file into LehuoFinanceItem rows.
        return super.importExcel(request, response, LehuoFinanceItem.class);
    }

}
