/*
 * Deletes and lists the 8421 PK rows of one PK id, and fills each listed row with its user record
 * fetched from the system API.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.mapper.LehuoGamePk8421Mapper;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 乐活比赛 8421 PK
 */
@Service
public class LehuoGamePk8421ServiceImpl extends ServiceImpl<LehuoGamePk8421Mapper, LehuoGamePk8421> implements ILehuoGamePk8421Service {

	@Autowired
	private ISysBaseAPI sysBaseAPI;


    @Override
	public void deleteByMainId(String mainId) {
        // mainId is matched against pkId, so every row of that PK is removed. Nothing is removed
        // when no row matches.
        LambdaQueryWrapper<LehuoGamePk8421> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGamePk8421::getPkId, mainId);
        remove(wrapper);
    }

	/**
	 * 根据对抗id获取对抗用户
	 * @param pkId
	 * @return
	 */
	@Override
	public List<LehuoGamePk8421> listByPkId(String pkId) {
		LambdaQueryWrapper<LehuoGamePk8421> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoGamePk8421::getPkId, pkId);
		wrapper.orderByAsc(LehuoGamePk8421::getUserNo);
		List<LehuoGamePk8421> list = list(wrapper);
		//将所有的数据查询出用户
		list.forEach(item -> item.setUser(sysBaseAPI.getUserById(item.getUserId())));
		return list;
	}
}
