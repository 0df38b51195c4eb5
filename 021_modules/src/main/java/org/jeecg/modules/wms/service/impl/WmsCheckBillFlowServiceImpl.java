package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsCheckBillFlow;
import org.jeecg.modules.wms.mapper.WmsCheckBillFlowMapper;
import org.jeecg.modules.wms.service.IWmsCheckBillFlowService;
import org.springframework.stereotype.Service;

/**
 * @Description: 盘点单流程操作
 */
@DS("wms-db")
@Service
public class WmsCheckBillFlowServiceImpl extends ServiceImpl<WmsCheckBillFlowMapper, WmsCheckBillFlow> implements IWmsCheckBillFlowService {

}
