/*
 * Creates and queries the games of a room. add numbers a new game after the room's existing games.
 * It also creates one point row per player with a seat number and seat label, which the point
 * service later fills and scores. checkFinishScore reports whether every point row of a game has a
 * score, and the point service writes those scores only once all seats have points.
 */
package org.jeecg.modules.mahjong.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomGame;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.mapper.MahjongRoomGameMapper;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGameService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MahjongRoomGameServiceImpl extends ServiceImpl<MahjongRoomGameMapper, MahjongRoomGame> implements IMahjongRoomGameService {

    @Autowired
    IMahjongRoomService roomService;

    @Autowired
    IMahjongRoomGamePointService roomGamePointService;


    @Override
    @Transactional
    public void add(String roomId, String roomNo) {
        LambdaQueryWrapper<MahjongRoomGame> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomGame::getRoomId, roomId);
        // The next number is the count plus one, e.g. two existing games give game 3.
        Number count = this.count(wrapper);

        MahjongRoomGame game = new MahjongRoomGame();
        game.setNo(count.intValue() + 1);
        game.setRoomId(roomId);
        game.setRoomNo(roomNo);
        // MyBatis-Plus save fills the generated id into game, and each point row below uses it as
        // its game id.
        this.save(game);

        MahjongRoom room = roomService.getById(roomId);
        String[] arrUserPosition = {"东", "南", "西", "北"};
        // One row is created per player, with seat numbers from 1 and labels taken in order from
        // the four-entry array. Points are not set here, so calGameScore treats the game as open
        // until every row has points.
        for (Integer i = 0; i < room.getCountPlayer(); i++) {
            MahjongRoomGamePoint gamePoint = new MahjongRoomGamePoint();
            gamePoint.setRoomId(roomId);
            gamePoint.setRoomNo(roomNo);
            gamePoint.setGameId(game.getId());
            gamePoint.setUserNo(i + 1);
            gamePoint.setUserPosition(arrUserPosition[i]);
            roomGamePointService.save(gamePoint);
        }
    }

    @Override
    public List<MahjongRoomGame> listByRoomId(String roomId) {
        LambdaQueryWrapper<MahjongRoomGame> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomGame::getRoomId, roomId);
        return this.list(wrapper);
    }

    @Override
    public List<MahjongRoomGame> listByRoomIds(List<String> roomIds){
        LambdaQueryWrapper<MahjongRoomGame> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(MahjongRoomGame::getRoomId, roomIds);
        return this.list(wrapper);
    }

    /**
     * 查询是否已经计算分数
     * @param gameId
     * @return
     */
    @Override
    public Boolean checkFinishScore(String gameId) {
        // Returns false at the first row without a score; a game with no rows returns true.
        List<MahjongRoomGamePoint> listPoint = roomGamePointService.listByGameId(gameId);
        for (MahjongRoomGamePoint gamePoint : listPoint) {
            if (gamePoint.getScore() == null) {
                return false;
            }
        }

        return true;
    }
}
