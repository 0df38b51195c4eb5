package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoTeamPost;
import org.jeecg.modules.lehuo.mapper.LehuoTeamPostMapper;
import org.jeecg.modules.lehuo.service.ILehuoTeamPostService;
import org.springframework.stereotype.Service;

/**
 * @Description: 小组岗位
 */
@Service
public class LehuoTeamPostServiceImpl extends ServiceImpl<LehuoTeamPostMapper, LehuoTeamPost> implements ILehuoTeamPostService {

}
