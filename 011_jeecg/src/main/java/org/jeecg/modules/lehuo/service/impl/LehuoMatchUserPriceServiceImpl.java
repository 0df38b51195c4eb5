/*
 * Gives LehuoMatchUserPrice records the generic MyBatis-Plus CRUD operations as a Spring service,
 * with no further methods defined here.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchUserPrice;
import org.jeecg.modules.lehuo.mapper.LehuoMatchUserPriceMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserPriceService;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchUserPriceServiceImpl extends ServiceImpl<LehuoMatchUserPriceMapper, LehuoMatchUserPrice> implements ILehuoMatchUserPriceService {

}
