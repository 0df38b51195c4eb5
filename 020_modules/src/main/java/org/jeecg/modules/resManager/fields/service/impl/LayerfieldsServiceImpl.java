/*
 * Spring bean behind ILayerfieldsService. It inherits every operation from ServiceImpl, which
 * forwards each call to LayerfieldsMapper, and nothing is overridden.
 */
package org.jeecg.modules.resManager.fields.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.resManager.fields.entity.Layerfields;
import org.jeecg.modules.resManager.fields.mapper.LayerfieldsMapper;
import org.jeecg.modules.resManager.fields.service.ILayerfieldsService;
import org.springframework.stereotype.Service;

@Service
public class LayerfieldsServiceImpl extends ServiceImpl<LayerfieldsMapper, Layerfields> implements ILayerfieldsService {

}
