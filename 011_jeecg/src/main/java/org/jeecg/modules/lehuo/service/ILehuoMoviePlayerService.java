/*
 * Service contract for LehuoMoviePlayer records, adding two list queries by movie id, one of which
 * also takes an Integer type.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMoviePlayer;

/**
 * @Description: 电影相关人员
 */
public interface ILehuoMoviePlayerService extends IService<LehuoMoviePlayer> {
    List<LehuoMoviePlayer> listByMovieId(String movieId);

    List<LehuoMoviePlayer> listByMovieIdAndType(String movieId, Integer type);
}
