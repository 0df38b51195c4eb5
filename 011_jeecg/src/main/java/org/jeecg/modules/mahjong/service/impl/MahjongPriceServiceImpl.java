/*
 * Spring service for MahjongPrice rows that only inherits MyBatis-Plus's generic CRUD methods and
 * adds no logic of its own.
 */
package org.jeecg.modules.mahjong.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mahjong.entity.MahjongPrice;
import org.jeecg.modules.mahjong.mapper.MahjongPriceMapper;
import org.jeecg.modules.mahjong.service.IMahjongPriceService;
import org.springframework.stereotype.Service;

@Service
public class MahjongPriceServiceImpl extends ServiceImpl<MahjongPriceMapper, MahjongPrice>
        implements IMahjongPriceService {

}
