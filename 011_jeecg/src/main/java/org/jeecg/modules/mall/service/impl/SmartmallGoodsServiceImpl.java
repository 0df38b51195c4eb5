/*
 * Spring service implementing the SmartmallGoods contract with MyBatis-Plus ServiceImpl over
 * SmartmallGoodsMapper; @DS("mall") routes every query to the data source named mall.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mall.entity.SmartmallGoods;
import org.jeecg.modules.mall.mapper.SmartmallGoodsMapper;
import org.jeecg.modules.mall.service.ISmartmallGoodsService;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallGoodsServiceImpl extends ServiceImpl<SmartmallGoodsMapper, SmartmallGoods> implements ISmartmallGoodsService {

}
