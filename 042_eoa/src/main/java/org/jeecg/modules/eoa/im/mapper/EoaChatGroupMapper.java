/*
 * MyBatis-Plus mapper for group entities: inherits BaseMapper CRUD and declares three custom
 * queries, taking a user id, a paged parameter map, and a user id with keyword, type and tenant
 * filters.
 */
package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.vo.ChatUserGroupVo;

/**
 * @Description: 群
 */
public interface EoaChatGroupMapper extends BaseMapper<EoaChatGroup> {

    List<EoaChatGroup> getGroupOwner(@Param("userId") String userId);

    /**
     * The Page argument drives MyBatis-Plus pagination; criteria are referred to as paramMap in
     * the mapped query.
     */
    List<EoaChatGroup> findLookFor(Page<EoaChatGroup> page, @Param("paramMap") Map<String, Object> paramMap);

    List<ChatUserGroupVo> getMyGroupList(@Param("userId") String userId, @Param("keyword") String keyword, @Param("type") String type,@Param("tenantId") Integer tenantId);

}
