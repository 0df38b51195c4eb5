/*
 * Serves two GET statistics endpoints over the members of one team, fetched by team id: one groups
 * members by coat, trouser and shoe size, the other by birthday calendar type and birth month, and
 * also builds sorted lists and a list of birthdays in the next 30 days. Both methods change the
 * fetched LehuoTeamUser objects in place. They fill placeholder values into missing fields so that
 * Collectors.groupingBy, which throws on a null key, can run. The unSetName label is used both as
 * a fill value and as a sort key, and each response is a map wrapped in Result.OK.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.ChineseDate;
import cn.hutool.core.date.DateUtil;

import io.swagger.annotations.Api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.util.LBSUtil;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="球场表")
@RestController
@RequestMapping("/lehuo/analysis/team")
public class LehuoAnalysisTeamController extends JeecgController<LehuoCourse, ILehuoCourseService> {

	private static final Logger log = LoggerFactory.getLogger(LehuoAnalysisTeamController.class);

	@Autowired
	private ILehuoCourseService lehuoCourseService;
	@Autowired
	private ILehuoCourseFairwayService lehuoFairwayService;
	@Autowired
	private ILehuoGameService lehuoGameService;
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	@Autowired
	private ILehuoTeamUserService lehuoTeamUserService;
	@Autowired
	private LBSUtil lbsUtil;
	
	/**
	 * Placeholder label used for missing coat or trouser sizes and for the calendar-type bucket of
	 * members with no recognised flag; the size ranking gives it 999 so it sorts after every
	 * listed size.
	 */
	private String unSetName = "未设定";

	/**
	 * 统计-球队制服
	 *
	 * @param teamId
	 * @param sex
	 * @return
	 */
	@RequestMapping(value = "/uniforms", method = RequestMethod.GET)
	public Result<?> uniforms(String teamId, String sex) {
		List<LehuoTeamUser> listTeamUserAll = lehuoTeamUserService.listTeamUserByTeamId(teamId);
		List<LehuoTeamUser> listTeamUser;
		// "male" keeps sex 1 and "female" keeps sex 2; any other value, null included, keeps
		// everyone. ""+getSex() turns a null sex into "null", which matches neither filter.
		if("male".equals(sex)) {
			listTeamUser = listTeamUserAll.stream().filter(user -> "1".equals(""+user.getSex())).collect(Collectors.toList());
		} else if ("female".equals(sex)) {
			listTeamUser = listTeamUserAll.stream().filter(user -> "2".equals(""+user.getSex())).collect(Collectors.toList());
		} else {
			listTeamUser = listTeamUserAll;
		}
		// Defaults must be filled before grouping because groupingBy rejects null keys: empty coat
		// and trouser sizes become unSetName, and a null shoe size becomes -1.
		for (LehuoTeamUser lehuoTeamUser : listTeamUser) {
			if (StringUtils.isEmpty(lehuoTeamUser.getSizeCoat())) {
				lehuoTeamUser.setSizeCoat(unSetName);
			}
			if (StringUtils.isEmpty(lehuoTeamUser.getSizeTrousers())) {
				lehuoTeamUser.setSizeTrousers(unSetName);
			}
			if (lehuoTeamUser.getSizeShoes()==null) {
				lehuoTeamUser.setSizeShoes(-1);
			}
		}
		// Ranks each size by its index in CLOTHES_SIZE_LIST (the first entry gets 0, the next 1,
		// and so on), so the TreeMaps below order sizes by list position rather than
		// alphabetically.
		Map<String, Integer> sizeForSort = new HashMap<>();
		for (Integer i = 0; i < LehuoConstant.CLOTHES_SIZE_LIST.size(); i++) {
			sizeForSort.put(LehuoConstant.CLOTHES_SIZE_LIST.get(i), i);
		}
		sizeForSort.put(unSetName, 999);
		Map<String, List<LehuoTeamUser>> mapSizeCoat = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getSizeCoat));
		Map<String, List<LehuoTeamUser>> mapSizeTrousers = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getSizeTrousers));
		// Shoe sizes stay in a plain HashMap, so their key order is not guaranteed; -1 marks
		// members with no shoe size.
		Map<Integer, List<LehuoTeamUser>> mapSizeShoes = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getSizeShoes));
		// 排序
		TreeMap<String, List<LehuoTeamUser>> treeMapCoat=new TreeMap<String,List<LehuoTeamUser>>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Every coat size present must be in CLOTHES_SIZE_LIST or be unSetName, since get
				// returns null for any other key and unboxing that null throws.
				return sizeForSort.get(o1)-sizeForSort.get(o2);
			}
		});
        // Copies each coat group into the ranked TreeMap so the keys come out in size-list order.
        Set set=mapSizeCoat.keySet();
        Iterator iterator=set.iterator();
        while(iterator.hasNext())
        {
            Object next=iterator.next();
            treeMapCoat.put(next.toString(),mapSizeCoat.get(next));
        }
		// Same ranking as the coats, applied to trouser sizes; the same rule holds that every
		// trouser size must appear in sizeForSort.
		TreeMap<String, List<LehuoTeamUser>> treeMapTrousers=new TreeMap<String,List<LehuoTeamUser>>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return sizeForSort.get(o1)-sizeForSort.get(o2);
			}
		});
		Set set2=mapSizeTrousers.keySet();
		Iterator iterator2=set2.iterator();
		while(iterator2.hasNext())
		{
			Object next=iterator2.next();
			treeMapTrousers.put(next.toString(),mapSizeTrousers.get(next));
		}


		// Each of the three maps links a size to the members wearing it.
		Map<String, Object>result = new HashMap<>();
		result.put("mapSizeCoat", treeMapCoat);
		result.put("mapSizeTrousers", treeMapTrousers);
		result.put("mapSizeShoes", mapSizeShoes);
		return Result.OK(result);
	}

	/**
	 * 统计-球队生日
	 *
	 * @param teamId
	 * @return
	 */
	@RequestMapping(value = "/birthday", method = RequestMethod.GET)
	public Result<?> birthday(String teamId) {
		List<LehuoTeamUser> listTeamUser = lehuoTeamUserService.listTeamUserByTeamId(teamId);
		List<LehuoTeamUser> listRecent = new ArrayList<>();
		for (LehuoTeamUser lehuoTeamUser : listTeamUser) {
			// A null flag becomes 999 so grouping works; 999 matches neither calendar constant and
			// lands in the unSetName bucket below.
			if (lehuoTeamUser.getBirthdayFlag()==null) {
				lehuoTeamUser.setBirthdayFlag(999);
			}
			// Calendar.MONTH is zero-based, hence the +1 to give a month from 1 to 12. A missing
			// date gets 99 so that member sorts last in the month TreeMap and in the solar list.
			if (lehuoTeamUser.getBirthdaySolar()!=null) {
				Calendar cal = new GregorianCalendar();
				cal.setTime(lehuoTeamUser.getBirthdaySolar());
				lehuoTeamUser.setBirthdayMonthSolar(cal.get(Calendar.MONTH)+1);
			} else {
				lehuoTeamUser.setBirthdayMonthSolar(99);
			}
			if(StringUtils.isNotEmpty(lehuoTeamUser.getBirthdayFarmer())) {
				// The lunar birthday is a "-"-separated string with the month in the second part,
				// e.g. "1990-8-15" gives 8; the string needs at least two parts.
				String[] dateParts = lehuoTeamUser.getBirthdayFarmer().split("-");
				lehuoTeamUser.setBirthdayMonthFarmer(Convert.toInt(dateParts[1]));
			} else {
				lehuoTeamUser.setBirthdayMonthFarmer(99);
			}
			/**
			 * 未知姓名时，统一输出null
			 */
			if ("未知姓名".equals(lehuoTeamUser.getRemarkName())) {
				lehuoTeamUser.setRemarkName(null);
			}
			/**
			 * 获取最近的生日：当日算起，向后延迟30天
			 */
			Date now = DateUtil.date();
			// The window for recent birthdays runs from now to exactly 30 days later.
			Date endTime = DateUtil.offsetDay(DateUtil.date(),30);
			// Rebuilds this year's date from the stored month and day and moves it to next year if
			// it is before the start of today. Example: today June 10 and birthday May 3 gives
			// next May 3, which is outside the window; birthday June 20 stays this year and is
			// listed.
			if (CommonConstant.CALENDAR_SOLAR.equals(lehuoTeamUser.getBirthdayFlag())&&lehuoTeamUser.getBirthdaySolar()!=null) {
				Calendar cal = new GregorianCalendar();
				cal.setTime(lehuoTeamUser.getBirthdaySolar());
				Integer year = DateUtil.year(DateUtil.date());
				Integer month = cal.get(cal.MONTH)+1;
				Integer day = cal.get(cal.DATE);
				Date today = DateUtil.beginOfDay(now);
				Date birthday = DateUtil.parse(year+"-"+month+"-"+day);
				if (birthday.before(today)) {
					birthday = DateUtil.parse((year+1)+"-"+month+"-"+day);
				}
				if (!birthday.before(today)&&birthday.before(endTime)) {
					listRecent.add(lehuoTeamUser);
				}
			} else if (CommonConstant.CALENDAR_FARMER.equals(lehuoTeamUser.getBirthdayFlag())&&StringUtils.isNotEmpty(lehuoTeamUser.getBirthdayFarmer())) {
				// Takes the current Chinese year, builds a lunar date from the stored month and
				// day (the third part is the day), then converts it to Gregorian. The date is
				// checked only within the current lunar year, and it must fall strictly after now.
				ChineseDate chineseDateNow = new ChineseDate(DateUtil.date());
				String[] dateParts = lehuoTeamUser.getBirthdayFarmer().split("-");
				Integer year = chineseDateNow.getChineseYear();
				Integer month = Convert.toInt(dateParts[1]);
				Integer day = Convert.toInt(dateParts[2]);
				//农历转为阳历
				ChineseDate chineseDateBirthday = new ChineseDate(year,month,day);
				Calendar calBirthday = chineseDateBirthday.getGregorianCalendar();
				Date birthday = calBirthday.getTime();
				if (birthday.after(now)&&birthday.before(endTime)) {
					listRecent.add(lehuoTeamUser);
				}
			}
		}
		// Groups by flag, then relabels each key: the solar constant becomes 阳历生日, the farmer
		// constant becomes 农历生日, and any other value becomes unSetName. If two unknown flags both
		// map to unSetName, the later put replaces the earlier.
		Map<Integer, List<LehuoTeamUser>> mapCalendar = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getBirthdayFlag));
		Map<String, List<LehuoTeamUser>> mapCalendar2 = new LinkedHashMap<>();
		Set setCalendar=mapCalendar.keySet();
		Iterator iteratorCalendar=setCalendar.iterator();
		while(iteratorCalendar.hasNext())
		{
			Object next=iteratorCalendar.next();
			String title = "";
			if (CommonConstant.CALENDAR_SOLAR.equals(Convert.toInt(next))) {
				title = "阳历生日";
			} else if (CommonConstant.CALENDAR_FARMER.equals(Convert.toInt(next))) {
				title = "农历生日";
			} else {
				title = unSetName;
			}
			mapCalendar2.put(title, mapCalendar.get(next));
		}
		// The TreeMap copy orders months ascending, so 99 (no date) comes last.
		Map<Integer, List<LehuoTeamUser>> mapMonthSolar = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getBirthdayMonthSolar));
		//treeMap排序，并将结果传回
		TreeMap<Integer,List<LehuoTeamUser>> treeMonthSolar = new TreeMap<Integer,List<LehuoTeamUser>>(mapMonthSolar);
		Map<Integer, List<LehuoTeamUser>> mapMonthFarmer = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getBirthdayMonthFarmer));
		//treeMap排序，并将结果传回
		TreeMap<Integer,List<LehuoTeamUser>> treeMonthFarmer = new TreeMap<Integer,List<LehuoTeamUser>>(mapMonthFarmer);
		//按照月份日期排序
		List<LehuoTeamUser> listTeamUser2 = new ArrayList<>(listTeamUser);
		// Sorts the original list in place by solar month, then by day. The != check compares
		// Integer references, but every value here is 1–12 or 99, which fall inside the boxed
		// Integer cache, so identity matches value. Equal months that are not both 99 mean both
		// dates are non-null, so reading them is reached only then.
		Collections.sort(listTeamUser, (a, b) -> {
			Integer aMonth = a.getBirthdayMonthSolar()==null?99:a.getBirthdayMonthSolar();
			Integer bMonth = b.getBirthdayMonthSolar()==null?99:b.getBirthdayMonthSolar();
			if (aMonth!=bMonth) {
				return aMonth-bMonth;
			}
			if (aMonth==99&&bMonth==99) {
				return 0;
			}
			Calendar calA = new GregorianCalendar();
			calA.setTime(a.getBirthdaySolar());
			Calendar calB = new GregorianCalendar();
			calB.setTime(b.getBirthdaySolar());
			return calA.get(Calendar.DATE)-calB.get(Calendar.DATE);
		});
		//按照月份日期排序
		Collections.sort(listTeamUser2,(a,b) ->{
			// Sorts the copy taken before the solar sort, by lunar month and then by the day read
			// from the third "-" part of birthdayFarmer; members with month 99 compare equal and
			// go last.
			Integer aMonth = a.getBirthdayMonthFarmer()==null?99:a.getBirthdayMonthFarmer();
			Integer bMonth = b.getBirthdayMonthFarmer()==null?99:b.getBirthdayMonthFarmer();
			return aMonth!=bMonth?aMonth-bMonth:
					aMonth==99&&bMonth==99?0:
							Convert.toInt(a.getBirthdayFarmer().split("-")[2])-Convert.toInt(b.getBirthdayFarmer().split("-")[2]);
		});

		// listSolar and listFarmer hold the same members in their two orders; listRecent holds
		// only those within the 30-day window.
		Map<String, Object>result = new HashMap<>();
		result.put("mapCalendar", mapCalendar2);
		result.put("mapMonthSolar", treeMonthSolar);
		result.put("mapMonthFarmer",treeMonthFarmer);
		result.put("listSolar", listTeamUser);
		result.put("listFarmer",listTeamUser2);
		result.put("listRecent",listRecent);
		return Result.OK(result);
	}

}
