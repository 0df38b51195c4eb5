package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoTourist;

/**
 * @Description: 游客
 */
public interface ILehuoTouristService extends IService<LehuoTourist> {

}
