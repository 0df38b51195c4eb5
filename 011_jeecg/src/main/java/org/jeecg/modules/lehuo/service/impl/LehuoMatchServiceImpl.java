/*
 * Manages matches played over holes numbered 1 to 18: creating a match, loading it with labels,
 * permission flags and step statuses for the signed-in user, rebuilding its groups and squads,
 * changing its status, moving a placeholder user's records to the signed-in account, and picking
 * its random holes. Most reads go through getMatch(LehuoMatch), and getMatchAllInfo builds on it
 * by also working out which members are not yet in a group or squad. The caller's identity comes
 * from the Shiro subject's principal, so any method that reads it must run inside an authenticated
 * request. The rebuilding and status methods are transactional, so a runtime exception partway
 * rolls back everything they wrote.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RandomUtil;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourse;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;
import org.jeecg.modules.lehuo.entity.LehuoMatchPk;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchType;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.mapper.LehuoMatchMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPeoriaHoleService;
import org.jeecg.modules.lehuo.service.ILehuoMatchPkService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
import org.jeecg.modules.lehuo.service.ILehuoMatchViewerService;
import org.jeecg.modules.lehuo.service.ILehuoTeamMonthlyMatchScoreService;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.jeecg.modules.lehuo.vo.LehuoMatchVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoMatchServiceImpl extends ServiceImpl<LehuoMatchMapper, LehuoMatch> implements ILehuoMatchService {


	@Autowired
	@Lazy
	ILehuoMatchUserService lehuoMatchUserService;
	@Autowired
	@Lazy
	ILehuoMatchGroupService lehuoMatchGroupService;
	@Autowired
	ILehuoMatchSquadService lehuoMatchSquadService;
	@Autowired
	ILehuoMatchGroupUserService lehuoMatchGroupUserService;
	@Autowired
	@Lazy
	ILehuoTeamService lehuoTeamService;
	@Autowired
	ILehuoTeamUserService lehuoTeamUserService;
	@Autowired
	ILehuoMatchTypeService lehuoMatchTypeService;
	@Autowired
	ILehuoMatchSquadUserService lehuoMatchSquadUserService;
	@Autowired
	ILehuoCourseService lehuoCourseService;
	@Autowired
	@Lazy
	ILehuoMatchViewerService lehuoMatchViewerService;
	@Autowired
	ILehuoMatchPkService lehuoMatchPkService;

	@Autowired
	@Lazy
	ILehuoGameService lehuoGameService;
	@Autowired
	@Lazy
	ILehuoTeamMonthlyMatchScoreService lehuoTeamMonthlyMatchScoreService;
	@Autowired
	ILehuoMatchPeoriaHoleService lehuoMatchPeoriaHoleService;
	@Autowired
	ILehuoGameUserService lehuoGameUserService;
	@Autowired
	ILehuoGamePkService lehuoGamePkService;
	@Autowired
	ILehuoGamePk8421Service lehuoGamePk8421Service;
	@Autowired
	ILehuoGamePkGiveScoreService lehuoGamePkGiveScoreService;
	@Autowired
	ILehuoGamePkGiveStrokeService lehuoGamePkGiveStrokeService;
	@Autowired
	ILehuoGameScoreService lehuoGameScoreService;
	/**
	 * Used only by claimScore, to tell a real system account from a placeholder user id.
	 */
	@Autowired
	ISysBaseAPI sysBaseAPI;

	/**
	 * Builds the full view of one match: the decorated match from getMatch, its groups, squads and
	 * members, and lists of who is still unassigned. Group and squad members are read straight
	 * from each group's and squad's getUsers(), so those lists must be non-null. Example: members
	 * A and B, one group holding A, and team members A and C give match users A, B, C, ungrouped
	 * match users B, C and ungrouped team users C.
	 */
	@Override
	public LehuoMatchVo getMatchAllInfo(String matchId){
		LehuoMatchVo matchVo = new LehuoMatchVo();
		// matchId must name an existing match, because match.getTeamId() is read below without a
		// null check.
		LehuoMatch match = getMatch(matchId);
		matchVo.setMatch(match);

		//分组情况
		List<LehuoMatchGroup> groups = lehuoMatchGroupService.listByMatchId(matchId);
		matchVo.setGroups(groups);
		//出发组
		List<LehuoMatchSquad> squads = lehuoMatchSquadService.listByMatchId(matchId);
		matchVo.setSquads(squads);
		//当前赛事人员
		List<LehuoMatchUser> matchUsers = lehuoMatchUserService.listByMatchId(matchId);
		matchVo.setMatchUsers(matchUsers);
		//当前未参与分组人员
		if(ObjectUtil.isNotEmpty(matchUsers) && matchUsers.size() > 0){
			// A member counts as grouped when their user id appears in any group; the inner break
			// and the outer flag check stop the scan at the first hit.
			List<LehuoMatchUser> ungroupMatchUsers = new ArrayList<>();
			matchUsers.forEach(matchUser->{
				Boolean groupFlag = false;
				for(LehuoMatchGroup group : groups){
					for(LehuoMatchGroupUser user : group.getUsers()){
						if(user.getUserId().equals(matchUser.getUserId())){
							groupFlag = true;
							break;
						}
					}
					if(groupFlag){
						break;
					}
				}

				if(!groupFlag){
					ungroupMatchUsers.add(matchUser);
				}
			});
			matchVo.setUngroupMatchUsers(ungroupMatchUsers);
		}
		// For a team match every list below is widened to the whole team roster, not only the
		// registered match members.
		if(StringUtils.isNotEmpty(match.getTeamId())){
			//当前队伍信息
			LehuoTeam team = lehuoTeamService.getById(match.getTeamId());
			matchVo.setTeam(team);
			//当前队伍人员
			List<LehuoTeamUser> teamUsers = lehuoTeamUserService.listTeamUserByTeamId(match.getTeamId());
			matchVo.setTeamUsers(teamUsers);

			if(ObjectUtil.isNotEmpty(teamUsers) && teamUsers.size() > 0){

				List<String> listUserIdOfMatch = new ArrayList<>();
				if(ObjectUtil.isNotEmpty(matchUsers) && matchUsers.size() > 0){
					listUserIdOfMatch = matchUsers.stream().map(LehuoMatchUser::getUserId).collect(Collectors.toList());
				}
				//将队伍人员中未参赛人员加入到matchUsers中
				if(ObjectUtil.isEmpty(matchUsers)){
					// The list already stored in matchVo is appended to in place; a new list is
					// only made when the query returned none, and setMatchUsers below stores it
					// either way.
					matchUsers = new ArrayList<>();
				}
				for(LehuoTeamUser teamUser : teamUsers){
					if(!listUserIdOfMatch.contains(teamUser.getUserId())){
						LehuoMatchUser matchUser = new LehuoMatchUser();
						// copyProperties copies only same-named, type-compatible properties, so
						// fields the team user lacks stay null; these synthesized match users are
						// not saved here.
						BeanUtils.copyProperties(teamUser,matchUser);
						matchUsers.add(matchUser);
					}
				}
				matchVo.setMatchUsers(matchUsers);



				//取得未参与分组的队伍人员
				List<LehuoTeamUser> ungroupTeamUsers = new ArrayList<>();
				// This is null when the match had no members at all, because the block that sets
				// it was skipped; the null case is handled where entries are added below.
				List<LehuoMatchUser> ungroupMatchUsers = matchVo.getUngroupMatchUsers();
				List<String> listUserIdOfUnGroupMatchUser = new ArrayList<>();
				if(ObjectUtil.isNotEmpty(ungroupMatchUsers)){
					listUserIdOfUnGroupMatchUser = ungroupMatchUsers.stream().map(LehuoMatchUser::getUserId).collect(Collectors.toList());
				}

				// Same group test as above, now run over the team roster.
				for(LehuoTeamUser teamUser : teamUsers){
					Boolean groupFlag = false;
					for(LehuoMatchGroup group : groups){
						for(LehuoMatchGroupUser user : group.getUsers()){
							if(user.getUserId().equals(teamUser.getUserId())){
								groupFlag = true;
								break;
							}
						}
						if(groupFlag){
							break;
						}
					}

					if(!groupFlag){
						ungroupTeamUsers.add(teamUser);
						//同时加入到未分组赛事人员中
						if(!listUserIdOfUnGroupMatchUser.contains(teamUser.getUserId())){
							// The contains check avoids a duplicate when the team member is also a
							// registered but ungrouped match member.
							LehuoMatchUser matchUser = new LehuoMatchUser();
							BeanUtils.copyProperties(teamUser,matchUser);
							if(ObjectUtil.isEmpty(ungroupMatchUsers)){
								ungroupMatchUsers = new ArrayList<>();
							}
							ungroupMatchUsers.add(matchUser);
						}
					}
				}
				matchVo.setUngroupTeamUsers(ungroupTeamUsers);
				matchVo.setUngroupMatchUsers(ungroupMatchUsers);

				//队伍内未设置出发组人员
				List<LehuoTeamUser> unsquadTeamUsers = new ArrayList<>();
				// Squad membership is decided only by matching user ids; a squad with no users
				// matches nobody.
				teamUsers.forEach(teamUser->{
					Boolean squadFlag = false;
					for(LehuoMatchSquad squad : squads){
						for(LehuoMatchSquadUser user : squad.getUsers()){
							if(user.getUserId().equals(teamUser.getUserId())){
								squadFlag = true;
								break;
							}
						}
						if(squadFlag){
							break;
						}
					}
					if(!squadFlag){
						unsquadTeamUsers.add(teamUser);
					}
				});
				matchVo.setUnsquadTeamUsers(unsquadTeamUsers);
				//当前未设置出发组的赛事人员
				List<LehuoMatchUser> unsquadMatchUsers = new ArrayList<>();
				// This uses the widened matchUsers, so team members who never registered also show
				// up here when they are in no squad.
				matchUsers.forEach(matchUser->{
					Boolean squadFlag = false;
					for(LehuoMatchSquad squad : squads){
						for(LehuoMatchSquadUser user : squad.getUsers()){
							if(user.getUserId().equals(matchUser.getUserId())){
								squadFlag = true;
								break;
							}
						}
						if(squadFlag){
							break;
						}
					}

					if(!squadFlag){
						unsquadMatchUsers.add(matchUser);
					}
				});
				matchVo.setUnsquadMatchUsers(unsquadMatchUsers);
			}

			//队伍内未设置出发组
			if(ObjectUtil.isEmpty(squads) || squads.size() == 0){
				// With no squads every team member is unsquadded; this also covers an empty
				// roster, where the block above did not run.
				matchVo.setUnsquadTeamUsers(teamUsers);
			}
		}

		// The ungrouped-squad view is built only for exactly two squads; any other count leaves
		// ungroupSquads unset.
		if(ObjectUtil.isNotEmpty(squads) && squads.size() == 2){
			//找到未参与分组人员
			LehuoMatchSquad s0 = squads.get(0);
			LehuoMatchSquad s1 = squads.get(1);

			//未分组出发组
			List<LehuoMatchSquad> ungroupSquads = new ArrayList<>();
			// Only header fields go into fresh objects, so the squads stored in matchVo keep their
			// full user lists while the copies receive the filtered ones.
			LehuoMatchSquad squad0 = new LehuoMatchSquad();
			squad0.setId(s0.getId());
			squad0.setMatchId(s0.getMatchId());
			squad0.setSeq(s0.getSeq());
			squad0.setColor(s0.getColor());
			squad0.setName(s0.getName());

			LehuoMatchSquad squad1 = new LehuoMatchSquad();
			squad1.setId(s1.getId());
			squad1.setMatchId(s1.getMatchId());
			squad1.setSeq(s1.getSeq());
			squad1.setColor(s1.getColor());
			squad1.setName(s1.getName());

			List<LehuoMatchSquadUser> squad0UngroupUsers = new ArrayList<>();
			List<LehuoMatchSquadUser> squad1UngroupUsers = new ArrayList<>();

			//未分组出发组人员
			if(ObjectUtil.isNotEmpty(groups) && groups.size() > 0){
				// Only squad members found in no group are kept; when the match has no groups at
				// all, the else branch hands back the original squads unchanged.
				for(LehuoMatchSquadUser user : s0.getUsers()){
					Boolean inGroupFlag = false;
					for(LehuoMatchGroup group : groups){
						for(LehuoMatchGroupUser groupUser : group.getUsers()){
							if(user.getUserId().equals(groupUser.getUserId())){
								inGroupFlag = true;
								break;
							}
						}
						if(inGroupFlag){
							break;
						}
					}
					if(!inGroupFlag){
						squad0UngroupUsers.add(user);
					}
				}

				for(LehuoMatchSquadUser user : s1.getUsers()){
					Boolean inGroupFlag = false;
					for(LehuoMatchGroup group : groups){
						for(LehuoMatchGroupUser groupUser : group.getUsers()){
							if(user.getUserId().equals(groupUser.getUserId())){
								inGroupFlag = true;
								break;
							}
						}
						if(inGroupFlag){
							break;
						}
					}
					if(!inGroupFlag){
						squad1UngroupUsers.add(user);
					}
				}

				squad0.setUsers(squad0UngroupUsers);
				squad1.setUsers(squad1UngroupUsers);
				ungroupSquads.add(squad0);
				ungroupSquads.add(squad1);
			}else{
				ungroupSquads = squads;
			}

			matchVo.setUngroupSquads(ungroupSquads);
		}

		return matchVo;
	}


	/**
	 * Fills server-side defaults and saves a new match owned by the signed-in user, returning the
	 * same instance it was given.
	 */
	@Override
	public LehuoMatch addMatch(LehuoMatch match){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// A team id makes this a team match, otherwise a public one; getMatch later uses the
		// public value to offer joining and inviting.
		if(StringUtils.isNotEmpty(match.getTeamId())){
			match.setWhois(LehuoConstant.MATCH_WHOIS_TEAM);
		}else{
			match.setWhois(LehuoConstant.MATCH_WHOIS_PUBLIC);
		}
		if(match.getBeginTime() != null){
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(match.getBeginTime());

			match.setYear(calendar.get(Calendar.YEAR));
			// Calendar.MONTH counts from 0, so a begin time in March gives 2 and is stored as 3;
			// without a begin time, year and month stay as sent.
			match.setMonth(calendar.get(Calendar.MONTH)+1);
		}
		// A new match always starts unpinned, not deleted and at the request status, whatever the
		// caller sent.
		match.setDelFlag(CommonConstant.NO);
		match.setTopFlag(CommonConstant.NO);
		match.setStatus(LehuoConstant.MATCH_STATUS_REQUEST);
		match.setUserId(loginUser.getId());
		save(match);
		return match;
	}

	/**
	 * Replaces the whole grouping of a match with match.getGroups(): old rows are deleted first,
	 * then rebuilt with fresh ids and sequence numbers, and all inserts run together at the end.
	 * Each user costs one lookup query.
	 */
	@Override
	@Transactional
	public void saveGroupAndGroupUser(LehuoMatch match){
		List<LehuoMatchGroup> listGroupAdd = new ArrayList<>();
		List<LehuoMatchGroup> listGroupEdit = new ArrayList<>();
		List<LehuoMatchGroupUser> listGroupUser = new ArrayList<>();
		List<LehuoMatchUser> listMatchUser = new ArrayList<>();
		String matchId = match.getId();
		// Deleting group-joined match users before the loop means the lookup below only finds
		// members who joined some other way, such as through a squad; those keep their row and id,
		// while everyone else gets a new group-join row.
		lehuoMatchUserService.deleteGroupJoinUserByMatchId(matchId);
		lehuoMatchGroupUserService.deleteByMatchId(matchId);
		lehuoMatchGroupService.deleteByMatchId(matchId);
		// Sequence numbers restart at 1 on every save and follow the order of the incoming list,
		// so three groups get 1, 2 and 3.
		Integer groupSeq = 1;
		for(LehuoMatchGroup group : match.getGroups()){
			group.setMatchId(matchId);
			group.setSeq(groupSeq);
			group.setStatus(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART);
			// A group with no course of its own inherits the match's course.
			if(StringUtils.isEmpty(group.getCourseId())){
				group.setCourseId(match.getCourseId());
			}
			groupSeq++;
			// Every group gets a new id even if it arrived with one, because the old rows were
			// just deleted; its users point at this new id.
			group.setId(UUIDGenerator.generate());
			listGroupAdd.add(group);

			Integer userSeq = 1;
			for(LehuoMatchGroupUser user : group.getUsers()){
				// A blank slot is skipped without using up a sequence number, so users A, blank, B
				// get seq 1 and 2.
				if(StringUtils.isEmpty(user.getUserId())){
					continue;
				}
				LambdaQueryWrapper<LehuoMatchUser> wrapperMatchUser = new LambdaQueryWrapper<>();
				wrapperMatchUser.eq(LehuoMatchUser::getUserId,user.getUserId());
				wrapperMatchUser.eq(LehuoMatchUser::getMatchId,matchId);
				List<LehuoMatchUser> listOldMatchUser = lehuoMatchUserService.list(wrapperMatchUser);
				LehuoMatchUser matchUser = new LehuoMatchUser();
				if(ObjectUtil.isEmpty(listOldMatchUser) || listOldMatchUser.size() == 0){
					matchUser.setId(UUIDGenerator.generate());
					matchUser.setMatchId(matchId);
					matchUser.setUserId(user.getUserId());
					matchUser.setStatus(LehuoConstant.MATCH_USER_STATUS_NORMAL);
					matchUser.setJoinType(LehuoConstant.MATCH_USER_JOIN_TYPE_GROUP);
					listMatchUser.add(matchUser);
				}else{
					matchUser = listOldMatchUser.get(0);
				}

				// Clearing the id and audit fields makes saveBatch insert these as new rows
				// instead of keeping values sent by the caller.
				user.setId(null);
				user.setCreateBy(null);
				user.setUpdateBy(null);
				user.setCreateTime(null);
				user.setUpdateTime(null);
				user.setMatchId(matchId);
				user.setGroupId(group.getId());
				user.setSeq(userSeq);
				userSeq++;
				// Links the group user to the existing or newly built match user; a new one exists
				// only in memory until the batch insert below.
				user.setMatchUserId(matchUser.getId());
				listGroupUser.add(user);
			}
		}



		// Inserts run in this order: groups, then new match users, then the group users that refer
		// to both.
		if(ObjectUtil.isNotEmpty(listGroupAdd) && listGroupAdd.size() > 0){
			lehuoMatchGroupService.saveBatch(listGroupAdd);
		}

		if(ObjectUtil.isNotEmpty(listGroupEdit) && listGroupEdit.size() > 0){
			lehuoMatchGroupService.updateBatchById(listGroupEdit);
		}

		if(ObjectUtil.isNotEmpty(listMatchUser) && listMatchUser.size() > 0){
			lehuoMatchUserService.addBatchMatchUser(listMatchUser);
		}

		if(ObjectUtil.isNotEmpty(listGroupUser) && listGroupUser.size() > 0){
			lehuoMatchGroupUserService.saveBatch(listGroupUser);
		}
	}

	/**
	 * Replaces squad membership of a match from match.getSquads(). Because grouping depends on
	 * squads, all groups and group users of the match are deleted as well and must be set again
	 * afterwards. Squad rows themselves are not deleted: squads sent with an id are updated, the
	 * rest are inserted.
	 */
	@Override
	@Transactional
	public void saveSquadAndSquadUser(LehuoMatch match){
		List<LehuoMatchSquad> listSquadAdd = new ArrayList<>();
		List<LehuoMatchSquad> listSquadEdit = new ArrayList<>();
		List<LehuoMatchSquadUser> listSquadUser = new ArrayList<>();
		List<LehuoMatchUser> listMatchUser = new ArrayList<>();
		String matchId = match.getId();
		lehuoMatchGroupUserService.deleteByMatchId(matchId);
		lehuoMatchGroupService.deleteByMatchId(matchId);
		// Only squad-joined match users are deleted; members who joined another way keep their row
		// and are reused by the lookup below.
		lehuoMatchUserService.deleteSquadJoinUserByMatchId(matchId);
		lehuoMatchSquadUserService.deleteByMatchId(matchId);
		Integer squadSeq = 1;
		for(LehuoMatchSquad squad : match.getSquads()){
			squad.setMatchId(matchId);
			// The sequence restarts at 1 on each save and follows the order of the list.
			squad.setSeq(squadSeq);
			squadSeq++;
			// A non-empty id marks an existing squad to update, and such a squad also gets a color
			// from getColorBySeq; a new squad keeps the color it was sent with.
			if(StringUtils.isNotEmpty(squad.getId())){
				squad.setColor(lehuoMatchSquadService.getColorBySeq(squadSeq));
				listSquadEdit.add(squad);
			}else{
				squad.setId(UUIDGenerator.generate());
				listSquadAdd.add(squad);
			}

			Integer userSeq = 1;
			// Unlike group saving, no entry is skipped for a blank user id here, so each one gets
			// a seq number and a lookup.
			for(LehuoMatchSquadUser user : squad.getUsers()){
				LambdaQueryWrapper<LehuoMatchUser> wrapperMatchUser = new LambdaQueryWrapper<>();
				wrapperMatchUser.eq(LehuoMatchUser::getUserId,user.getUserId());
				wrapperMatchUser.eq(LehuoMatchUser::getMatchId,matchId);
				List<LehuoMatchUser> listOldMatchUser = lehuoMatchUserService.list(wrapperMatchUser);
				LehuoMatchUser matchUser = new LehuoMatchUser();
				if(ObjectUtil.isEmpty(listOldMatchUser) || listOldMatchUser.size() == 0){
					matchUser.setId(UUIDGenerator.generate());
					matchUser.setMatchId(matchId);
					matchUser.setUserId(user.getUserId());
					matchUser.setStatus(LehuoConstant.MATCH_USER_STATUS_NORMAL);
					matchUser.setJoinType(LehuoConstant.MATCH_USER_JOIN_TYPE_SQUAD);
					listMatchUser.add(matchUser);
				}else{
					matchUser = listOldMatchUser.get(0);
				}

				// Same reset as for group users, so the batch insert creates new rows.
				user.setId(null);
				user.setCreateBy(null);
				user.setUpdateBy(null);
				user.setCreateTime(null);
				user.setUpdateTime(null);
				user.setMatchId(matchId);
				user.setSquadId(squad.getId());
				user.setSeq(userSeq);
				userSeq++;
				user.setMatchUserId(matchUser.getId());
				listSquadUser.add(user);
			}
		}

		// Squads are written before the match users and squad users that refer to them.
		if(ObjectUtil.isNotEmpty(listSquadAdd) && listSquadAdd.size() > 0){
			lehuoMatchSquadService.saveBatch(listSquadAdd);
		}

		if(ObjectUtil.isNotEmpty(listSquadEdit) && listSquadEdit.size() > 0){
			lehuoMatchSquadService.updateBatchById(listSquadEdit);
		}

		if(ObjectUtil.isNotEmpty(listMatchUser) && listMatchUser.size() > 0){
			lehuoMatchUserService.addBatchMatchUser(listMatchUser);
		}

		if(ObjectUtil.isNotEmpty(listSquadUser) && listSquadUser.size() > 0){
			lehuoMatchSquadUserService.saveBatch(listSquadUser);
		}
	}


	/**
	 * Loads by id and decorates; an unknown id yields null, because the overload below returns an
	 * empty argument untouched.
	 */
	@Override
	public LehuoMatch getMatch(String matchId){
		LehuoMatch lehuoMatch = getById(matchId);
		return getMatch(lehuoMatch);
	}

	/**
	 * Decorates a match in place with labels, related records, permission flags for the signed-in
	 * user, counts and step statuses, and returns the same object; null passes straight through.
	 * Each call runs several queries, among them squads, groups, pks, team members and two counts.
	 */
	@Override
	public LehuoMatch getMatch(LehuoMatch lehuoMatch){
		if(ObjectUtil.isNotEmpty(lehuoMatch)){
			if(lehuoMatch.getRule() != null){
				// Only two rule values get a name; any other rule leaves ruleName as it was.
				if(LehuoConstant.MATCH_RULE_20201.equals( lehuoMatch.getRule())){
					lehuoMatch.setRuleName("成绩和赢洞");
				}else if(LehuoConstant.MATCH_RULE_20202.equals( lehuoMatch.getRule())){
					lehuoMatch.setRuleName("最好成绩赢洞");
				}
			}

			LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			//当前赛事是否需要设置出发组
			if(LehuoConstant.MATCH_TYPE_201.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_202.equals(lehuoMatch.getType())
					|| LehuoConstant.MATCH_TYPE_203.equals(lehuoMatch.getType())
			)
			{
				// Types 201, 202 and 203 need squads and four players; every other type needs
				// neither.
				lehuoMatch.setNeedSetSquad(CommonConstant.YES);
				lehuoMatch.setMust4Player(1);
			}else{
				lehuoMatch.setNeedSetSquad(CommonConstant.NO);
				lehuoMatch.setMust4Player(0);
			}

			LehuoMatchType matchType = lehuoMatchTypeService.getByCode(lehuoMatch.getType());
			lehuoMatch.setMatchType(matchType);
			// The over and scored statuses show the same label; a status outside these five leaves
			// statusName unchanged.
			if(LehuoConstant.MATCH_STATUS_OVER.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已结束");
			}
			else if(LehuoConstant.MATCH_STATUS_GOING.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("进行中");
			}
			else if(LehuoConstant.MATCH_STATUS_REQUEST.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("未开始");
			}
			else if(LehuoConstant.MATCH_STATUS_CANCELED.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已取消");
			}
			else if(LehuoConstant.MATCH_STATUS_SCORED.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已结束");
			}
			if(StringUtils.isNotEmpty(lehuoMatch.getCourseId())){
				LehuoCourse course = lehuoCourseService.getById(lehuoMatch.getCourseId());
				lehuoMatch.setCourse(course);
			}
			List<LehuoMatchSquad> squads = lehuoMatchSquadService.listByMatchId(lehuoMatch.getId());
			// When squads are not needed, the squad step counts as done even with an empty list,
			// so the list is still set and the flag raised.
			if((ObjectUtil.isNotEmpty(squads) && squads.size() > 0) || !CommonConstant.YES.equals(lehuoMatch.getNeedSetSquad())){
				lehuoMatch.setSquads(squads);
				lehuoMatch.setAlreadySetSquadFlag(CommonConstant.YES);
			}

			List<LehuoMatchGroup> groups = lehuoMatchGroupService.listByMatchId(lehuoMatch.getId());
			if(ObjectUtil.isNotEmpty(groups) && groups.size() > 0){
				lehuoMatch.setGroups(groups);
				lehuoMatch.setAlreadySetGroupFlag(CommonConstant.YES);
			}

			List<LehuoMatchPk> pks = lehuoMatchPkService.listByMatchId(lehuoMatch.getId());
			if(ObjectUtil.isNotEmpty(pks) && pks.size() > 0){
				lehuoMatch.setPks(pks);
				lehuoMatch.setAlreadySetPkFlag(CommonConstant.YES);
			}

			if(StringUtils.isNotEmpty(lehuoMatch.getTeamId())){
				LehuoTeam team = lehuoTeamService.getById(lehuoMatch.getTeamId());
				if(ObjectUtil.isNotEmpty(team)){
					List<LehuoTeamUser> listTeamUser = lehuoTeamUserService.listTeamUserByTeamId(lehuoMatch.getTeamId());
					team.setMembers(listTeamUser);

					// teams holds at most the single team of a team match; if that team cannot be
					// loaded, teams stays unset.
					List<LehuoTeam> teams = new ArrayList<>();
					teams.add(team);
					lehuoMatch.setTeams(teams);
				}
			}

			/**
			 * 当前是否可操作
			 */
			Integer allowSetMember = 0;
			// Flags are 0 or 1 and start at 0; only the match creator, a manager of its team, or a
			// user whose work group is 99 can get any of them.
			Integer allowSetSquad = 0;
			Integer allowSetGroup = 0;
			Integer allowSetPk = 0;
			Integer allowSetMatchInfo = 0;
			Integer allowSetStatus = 0;
			Integer allowStartMatch = 0;

			Boolean isTeamManager = false;
			Boolean isMatchCreator = false;
			// lehuoMatch.getUserId() must be non-null, because equals is called on it.
			if(lehuoMatch.getUserId().equals(loginUser.getId())){
				isMatchCreator = true;
			}
			if(StringUtils.isNotEmpty(lehuoMatch.getTeamId())){
				isTeamManager = lehuoTeamService.checkIsManager(lehuoMatch.getTeamId(),loginUser.getId());
			}

			//如果是超级用户 权限可以同队长一致
			if("99".equals(loginUser.getWorkGroup())){
				isMatchCreator = true;
				isTeamManager = true;
			}

			if(isMatchCreator ||isTeamManager){
				// Setting squads, groups and pks needs the not-started value; match info and
				// status may also change at the going value; starting also needs at least one
				// group.
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus())){
					allowSetSquad = 1;
					allowSetGroup = 1;
					allowSetPk = 1;
				}
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus()) ||
						LehuoConstant.MATCH_GROUP_STATUS_GOING.equals(lehuoMatch.getStatus())){
					allowSetMatchInfo = 1;
					allowSetStatus = 1;
				}
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus()) && ObjectUtil.isNotEmpty(lehuoMatch.getGroups()) && lehuoMatch.getGroups().size() > 0){
					allowStartMatch = 1;
				}
				//赛事人员只有在未开始时才能设置
				if(LehuoConstant.MATCH_STATUS_REQUEST.equals(lehuoMatch.getStatus())){
					// Members can only be changed at the request status; this flag takes
					// CommonConstant.YES while the others take 1.
					allowSetMember = CommonConstant.YES;
				}
			}
			lehuoMatch.setAllowSetMember(allowSetMember);
			lehuoMatch.setAllowSetSquad(allowSetSquad);
			lehuoMatch.setAllowSetGroup(allowSetGroup);
			lehuoMatch.setAllowSetPk(allowSetPk);
			lehuoMatch.setAllowSetMatchInfo(allowSetMatchInfo);
			lehuoMatch.setAllowSetStatus(allowSetStatus);
			lehuoMatch.setAllowStartMatch(allowStartMatch);


			/**
			 * 当前登录用户是否已是赛事人员
			 */
			Boolean loginUserIsJoinMatch = checkJoinMatch(lehuoMatch.getId(),loginUser.getId());
			if(loginUserIsJoinMatch){
				lehuoMatch.setLoginUserInMatch(CommonConstant.YES);
			}else{
				lehuoMatch.setLoginUserInMatch(CommonConstant.NO);
			}
			// Joining is offered only to a user outside a public match that is still at request
			// status; the invite flag below uses the same visibility and status test but ignores
			// membership.
			lehuoMatch.setAllowJoinMatch(CommonConstant.NO);
			//公开赛事未开始且当前用户不是赛事人员时，允许参与赛事
			if(!loginUserIsJoinMatch
					&& LehuoConstant.MATCH_WHOIS_PUBLIC.equals(lehuoMatch.getWhois())
					&& LehuoConstant.MATCH_STATUS_REQUEST.equals(lehuoMatch.getStatus())){
				lehuoMatch.setAllowJoinMatch(CommonConstant.YES);
			}
			//是否允许邀请赛事成员
			lehuoMatch.setAllowInvite(CommonConstant.NO);
			if(LehuoConstant.MATCH_WHOIS_PUBLIC.equals(lehuoMatch.getWhois())
					&& LehuoConstant.MATCH_STATUS_REQUEST.equals(lehuoMatch.getStatus())){
				lehuoMatch.setAllowInvite(CommonConstant.YES);
			}

			/**
			 * 赛事人员count
			 */
			LambdaQueryWrapper<LehuoMatchUser> wrapperUser = new LambdaQueryWrapper<>();
			// Counts every match user row of the match, whatever its join type.
			wrapperUser.eq(LehuoMatchUser::getMatchId,lehuoMatch.getId());
			Integer userCount = Convert.toInt(lehuoMatchUserService.count(wrapperUser));
			lehuoMatch.setUserCount(userCount);

			/**
			 * 赛事围观人员 count
			 */
			Integer viewerCount = lehuoMatchViewerService.getViewerCount(lehuoMatch.getId());
			lehuoMatch.setViewerCount(viewerCount);

			/**
			 * 赛事各流程状态
			 */
			if(ObjectUtil.isNotEmpty(lehuoMatch.getTeams()) && lehuoMatch.getTeams().size() > 0){
				// Step statuses form a chain of default, process and finish: a step turns to
				// process once the step before it is finished, and to finish once its own data
				// exists. Example: a type 201 team match with no squads yet gives member finish,
				// squad process, group default, pk default and start default.
				lehuoMatch.setSetMemberStatus("finish");
			}else{
				lehuoMatch.setSetMemberStatus("default");
			}

			if(ObjectUtil.isNotEmpty(lehuoMatch.getSquads()) && lehuoMatch.getSquads().size() > 0){
				lehuoMatch.setSetSquadStatus("finish");
			}else if(StringUtils.isNotEmpty(lehuoMatch.getSetMemberStatus()) && lehuoMatch.getSetMemberStatus().equals("finish")){
				lehuoMatch.setSetSquadStatus("process");
			}else{
				lehuoMatch.setSetSquadStatus("default");
			}

			// For types that need no squads, grouping goes to process right away, whatever the
			// member step shows.
			if(ObjectUtil.isNotEmpty(lehuoMatch.getGroups()) && lehuoMatch.getGroups().size() > 0){
				lehuoMatch.setSetGroupStatus("finish");
			}else if((StringUtils.isNotEmpty(lehuoMatch.getSetSquadStatus()) && lehuoMatch.getSetSquadStatus().equals("finish"))
					|| !CommonConstant.YES.equals(lehuoMatch.getNeedSetSquad())
			){
				lehuoMatch.setSetGroupStatus("process");
			}else{
				lehuoMatch.setSetGroupStatus("default");
			}

			if(ObjectUtil.isNotEmpty(lehuoMatch.getPks()) && lehuoMatch.getPks().size() > 0){
				lehuoMatch.setSetPkStatus("finish");
			}else if(StringUtils.isNotEmpty(lehuoMatch.getSetGroupStatus()) && lehuoMatch.getSetGroupStatus().equals("finish")){
				lehuoMatch.setSetPkStatus("process");
			}else{
				lehuoMatch.setSetPkStatus("default");
			}

			// The start step is finish for the over and scored statuses; otherwise it opens once
			// groups exist.
			if(LehuoConstant.MATCH_STATUS_OVER.equals(lehuoMatch.getStatus())
					|| LehuoConstant.MATCH_STATUS_SCORED.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStartMatchStatus("finish");
			}else if(StringUtils.isNotEmpty(lehuoMatch.getSetGroupStatus()) && lehuoMatch.getSetGroupStatus().equals("finish")){
				lehuoMatch.setStartMatchStatus("process");
			}else{
				lehuoMatch.setStartMatchStatus("default");
			}
		}
		return lehuoMatch;
	}

	/**
	 * 检查当前人员是否是赛事人员
	 * @param matchId
	 * @param userId
	 * @return
	 */
	@Override
	public Boolean checkJoinMatch(String matchId,String userId) {
		// Returns true when at least one match user row links this user to the match; duplicate
		// rows still give true.
		LambdaQueryWrapper<LehuoMatchUser> wrapperUser2 = new LambdaQueryWrapper<>();
		wrapperUser2.eq(LehuoMatchUser::getMatchId,matchId);
		wrapperUser2.eq(LehuoMatchUser::getUserId,userId);
		Integer userCount = Convert.toInt(lehuoMatchUserService.count(wrapperUser2));
		if(userCount > 0){
			return true;
		}
		return false;
	}

	/**
	 * 检查当前人员是否已经分组
	 * @param matchId
	 * @param userId
	 * @return
	 */
	@Override
	public Boolean checkUserInGroup(String matchId,String userId) {
		// Same count test run against the group user table, so it is true once the user sits in
		// any group of the match.
		LambdaQueryWrapper<LehuoMatchGroupUser> wrapperUser2 = new LambdaQueryWrapper<>();
		wrapperUser2.eq(LehuoMatchGroupUser::getMatchId,matchId);
		wrapperUser2.eq(LehuoMatchGroupUser::getUserId,userId);
		Integer userCount = Convert.toInt(lehuoMatchGroupUserService.count(wrapperUser2));
		if(userCount > 0){
			return true;
		}
		return false;
	}

	/**
	 * 列表中获得赛事信息
	 * @param lehuoMatch
	 * @return
	 */
	@Override
	public LehuoMatch getMatchForList(LehuoMatch lehuoMatch){
		// Lighter decoration for list pages: it loads no squads, groups, pks or team, so
		// allowStartMatch only becomes 1 if the caller already set groups on the match. It has no
		// work group 99 override and never grants allowSetMember.
		if(ObjectUtil.isNotEmpty(lehuoMatch)){
			LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			LehuoMatchType matchType = lehuoMatchTypeService.getByCode(lehuoMatch.getType());
			lehuoMatch.setMatchType(matchType);
			if(LehuoConstant.MATCH_STATUS_OVER.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已结束");
			}
			else if(LehuoConstant.MATCH_STATUS_GOING.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("进行中");
			}
			else if(LehuoConstant.MATCH_STATUS_REQUEST.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("未开始");
			}
			else if(LehuoConstant.MATCH_STATUS_CANCELED.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已取消");
			}
			else if(LehuoConstant.MATCH_STATUS_PLAN.equals(lehuoMatch.getStatus())){
				// Unlike getMatch, the plan status gets a label here.
				lehuoMatch.setStatusName("计划中");
			}
			else if(LehuoConstant.MATCH_STATUS_SCORED.equals(lehuoMatch.getStatus())){
				lehuoMatch.setStatusName("已结束");
			}
			// A match with the score flag set shows no status label at all, overriding the one
			// just chosen.
			if(CommonConstant.YES.equals(lehuoMatch.getScoreFlag())){
				lehuoMatch.setStatusName("");
			}
			if(StringUtils.isNotEmpty(lehuoMatch.getCourseId())){
				LehuoCourse course = lehuoCourseService.getById(lehuoMatch.getCourseId());
				lehuoMatch.setCourse(course);
			}

			/**
			 * 当前是否可操作
			 */
			Integer allowSetMember = 0;
			Integer allowSetSquad = 0;
			Integer allowSetGroup = 0;
			Integer allowSetPk = 0;
			Integer allowSetMatchInfo = 0;
			Integer allowSetStatus = 0;
			Integer allowStartMatch = 0;

			Boolean isTeamManager = false;
			Boolean isMatchCreater = false;
			if(lehuoMatch.getUserId().equals(loginUser.getId())){
				isMatchCreater = true;
			}
			if(StringUtils.isNotEmpty(lehuoMatch.getTeamId())){
				isTeamManager = lehuoTeamService.checkIsManager(lehuoMatch.getTeamId(),loginUser.getId());
			}

			if(isMatchCreater ||isTeamManager){
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus())){
					allowSetSquad = 1;
					allowSetGroup = 1;
					allowSetPk = 1;
				}
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus()) ||
						LehuoConstant.MATCH_GROUP_STATUS_GOING.equals(lehuoMatch.getStatus())){
					allowSetMatchInfo = 1;
					allowSetStatus = 1;
				}
				if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(lehuoMatch.getStatus()) && ObjectUtil.isNotEmpty(lehuoMatch.getGroups()) && lehuoMatch.getGroups().size() > 0){
					allowStartMatch = 1;
				}
			}
			lehuoMatch.setAllowSetMember(allowSetMember);
			lehuoMatch.setAllowSetSquad(allowSetSquad);
			lehuoMatch.setAllowSetGroup(allowSetGroup);
			lehuoMatch.setAllowSetPk(allowSetPk);
			lehuoMatch.setAllowSetMatchInfo(allowSetMatchInfo);
			lehuoMatch.setAllowSetStatus(allowSetStatus);
			lehuoMatch.setAllowStartMatch(allowStartMatch);


			/**
			 * 赛事人员count
			 */
			LambdaQueryWrapper<LehuoMatchUser> wrapperUser = new LambdaQueryWrapper<>();
			wrapperUser.eq(LehuoMatchUser::getMatchId,lehuoMatch.getId());
			Integer userCount = Convert.toInt(lehuoMatchUserService.count(wrapperUser));
			lehuoMatch.setUserCount(userCount);

			/**
			 * 赛事围观人员 count
			 */
			Integer viewerCount = lehuoMatchViewerService.getViewerCount(lehuoMatch.getId());
			lehuoMatch.setViewerCount(viewerCount);
		}

		return lehuoMatch;
	}

	/**
	 * 设置赛事状态
	 * @param matchId
	 * @param toStatus
	 * @return
	 */
	@Override
	@Transactional
	public String setStatus(String matchId,Integer toStatus){
		// Moves a match to toStatus with a check for each target. Starting needs groups; ending
		// needs every group started and every game that is not cancelled or timed out fully
		// scored; cancelling has no check. Any message other than success is returned before
		// anything is written. The match must exist, since the entity is used without a null
		// check.
		LehuoMatch  matchEntity = this.getById(matchId);
		matchEntity.setStatus(toStatus);

		String err = "";
		//开赛
		if(LehuoConstant.MATCH_STATUS_GOING.equals(toStatus)){
			// Starting also stamps the begin time with the current time.
			List<LehuoMatchGroup> groups = lehuoMatchGroupService.listByMatchId(matchId);
			if(ObjectUtil.isEmpty(groups) || groups.size() == 0){
				err = "请先设置分组";
				return err;
			}else{
				matchEntity.setBeginTime(DateUtil.date());
			}
		}

		//结束赛事
		if(LehuoConstant.MATCH_STATUS_OVER.equals(toStatus)){
			List<LehuoMatchGroup> listGroup = lehuoMatchGroupService.listByMatchId(matchId);
			if(ObjectUtil.isNotEmpty(listGroup) && listGroup.size() > 0){
				for(LehuoMatchGroup group : listGroup){
					// A single group still at not-started blocks ending the match.
					if(LehuoConstant.MATCH_GROUP_STATUS_NOTSTART.equals(group.getStatus())){
						err = "有分组未开球，不能结束";
						return err;
					}
				}
			}
			//检查比赛是否都已完场（计算分数）
			List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
			if(ObjectUtil.isNotEmpty(listGame) && listGame.size() > 0){
				for(LehuoGame lehuoGame : listGame){
					if(!LehuoConstant.GAME_STATUS_CANCELED.equals(lehuoGame.getStatus())){
						if(!LehuoConstant.GAME_STATUS_TIMEOUT.equals(lehuoGame.getStatus())){
							// checkScore18 runs for each game that is neither cancelled nor timed
							// out; the first failure returns an error before any write.
							if(!lehuoGameService.checkScore18(lehuoGame.getId())){
								err = "有球局未完成记分";
								return err;
							}
						}
					}
				}
			}
			matchEntity.setEndTime(DateUtil.date());
			//将未结束的球局结束
			for(LehuoGame lehuoGame : listGame){
				if(LehuoConstant.GAME_STATUS_GOING.equals(lehuoGame.getStatus())){
					lehuoGameService.setStatus(lehuoGame.getId(),LehuoConstant.GAME_STATUS_OVER);
				}
			}

			//结算赛事成绩
			lehuoTeamMonthlyMatchScoreService.generateMatchScore(matchEntity);


			// generateMatchScore above has already received the entity carrying the over status
			// and end time, not yet saved; the stored status then becomes scored rather than over,
			// so a finished match ends at scored.
			matchEntity.setStatus(LehuoConstant.MATCH_STATUS_SCORED);
		}

		//取消赛事
		if(LehuoConstant.MATCH_STATUS_CANCELED.equals(toStatus)){
			// Cancelling touches every group and game of the match, whatever their current status.
			List<LehuoMatchGroup> listMatchGroup = lehuoMatchGroupService.listByMatchId(matchId);
			for(LehuoMatchGroup group : listMatchGroup){
				lehuoMatchGroupService.setStatus(group.getId(),LehuoConstant.MATCH_GROUP_STATUS_CANCEL);
			}

			//取消球局
			List<LehuoGame> listGame = lehuoGameService.listByMatchId_gameAll(matchId);
			for(LehuoGame lehuoGame :  listGame){
				lehuoGameService.setStatus(lehuoGame.getId(),LehuoConstant.GAME_STATUS_CANCELED);
			}
		}
		// Every branch that gets this far ends in this single update; any other target status just
		// stores the new value.
		this.updateById(matchEntity);
		return "success";
	}

	/**
	 * 认领成绩
	 * @param matchId
	 * @param tempUserId
	 * @return
	 */
	@Override
	@Transactional
	public String claimScore(String matchId, String tempUserId){
		// Moves every record of a placeholder user in one match to the signed-in user: the match
		// user, group user and squad user rows of the match, then the rows of all its games. It
		// refuses when the caller is already a member of the match, or when tempUserId belongs to
		// a real system account.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		//判断当前人员是否已经是赛事人员
		LambdaQueryWrapper<LehuoMatchUser> wrapperMatchUser = new LambdaQueryWrapper<>();
		wrapperMatchUser.eq(LehuoMatchUser::getMatchId,matchId);
		wrapperMatchUser.eq(LehuoMatchUser::getUserId,loginUser.getId());
		Integer existCount = Convert.toInt(lehuoMatchUserService.count(wrapperMatchUser));
		// This check keeps one account from ending up with two match user rows after the rewrite.
		if(existCount > 0 ){
			return "您已在赛事中，不可认领";
		}
		//只可认领临时人员（无账号）的成绩
		if(ObjectUtil.isNotEmpty(sysBaseAPI.getUserById(tempUserId))){
			// Only ids that getUserById cannot resolve count as placeholders.
			return "该人员不是临时人员，不可认领";
		}

		//lehuo_match_user
		LambdaUpdateWrapper<LehuoMatchUser> updateMatchUser = new LambdaUpdateWrapper<>();
		// Each update replaces the user id only where it equals tempUserId, scoped to this match;
		// rows of other users stay as they are.
		updateMatchUser.set(LehuoMatchUser::getUserId,loginUser.getId());
		updateMatchUser.eq(LehuoMatchUser::getUserId,tempUserId);
		updateMatchUser.eq(LehuoMatchUser::getMatchId,matchId);
		lehuoMatchUserService.update(updateMatchUser);
		//lehuo_match_group_user
		LambdaUpdateWrapper<LehuoMatchGroupUser> updateMatchGroupUser = new LambdaUpdateWrapper<>();
		updateMatchGroupUser.set(LehuoMatchGroupUser::getUserId,loginUser.getId());
		updateMatchGroupUser.eq(LehuoMatchGroupUser::getUserId,tempUserId);
		updateMatchGroupUser.eq(LehuoMatchGroupUser::getMatchId,matchId);
		lehuoMatchGroupUserService.update(updateMatchGroupUser);
		//lehuo_match_squad_user
		LambdaUpdateWrapper<LehuoMatchSquadUser> updateMatchSquadUser = new LambdaUpdateWrapper<>();
		updateMatchSquadUser.set(LehuoMatchSquadUser::getUserId,loginUser.getId());
		updateMatchSquadUser.eq(LehuoMatchSquadUser::getUserId,tempUserId);
		updateMatchSquadUser.eq(LehuoMatchSquadUser::getMatchId,matchId);
		lehuoMatchSquadUserService.update(updateMatchSquadUser);

		//取得所有比赛id
		List<LehuoGame> listMatchGameAll = lehuoGameService.listByMatchId_gameAll(matchId);
		// With no games, only the three match-level tables change.
		if(ObjectUtil.isNotEmpty(listMatchGameAll) && listMatchGameAll.size() > 0){
			// Game tables are scoped by game id, so only games of this match are rewritten,
			// through one IN list that covers all of them.
			List<String> listGameIdAll = listMatchGameAll.stream().map(LehuoGame::getId).collect(Collectors.toList());
			//球局人员
			LambdaUpdateWrapper<LehuoGameUser> updateGameUser = new LambdaUpdateWrapper<>();
			updateGameUser.set(LehuoGameUser::getUserId,loginUser.getId());
			updateGameUser.eq(LehuoGameUser::getUserId,tempUserId);
			updateGameUser.in(LehuoGameUser::getGameId,listGameIdAll);
			lehuoGameUserService.update(updateGameUser);
			//pk
			LambdaUpdateWrapper<LehuoGamePk> updateGamePk = new LambdaUpdateWrapper<>();
			// A pk row has four player columns and the placeholder may sit in any of them, so each
			// column needs its own update; a column not holding tempUserId is left as it is.
			updateGamePk.set(LehuoGamePk::getUser1Id,loginUser.getId());
			updateGamePk.eq(LehuoGamePk::getUser1Id,tempUserId);
			updateGamePk.in(LehuoGamePk::getGameId,listGameIdAll);
			lehuoGamePkService.update(updateGamePk);

			LambdaUpdateWrapper<LehuoGamePk> updateGamePk2 = new LambdaUpdateWrapper<>();
			updateGamePk2.set(LehuoGamePk::getUser2Id,loginUser.getId());
			updateGamePk2.eq(LehuoGamePk::getUser2Id,tempUserId);
			updateGamePk2.in(LehuoGamePk::getGameId,listGameIdAll);
			lehuoGamePkService.update(updateGamePk2);

			LambdaUpdateWrapper<LehuoGamePk> updateGamePk3 = new LambdaUpdateWrapper<>();
			updateGamePk3.set(LehuoGamePk::getUser3Id,loginUser.getId());
			updateGamePk3.eq(LehuoGamePk::getUser3Id,tempUserId);
			updateGamePk3.in(LehuoGamePk::getGameId,listGameIdAll);
			lehuoGamePkService.update(updateGamePk3);

			LambdaUpdateWrapper<LehuoGamePk> updateGamePk4 = new LambdaUpdateWrapper<>();
			updateGamePk4.set(LehuoGamePk::getUser4Id,loginUser.getId());
			updateGamePk4.eq(LehuoGamePk::getUser4Id,tempUserId);
			updateGamePk4.in(LehuoGamePk::getGameId,listGameIdAll);
			lehuoGamePkService.update(updateGamePk4);
			//8421
			LambdaUpdateWrapper<LehuoGamePk8421> updateGamePk8421 = new LambdaUpdateWrapper<>();
			updateGamePk8421.set(LehuoGamePk8421::getUserId,loginUser.getId());
			updateGamePk8421.eq(LehuoGamePk8421::getUserId,tempUserId);
			updateGamePk8421.in(LehuoGamePk8421::getGameId,listGameIdAll);
			lehuoGamePk8421Service.update(updateGamePk8421);
			//pk give
			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkGiveScore = new LambdaUpdateWrapper<>();
			// Give-score rows hold three giving and three taking user columns, and each one is
			// rewritten separately in the same way.
			updateGamePkGiveScore.set(LehuoGamePkGiveScore::getGiveUser1,loginUser.getId());
			updateGamePkGiveScore.eq(LehuoGamePkGiveScore::getGiveUser1,tempUserId);
			updateGamePkGiveScore.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkGiveScore);

			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkGiveScore2 = new LambdaUpdateWrapper<>();
			updateGamePkGiveScore2.set(LehuoGamePkGiveScore::getGiveUser2,loginUser.getId());
			updateGamePkGiveScore2.eq(LehuoGamePkGiveScore::getGiveUser2,tempUserId);
			updateGamePkGiveScore2.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkGiveScore2);

			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkGiveScore3 = new LambdaUpdateWrapper<>();
			updateGamePkGiveScore3.set(LehuoGamePkGiveScore::getGiveUser3,loginUser.getId());
			updateGamePkGiveScore3.eq(LehuoGamePkGiveScore::getGiveUser3,tempUserId);
			updateGamePkGiveScore3.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkGiveScore3);
			//pk take
			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkTakeScore1 = new LambdaUpdateWrapper<>();
			updateGamePkTakeScore1.set(LehuoGamePkGiveScore::getTakeUser1,loginUser.getId());
			updateGamePkTakeScore1.eq(LehuoGamePkGiveScore::getTakeUser1,tempUserId);
			updateGamePkTakeScore1.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkTakeScore1);

			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkTakeScore2 = new LambdaUpdateWrapper<>();
			updateGamePkTakeScore2.set(LehuoGamePkGiveScore::getTakeUser2,loginUser.getId());
			updateGamePkTakeScore2.eq(LehuoGamePkGiveScore::getTakeUser2,tempUserId);
			updateGamePkTakeScore2.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkTakeScore2);

			LambdaUpdateWrapper<LehuoGamePkGiveScore> updateGamePkTakeScore3 = new LambdaUpdateWrapper<>();
			updateGamePkTakeScore3.set(LehuoGamePkGiveScore::getTakeUser3,loginUser.getId());
			updateGamePkTakeScore3.eq(LehuoGamePkGiveScore::getTakeUser3,tempUserId);
			updateGamePkTakeScore3.in(LehuoGamePkGiveScore::getGameId,listGameIdAll);
			lehuoGamePkGiveScoreService.update(updateGamePkTakeScore3);

			//pk give stroke
			LambdaUpdateWrapper<LehuoGamePkGiveStroke> updateGamePkGiveStroke = new LambdaUpdateWrapper<>();
			updateGamePkGiveStroke.set(LehuoGamePkGiveStroke::getUserId,loginUser.getId());
			updateGamePkGiveStroke.eq(LehuoGamePkGiveStroke::getUserId,tempUserId);
			updateGamePkGiveStroke.in(LehuoGamePkGiveStroke::getGameId,listGameIdAll);
			lehuoGamePkGiveStrokeService.update(updateGamePkGiveStroke);

			//score
			LambdaUpdateWrapper<LehuoGameScore> updateGameScore = new LambdaUpdateWrapper<>();
			// Scores are moved last; the transaction covers all these updates, so a runtime
			// exception in any of them rolls back the whole claim.
			updateGameScore.set(LehuoGameScore::getUserId,loginUser.getId());
			updateGameScore.eq(LehuoGameScore::getUserId,tempUserId);
			updateGameScore.in(LehuoGameScore::getGameId,listGameIdAll);
			lehuoGameScoreService.update(updateGameScore);
		}


		return "success";
	}

	/**
	 * 计划赛事转为正式赛事
	 * @param match
	 */
	@Override
	@Transactional
	public void planToMatch(LehuoMatch match){
		//修改赛事状态
		match.setStatus(LehuoConstant.MATCH_STATUS_REQUEST);

		// Turns a planned match into a normal one by setting the request status and updating the
		// passed entity by id; other fields on that entity are written as well, following
		// updateById's rules.
		this.updateById(match);
	}

	/**
	 * 设置赛事规则
	 * @param matchId
	 * @param rule
	 * @return
	 */
	@Override
	@Transactional
	public String setRule(String matchId,Integer rule){
		// Stores any rule value without checking it, though getMatch names only two of them;
		// always returns success once the update has run.
		LehuoMatch  matchEntity = this.getById(matchId);
		matchEntity.setRule(rule);

		this.updateById(matchEntity);
		return "success";
	}

	/**
	 * 获得12个随机洞
	 * @param matchId 赛事Id
	 * @return
	 */
	@Override
	public List<LehuoMatchPeoriaHole> listPeoriaHole(String matchId){
		// Returns the match's stored random holes, or on the first call picks and saves a new set,
		// so later calls read the same set from the database.
		LambdaQueryWrapper<LehuoMatchPeoriaHole> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoMatchPeoriaHole::getMatchId,matchId);
		List<LehuoMatchPeoriaHole> listExist = lehuoMatchPeoriaHoleService.list(wrapper);
		// Any existing rows win, so the selection is made only once per match.
		if(ObjectUtil.isNotEmpty(listExist) && listExist.size() > 0){
			return listExist;
		}

		// Asks RandomUtil.newRandomList for 12 entries drawn from hole numbers 1 to 18, each saved
		// as one row with this match id.
		List<Integer> listHoleSeq = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9 ,10,11,12,13,14,15,16,17,18);
		List<Integer> subList = RandomUtil.newRandomList(listHoleSeq, 12);
		List<LehuoMatchPeoriaHole> list = new ArrayList<>();
		for(Integer i = 0 ;i <subList.size(); i ++){
			LehuoMatchPeoriaHole peoriaHole = new LehuoMatchPeoriaHole();
			peoriaHole.setMatchId(matchId);
			int random = subList.get(i);
			peoriaHole.setHoleSeq(random);
			list.add(peoriaHole);
		}
		// The list returned is the one just saved, in the order the helper produced it.
		lehuoMatchPeoriaHoleService.saveBatch(list);
		return list;
	}

	/**
	 * 获得我全部赛事列表
	 * @return
	 */
	@Override
	public List<LehuoMatch> listMyMatch(Integer top) {
		// Lists the matches the signed-in user belongs to, newest begin time first and optionally
		// cut to top; returns null, not an empty list, when the user is in no match.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		LambdaQueryWrapper<LehuoMatchUser> wrapperUser = new LambdaQueryWrapper<>();
		wrapperUser.eq(LehuoMatchUser::getUserId,loginUser.getId());
		List<LehuoMatchUser> listMatchUser = lehuoMatchUserService.list(wrapperUser);
		if(ObjectUtil.isEmpty(listMatchUser) || listMatchUser.size() == 0){
			return null;
		}
		List<String> listMatchId = listMatchUser.stream().map(LehuoMatchUser :: getMatchId).collect(Collectors.toList());

		LambdaQueryWrapper<LehuoMatch> wrapperMatch = new LambdaQueryWrapper<>();
		// The id list may hold one match id several times; IN ignores the repeats.
		wrapperMatch.in(LehuoMatch:: getId,listMatchId);
		//获取前几条数据
		if(top != null){
			// last appends raw SQL at the very end, after ORDER BY, whatever the call order, so
			// top 5 gives limit 0,5 on the sorted rows.
			wrapperMatch.last(" limit 0," + top);
		}
		wrapperMatch.orderByDesc(LehuoMatch::getBeginTime);
		return this.list(wrapperMatch);
	}

	/**
	 * Runs the same membership lookup as listMyMatch, then keeps matches that begin on the
	 * server's current day and are at request, going, over or scored status, leaving out plan and
	 * cancelled ones; returns null when the user is in no match.
	 */
	@Override
	public List<LehuoMatch> listMyTodayMatch() {
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		LambdaQueryWrapper<LehuoMatchUser> wrapperUser = new LambdaQueryWrapper<>();
		wrapperUser.eq(LehuoMatchUser::getUserId,loginUser.getId());
		List<LehuoMatchUser> listMatchUser = lehuoMatchUserService.list(wrapperUser);
		if(ObjectUtil.isEmpty(listMatchUser) || listMatchUser.size() == 0){
			return null;
		}
		List<String> listMatchId = listMatchUser.stream().map(LehuoMatchUser :: getMatchId).collect(Collectors.toList());

		LambdaQueryWrapper<LehuoMatch> wrapper = new LambdaQueryWrapper<>();
		//今天的match
		String today = DateUtil.format(DateUtil.date(),"yyyy-MM-dd");
		// The bounds are strings running from 00:00:00 to 23:59:59 of the server's current date,
		// compared by the database against the begin time.
		wrapper.ge(LehuoMatch::getBeginTime,today + " 00:00:00");
		wrapper.le(LehuoMatch::getBeginTime,today + " 23:59:59");
		wrapper.in(LehuoMatch:: getId,listMatchId);
		//未开始 进行中 已结束 已计分
		List<Integer> listStatus = new ArrayList<>();
		listStatus.add(LehuoConstant.MATCH_STATUS_REQUEST);
		listStatus.add(LehuoConstant.MATCH_STATUS_GOING);
		listStatus.add(LehuoConstant.MATCH_STATUS_OVER);
		listStatus.add(LehuoConstant.MATCH_STATUS_SCORED);
		wrapper.in(LehuoMatch::getStatus,listStatus);

		return this.list(wrapper);
	}
}
