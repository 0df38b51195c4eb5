package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchUserPrice;

/**
 * @Description: 比赛-用户现金红利
 */
public interface ILehuoMatchUserPriceService extends IService<LehuoMatchUserPrice> {

}
