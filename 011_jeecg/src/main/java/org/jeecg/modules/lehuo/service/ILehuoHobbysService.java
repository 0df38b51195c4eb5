package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoHobbys;

/**
 * @Description: lehuo_hobbys
 *
 */
public interface ILehuoHobbysService extends IService<LehuoHobbys> {

}
