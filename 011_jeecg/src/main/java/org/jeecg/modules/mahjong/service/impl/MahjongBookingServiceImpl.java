/*
 * Saves bookings and sends SMS notices about them. addBooking flags whether the stay crosses into
 * another day, stamps the logged-in user as the owner, saves the booking, then texts each admin
 * number in the list. editStatus sets the status and reject reason. For a success or failure
 * outcome it also records who processed the booking and when, then texts the owner with a template
 * chosen by outcome and reason. Both methods read the current user from the Shiro subject, so they
 * need an authenticated call. SMS errors are only logged, so the database write still goes
 * through.
 */
package org.jeecg.modules.mahjong.service.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DySmsHelper;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongBooking;
import org.jeecg.modules.mahjong.mapper.MahjongBookingMapper;
import org.jeecg.modules.mahjong.service.IMahjongBookingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 麻将预约
 */
@Service
public class MahjongBookingServiceImpl extends ServiceImpl<MahjongBookingMapper, MahjongBooking> implements IMahjongBookingService {

    /**
     * Used to look up the booking owner's account, which supplies the phone number for the status
     * text.
     */
    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Transactional
    @Override
    public void addBooking(MahjongBooking mahjongBooking) {

        // With no leave time the booking cannot span two days, so the flag is NO.
        if (mahjongBooking.getLeaveTime() == null) {
            mahjongBooking.setNextDayFlag(CommonConstant.NO);
        } else {
            String comeDay = DateUtil.format(mahjongBooking.getComeTime(), "YYYY-MM-DD");
            String leaveDay = DateUtil.format(mahjongBooking.getLeaveTime(), "YYYY-MM-DD");
            // The days are compared as formatted strings. For example, arriving at 22:00 one day
            // and leaving at 02:00 the next gives two different strings, so the flag is YES.
            if (!comeDay.equals(leaveDay)) {
                mahjongBooking.setNextDayFlag(CommonConstant.YES);
            } else {
                mahjongBooking.setNextDayFlag(CommonConstant.NO);
            }
        }

        // The principal is cast to LoginUser, and its id becomes the booking's owner.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        mahjongBooking.setUserId(loginUser.getId());
        // Saved before any SMS is sent, so a texting failure below cannot stop the booking from
        // being stored.
        save(mahjongBooking);

        List<String> listAdminPhone = Arrays.asList("13800000000");

        //短信参数
        JSONObject smsParams = new JSONObject();
        smsParams.put("time", DateUtil.format(mahjongBooking.getComeTime(), "yyyy-MM-dd HH:mm"));
        smsParams.put("username", loginUser.getNickname());
        smsParams.put("phone", loginUser.getPhone());
        // The catch wraps the whole loop, so one failing number skips every number after it in the
        // list.
        try {
            for (String mobile : listAdminPhone) {
                DySmsHelper.sendSms(mobile, smsParams, DySmsEnum.MAHJONG_BOOKING_NEW);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Transactional
    @Override
    public void editStatus(String bookingId, Integer status, Integer rejectReason) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        MahjongBooking entity = getById(bookingId);
        entity.setStatus(status);
        entity.setRejectReason(rejectReason);

        // Only these two outcomes get a process stamp and a text; any other status just writes the
        // status and reason.
        if (MahjongConstant.BOOKING_STATUS_SUCCESS.equals(entity.getStatus())
                || MahjongConstant.BOOKING_STATUS_FAILED.equals(entity.getStatus())) {
            entity.setProcessTime(DateUtil.date());
            entity.setProcessUserId(loginUser.getId());

            LoginUser user = sysBaseAPI.getUserById(entity.getUserId());
            String mobile = user.getPhone();
            // An owner with no phone gets no text, but the process time and process user are still
            // saved.
            if (StringUtils.isNotEmpty(mobile)) {
                //短信参数
                JSONObject smsParams = new JSONObject();
                // This default is overwritten in both branches below, because the outer check lets
                // only success or failure through.
                DySmsEnum smsEnum = DySmsEnum.MAHJONG_BOOKING_SUCCESS;
                if (MahjongConstant.BOOKING_STATUS_SUCCESS.equals(entity.getStatus())) {
                    smsParams.put("time", DateUtil.format(entity.getComeTime(), "yyyy-MM-dd HH:mm"));
                    smsParams.put("phone", "13800000000");
                    smsEnum = DySmsEnum.MAHJONG_BOOKING_SUCCESS;
                } else if (MahjongConstant.BOOKING_STATUS_FAILED.equals(entity.getStatus())) {
                    // The reject reason picks the failure template; any reason other than the
                    // closed one, including null, gets the full template.
                    if (MahjongConstant.BOOKING_REJECT_REASON_CLOSED.equals(entity.getRejectReason())) {
                        smsParams.put("time", DateUtil.format(entity.getComeTime(), "yyyy-MM-dd HH:mm"));
                        smsEnum = DySmsEnum.MAHJONG_BOOKING_FAILED_CLOSED;
                    } else {
                        smsParams.put("time", DateUtil.format(entity.getComeTime(), "yyyy-MM-dd HH:mm"));
                        smsEnum = DySmsEnum.MAHJONG_BOOKING_FAILED_FULL;
                    }
                }
                try {
                    DySmsHelper.sendSms(mobile, smsParams, smsEnum);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
        // Runs after the text attempt, so the changed fields are written whether or not the SMS
        // succeeded.
        updateById(entity);
    }
}
