package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.wms.entity.XhSortLoc;

/**
 * @Description: 自动分拣口表
 */
public interface IXhSortLocService extends IService<XhSortLoc> {

}
