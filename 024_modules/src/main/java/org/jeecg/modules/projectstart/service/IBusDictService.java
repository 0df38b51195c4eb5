package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusDict;

/**
 * @Description: 字典管理
 */
public interface IBusDictService extends IService<BusDict> {

}
