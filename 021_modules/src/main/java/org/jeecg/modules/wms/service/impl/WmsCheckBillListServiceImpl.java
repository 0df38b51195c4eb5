package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsCheckBillList;
import org.jeecg.modules.wms.mapper.WmsCheckBillListMapper;
import org.jeecg.modules.wms.service.IWmsCheckBillListService;
import org.springframework.stereotype.Service;

/**
 * @Description: 盘点单附表
 */
@DS("wms-db")
@Service
public class WmsCheckBillListServiceImpl extends ServiceImpl<WmsCheckBillListMapper, WmsCheckBillList> implements IWmsCheckBillListService {

}
