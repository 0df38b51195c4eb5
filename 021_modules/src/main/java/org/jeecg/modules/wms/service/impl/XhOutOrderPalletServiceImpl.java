package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhOutOrderPallet;
import org.jeecg.modules.wms.mapper.XhOutOrderPalletMapper;
import org.jeecg.modules.wms.service.IXhOutOrderPalletService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单托盘关联
 */
@DS("wms-db")
@Service
public class XhOutOrderPalletServiceImpl extends ServiceImpl<XhOutOrderPalletMapper, XhOutOrderPallet> implements IXhOutOrderPalletService {

}
