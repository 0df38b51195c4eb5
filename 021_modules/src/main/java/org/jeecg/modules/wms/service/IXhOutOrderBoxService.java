package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhOutOrderBox;

/**
 * @Description: 装箱
 */
public interface IXhOutOrderBoxService extends IService<XhOutOrderBox> {

}
