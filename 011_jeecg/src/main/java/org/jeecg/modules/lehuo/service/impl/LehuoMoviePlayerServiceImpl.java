/*
 * Lists the player rows of one movie in ascending sort order, either all of them or only those of
 * a given type.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMoviePlayer;
import org.jeecg.modules.lehuo.mapper.LehuoMoviePlayerMapper;
import org.jeecg.modules.lehuo.service.ILehuoMoviePlayerService;
import org.springframework.stereotype.Service;

/**
 * @Description: lehuo_movie_player
 */
@Service
public class LehuoMoviePlayerServiceImpl extends ServiceImpl<LehuoMoviePlayerMapper, LehuoMoviePlayer> implements ILehuoMoviePlayerService {

    /**
     * Returns every row for the movie, lowest sort value first; an unknown movie id gives an empty
     * list.
     */
    @Override
    public List<LehuoMoviePlayer> listByMovieId(String movieId) {
        LambdaQueryWrapper<LehuoMoviePlayer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMoviePlayer::getMovieId, movieId);
        wrapper.orderByAsc(LehuoMoviePlayer::getSort);
        return list(wrapper);
    }

    /**
     * Adds a type filter to the same query, so the result is the subset of listByMovieId with that
     * type, in the same order.
     */
    @Override
    public List<LehuoMoviePlayer> listByMovieIdAndType(String movieId, Integer type) {
        LambdaQueryWrapper<LehuoMoviePlayer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMoviePlayer::getMovieId, movieId);
        wrapper.eq(LehuoMoviePlayer::getType, type);
        wrapper.orderByAsc(LehuoMoviePlayer::getSort);
        return list(wrapper);
    }
}
