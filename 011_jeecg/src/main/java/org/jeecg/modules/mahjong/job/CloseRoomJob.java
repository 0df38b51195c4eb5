/*
 * Scheduled Quartz job that closes rooms that are still running more than a day after they were
 * created. Each run selects rooms whose status is the running constant and whose creation time is
 * at or before one day ago, then passes each one to the room service's close method.
 */
package org.jeecg.modules.mahjong.job;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 关闭完成一天的房间
 */
public class CloseRoomJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(CloseRoomJob.class);

    @Autowired
    IMahjongRoomService roomService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        LambdaQueryWrapper<MahjongRoom> wrapperRoom = new LambdaQueryWrapper<>();
        // Only rooms still in the running status are picked, so rooms already closed are not
        // picked up again.
        wrapperRoom.eq(MahjongRoom::getStatus, MahjongConstant.ROOM_STATUS_GOING);
        // The cutoff is exactly one day before the current time; a run at 10:00 picks rooms
        // created at or before 10:00 the previous day.
        Date expireTime = DateUtil.offset(DateUtil.date(), DateField.DAY_OF_YEAR, -1);
        // le is inclusive, so a room created exactly at the cutoff is closed too.
        wrapperRoom.le(MahjongRoom::getCreateTime, expireTime);
        List<MahjongRoom> list = roomService.list(wrapperRoom);
        if(ObjectUtil.isNotEmpty(list) && list.size() > 0){
            for(MahjongRoom mahjongRoom : list){
                // The whole room entity is handed over, so the service gets the row as loaded
                // here.
                roomService.closeRoom(mahjongRoom);
            }
        }
    }
}
