package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchRound;
import org.jeecg.modules.lehuo.mapper.LehuoMatchRoundMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchRoundService;
import org.springframework.stereotype.Service;

/**
 * @Description: 轮次
 */
@Service
public class LehuoMatchRoundServiceImpl extends ServiceImpl<LehuoMatchRoundMapper, LehuoMatchRound> implements ILehuoMatchRoundService {

}
