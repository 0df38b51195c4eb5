/*
 * MyBatis-Plus mapper for LehuoGamePkKick that adds nothing to the inherited BaseMapper methods.
 */
package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;

public interface LehuoGamePkKickMapper extends BaseMapper<LehuoGamePkKick> {

}
