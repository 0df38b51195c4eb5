/*
 * Gives the generic create, read, update and delete service for prize records.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrize;
import org.jeecg.modules.lehuo.mapper.LehuoMatchPrizeMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchPrizeService;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean so it can be injected by its interface.
 */
@Service
public class LehuoMatchPrizeServiceImpl extends ServiceImpl<LehuoMatchPrizeMapper, LehuoMatchPrize> implements ILehuoMatchPrizeService {

}
