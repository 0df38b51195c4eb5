package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;

/**
 * @Description: lehuo_game_pk_8421
 *
 */
public interface ILehuoGamePk8421Service extends IService<LehuoGamePk8421> {

	/**
	 * 删除当前对局8421积分配置
	 *
	 * @param id
	 */
	void deleteByMainId(String id);

	/**
	 * 8421配置
	 *
	 * @param id
	 */
	List<LehuoGamePk8421> listByPkId(String id);
}
