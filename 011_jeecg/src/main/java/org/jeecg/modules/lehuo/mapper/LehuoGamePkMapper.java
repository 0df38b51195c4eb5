package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoGamePk;

/**
 * @Description: 对抗赛
 */
public interface LehuoGamePkMapper extends BaseMapper<LehuoGamePk> {

}
