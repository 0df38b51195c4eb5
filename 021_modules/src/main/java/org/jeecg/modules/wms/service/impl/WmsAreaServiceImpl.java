package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsArea;
import org.jeecg.modules.wms.mapper.WmsAreaMapper;
import org.jeecg.modules.wms.service.IWmsAreaService;
import org.springframework.stereotype.Service;

/**
 * @Description: 库区
 */
@DS("wms-db")
@Service
public class WmsAreaServiceImpl extends ServiceImpl<WmsAreaMapper, WmsArea> implements IWmsAreaService {

}
