package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.mahjong.entity.MahjongRoomGame;

/**
 * @Description: 麻将房间游戏
 */
public interface IMahjongRoomGameService extends IService<MahjongRoomGame> {
    /**
     * 新增游戏
     *
     * @param dealPlayer  庄家
     * @param type        游戏类型
     */
    void add(String dealPlayer, String type);

    /**
     * 获取该用户该麻将房间所有的局
     *
     * @param roomId
     * @return
     */
    List<MahjongRoomGame> listByRoomId(String roomId);

    /**
     * 获取该用户多个该麻将房间所有的局
     *
     * @param roomIds
     * @return
     */
    List<MahjongRoomGame> listByRoomIds(List<String> roomIds);

    /**
     * 分数是否录入完毕
     *
     * @return
     */
    Boolean checkFinishScore(String gameId);
}
