package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhGoodsPushError;

/**
 * @Description: 商品推送信息错误信息记录表
 */
public interface IXhGoodsPushErrorService extends IService<XhGoodsPushError> {

}
