package org.jeecg.modules.mahjong.constant;

/**
 * 麻将常量
 */
public interface MahjongConstant {

    // 麻将桌子状态

    // 空闲
    Integer DESK_STATUS_IDLE = 10;
    // 使用中
    Integer DESK_STATUS_GOING = 20;

    // 结账状况

    // 未结账
    Integer DESK_CHECK_OUT_STATUS_NOT = 10;
    // 已结清
    Integer DESK_CHECK_OUT_STATUS_OVER = 20;

    // 支付方式

    // 会员卡余额支付
    Integer PAY_TYPE_VIP_CARD = 10;


    // 款项标识

    // 增加款项
    Integer FEE_FLAG_ADD = 10;
    // 开销款项
    Integer FEE_FLAG_COST = 20;

    // 费用类型

    // 支出 - 开台
    Integer FEE_TYPE_COST_DESK = 210;

    // 删除 - 开台费用
    Integer FEE_TYPE_COST_DESK_DELETE = 110;

    // 收入 - 充值
    Integer FEE_TYPE_RECHARGE = 111;


    // 分公司默认ID
    Integer DEFAULT_COMPANY = 1;


    // 开台纪录状况

    // 进行中
    Integer ROOM_STATUS_GOING = 10;
    // 已结束
    Integer ROOM_STATUS_OVER = 20;
    // 已取消
    Integer ROOM_STATUS_CANCEL = 30;

    // 预定列表状态

    // 待处理
    Integer BOOKING_STATUS_WAIT_PROCESS = 10;
    // 已同意
    Integer BOOKING_STATUS_SUCCESS = 20;
    // 已拒绝
    Integer BOOKING_STATUS_FAILED = 30;
    // 已取消
    Integer BOOKING_STATUS_CANCELED = 40;

    // 拒绝原因

    // 打烊
    Integer BOOKING_REJECT_REASON_CLOSED = 10;
    // 满员
    Integer BOOKING_REJECT_REASON_FULL = 20;
}
