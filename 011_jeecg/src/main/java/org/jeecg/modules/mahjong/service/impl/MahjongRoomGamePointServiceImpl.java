/*
 * Stores each seat's points for the games of a room and turns them into scores. editPoint saves
 * one seat's entered points and then calls calGameScore. Once every seat of the game has points,
 * calGameScore closes the game, ranks the seats and writes each seat's score, rank and reward. It
 * then always calls calRoomScore, which resets each room player's total and sums that player's
 * scored rows across all games of the room. The list methods are plain queries, except that
 * listByGameIds also attaches the matching user to each row.
 */
package org.jeecg.modules.mahjong.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomGame;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;
import org.jeecg.modules.mahjong.mapper.MahjongRoomGamePointMapper;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGameService;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MahjongRoomGamePointServiceImpl extends ServiceImpl<MahjongRoomGamePointMapper, MahjongRoomGamePoint> implements IMahjongRoomGamePointService {

    @Autowired
    IMahjongRoomService roomService;

    @Autowired
    @Lazy
    IMahjongRoomGameService roomGameService;

    @Autowired
    IMahjongRoomPlayerService roomPlayerService;

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Override
    public List<MahjongRoomGamePoint> listByGameIds(List<String> gameIds){
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(MahjongRoomGamePoint::getGameId, gameIds);
        List<MahjongRoomGamePoint> list = this.list(wrapper);

        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {

            // User ids from every row, duplicates and nulls included, are looked up in one call; a
            // row whose user is not returned gets null, and rows with an empty id are left
            // untouched.
            List<String> userIds = list.stream().map(MahjongRoomGamePoint::getUserId).collect(Collectors.toList());
            if (ObjectUtil.isNotEmpty(userIds) && userIds.size() > 0) {
                List<LoginUser> listUser = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
                Map<String, LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, a -> a));
                for (MahjongRoomGamePoint gamePoint : list) {
                    if (StringUtils.isNotEmpty(gamePoint.getUserId())) {
                        gamePoint.setUser(mapUser.get(gamePoint.getUserId()));
                    }
                }
            }
        }

        return list;
    }

    @Override
    public List<MahjongRoomGamePoint> listByGameId(String gameId) {
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomGamePoint::getGameId, gameId);
        return this.list(wrapper);
    }

    @Override
    public List<MahjongRoomGamePoint> listByRoomId(String roomId) {
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomGamePoint::getRoomId, roomId);
        return this.list(wrapper);
    }

    @Override
    @Transactional
    public void editPoint(MahjongRoomGamePoint roomGamePoint) {
        // The row's user id is overwritten with the logged-in Shiro principal, so the edit is
        // recorded against whoever submits it; an authenticated subject is required.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        roomGamePoint.setUserId(loginUser.getId());

        this.updateById(roomGamePoint);

        // The room supplies the player count and rank rewards for the recalculation of this game
        // and of the room totals.
        MahjongRoom room = roomService.getById(roomGamePoint.getRoomId());
        calGameScore(room, roomGamePoint.getGameId());
    }

    @Override
    @Transactional
    public void calGameScore(MahjongRoom room, String gameId) {
        List<MahjongRoomGamePoint> listPoint = this.listByGameId(gameId);

        //=====判断输入是否已经完成，是否需要定序并算分
        Boolean isGameOver = true;
        // One null point means input is still open; a game with no rows at all counts as over.
        for (MahjongRoomGamePoint gamePoint : listPoint) {
            if (gamePoint.getPoint() == null) {
                isGameOver = false;
                break;
            }
        }

        //=====来一圈定序
        if (isGameOver) {
            //=====修改游戏的状态
            MahjongRoomGame game = roomGameService.getById(gameId);
            game.setStatus(MahjongConstant.ROOM_STATUS_OVER);
            roomGameService.updateById(game);

            // Highest points come first, and equal points go by seat number with the lower seat
            // first, e.g. 30000 for seat 2 and for seat 4 puts seat 2 ahead.
            Collections.sort(listPoint, (a,b)->{
                if (!a.getPoint().equals(b.getPoint())){
                    return b.getPoint() - a.getPoint();
                } else {
                    return a.getUserNo() - b.getUserNo();
                }
            });

            // The reward for rank i is the room's point1 to point4 in order, so index 0 belongs to
            // the top seat.
            Integer[] arrRankPoint = {room.getPoint1(), room.getPoint2(), room.getPoint3(), room.getPoint4()};
            for (Integer i = 0; i < listPoint.size(); i++) {
                MahjongRoomGamePoint gamePoint = listPoint.get(i);
                BigDecimal point = new BigDecimal(gamePoint.getPoint());
                // Score is (points minus base) / 1000 plus the rank reward, with a base of 35000
                // in a three-player room and 25000 otherwise; e.g. four players, 32000 points,
                // first place with point1 = 15 gives (32000 - 25000) / 1000 + 15 = 22.
                if (room.getCountPlayer() == 3) {
                    point = point.subtract(new BigDecimal(35000));
                } else {
                    point = point.subtract(new BigDecimal(25000));
                }

                //除以1000
                BigDecimal score = point.divide(new BigDecimal(1000));
                score = score.add(new BigDecimal(arrRankPoint[i]));

                gamePoint.setScore(score);
                gamePoint.setRankNo(i + 1);
                gamePoint.setReward(new BigDecimal(arrRankPoint[i]));
            }

            // Scores are written only once the game is complete; until then rows keep a null
            // score, which calRoomScore skips.
            this.updateBatchById(listPoint);
        }

        // Room totals are rebuilt even while this game is open, so they count only games that are
        // already scored.
        calRoomScore(room.getId());
    }

    /**
     * 计算所有玩家的总积分
     *
     * @param roomId
     */
    @Override
    @Transactional
    public void calRoomScore(String roomId) {
        // Totals are rebuilt from scratch, with each player reset to zero and then summed, so
        // calling this again gives the same result.
        List<MahjongRoomPlayer> listPlayers = roomPlayerService.listPlayerByRoomId(roomId);
        List<MahjongRoomGamePoint> listPlayerPoint = this.listByRoomId(roomId);
        // With no players or no point rows, nothing is reset and the players are saved unchanged.
        if (ObjectUtil.isNotEmpty(listPlayers) && ObjectUtil.isNotEmpty(listPlayerPoint)) {
            for (MahjongRoomPlayer player : listPlayers) {
                player.setScore(BigDecimal.ZERO);
            }

            for (MahjongRoomGamePoint playerPoint : listPlayerPoint) {
                if (playerPoint.getScore() != null) {
                    for (MahjongRoomPlayer player : listPlayers) {
                        // Rows are matched to players by user id, so each player needs a non-null
                        // user id; a row whose user is not a player of the room adds to no total.
                        if (player.getUserId().equals(playerPoint.getUserId())) {
                            if (player.getScore() == null) {
                                player.setScore(BigDecimal.ZERO);
                            }

                            player.setScore(player.getScore().add(playerPoint.getScore()));
                        }
                    }
                }
            }
        }

        roomPlayerService.updateBatchById(listPlayers);
    }

}
