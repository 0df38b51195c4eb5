package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItem;

/**
 * @Description: 项目需求大类/项目类型字典详情
 */
public interface IBusProjectTypeDictItemService extends IService<BusProjectTypeDictItem> {

}
