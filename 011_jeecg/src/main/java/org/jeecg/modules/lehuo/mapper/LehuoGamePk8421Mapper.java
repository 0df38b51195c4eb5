package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;

/**
 * @Description: 8421对抗赛
 */
public interface LehuoGamePk8421Mapper extends BaseMapper<LehuoGamePk8421> {

}
