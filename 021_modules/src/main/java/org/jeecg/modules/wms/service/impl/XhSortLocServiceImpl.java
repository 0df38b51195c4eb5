package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhSortLoc;
import org.jeecg.modules.wms.mapper.XhSortLocMapper;
import org.jeecg.modules.wms.service.IXhSortLocService;
import org.springframework.stereotype.Service;

/**
 * @Description: 分拣口配置
 */
@DS("wms-db")
@Service
public class XhSortLocServiceImpl extends ServiceImpl<XhSortLocMapper, XhSortLoc> implements IXhSortLocService {

}
