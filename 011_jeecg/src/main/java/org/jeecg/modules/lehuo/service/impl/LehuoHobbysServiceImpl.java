package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoHobbys;
import org.jeecg.modules.lehuo.mapper.LehuoHobbysMapper;
import org.jeecg.modules.lehuo.service.ILehuoHobbysService;
import org.springframework.stereotype.Service;

/**
 * @Description: 兴趣爱好
 */
@Service
public class LehuoHobbysServiceImpl extends ServiceImpl<LehuoHobbysMapper, LehuoHobbys> implements ILehuoHobbysService {

}
