package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;

/**
 * @Description: 麻将房间玩家
 */
public interface IMahjongRoomPlayerService extends IService<MahjongRoomPlayer> {
    /**
     * 获取该麻将房间所有的玩家
     *
     * @param roomId
     * @return
     */
    List<MahjongRoomPlayer> listPlayerByRoomId(String roomId);

    /**
     * 离开房间
     *
     * @param id
     */
    void leaveRoom(String id);
}
