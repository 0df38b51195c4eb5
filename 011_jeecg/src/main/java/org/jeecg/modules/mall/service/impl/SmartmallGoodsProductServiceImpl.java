/*
 * Spring service implementing the SmartmallGoodsProduct contract with MyBatis-Plus ServiceImpl
 * over SmartmallGoodsProductMapper; @DS("mall") routes every query to the data source named mall.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mall.entity.SmartmallGoodsProduct;
import org.jeecg.modules.mall.mapper.SmartmallGoodsProductMapper;
import org.jeecg.modules.mall.service.ISmartmallGoodsProductService;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallGoodsProductServiceImpl extends ServiceImpl<SmartmallGoodsProductMapper, SmartmallGoodsProduct> implements ISmartmallGoodsProductService {

}
