/*
 * Service for LehuoGamePkGiveStroke rows on MyBatis-Plus IService, read either as a list for a pk
 * id or as one row for a given user within that pk.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;

/**
 * @Description: lehuo_game_pk_give_stroke
 *
 */
public interface ILehuoGamePkGiveStrokeService extends IService<LehuoGamePkGiveStroke> {

	public List<LehuoGamePkGiveStroke> selectByMainId(String pkId);

	LehuoGamePkGiveStroke getByPkIdAndUserId(String pkId, String userId);
}
