/*
 * Declares the attendance service contract: a day view with month detail, a second list query, a
 * month summary string, and a save that inserts or updates one punch.
 */
package org.jeecg.modules.geke.attendance.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.geke.attendance.entity.Attendance;

/**
 * @Description: 打卡记录表
 */
public interface IAttendanceService extends IService<Attendance> {
    Map<String,Object> queryList(String userid,String date) throws ParseException;
    List<Attendance> queryList2(String userid, String date);
    String querymoth(String userid, String date) throws ParseException;
    Boolean saveAcctend(Attendance attendance);
}
