package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMovieInfo;
import org.jeecg.modules.lehuo.mapper.LehuoMovieInfoMapper;
import org.jeecg.modules.lehuo.service.ILehuoMovieInfoService;
import org.springframework.stereotype.Service;

/**
 * @Description: lehuo_movie_info
 */
@Service
public class LehuoMovieInfoServiceImpl extends ServiceImpl<LehuoMovieInfoMapper, LehuoMovieInfo> implements ILehuoMovieInfoService {

}
