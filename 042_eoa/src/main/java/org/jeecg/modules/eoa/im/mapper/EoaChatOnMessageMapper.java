/*
 * MyBatis-Plus mapper for live chat messages, adding chat-log, paged message and reference lookups
 * that return ChatLogVo rows, plus one inline query for a user's latest announcement.
 */
package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.vo.AnnouncementModel;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;

/**
 * @Description: 聊天记录
 */
public interface EoaChatOnMessageMapper extends BaseMapper<EoaChatOnMessage> {

    List<ChatLogVo> getChatLogList(Page<ChatLogVo> page, @Param("myId") String myId, @Param("otherId") String otherId, @Param("type") String type, @Param("sort") String sort);

    List<ChatLogVo> getChatMsg(@Param("type") String type, @Param("userId") String userId);

    /**
     * The Java names msgto and msgform are bound as msgTo and msgForm, the names the mapped query
     * must use.
     */
    List<ChatLogVo> getChatMsgPage(@Param("type") String type,@Param("msgTo") String msgto,@Param("msgForm") String msgform,Page<ChatLogVo> page, @Param("userId") String userId);

    ChatLogVo getReferenceMsg(@Param("refId") String refId);

    List<ChatLogVo> getHistoryMsgPage(@Param("type") String type,@Param("msgTo") String msgto,@Param("msgForm") String msgform,Page<ChatLogVo> page, @Param("userId") String userId);

    /**
     * Joins announcements to their per-user send rows and keeps only send_status '1' and del_flag
     * '0'. It orders by iz_top descending, read_flag ascending, then newest create_time; LIMIT 1
     * gives at most one row, and null when the user has none.
     */
    @Select("select a.id,a.send_time from sys_announcement a join sys_announcement_send b on b.annt_id = a.id where a.send_status = '1' and a.del_flag = '0' and b.user_id = #{userId} order by a.iz_top DESC, b.read_flag ASC, a.create_time DESC LIMIT 1")
    AnnouncementModel getLatestMsgByUserId(String userId);


}
