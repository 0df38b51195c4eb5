/*
 * Pairs a user's head record with that date's detail rows, tagging each row's start and end as
 * morning, afternoon or other. Head and detail saves each look the record up first, then insert or
 * update.
 */
package org.jeecg.modules.geke.vacation.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.geke.vacation.entity.Vacation;
import org.jeecg.modules.geke.vacation.mapper.VacationMapper;
import org.jeecg.modules.geke.vacation.service.IVacationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VacationServiceImpl extends ServiceImpl<VacationMapper, Vacation> implements IVacationService {
   @Autowired
    private VacationMapper vacationMapper;
    @Override
    public Map<String, Object> queryList(String userid,  String date) {
        Map<String, Object> map = new HashMap<>();
        // The head lookup always passes a fixed "1" as wxId, whatever the caller supplies.
        Vacation vacations = vacationMapper.queryList(userid,"1");
        List<Vacation> vacationsBody = vacationMapper.queryListBody(userid,date);
        // Rows are changed in place, so the list put into the map already carries the period
        // codes. A null start or end date makes days throw a NullPointerException.
        for (Vacation ls : vacationsBody){
            String startPeriod = days(ls.getStartDates());
            ls.setStart(startPeriod);
            String endPeriod = days(ls.getEndDates());
            ls.setEnd(endPeriod);
        }
        map.put("vacations",vacations);
        map.put("vacationsBody",vacationsBody);
        return map;
    }

    @Override
    public Boolean saveVacation(Vacation vacation) {
        // The mapper's own getOne decides the branch, and updateById runs only when a row with
        // this id exists.
        Vacation one = vacationMapper.getOne(vacation.getId());
        if (one == null) {
            return super.save(vacation);
        }else{
            return super.updateById(vacation);
        }
    }

    @Override
    public Boolean saveVacationHead(String id, String name, String userid, String yearDate, String avDate,String weixinId) {
        String oneVacationHead = vacationMapper.getOneVacationHead(weixinId,userid);
        // With no existing head, the caller's id is inserted; otherwise the found id is used and
        // the caller's id is ignored.
        if("".equals(oneVacationHead) || oneVacationHead == null){
           return vacationMapper.saveVacationHead(id,name,userid,yearDate,avDate,weixinId);
        }else{
           return vacationMapper.updateVacationHead(oneVacationHead,name,userid,yearDate,avDate,weixinId);
        }

    }

    //按小时转换时段：1 上午（0-11点） 2 下午（12-18点） 3 其他
    public String days(Date date){
        String period = "";
        // Uses the local-time hour only: 09:30 gives "1", 18:45 still gives "2", and 19:00 gives
        // "3".
        if(date.getHours() >= 0 && date.getHours() < 12){
            period = "1";
        }else if(date.getHours() >= 12 && date.getHours() <= 18){
            period = "2";
        }else{
            period = "3";
        }

        return period;
    }

}
