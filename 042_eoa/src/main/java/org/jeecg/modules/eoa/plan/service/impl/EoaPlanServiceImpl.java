package org.jeecg.modules.eoa.plan.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.plan.entity.EoaPlan;
import org.jeecg.modules.eoa.plan.mapper.EoaPlanMapper;
import org.jeecg.modules.eoa.plan.service.IEoaPlanService;
import org.jeecg.modules.eoa.plan.util.EoaPlanStatusEnum;
import org.springframework.stereotype.Service;

/**
 * Schedule entries: reminder times, status changes and the filters of the calendar views.
 */
@Service
public class EoaPlanServiceImpl extends ServiceImpl<EoaPlanMapper, EoaPlan> implements IEoaPlanService {

    /** Plans not completed yet: the ones the remind job still looks at. */
    @Override
    public List<EoaPlan> queryAllEffectivePlan() {
        return list(new LambdaQueryWrapper<EoaPlan>().ne(EoaPlan::getStatus, EoaPlanStatusEnum.COMPLETED.getValue()));
    }

    @Override
    public boolean changePlanStatus(String planId, EoaPlanStatusEnum status) {
        // only the status: an update by entity would also clear the reminder time
        return lambdaUpdate().set(EoaPlan::getStatus, status.getValue()).eq(EoaPlan::getId, planId).update();
    }

    /**
     * The next reminder: remind minutes before the start; a repeated plan whose reminder of this
     * occurrence has passed is reminded at the same time of the next day, week, month or year.
     * E.g. start 10:00 with remind 15 gives 09:45.
     */
    @Override
    public Date remindedTime(EoaPlan plan) throws ParseException {
        int minutes = oConvertUtils.getInt(plan.getRemind(), 0);
        Calendar at = Calendar.getInstance();
        at.setTime(plan.getStartTime());
        at.add(Calendar.MINUTE, -minutes);
        int field = repeatField(plan.getReminders());
        Date now = new Date();
        while (field > 0 && at.getTime().before(now)) {
            at.add(field, 1);
        }
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTime();
    }

    private static int repeatField(String reminders) {
        switch (oConvertUtils.getString(reminders, "0")) {
            case "1":
                return Calendar.DATE;
            case "2":
                return Calendar.WEEK_OF_YEAR;
            case "3":
                return Calendar.MONTH;
            case "4":
                return Calendar.YEAR;
            default:
                return 0;
        }
    }

    /**
     * The user's plans (taking part or created by), optionally filtered by title, status and a
     * time span (startTime/endTime, yyyy-MM-dd HH:mm:ss) the plan overlaps.
     */
    @Override
    public void setQueryParams(LambdaQueryWrapper<EoaPlan> queryWrapper, HttpServletRequest req, String username) {
        queryWrapper.and(w -> w.like(EoaPlan::getJoinPerson, username).or().eq(EoaPlan::getCreateBy, username));
        String title = req.getParameter("title");
        if (oConvertUtils.isNotEmpty(title)) {
            queryWrapper.like(EoaPlan::getTitle, title);
        }
        String status = req.getParameter("status");
        if (oConvertUtils.isNotEmpty(status)) {
            queryWrapper.eq(EoaPlan::getStatus, status);
        }
        Date from = parse(req.getParameter("startTime"));
        if (from != null) {
            queryWrapper.ge(EoaPlan::getEndTime, from);
        }
        Date to = parse(req.getParameter("endTime"));
        if (to != null) {
            queryWrapper.le(EoaPlan::getStartTime, to);
        }
    }

    private static Date parse(String value) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
