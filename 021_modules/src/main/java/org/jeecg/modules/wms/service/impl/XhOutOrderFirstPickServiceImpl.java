package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhOutOrderFirstPick;
import org.jeecg.modules.wms.mapper.XhOutOrderFirstPickMapper;
import org.jeecg.modules.wms.service.IXhOutOrderFirstPickService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单一次拣货
 */
@DS("wms-db")
@Service
public class XhOutOrderFirstPickServiceImpl extends ServiceImpl<XhOutOrderFirstPickMapper, XhOutOrderFirstPick> implements IXhOutOrderFirstPickService {

}
