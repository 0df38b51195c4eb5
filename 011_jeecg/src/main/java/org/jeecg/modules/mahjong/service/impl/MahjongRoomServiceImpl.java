/*
 * Runs the room life cycle for the logged-in user: creating a room with a free four-digit number
 * and default points, joining by number, finding the user's ongoing room, editing and closing.
 * Rooms and their player rows move together through the GOING, OVER and CANCEL statuses. Joining
 * and lookup by number only see rooms that are still GOING. Editing a room re-scores each of its
 * games through the point service. Closing picks OVER or CANCEL depending on whether any game has
 * finished.
 */
package org.jeecg.modules.mahjong.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomGame;
import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;
import org.jeecg.modules.mahjong.mapper.MahjongRoomMapper;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomGameService;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MahjongRoomServiceImpl extends ServiceImpl<MahjongRoomMapper, MahjongRoom> implements IMahjongRoomService {

    @Autowired
    IMahjongRoomPlayerService roomPlayerService;
    /**
     * The game and point services are injected as lazy proxies and resolved on first call.
     */
    @Lazy
    @Autowired
    IMahjongRoomGameService roomGameService;
    @Lazy
    @Autowired
    IMahjongRoomGamePointService roomGamePointService;

    @Override
    public MahjongRoom myGoingRoom() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LambdaQueryWrapper<MahjongRoomPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
        wrapperPlayer.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
        // Only the user's GOING rows are considered, newest first by create time, and the method
        // returns null if there are none.
        wrapperPlayer.eq(MahjongRoomPlayer::getStatus, MahjongConstant.ROOM_STATUS_GOING);
        wrapperPlayer.orderByDesc(MahjongRoomPlayer::getCreateTime);
        List<MahjongRoomPlayer> listPlayer = roomPlayerService.list(wrapperPlayer);
        if (ObjectUtil.isEmpty(listPlayer) || listPlayer.size() == 0) {
            return null;
        }
        // Only the newest row counts; older GOING rows pointing at other rooms are ignored.
        return getById(listPlayer.get(0).getRoomId());
    }

    @Transactional
    @Override
    public MahjongRoom createRoom(MahjongRoom room) {
        // 1、创建房间号
        room.setNo(randomRoomNo() + "");
        // 2、设置基本信息
        room.setOnlookerFlag(CommonConstant.NO);
        // New rooms start GOING, the status getByRoomNo filters on, so once saved the drawn number
        // is seen as taken by later draws.
        room.setStatus(MahjongConstant.ROOM_STATUS_GOING);
        // 3、默认计分
        if (room.getCountPlayer() == 3) {
            // Three-player default: first +15, third -15, the rest 0, so the four values sum to
            // zero.
            room.setPoint1(15);
            room.setPoint2(0);
            room.setPoint3(-15);
            room.setPoint4(0);
        } else {
            // Default for any player count other than 3: 15, 5, -5, -15, which also sums to zero.
            room.setPoint1(15);
            room.setPoint2(5);
            room.setPoint3(-5);
            room.setPoint4(-15);
        }
        // The room is saved before the player row and the game are built, because both need the
        // room's generated id.
        save(room);
        // 4、创建房间玩家
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        MahjongRoomPlayer player = new MahjongRoomPlayer();
        player.setRoomId(room.getId());
        player.setRoomNo(room.getNo());
        player.setStatus(MahjongConstant.ROOM_STATUS_GOING);
        player.setDelFlag(CommonConstant.NO);
        player.setJoinTime(DateUtil.date());
        player.setUserId(loginUser.getId());
        // The creator always takes seat number 1; later joiners get their numbers from a count in
        // joinRoom.
        player.setUserNo(1);
        roomPlayerService.save(player);
        // 5、创建房间牌局
        roomGameService.add(room.getId(), room.getNo());
        return room;
    }

    @Override
    public MahjongRoom joinRoom(String roomNo) {
        // Only a GOING room can be joined; for an unknown or closed number, room is null and is
        // returned unchanged with no player row touched.
        MahjongRoom room = getByRoomNo(roomNo);
        if (ObjectUtil.isNotEmpty(room)) {
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            LambdaQueryWrapper<MahjongRoomPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
            wrapperPlayer.eq(MahjongRoomPlayer::getRoomId, room.getId());
            wrapperPlayer.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
            MahjongRoomPlayer oldPlayer = roomPlayerService.getOne(wrapperPlayer);
            // 如果有这个用户，就修改他的信息
            if (ObjectUtil.isNotEmpty(oldPlayer)) {
                oldPlayer.setStatus(MahjongConstant.ROOM_STATUS_GOING);
                roomPlayerService.updateById(oldPlayer);
            } else {
                // 创建房间玩家
                MahjongRoomPlayer player = new MahjongRoomPlayer();
                player.setRoomId(room.getId());
                player.setRoomNo(room.getNo());
                player.setStatus(MahjongConstant.ROOM_STATUS_GOING);
                player.setDelFlag(CommonConstant.NO);
                player.setJoinTime(DateUtil.date());
                player.setUserId(loginUser.getId());
                LambdaQueryWrapper<MahjongRoomPlayer> wrapperRoomPlayers = new LambdaQueryWrapper<>();
                wrapperRoomPlayers.eq(MahjongRoomPlayer::getRoomId, room.getId());
                // The seat number is the room's current row count plus one, counting every row
                // whatever its status; e.g. with two rows the newcomer gets 3.
                Number countRoomPlayers = roomPlayerService.count(wrapperRoomPlayers);
                Integer playerNo = countRoomPlayers.intValue() + 1;
                player.setUserNo(playerNo);
                roomPlayerService.save(player);
            }
        }
        return room;
    }

    @Override
    public MahjongRoom getByRoomNo(String roomNo) {
        LambdaQueryWrapper<MahjongRoom> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoom::getNo, roomNo);
        wrapper.eq(MahjongRoom::getStatus, MahjongConstant.ROOM_STATUS_GOING);
        // getOne expects a single GOING room per number; randomRoomNo uses this same query to
        // avoid handing out a number already in use.
        return getOne(wrapper);
    }


    /**
     * 随机生成四位房间号
     */
    private Integer randomRoomNo() {
        // 开始最大值
        int max = 9999;
        // 开始最小值
        int min = 1000;
        // max - min is 8999, so the cast gives 0..8998 and roomNo falls in 1000..9998.
        int roomNo = (int) (Math.random() * (max - min)) + min;
        // 随机号已经有数据了
        if (ObjectUtil.isNotEmpty(this.getByRoomNo(roomNo + ""))) {
            // 大于8000则从1000开始查找
            if (roomNo > 8000) {
                // Above 8000 the scan restarts at 1000; e.g. a taken 8500 starts the search at
                // 1000, while a taken 3000 scans upward from 3000 and never rechecks the numbers
                // below it.
                roomNo = 1000;
            }
            // 从起始值到最大值挨个查看有无数据
            for (int i = roomNo; i < 9999; i++) {
                // 取第一个空的房间号
                if (ObjectUtil.isEmpty(this.getByRoomNo(i + ""))) {
                    // Returns the first number with no GOING room, checking one number per query.
                    return i;
                }
            }
            // 没有空的房间号则返回1000
            return 1000;
        }
        // 直接返回随机数
        return roomNo;
    }

    @Transactional
    @Override
    public void editRoom(MahjongRoom room) {
        // The room, with any new point values, is saved before re-scoring; inside the transaction,
        // a runtime exception during recalculation rolls this update back.
        updateById(room);
        // 按新的计分重新计算各牌局得分
        List<MahjongRoomGame> listRoomGame = roomGameService.listByRoomId(room.getId());
        if (ObjectUtil.isNotEmpty(listRoomGame) && listRoomGame.size() > 0) {
            for (MahjongRoomGame mahjongRoomGame : listRoomGame) {
                // Each game is recalculated from the updated room, so changing the point values
                // rewrites the scores of every past game in the room.
                roomGamePointService.calGameScore(room, mahjongRoomGame.getId());
            }
        }
    }

    @Override
    public Boolean hasOverGame(String roomId) {
        // 查询牌局是否有已经完成的信息
        List<MahjongRoomGame> listGame = roomGameService.listByRoomId(roomId);
        if (ObjectUtil.isEmpty(listGame) || listGame.size() == 0) {
            return false;
        } else {
            // Two or more games are taken to mean at least one has finished, with no score check.
            // With exactly one game, checkFinishScore decides, e.g. a room holding only its
            // opening game counts as unfinished until that game is scored.
            if (listGame.size() > 1) {
                return true;
            } else {
                return roomGameService.checkFinishScore(listGame.get(0).getId());
            }
        }
    }

    @Transactional
    @Override
    public void closeRoom(MahjongRoom room) {
        // Computed once and reused, so the room and all its players get the same status: OVER if
        // any game finished, otherwise CANCEL.
        Boolean hasOverGame = hasOverGame(room.getId());
        if (hasOverGame) {
            room.setStatus(MahjongConstant.ROOM_STATUS_OVER);
        } else {
            room.setStatus(MahjongConstant.ROOM_STATUS_CANCEL);
        }
        updateById(room);
        List<MahjongRoomPlayer> listPlayer = roomPlayerService.listPlayerByRoomId(room.getId());
        if (ObjectUtil.isNotEmpty(listPlayer) && listPlayer.size() > 0) {
            for (MahjongRoomPlayer player : listPlayer) {
                if (hasOverGame) {
                    player.setStatus(MahjongConstant.ROOM_STATUS_OVER);
                } else {
                    player.setStatus(MahjongConstant.ROOM_STATUS_CANCEL);
                }
            }
            // Every player row, including those that already left with their own status, is
            // overwritten in one batch update inside the transaction.
            roomPlayerService.updateBatchById(listPlayer);
        }
    }
}
