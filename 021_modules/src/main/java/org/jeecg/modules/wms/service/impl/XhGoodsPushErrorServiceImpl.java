package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.XhGoodsPushError;
import org.jeecg.modules.wms.mapper.XhGoodsPushErrorMapper;
import org.jeecg.modules.wms.service.IXhGoodsPushErrorService;
import org.springframework.stereotype.Service;

/**
 * @Description: 商品推送错误日志
 */
@DS("wms-db")
@Service
public class XhGoodsPushErrorServiceImpl extends ServiceImpl<XhGoodsPushErrorMapper, XhGoodsPushError> implements IXhGoodsPushErrorService {

}
