package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoPlayer;
import org.jeecg.modules.lehuo.mapper.LehuoPlayerMapper;
import org.jeecg.modules.lehuo.service.ILehuoPlayerService;
import org.springframework.stereotype.Service;

/**
 * @Description: 乐活场次选手
 */
@Service
public class LehuoPlayerServiceImpl extends ServiceImpl<LehuoPlayerMapper, LehuoPlayer> implements ILehuoPlayerService {

}
