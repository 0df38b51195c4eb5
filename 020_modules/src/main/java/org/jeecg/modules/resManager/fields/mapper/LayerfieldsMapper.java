/*
 * MyBatis-Plus mapper for Layerfields rows, with every CRUD statement supplied by BaseMapper.
 */
package org.jeecg.modules.resManager.fields.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.resManager.fields.entity.Layerfields;

public interface LayerfieldsMapper extends BaseMapper<Layerfields> {

}
