package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoMoviePlayer;

public interface LehuoMoviePlayerMapper extends BaseMapper<LehuoMoviePlayer> {

}
