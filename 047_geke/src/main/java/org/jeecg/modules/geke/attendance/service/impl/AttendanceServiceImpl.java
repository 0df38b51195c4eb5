/*
 * Computes attendance for one user from punch records. A day counts as normal when the first
 * record the mapper returns is before 9:00 and the last is at or after 18:00, as decided by
 * punchStatus. queryList and querymoth walk every day of the month containing the given yyyy-MM-dd
 * date, with one mapper query per day. saveAcctend inserts or updates a single punch. Statuses are
 * strings: "1" means abnormal and "2" means normal.
 */
package org.jeecg.modules.geke.attendance.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.geke.attendance.entity.Attendance;
import org.jeecg.modules.geke.attendance.mapper.AttendanceMapper;
import org.jeecg.modules.geke.attendance.service.IAttendanceService;
import org.jeecg.modules.geke.vacation.entity.Vacation;
import org.jeecg.modules.geke.vacation.mapper.VacationMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 打卡记录表
 */
@Service
public class AttendanceServiceImpl extends ServiceImpl<AttendanceMapper, Attendance> implements IAttendanceService {
    @Autowired
    private AttendanceMapper attendanceMapper;
    @Autowired
    private VacationMapper vacationMapper;
    /**
     * Returns a map with four keys. "date" holds the punches on the requested day and "count"
     * holds that day's status. "day" holds one record per calendar day, with iss as the day number
     * and is as the status. "data" holds the vacation record for the user and date. Weekends are
     * included in "day".
     */
    @Override
    public Map<String, Object> queryList(String userid,String date) throws ParseException {

        Map<String, Object> map = new HashMap<>();
        List<Attendance> lit = new ArrayList<>();
        List<Attendance> attendances =attendanceMapper.queryList(userid,date);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sdf.parse(date));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String cont = "";
        //判断查询当天是否有打卡是否有两条数据

        if (attendances.size() < 2) {
            cont = "1";
        } else {
            //取第一条和最后一条打卡记录判断
            cont = punchStatus(attendances.get(0).getUsDate(),attendances.get(attendances.size()-1).getUsDate());
        }

        //循环查询每天打卡记录后看是否缺勤
        for (int i = 1; i <= actualMaximum; i++) {
            Attendance dayRecord = new Attendance();
            dayRecord.setIss(i+"");
            // The day string is built without zero padding, so March 5, 2024 gives "2024-3-5".
            String aDate = String.valueOf(year) + "-" + month + "-" + i;
            List<Attendance> dayPunches = attendanceMapper.queryList(userid,aDate);
            if (dayPunches.size()>=2){
                String status = punchStatus( dayPunches.get(0).getUsDate(), dayPunches.get(dayPunches.size()-1).getUsDate());
                if (status=="2"){
                    dayRecord.setIs("2");
                }else {
                    dayRecord.setIs("1");
                }
            }else{
                dayRecord.setIs("1");
            }

            lit.add(dayRecord);
        }
        Vacation vacation = vacationMapper.vacation(userid,date);
        map.put("date",attendances);
        map.put("data",vacation);
        map.put("day",lit);
        map.put("count", cont);

        return map;
    }

    @Override
    public List<Attendance> queryList2(String userid,String date) {
        List<Attendance> attendances = attendanceMapper.queryList2(userid,date);

        return attendances;
    }

    /**
     * Returns "1" if any counted weekday lacks a normal status, otherwise "2". For a month before
     * the current one, every weekday counts. Otherwise only weekdays whose day number is below
     * today's day of month count, so today itself is left out.
     */
    @Override
    public String querymoth(String userid, String date) throws ParseException {
        String sum = "";
        int count = 0;
        int workdayCount = 0;
        List<Attendance> attendances = new ArrayList<>();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sdf.parse(date));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        //设置当前日期
        SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM");
        Calendar newDate = Calendar.getInstance();
        String format = sd.format(newDate.getTime());
        // Both dates are reduced to yyyy-MM so only months are compared; parse reads the leading
        // "yyyy-MM" of the argument and ignores its "-dd".
        Date currentMonth = sd.parse(format);
        Date queriedMonth = sd.parse(date);
        // For example, querying 2024-02-10 during March 2024 takes this branch and checks all of
        // February.
        if (queriedMonth.getTime()<currentMonth.getTime()){
            for (int i = 1; i <= actualMaximum; i++) {
                String aDate = String.valueOf(year) + "-" + month + "-" + i;
                calendar.setTime(sdf.parse(aDate));
                //判断是否为周末
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                if (week != Calendar.SUNDAY&&week !=Calendar.SATURDAY){
                    workdayCount++;
                    List<Attendance> dayPunches = attendanceMapper.queryList(userid, aDate);
                    if (dayPunches.size() > 1) {
                        String status = punchStatus(dayPunches.get(0).getUsDate(), dayPunches.get(dayPunches.size() - 1).getUsDate());
                        if (status == "2") {
                            count++;
                        }
                    }
                }
            }
        }else {
            for (int i = 1; i <= actualMaximum; i++) {
                String aDate = String.valueOf(year) + "-" + month + "-" + i;
                calendar.setTime(sdf.parse(aDate));
                //判断是否为周末
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                int today = newDate.get(Calendar.DATE);
                if (week != Calendar.SUNDAY&&week !=Calendar.SATURDAY){
                    // For example, on the 10th of the month only days 1 to 9 are checked.
                    if (i<today){
                        workdayCount++;
                        List<Attendance> dayPunches = attendanceMapper.queryList(userid, aDate);
                        if (dayPunches.size() > 1) {
                            String status = punchStatus(dayPunches.get(0).getUsDate(), dayPunches.get(dayPunches.size() - 1).getUsDate());
                            if (status == "2") {
                                count++;
                            }
                        }
                    }
                }
            }
        }


        // For example, 21 counted weekdays with 20 normal gives 20 < 21, so the result is "1".
        // With zero counted weekdays, as on the 1st of the current month, 0 < 0 is false and the
        // result is "2".
        if (count<workdayCount){
            //缺勤
            sum = "1";
        }else {

            //不缺勤
            sum = "2";
        }


        return sum;
    }

    /**
     * Works as an upsert keyed on userId and userDate formatted to the second. When a match
     * exists, its id is copied onto the argument so updateById overwrites that row instead of
     * inserting a second one. Returns the boolean from save or updateById.
     */
    @Override
    public Boolean saveAcctend(Attendance attendance) {

        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf.format(attendance.getUserDate());
        Attendance one = attendanceMapper.getOne(attendance.getUserId(),format);
        if (one == null){
            return super.save(attendance);
        }else {
            attendance.setId(one.getId());
            return super.updateById(attendance);
        }

    }

    /**
     * Only the hour fields are compared, so a first punch at 08:59 passes and 09:00 fails, and a
     * last punch at 18:00 passes while 17:59 fails. A null on either side yields "1". For example,
     * 08:45 and 18:10 give "2".
     */
    public String punchStatus(Date firstPunch,Date lastPunch) {

        String status = null;
        if (firstPunch != null && lastPunch != null) {
            //判断考勤时间是否小于9点
            if (firstPunch.getHours() < 9) {
                //判断下班签到时间是否不早于18点
                if (lastPunch.getHours() >= 18) {
                    //正常出勤
                    status = "2";
                } else {
                    //考勤异常
                    status = "1";
                }
            } else {
                //考勤异常
                status = "1";
            }
        } else {
            //考勤异常
            status = "1";
        }
        return status;
    }
}
