/*
 * Serves chat-user data by passing each call to a MyBatis-Plus mapper. The two paged lookups run a
 * custom mapper query with the caller's page and put the result list back onto that same page.
 * Deleting a user is a soft delete: it sets a flag rather than removing rows. The other lookups
 * return the sessions sent to one receiver, or a single contact's member view by id.
 */
package org.jeecg.modules.eoa.im.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.mapper.EoaChatGroupMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatOnMessageMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatSessionMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatUserMapper;
import org.jeecg.modules.eoa.im.service.IEoaChatUserService;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 用户聊天信息表 服务实现类
 * </p>
 */
@Service("eoaChatUserServiceImpl")
public class EoaChatUserServiceImpl extends
		ServiceImpl<EoaChatUserMapper, EoaChatUser> implements
        IEoaChatUserService {

	@Autowired
	private EoaChatUserMapper eoaChatUserMapper;
	@Autowired
	private EoaChatGroupMapper groupMapper;
	@Autowired
	private EoaChatOnMessageMapper eoaChatRealTimeMapper;
    @Autowired
    private EoaChatSessionMapper eoaChatSessionMapper;

	@Override
	public IPage<EoaChatUser> recommendedFriends(Page<EoaChatUser> page, List<String> filterUserId) {
		// The same page object goes into the mapper query and then receives its records, so the
		// caller gets back the page it supplied, now filled.
		return page.setRecords(eoaChatUserMapper.recommendedFriends(page, filterUserId));
	}

	@Override
	public IPage<EoaChatUser> findLookFor(Page<EoaChatUser> page, Map<String,Object> paramMap) {
		return page.setRecords(eoaChatUserMapper.findLookFor(page, paramMap));
	}

	@Override
	public boolean delChatUser(String userId) {
		// Matches every chat-user row with this account id, not one row by primary key.
		LambdaQueryWrapper<EoaChatUser> queryWrapper = new LambdaQueryWrapper<EoaChatUser>();
		queryWrapper.eq(EoaChatUser::getAccountId, userId);
		// Only delFlag is set on this entity, so with MyBatis-Plus's default null-skipping update
		// only that column changes.
		EoaChatUser user = new EoaChatUser();
		user.setDelFlag(CommonConstant.DEL_FLAG_1);
		eoaChatUserMapper.update(user, queryWrapper);
		// Returns true whatever the update count, so an id with no matching rows still reports
		// success.
		return true;
	}

	@Override
	public List<EoaChatSession> noticeOnline(String MsgTo, String MsgType) {
		LambdaQueryWrapper<EoaChatSession> queryWrapper = new LambdaQueryWrapper<EoaChatSession>();
		// Filters on the receiver alone and returns every matching session, or an empty list when
		// none match.
		queryWrapper.eq(EoaChatSession::getMsgTo, MsgTo);
		return eoaChatSessionMapper.selectList(queryWrapper);
	}
	//通过ID获取联系人信息
	@Override
	public ChatMemberVo selectUserById(String MsgTo) {
		return eoaChatUserMapper.selectUserById(MsgTo);
	}

}
