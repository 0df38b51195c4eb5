package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.Goods;

/**
 * @Description: 商品管理
 */
public interface GoodsMapper extends BaseMapper<Goods> {

}
