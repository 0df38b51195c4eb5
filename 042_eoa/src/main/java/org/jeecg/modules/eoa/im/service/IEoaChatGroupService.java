/*
 * Declares the chat group service on top of the MyBatis-Plus generic service. It covers finding
 * the groups a user owns, a paged search driven by a parameter map, and listing a user's groups as
 * view objects.
 */
package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.vo.ChatUserGroupVo;

/**
 * Inherits the generic save, query and remove methods for EoaChatGroup from IService, so none are
 * declared here.
 */
public interface IEoaChatGroupService extends IService<EoaChatGroup> {

    /**
     * @Description: 查询群主
     */
    List<EoaChatGroup> getGroupOwner(String userId);

    /**
     * @Description: 查询群聊分页信息
     */
    IPage<EoaChatGroup> findLookFor(Page<EoaChatGroup> page, Map<String, Object> paramMap);

    /**
     * @Description: 群聊列表
     */
    List<ChatUserGroupVo> getMyGroupList(String userId,String groupName,
                                         String type, Integer tenantId);
}
