/*
 * Service for LehuoGamePkGiveScore rows on MyBatis-Plus IService; its one extra read fetches the
 * rows that belong to a single pk id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;

/**
 * @Description: lehuo_game_pk_give_score
 *
 */
public interface ILehuoGamePkGiveScoreService extends IService<LehuoGamePkGiveScore> {

	public List<LehuoGamePkGiveScore> selectByMainId(String pkId);
}
