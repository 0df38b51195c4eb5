/*
 * Spring service implementing the SmartmallOrder contract with MyBatis-Plus ServiceImpl over
 * SmartmallOrderMapper; @DS("mall") routes every query to the data source named mall.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mall.entity.SmartmallOrder;
import org.jeecg.modules.mall.mapper.SmartmallOrderMapper;
import org.jeecg.modules.mall.service.ISmartmallOrderService;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallOrderServiceImpl extends ServiceImpl<SmartmallOrderMapper, SmartmallOrder> implements ISmartmallOrderService {

}
