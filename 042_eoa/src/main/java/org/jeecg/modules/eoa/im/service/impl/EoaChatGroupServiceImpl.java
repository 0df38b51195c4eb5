/*
 * Serves group queries by delegating to EoaChatGroupMapper. For the user's group list, it also
 * fills in each group's member count by counting EoaChatUserGroup rows that share the group id.
 * Spring injects both mappers as fields.
 */
package org.jeecg.modules.eoa.im.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.mapper.EoaChatGroupMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatUserGroupMapper;
import org.jeecg.modules.eoa.im.service.IEoaChatGroupService;
import org.jeecg.modules.eoa.im.vo.ChatUserGroupVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name, so lookups by name must use this exact string.
 */
@Service("eoaChatGroupServiceImpl")
public class EoaChatGroupServiceImpl extends ServiceImpl<EoaChatGroupMapper, EoaChatGroup>
        implements IEoaChatGroupService {
    @Autowired
    private EoaChatGroupMapper groupMapper;

    @Autowired
    private EoaChatUserGroupMapper userGroupMapper;

    @Override
    public List<EoaChatGroup> getGroupOwner(String userId) {
        return groupMapper.getGroupOwner(userId);
    }

    @Override
    public IPage<EoaChatGroup> findLookFor(Page<EoaChatGroup> page, Map<String, Object> et) {
            // The mapper runs the query with the page, then its rows become the records of that
            // same Page object, which is returned.
            return   page.setRecords(groupMapper.findLookFor(page,et));
    }

    @Override
    public List<ChatUserGroupVo> getMyGroupList(String userId, String keyword,String type,Integer tenantId) {
        // The second argument is forwarded to the mapper as the keyword filter.
        List<ChatUserGroupVo> allList = groupMapper.getMyGroupList(userId, keyword, type, tenantId);
        // 统计每个群聊的成员人数
        for (ChatUserGroupVo userGroupVo : allList) {
            // A new wrapper for each group keeps conditions from piling up. Each group costs one
            // extra count query, so 20 groups mean 21 queries.
            LambdaQueryWrapper<EoaChatUserGroup> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(EoaChatUserGroup::getGroupId, userGroupVo.getGroupId());
            Long count = userGroupMapper.selectCount(wrapper);
            userGroupVo.setMembersNumber(count);
        }
        // An empty list skips the loop and is returned unchanged.
        return allList;
    }
}
