package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsGoods;
import org.jeecg.modules.wms.mapper.WmsGoodsMapper;
import org.jeecg.modules.wms.service.IWmsGoodsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 库存商品表
 */
@DS("wms-db")
@Service
public class WmsGoodsServiceImpl extends ServiceImpl<WmsGoodsMapper, WmsGoods> implements IWmsGoodsService {

}
