/*
 * Contract for booking services: recording a new booking, and changing a booking's status along
 * with an optional reject reason.
 */
package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongBooking;

/**
 * @Description: 麻将预约
 */
public interface IMahjongBookingService extends IService<MahjongBooking> {
    void editStatus(String bookingId, Integer status, Integer rejectReason);

    void addBooking(MahjongBooking mahjongBooking);
}
