package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhOutOrderBox;
import org.jeecg.modules.wms.mapper.XhOutOrderBoxMapper;
import org.jeecg.modules.wms.service.IXhOutOrderBoxService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单箱包
 */
@DS("wms-db")
@Service
public class XhOutOrderBoxServiceImpl extends ServiceImpl<XhOutOrderBoxMapper, XhOutOrderBox> implements IXhOutOrderBoxService {

}
