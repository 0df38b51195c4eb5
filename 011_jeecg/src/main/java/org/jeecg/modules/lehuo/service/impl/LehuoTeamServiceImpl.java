/*
 * Provides team-level queries and team creation, working over the team table plus two linking
 * tables: membership rows and match queue rows. Lookups first collect team ids from the linking
 * rows, then load the teams by id, restricted to the not-deleted flag. Creation saves the team and
 * then registers the logged-in Shiro user as its leader through the membership service, in the
 * same transaction. The manager check combines the leader lookup with the assistant-type lookup.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchTeamQueue;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.mapper.LehuoTeamMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTeamQueueService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoTeamServiceImpl extends ServiceImpl<LehuoTeamMapper, LehuoTeam> implements ILehuoTeamService {

	@Autowired
	private ILehuoTeamUserService teamUserService;

	@Autowired
	private ILehuoTeamGroupService teamGroupService;

	@Autowired
	private ILehuoTeamUserService lehuoTeamUserService;

	@Autowired
	private ILehuoMatchTeamQueueService lehuoMatchTeamQueueService;

	@Autowired
	private ILehuoMatchService lehuoMatchService;

	/**
	 * Returns null, not an empty list, when the user has no active membership rows; callers must
	 * handle both null and an empty list when every linked team is deleted.
	 */
	@Override
	public List<LehuoTeam> listByUser(String userId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper<>();
		wrapperUser.eq(LehuoTeamUser::getUserId, userId);
		wrapperUser.eq(LehuoTeamUser::getDelFlag,CommonConstant.NO);
		List<LehuoTeamUser> listTeamUser = teamUserService.list(wrapperUser);

		if(ObjectUtil.isEmpty(listTeamUser)){
			return null;
		}
		List<String> teamIds = listTeamUser.stream().map(LehuoTeamUser::getTeamId).collect(Collectors.toList());

		LambdaQueryWrapper<LehuoTeam> wrapperTeam = new LambdaQueryWrapper<>();
		wrapperTeam.in(LehuoTeam::getId, teamIds);
		wrapperTeam.eq(LehuoTeam::getDelFlag, CommonConstant.NO);
		return this.list(wrapperTeam);
	}

	/**
	 * Keeps the ids of teams holding a membership row for every listed user, by counting rows per
	 * team: with users A and B, a team with rows for both counts 2 and is kept, and one with only
	 * A counts 1 and is dropped.
	 */
	@Override
	public List<String> listSameTeamOfUsers(List<String> listUserId) {
		// isEmpty already covers null and an empty list, so either returns an empty list rather
		// than running a query with no conditions.
		if(ObjectUtil.isEmpty(listUserId) || listUserId.size() == 0){
			return new ArrayList<>();
		}

		LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper<>();
		for (String userId : listUserId) {
			// Each user adds its own bracketed OR group, giving (user=A AND not deleted) OR
			// (user=B AND not deleted).
			wrapperUser.or(wrapper -> {
				wrapper.eq(LehuoTeamUser::getUserId, userId);
				wrapper.eq(LehuoTeamUser::getDelFlag,CommonConstant.NO);
			});
		}

		List<LehuoTeamUser> listTeamUser = teamUserService.list(wrapperUser);

		if(ObjectUtil.isEmpty(listTeamUser)){
			return new ArrayList<>();
		}

		Map<String, List<LehuoTeamUser>> mapTeamUser = listTeamUser.stream().collect(Collectors.groupingBy(LehuoTeamUser::getTeamId));

		// a team is shared when every given user is a member of it
		List<String> teamIds = new ArrayList<>();
		for (String key : mapTeamUser.keySet()) {
			List<LehuoTeamUser> listTeamUser2 = mapTeamUser.get(key);
			if(ObjectUtil.isNotEmpty(listTeamUser2) && listTeamUser2.size() == listUserId.size()){
				teamIds.add(key);
			}
		}

		return teamIds;
	}

	/**
	 * Gathers the team id from each of the match's queue rows, plus the match's own team id when
	 * the match exists and has one, and returns null when neither source yields an id.
	 */
	@Override
	public List<LehuoTeam> listByMatch(String matchId) {
		LambdaQueryWrapper<LehuoMatchTeamQueue> wrapperQueue = new LambdaQueryWrapper<>();
		wrapperQueue.eq(LehuoMatchTeamQueue::getMatchId, matchId);
		List<LehuoMatchTeamQueue> listQueue = lehuoMatchTeamQueueService.list(wrapperQueue);
		// Starts as a mutable list so that the match's own team can still be appended when the
		// queue is empty.
		List<String> teamIds = new ArrayList<>();
		if(ObjectUtil.isNotEmpty(listQueue)) {
			teamIds = listQueue.stream().map(LehuoMatchTeamQueue::getTeamId).collect(Collectors.toList());
		}
		LehuoMatch match = lehuoMatchService.getById(matchId);
		if(ObjectUtil.isNotEmpty(match) && StringUtils.isNotEmpty(match.getTeamId())){
			teamIds.add(match.getTeamId());
		}
		if(ObjectUtil.isEmpty(teamIds) || teamIds.size() == 0){
			return null;
		}

		LambdaQueryWrapper<LehuoTeam> wrapperTeam = new LambdaQueryWrapper<>();
		wrapperTeam.in(LehuoTeam::getId, teamIds);
		wrapperTeam.eq(LehuoTeam::getDelFlag, CommonConstant.NO);
		return this.list(wrapperTeam);
	}

	/**
	 * Transactional, so the team row and the leader membership commit or roll back together. Needs
	 * a logged-in subject whose principal is a LoginUser, and replaces any caller id with a random
	 * UUID with its hyphens removed.
	 */
	@Override
	@Transactional
	public LehuoTeam create(LehuoTeam team) {
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		// 创建球队
		team.setId(UUID.randomUUID().toString().replace("-", ""));
		team.setDelFlag(CommonConstant.NO);
		if(ObjectUtil.isEmpty(team.getBuildTime())) {
			team.setBuildTime(DateUtil.date());
		}
		// Sort order, status, top flag, funds and dues are set to fixed starting values whatever
		// the caller passed; only build time and join flag keep caller values.
		team.setSortNo(0);
		team.setStatus(LehuoConstant.TEAM_STATUS_NORMAL);
		team.setTopFlag(999999999);
		// The contact name is the real name, or the nickname when the real name is empty; the
		// phone comes from the same login user.
		String linkman = StringUtils.isNotEmpty(loginUser.getRealname()) ? loginUser.getRealname() : loginUser.getNickname();
		team.setLinkman(linkman);
		team.setLinkMobile(loginUser.getPhone());
		team.setMoney(BigDecimal.ZERO);
		team.setDues(0);
		if(team.getJoinFlag() == null) {
			team.setJoinFlag(CommonConstant.YES);
		}
		this.save(team);

		// 添加管理员
		LehuoTeamUser teamUser = new LehuoTeamUser();
		teamUser.setTeamId(team.getId());
		teamUser.setUserId(loginUser.getId());
		teamUser.setType(LehuoConstant.TEAM_USER_TYPE_Leader);
		String remarkName = StringUtils.isNotEmpty(loginUser.getRealname()) ? loginUser.getRealname() : loginUser.getNickname();
		teamUser.setRemarkName(remarkName);
		// add also fills default status, join time and pinyin fields, and would return an existing
		// active row instead of inserting, which a freshly generated team id cannot have.
		teamUserService.add(teamUser);

		return team;
	}

	/**
	 * Filters only by team and leader type. The MyBatis-Plus getOne throws when several rows
	 * match, so each team is expected to have one leader row.
	 */
	@Override
	public LehuoTeamUser getLeader(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.eq(LehuoTeamUser::getType, LehuoConstant.TEAM_USER_TYPE_Leader);
		return lehuoTeamUserService.getOne(wrapper);
	}

	/**
	 * Returns rows of the two assistant types only; the leader comes from getLeader.
	 */
	@Override
	public List<LehuoTeamUser> getListManager(String teamId) {
		LambdaQueryWrapper<LehuoTeamUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoTeamUser::getTeamId, teamId);
		wrapper.in(LehuoTeamUser::getType, Arrays.asList(LehuoConstant.TEAM_USER_TYPE_MANAGER_AND_ASSIST, LehuoConstant.TEAM_USER_TYPE_ASSIST));
		return lehuoTeamUserService.list(wrapper);
	}

	/**
	 * True when the user is the leader or holds either assistant type. userId must be non-null
	 * because equals is called on it, and a user who is not the leader costs a second query.
	 */
	@Override
	public Boolean checkIsManager(String teamId, String userId) {
		LehuoTeamUser admin = getLeader(teamId);
		if(ObjectUtil.isNotEmpty(admin) && userId.equals(admin.getUserId())) {
			return true;
		}
		List<LehuoTeamUser> list = getListManager(teamId);
		if(ObjectUtil.isNotEmpty(list) && list.size() > 0) {
			for (LehuoTeamUser teamUser : list) {
				if(userId.equals(teamUser.getUserId())) {
					return true;
				}
			}
		}

		return false;
	}
}
