/*
 * Scheduled Quartz job that runs the room score calculation for every room. Each run loads all
 * rooms with an empty filter, so closed and running rooms alike are processed, and hands each room
 * id, one at a time, to the game point service.
 */
package org.jeecg.modules.mahjong.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.service.IMahjongRoomGamePointService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 计算房间玩家与房间积分
 */
public class CalRoomPlayerScoreJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(CalRoomPlayerScoreJob.class);

    @Autowired
    IMahjongRoomService roomService;
    @Autowired
    IMahjongRoomGamePointService roomGamePointService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The wrapper has no conditions, so every room row is loaded on each run.
        LambdaQueryWrapper<MahjongRoom> wrapperRoom = new LambdaQueryWrapper<>();
        List<MahjongRoom> list = roomService.list(wrapperRoom);
        if(ObjectUtil.isNotEmpty(list) && list.size() > 0){
            for(MahjongRoom mahjongRoom : list){
                // Rooms are processed one after another within this run; the calculation itself is
                // left to the game point service.
                roomGamePointService.calRoomScore(mahjongRoom.getId());
            }
        }
    }

}
