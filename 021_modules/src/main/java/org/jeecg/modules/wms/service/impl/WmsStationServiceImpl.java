/*
 * Station service on the wms-db data source. Here the "main" key is a location code rather than an
 * id: stations are listed or deleted by matching their locCode.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsStation;
import org.jeecg.modules.wms.mapper.WmsStationMapper;
import org.jeecg.modules.wms.service.IWmsStationService;
import org.springframework.stereotype.Service;

/**
 * @Description: 站台
 */
@DS("wms-db")
@Service
public class WmsStationServiceImpl extends ServiceImpl<WmsStationMapper, WmsStation> implements IWmsStationService {

	@Override
	public List<WmsStation> selectByMainCode(String mainCode) {
		// Every station whose locCode equals mainCode comes back, so one location can yield
		// several stations.
		return list(new LambdaQueryWrapper<WmsStation>().eq(WmsStation::getLocCode, mainCode));
	}

	@Override
	public boolean deleteByMainCode(String mainCode) {
		// Deletes all stations at that location code and gives false when there were none.
		return remove(new LambdaQueryWrapper<WmsStation>().eq(WmsStation::getLocCode, mainCode));
	}
}
