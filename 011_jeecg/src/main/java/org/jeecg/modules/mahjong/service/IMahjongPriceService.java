package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongPrice;

/**
 * @Description: 麻将馆价格
 */
public interface IMahjongPriceService extends IService<MahjongPrice> {

}
