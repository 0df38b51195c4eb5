/*
 * Manages the membership rows that link users to teams: creation with derived defaults, edits that
 * convert birthdays between the Gregorian and Chinese lunar calendars and hand over leadership,
 * listings, and removal. Names and profiles come from the system user API by user id. getLeader
 * relies on getOne, so edit demotes the previous leader before saving a new one, keeping one
 * leader row per team. Removal is refused when the user holds the team's only leader-or-manager
 * row.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.ChineseDate;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.PinYinUtil;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.mapper.LehuoTeamUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoTeamUserServiceImpl extends ServiceImpl<LehuoTeamUserMapper, LehuoTeamUser> implements ILehuoTeamUserService {

	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * Filters only by team and leader type; getOne throws if several rows match.
	 */
	@Override
	public LehuoTeamUser getLeader(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getType, LehuoConstant.TEAM_USER_TYPE_Leader);
		return this.getOne(wrapper);
	}

	/**
	 * If a not-deleted, normal-status row already exists for this user and team, that row is
	 * returned, and the argument is neither filled in nor saved.
	 */
	@Override
	public LehuoTeamUser add(LehuoTeamUser teamUser) {
		// 检测是否已经存在
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getUserId, teamUser.getUserId());
		wrapper.eq(LehuoTeamUser::getTeamId, teamUser.getTeamId());
		wrapper.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
		wrapper.eq(LehuoTeamUser::getStatus, LehuoConstant.TEAM_USER_STATUS_NORMAL);
		List<LehuoTeamUser> list = this.list(wrapper);
		if(ObjectUtil.isNotEmpty(list) && list.size() > 0){
			return list.get(0);
		}

		teamUser.setDelFlag(CommonConstant.NO);
		// Type, join time and status get defaults only when missing, so callers such as team
		// creation can pass the leader type through.
		if(ObjectUtil.isEmpty(teamUser.getType())) {
			teamUser.setType(LehuoConstant.TEAM_USER_TYPE_MEMBER);
		}
		if(ObjectUtil.isEmpty(teamUser.getJoinTime())) {
			teamUser.setJoinTime(DateUtil.date());
		}
		if(ObjectUtil.isEmpty(teamUser.getStatus())) {
			teamUser.setStatus(LehuoConstant.TEAM_USER_STATUS_NORMAL);
		}
		// A missing remark name is taken from the system user, real name first and then nickname;
		// if no user is found or both names are empty, the fixed placeholder below is used.
		if(StringUtils.isEmpty(teamUser.getRemarkName())) {
			LoginUser sysUser = sysBaseAPI.getUserById(teamUser.getUserId());
			if(ObjectUtil.isNotEmpty(sysUser)) {
				teamUser.setRemarkName(StringUtils.isNotEmpty(sysUser.getRealname()) ? sysUser.getRealname() : sysUser.getNickname());
			}
		}
		if(StringUtils.isEmpty(teamUser.getRemarkName())) {
			teamUser.setRemarkName("未设昵称");
		}
		// The three pinyin fields are recomputed from the final remark name on every save here, so
		// they match it.
		String remarkName = teamUser.getRemarkName();
		teamUser.setRemarkPinyin(PinYinUtil.getPinyin(remarkName));
		teamUser.setRemarkPinyinFirst(PinYinUtil.getPinyinSzm(remarkName));
		teamUser.setRemarkFirstLetter(PinYinUtil.getFirstLetter(remarkName));
		this.save(teamUser);

		return teamUser;
	}

	/**
	 * Transactional, so demoting a previous leader and this update commit together. The type must
	 * be non-null because equals is called on it.
	 */
	@Override
	@Transactional
	public LehuoTeamUser edit(LehuoTeamUser lehuoTeamUser) {
		String birthday = lehuoTeamUser.getBirthday();
		if(ObjectUtil.isNotEmpty(birthday)) {
			// With the solar flag, birthday is parsed as a Gregorian date; with any other flag it
			// is read as a lunar year-month-day.
			if(CommonConstant.CALENDAR_SOLAR.equals(lehuoTeamUser.getBirthdayFlag())){
				// 公历
				ChineseDate chineseDate = new ChineseDate(DateUtil.parseDate(birthday));
				// Zero-pads the lunar month and day: month 3 and day 7 give year-03-07, while
				// month 11 stays 11.
				final String birthdayFarmer = chineseDate.getChineseYear() + "-" + (chineseDate.getMonth() < 10 ? "0" + chineseDate.getMonth() : chineseDate.getMonth()) + "-" + (chineseDate.getDay() < 10 ? "0" + chineseDate.getDay() : chineseDate.getDay());
				lehuoTeamUser.setBirthdayFarmer(birthdayFarmer);
				lehuoTeamUser.setBirthdaySolar(DateUtil.parseDate(birthday));
			}
			else{
				// 农历
				String[] dateParts = birthday.split("-");
				// Needs three dash-separated numeric parts, for example a year, 8 and 15; fewer
				// parts throw an index error. The raw string is stored as the lunar value and the
				// converted date as the solar one.
				ChineseDate chineseDate = new ChineseDate(Convert.toInt(dateParts[0]), Convert.toInt(dateParts[1]), Convert.toInt(dateParts[2]));
				Date birthdaySolar = chineseDate.getGregorianDate();
				lehuoTeamUser.setBirthdaySolar(birthdaySolar);
				lehuoTeamUser.setBirthdayFarmer(birthday);
			}
		}

		// Demotes a different current leader to member before this row is saved, so getLeader
		// never sees two leader rows; saving the existing leader again skips the demotion.
		if(lehuoTeamUser.getType().equals(LehuoConstant.TEAM_USER_TYPE_Leader)){
			LehuoTeamUser leader = getLeader(lehuoTeamUser.getTeamId());
			if(ObjectUtil.isNotEmpty(leader) && !leader.getUserId().equals(lehuoTeamUser.getUserId())){
				leader.setType(LehuoConstant.TEAM_USER_TYPE_MEMBER);
				this.updateById(leader);
			}
		}

		this.updateById(lehuoTeamUser);
		return lehuoTeamUser;
	}

	/**
	 * Returns active, normal-status rows of the leader, member and manager-and-assistant types,
	 * leaving out assistant-only rows. The system user is looked up once per row.
	 */
	@Override
	public List<LehuoTeamUser> listTeamUserByTeamId(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
		wrapper.eq(LehuoTeamUser::getStatus, LehuoConstant.TEAM_USER_STATUS_NORMAL);
		wrapper.in(LehuoTeamUser::getType, Arrays.asList(LehuoConstant.TEAM_USER_TYPE_Leader, LehuoConstant.TEAM_USER_TYPE_MEMBER, LehuoConstant.TEAM_USER_TYPE_MANAGER_AND_ASSIST));
		List<LehuoTeamUser> listMembers = this.list(wrapper);

		if(ObjectUtil.isNotEmpty(listMembers) && listMembers.size() > 0) {
			listMembers.forEach(item -> {
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			});
		}

		return listMembers;
	}

	/**
	 * Covers every type and fetches the users in one batch call; returns null rather than an empty
	 * list when the team has no active members.
	 */
	@Override
	public List<LoginUser> listSysUserByTeamId(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
		wrapper.eq(LehuoTeamUser::getStatus, LehuoConstant.TEAM_USER_STATUS_NORMAL);
		List<LehuoTeamUser> listMembers = this.list(wrapper);

		if(ObjectUtil.isNotEmpty(listMembers) && listMembers.size() > 0) {
			String[] arrUserIds = listMembers.stream().map(LehuoTeamUser::getUserId).toArray(String[]::new);
			return sysBaseAPI.queryAllUserByIds(arrUserIds);
		}

		return null;
	}

	/**
	 * Has no delete-flag or status filter, so a deleted or inactive row can be returned; when
	 * several rows match, the first is used.
	 */
	@Override
	public LehuoTeamUser getByTeamIdAndUserId(String teamId, String userId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getUserId, userId);
		List<LehuoTeamUser> list = this.list(wrapper);
		if(ObjectUtil.isNotEmpty(list) && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Returns leader and manager-and-assistant rows without delete-flag or status filters;
	 * listStatus holds member types.
	 */
	@Override
	public List<LehuoTeamUser> listManagerOfTeamId(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		List<Integer> listStatus = new ArrayList<>();
		listStatus.add(LehuoConstant.TEAM_USER_TYPE_Leader);
		listStatus.add(LehuoConstant.TEAM_USER_TYPE_MANAGER_AND_ASSIST);
		wrapper.in(LehuoTeamUser::getType, listStatus);
		return this.list(wrapper);
	}

	/**
	 * Refuses with a prompt message when the user's row is the team's only leader-or-manager row.
	 * With two such rows, or none, every row for this user and team is removed and the literal
	 * success is returned.
	 */
	@Override
	public String deleteTeamUser(String teamId, String userId) {
		List<LehuoTeamUser> listManager = listManagerOfTeamId(teamId);
		if(listManager.size() == 1) {
			LehuoTeamUser manager = listManager.get(0);
			if(manager.getUserId().equals(userId)) {
				return "请设置一名队秘后再退出球队";
			}
		}

		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getUserId, userId);
		this.remove(wrapper);

		return "success";
	}

}
