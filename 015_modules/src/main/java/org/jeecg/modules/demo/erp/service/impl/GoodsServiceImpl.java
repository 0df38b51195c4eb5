package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.demo.erp.entity.Goods;
import org.jeecg.modules.demo.erp.mapper.GoodsMapper;
import org.jeecg.modules.demo.erp.service.IGoodsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 商品管理
 */
@Service
public class GoodsServiceImpl extends ServiceImpl<GoodsMapper, Goods> implements IGoodsService {

}
