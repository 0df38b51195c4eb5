package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoUserLevel;
import org.jeecg.modules.lehuo.mapper.LehuoUserLevelMapper;
import org.jeecg.modules.lehuo.service.ILehuoUserLevelService;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户等级配置
 */
@Service
public class LehuoUserLevelServiceImpl extends ServiceImpl<LehuoUserLevelMapper, LehuoUserLevel> implements ILehuoUserLevelService {

}
