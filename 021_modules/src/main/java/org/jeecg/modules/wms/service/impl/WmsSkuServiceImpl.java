package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsSku;
import org.jeecg.modules.wms.mapper.WmsSkuMapper;
import org.jeecg.modules.wms.service.IWmsSkuService;
import org.springframework.stereotype.Service;

/**
 * @Description: 商品表
 */
@DS("wms-db")
@Service
public class WmsSkuServiceImpl extends ServiceImpl<WmsSkuMapper, WmsSku> implements IWmsSkuService {

}
