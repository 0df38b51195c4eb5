package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsStationPoint;
import org.jeecg.modules.wms.mapper.WmsStationPointMapper;
import org.jeecg.modules.wms.service.IWmsStationPointService;
import org.springframework.stereotype.Service;

/**
 * @Description: 站点
 */
@DS("wms-db")
@Service
public class WmsStationPointServiceImpl extends ServiceImpl<WmsStationPointMapper, WmsStationPoint> implements IWmsStationPointService {

}
