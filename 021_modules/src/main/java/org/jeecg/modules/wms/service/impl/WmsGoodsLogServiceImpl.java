package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsGoodsLog;
import org.jeecg.modules.wms.mapper.WmsGoodsLogMapper;
import org.jeecg.modules.wms.service.IWmsGoodsLogService;
import org.springframework.stereotype.Service;

/**
 * @Description: 库存商品日志表
 */
@DS("wms-db")
@Service
public class WmsGoodsLogServiceImpl extends ServiceImpl<WmsGoodsLogMapper, WmsGoodsLog> implements IWmsGoodsLogService {

}
