package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItemSc;

/**
 * @Description: 项目需求大类-随处拓-修改记录
 */
public interface IBusProjectTypeDictItemScService extends IService<BusProjectTypeDictItemSc> {

}
