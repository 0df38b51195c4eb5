package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhOutOrderSecondPick;
import org.jeecg.modules.wms.mapper.XhOutOrderSecondPickMapper;
import org.jeecg.modules.wms.service.IXhOutOrderSecondPickService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单二次拣货
 */
@DS("wms-db")
@Service
public class XhOutOrderSecondPickServiceImpl extends ServiceImpl<XhOutOrderSecondPickMapper, XhOutOrderSecondPick> implements IXhOutOrderSecondPickService {

}
