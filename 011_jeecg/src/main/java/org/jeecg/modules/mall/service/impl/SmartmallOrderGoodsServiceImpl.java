/*
 * Spring service implementing the SmartmallOrderGoods contract with MyBatis-Plus ServiceImpl over
 * SmartmallOrderGoodsMapper; @DS("mall") routes every query to the data source named mall.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mall.entity.SmartmallOrderGoods;
import org.jeecg.modules.mall.mapper.SmartmallOrderGoodsMapper;
import org.jeecg.modules.mall.service.ISmartmallOrderGoodsService;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallOrderGoodsServiceImpl extends ServiceImpl<SmartmallOrderGoodsMapper, SmartmallOrderGoods> implements ISmartmallOrderGoodsService {

}
