package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoTeamFans;
import org.jeecg.modules.lehuo.mapper.LehuoTeamFansMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamFansService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 乐活-团队-粉丝 服务实现类
 * </p>
 *
 */
@Service
public class LehuoTeamFansServiceImpl extends ServiceImpl<LehuoTeamFansMapper, LehuoTeamFans> implements ILehuoTeamFansService {

}
