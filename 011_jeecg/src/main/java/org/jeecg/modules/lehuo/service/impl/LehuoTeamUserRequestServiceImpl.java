/*
 * Applies a decision on a team join request. When the request is agreed, the requester is added as
 * a normal-status member named by their system nickname and the request is saved. When it is
 * rejected, only the request is saved.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamUserRequest;
import org.jeecg.modules.lehuo.mapper.LehuoTeamUserRequestMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserRequestService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoTeamUserRequestServiceImpl extends ServiceImpl<LehuoTeamUserRequestMapper, LehuoTeamUserRequest> implements ILehuoTeamUserRequestService {

	@Autowired
	ISysBaseAPI sysBaseAPI;

	@Autowired
	ILehuoTeamUserService teamUserService;

	/**
	 * Transactional, so the new membership and the request update commit together. Any status
	 * other than agreed or rejected changes nothing. Because add returns an existing active
	 * membership, agreeing twice creates no second row.
	 */
	@Override
	@Transactional
	public void processRequest(LehuoTeamUserRequest request) {
		if(request.getStatus() == LehuoConstant.TEAM_USER_REQUEST_STATUS_AGREED){
			LehuoTeamUser teamUser = new LehuoTeamUser();
			teamUser.setUserId(request.getUserId());
			teamUser.setTeamId(request.getTeamId());
			teamUser.setStatus(LehuoConstant.TEAM_USER_STATUS_NORMAL);
			LoginUser user = sysBaseAPI.getUserById(request.getUserId());
			teamUser.setRemarkName(user.getNickname());
			teamUserService.add(teamUser);

			this.updateById(request);
		}
		else if(request.getStatus() == LehuoConstant.TEAM_USER_REQUEST_STATUS_REJECTED){
			this.updateById(request);
		}
	}
}
