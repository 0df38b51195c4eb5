package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMovieInfo;

/**
 * @Description: 电影信息
 */
public interface ILehuoMovieInfoService extends IService<LehuoMovieInfo> {

}
