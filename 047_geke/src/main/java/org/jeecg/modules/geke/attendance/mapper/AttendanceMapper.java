/*
 * Declares the MyBatis-Plus mapper for punch records: queries for a user's punches on a date, and
 * a single-record lookup by user id and date string.
 */
package org.jeecg.modules.geke.attendance.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.geke.attendance.entity.Attendance;

/**
 * @Description: 打卡记录表
 */
public interface AttendanceMapper extends BaseMapper<Attendance> {
    List<Attendance> queryList(@Param("userid") String userid,@Param("date")String date);

    List<Attendance> queryList2(@Param("userid") String userid, @Param("date")String date);
    Attendance getOne(@Param("userId")String userId,@Param("date")String date);
}
