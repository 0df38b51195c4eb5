/*
 * Score record service for mahjong games. It reads the points for one game, for several games or
 * for a whole room, and edits a single point. It also exposes two score calculations keyed by a
 * point record id, and one of them also takes the room.
 */
package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;

/**
 * @Description: 麻将游戏分数
 */
public interface IMahjongRoomGamePointService extends IService<MahjongRoomGamePoint> {
    /**
     * 获取多局游戏的分数
     *
     * @param gameIds
     * @return
     */
    List<MahjongRoomGamePoint> listByGameIds(List<String> gameIds);

    /**
     * 获取单局游戏的分数
     *
     * @param gameId
     * @return
     */
    List<MahjongRoomGamePoint> listByGameId(String gameId);

    /**
     * 获取用户该麻将房间所有的游戏分数
     *
     * @param roomId
     * @return
     */
    List<MahjongRoomGamePoint> listByRoomId(String roomId);

    /**
     * 修改分数
     *
     * @param point
     */
    void editPoint(MahjongRoomGamePoint point);

    /**
     * Needs the room entity as well, unlike calRoomScore, which works from the point record id
     * alone.
     */
    void calGameScore(MahjongRoom room, String roomPointId);

    void calRoomScore(String roomPointId);
}
