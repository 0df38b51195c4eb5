/*
 * Spring service implementing the SmartmallCart contract with MyBatis-Plus ServiceImpl over
 * SmartmallCartMapper; @DS("mall") routes its queries to the data source named mall.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.mall.entity.SmartmallCart;
import org.jeecg.modules.mall.mapper.SmartmallCartMapper;
import org.jeecg.modules.mall.service.ISmartmallCartService;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallCartServiceImpl extends ServiceImpl<SmartmallCartMapper, SmartmallCart> implements ISmartmallCartService {

}
