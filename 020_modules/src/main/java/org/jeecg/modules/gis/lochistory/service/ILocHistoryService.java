package org.jeecg.modules.gis.lochistory.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.gis.lochistory.entity.LocHistory;

/**
 * @Description: 定位信息表
 */
public interface ILocHistoryService extends IService<LocHistory> {

}
