/*
 * Manages a table session and its payments. start opens an unsettled record for a desk and marks
 * the desk busy. pay attaches a bill to the desk's running record and books each payment part in
 * it. checkout frees the desk and closes the running record with the totals and the joined payment
 * lists of its bills, while deletePay removes a bill and books reverse entries. Both pay and
 * checkout look up the running record through getGoingRecord, so start must run first and checkout
 * must follow the bills; each method runs in one transaction, so a runtime exception rolls back
 * its saves.
 */
package org.jeecg.modules.mahjong.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongDesk;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.entity.MahjongDeskRecordBill;
import org.jeecg.modules.mahjong.mapper.MahjongDeskMapper;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordBillService;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
import org.jeecg.modules.mahjong.service.IMahjongDeskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MahjongDeskServiceImpl extends ServiceImpl<MahjongDeskMapper, MahjongDesk> implements IMahjongDeskService {

    @Autowired
    IMahjongDeskRecordService mahjongDeskRecordService;

    @Autowired
    IMahjongDeskRecordBillService mahjongDeskRecordBillService;

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Override
    @Transactional
    public void start(MahjongDesk desk) {
        // Opens a new unsettled record for this session with the desk's own start time; pay and
        // checkout later fetch the desk's running record through getGoingRecord.
        MahjongDeskRecord deskRecord = new MahjongDeskRecord();
        deskRecord.setDeskId(desk.getId());
        deskRecord.setStartTime(desk.getStartTime());
        deskRecord.setStatus(MahjongConstant.DESK_CHECK_OUT_STATUS_NOT);
        mahjongDeskRecordService.save(deskRecord);

        desk.setStatus(MahjongConstant.DESK_STATUS_GOING);
        this.updateById(desk);
    }

    @Override
    @Transactional
    public void pay(MahjongDeskRecordBill deskRecordBill) {
        // A single timestamp is taken once, so every fee, finance and point entry booked for this
        // bill shares the same happen time.
        Date happenTime = DateUtil.date();

        // Links the bill to the desk's running record and overwrites the bill's desk id with the
        // one stored on that record.
        MahjongDeskRecord record = mahjongDeskRecordService.getGoingRecord(deskRecordBill.getDeskId());
        deskRecordBill.setDeskRecordId(record.getId());
        deskRecordBill.setDeskId(record.getDeskId());
        // Year and month come from the bill's end time, not from now; hutool's DateUtil.month is
        // zero-based, so an end time in March gives 2 + 1 = 3.
        deskRecordBill.setHappenYear(DateUtil.year(deskRecordBill.getEndTime()));
        deskRecordBill.setHappenMonth(DateUtil.month(deskRecordBill.getEndTime()) + 1);
        // payType and payMoney are parallel comma-separated lists, with entry i of one matching
        // entry i of the other; e.g. "20,40" with "50,20.5" gives two parts, so payMoney needs at
        // least as many entries as payType.
        String[] arrPayType = deskRecordBill.getPayType().split(",");
        String[] arrPayMoney = deskRecordBill.getPayMoney().split(",");
        // The bill is saved once with its joined lists; the loop below only books the side entries
        // for each part.
        mahjongDeskRecordBillService.save(deskRecordBill);

        for (Integer i = 0; i < arrPayType.length; i++) {
            Integer payType = Convert.toInt(arrPayType[i]);
            BigDecimal payMoney = new BigDecimal(arrPayMoney[i]);

            // Member-card parts are charged to the payer as a fee record with the cost flag; every
            // other part is booked as income in the finance items and may earn points.
            if (MahjongConstant.PAY_TYPE_VIP_CARD.equals(payType)) {
                sysBaseAPI.addFeeRecord(deskRecordBill.getPayUserId(),
                        payMoney, payMoney, MahjongConstant.FEE_FLAG_COST, MahjongConstant.FEE_TYPE_COST_DESK, "牌局消费", happenTime);
            } else {
                // Codes 20, 30, 40, 50 and 60 each get a fixed label; any other code leaves the
                // label empty, so no prefix is added and the finance item gets an empty
                // description.
                String payTypeName = "";
                if (payType.equals(20)) {
                    payTypeName = "微信支付";
                }
                if (payType.equals(30)) {
                    payTypeName = "支付宝支付";
                }
                if (payType.equals(40)) {
                    payTypeName = "现金支付";
                }
                if (payType.equals(50)) {
                    payTypeName = "其他支付";
                }
                if (payType.equals(60)) {
                    payTypeName = "美团支付";
                }

                if (StringUtils.isNotEmpty(payTypeName)) {
                    payTypeName = "牌局收入-" + payTypeName;
                }

                sysBaseAPI.addFinanceItem("" + MahjongConstant.DEFAULT_COMPANY,
                        "102",
                        MahjongConstant.FEE_FLAG_ADD,
                        payMoney,
                        payTypeName,
                        happenTime);

                // 消费累加积分
                if (StringUtils.isNotEmpty(deskRecordBill.getPayUserId())) {
                    // Points are the amount rounded up to a whole number, e.g. 12.30 gives 13;
                    // flag is 1 only for a positive count, so an amount of zero saves 0 points
                    // with flag 0. Nothing is saved when the bill has no payer id.
                    Integer points = Convert.toInt(payMoney.setScale(0, BigDecimal.ROUND_UP));
                    Integer flag = points > 0 ? 1 : 0;
                    Integer type = 10;
                    sysBaseAPI.saveUserPoint(deskRecordBill.getPayUserId(), points, flag, type, "消费" + payMoney + "元");
                }
            }
        }
    }

    @Override
    @Transactional
    public void checkout(MahjongDeskRecord deskRecord){
        Date happenTime = DateUtil.date();

        // The desk is freed first, using the end time from the input, and the running record is
        // then closed below in the same transaction.
        MahjongDesk desk = this.getById(deskRecord.getDeskId());
        desk.setStatus(MahjongConstant.DESK_STATUS_IDLE);
        desk.setEndTime(deskRecord.getEndTime());
        this.updateById(desk);

        // Collects every bill that pay saved against the running record.
        MahjongDeskRecord record = mahjongDeskRecordService.getGoingRecord(deskRecord.getDeskId());
        LambdaQueryWrapper<MahjongDeskRecordBill> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MahjongDeskRecordBill::getDeskRecordId, record.getId());
        List<MahjongDeskRecordBill> listBill = mahjongDeskRecordBillService.list(wrapper);
        String payType = "";
        String payMoney = "";
        String payUserId = "";
        // Each loop step adds a leading comma, e.g. bills with payType "20" and "20,40" yield
        // ",20,20,40", and the substring calls then drop that first comma; with no bills the
        // strings stay empty. Payer ids are added only for bills that have one, so payUserId can
        // hold fewer entries than payType.
        for (MahjongDeskRecordBill item : listBill) {
            payType = payType + "," + item.getPayType();
            payMoney = payMoney + "," + item.getPayMoney();
            if (StringUtils.isNotEmpty(item.getPayUserId())) {
                payUserId = payUserId + "," + item.getPayUserId();
            }
        }
        if (StringUtils.isNotEmpty(payType)) {
            payType = payType.substring(1);
        }
        if (StringUtils.isNotEmpty(payMoney)) {
            payMoney = payMoney.substring(1);
        }
        if (StringUtils.isNotEmpty(payUserId)) {
            payUserId = payUserId.substring(1);
        }

        // The input record only carries the settled figures (overall, day and night money, minutes
        // and price, week flag, person count); they are copied onto the stored record, which is
        // marked over and updated.
        record.setStatus(MahjongConstant.DESK_CHECK_OUT_STATUS_OVER);
        record.setEndTime(deskRecord.getEndTime());
        record.setMoney(deskRecord.getMoney());
        record.setMinutes(deskRecord.getMinutes());
        record.setPrice(deskRecord.getPrice());
        record.setMoneyDay(deskRecord.getMoneyDay());
        record.setMinutesDay(deskRecord.getMinutesDay());
        record.setPriceDay(deskRecord.getPriceDay());
        record.setMoneyNight(deskRecord.getMoneyNight());
        record.setMinutesNight(deskRecord.getMinutesNight());
        record.setPriceNight(deskRecord.getPriceNight());
        record.setWeekFlag(deskRecord.getWeekFlag());
        record.setPersonCount(deskRecord.getPersonCount());
        record.setPayType(payType);
        record.setPayMoney(payMoney);
        record.setPayUserId(payUserId);
        // As in pay, the zero-based month is shifted by one.
        record.setHappenYear(DateUtil.year(deskRecord.getEndTime()));
        record.setHappenMonth(DateUtil.month(deskRecord.getEndTime()) + 1);
        mahjongDeskRecordService.updateById(record);
    }

    @Override
    @Transactional
    public void deletePay(String id) {
        // The bill is read before it is removed, because its lists and payer drive the reverse
        // entries below.
        MahjongDeskRecordBill deskRecordBill = mahjongDeskRecordBillService.getById(id);
        String[] arrPayType = deskRecordBill.getPayType().split(",");
        String[] arrPayMoney = deskRecordBill.getPayMoney().split(",");
        Date happenTime = DateUtil.date();

        mahjongDeskRecordBillService.removeById(id);

        for (Integer i = 0; i < arrPayType.length; i++) {
            Integer payType = Convert.toInt(arrPayType[i]);
            BigDecimal payMoney = new BigDecimal(arrPayMoney[i]);

            // Undoes pay part by part: card parts are refunded with the add flag and the delete
            // fee type, other parts are booked as a cost, and points are taken back.
            if (MahjongConstant.PAY_TYPE_VIP_CARD.equals(payType)) {
                sysBaseAPI.addFeeRecord(deskRecordBill.getPayUserId(),
                        payMoney, payMoney, MahjongConstant.FEE_FLAG_ADD, MahjongConstant.FEE_TYPE_COST_DESK_DELETE, "撤销牌局消费", happenTime);
            } else {
                String payTypeName = "";
                if (payType.equals(20)) {
                    payTypeName = "微信支付";
                }
                if (payType.equals(30)) {
                    payTypeName = "支付宝支付";
                }
                if (payType.equals(40)) {
                    payTypeName = "现金支付";
                }
                if (payType.equals(50)) {
                    payTypeName = "其他支付";
                }
                if (payType.equals(60)) {
                    payTypeName = "美团支付";
                }

                if (StringUtils.isNotEmpty(payTypeName)) {
                    payTypeName = "撤销牌局收入-" + payTypeName;
                }

                sysBaseAPI.addFinanceItem("" + MahjongConstant.DEFAULT_COMPANY,
                        "203",
                        MahjongConstant.FEE_FLAG_COST,
                        payMoney,
                        payTypeName,
                        happenTime);

                // 扣掉积分
                if (StringUtils.isNotEmpty(deskRecordBill.getPayUserId())) {
                    // Negated rounded-up amount, e.g. 12.30 gives -13; a positive amount therefore
                    // gives flag 0.
                    Integer points = Convert.toInt(payMoney.setScale(0, BigDecimal.ROUND_UP)) * -1;
                    Integer flag = points > 0 ? 1 : 0;
                    Integer type = 21;
                    sysBaseAPI.saveUserPoint(deskRecordBill.getPayUserId(), points, flag, type, "撤销收款" + payMoney + "元");
                }
            }
        }
    }

}
