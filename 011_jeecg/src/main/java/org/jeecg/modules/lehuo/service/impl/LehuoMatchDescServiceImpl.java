package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchDesc;
import org.jeecg.modules.lehuo.mapper.LehuoMatchDescMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchDescService;
import org.springframework.stereotype.Service;

/**
 * @Description: 比赛说明
 */
@Service
public class LehuoMatchDescServiceImpl extends ServiceImpl<LehuoMatchDescMapper, LehuoMatchDesc> implements ILehuoMatchDescService {

}
