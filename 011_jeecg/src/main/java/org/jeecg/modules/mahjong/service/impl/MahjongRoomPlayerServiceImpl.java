/*
 * Manages room-player rows: listing a room's players, and ending the current user's membership
 * when they leave. leaveRoom reads the logged-in user from the Shiro subject and loads that user's
 * row for the room. It then asks the game-point service whether the user has any point records in
 * that room, and uses the answer to choose between the finished and cancelled status before saving
 * the row.
 */
package org.jeecg.modules.mahjong.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongRoomGamePoint;
import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;
import org.jeecg.modules.mahjong.mapper.MahjongRoomPlayerMapper;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 房间玩家表
 *
 */
@Service
public class MahjongRoomPlayerServiceImpl extends ServiceImpl<MahjongRoomPlayerMapper, MahjongRoomPlayer> implements IMahjongRoomPlayerService {

    /**
     * Injected lazily, so Spring supplies a proxy and resolves the point service bean on its first
     * call rather than when this service is built.
     */
    @Autowired
    @Lazy
    private IMahjongRoomGamePointService mahjongRoomGamePointService;

    @Override
    public List<MahjongRoomPlayer> listPlayerByRoomId(String roomId) {
        // Matches on room id only, with no status filter, so rows of players who already left or
        // were cancelled are returned too.
        LambdaQueryWrapper<MahjongRoomPlayer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomPlayer::getRoomId, roomId);
        return super.list(wrapper);
    }

    @Override
    public void leaveRoom(String roomId) {
        // Principal of the current Shiro subject; the method relies on a user being logged in.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // 判断用户是否进入过该房间
        LambdaQueryWrapper<MahjongRoomPlayer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongRoomPlayer::getRoomId, roomId);
        wrapper.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
        // getOne expects at most one row per room and user; joinRoom in the room service reuses an
        // existing row instead of inserting a second one.
        MahjongRoomPlayer player = getOne(wrapper);
        // 检查该用户是否已经产生积分、在这个房间中
        LambdaQueryWrapper<MahjongRoomGamePoint> wrapperPoint = new LambdaQueryWrapper<>();
        wrapperPoint.eq(MahjongRoomGamePoint::getRoomId, roomId);
        wrapperPoint.eq(MahjongRoomGamePoint::getUserId, loginUser.getId());
        List<MahjongRoomGamePoint> listPoint = mahjongRoomGamePointService.list(wrapperPoint);
        // A single point row is enough to mark the stay as settled; e.g. a player who leaves after
        // one scored game gets OVER, while one who leaves before any scoring gets CANCEL.
        if (ObjectUtil.isNotEmpty(listPoint) && listPoint.size() > 0) {
            // 如果有积分信息，则视为结算完毕
            player.setStatus(MahjongConstant.ROOM_STATUS_OVER);
        } else {
            // 如果无积分信息，则视为取消
            player.setStatus(MahjongConstant.ROOM_STATUS_CANCEL);
        }
        // 退出房间
        updateById(player);
    }
}
