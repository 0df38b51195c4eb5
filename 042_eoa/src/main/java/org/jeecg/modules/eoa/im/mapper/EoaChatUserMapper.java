/*
 * MyBatis-Plus mapper for chat users, adding paged recommendation and search queries and a
 * single-user lookup that returns ChatMemberVo.
 */
package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;

/**
 * @Description: 聊天室子类
 */
public interface EoaChatUserMapper extends BaseMapper<EoaChatUser> {

    /**
     * The whole id list is bound under the name userId; Page drives pagination.
     */
    List<EoaChatUser> recommendedFriends(Page<EoaChatUser> page,@Param("userId") List<String> userIdList);

    List<EoaChatUser> findLookFor(Page<EoaChatUser> page, @Param("paramMap") Map<String, Object> paramMap);

    ChatMemberVo selectUserById(@Param("userId") String userId);
}
