/*
 * MyBatis-Plus mapper for user-to-group membership rows, with a member listing by group and two
 * count queries for checking a user in a group.
 */
package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;

/**
 * @Description: TIM 用户群关联
 */
public interface EoaChatUserGroupMapper extends BaseMapper<EoaChatUserGroup> {

    List<ChatMemberVo> getGroupMember(@Param("groupId") String groupId);

    @Select("select count(1) from eoa_chat_user_group where group_id = #{groupId} and user_id = #{userId}")
    Long selectCountByGroupUserId(@Param("groupId") String groupId,@Param("userId") String userId);

    /**
     * Same count but skipping rows whose group_level is 'member', so a nonzero result means the
     * user holds some other level in that group.
     */
    @Select("select count(1) from eoa_chat_user_group where group_id = #{groupId} and user_id = #{userId} and group_level != 'member'")
    Long selectAdminCountByGroupUserId(@Param("groupId") String groupId,@Param("userId") String userId);

}
