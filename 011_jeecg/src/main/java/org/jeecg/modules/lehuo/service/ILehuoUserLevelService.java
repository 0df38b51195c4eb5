package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoUserLevel;

/**
 * @Description: 用户级别
 */
public interface ILehuoUserLevelService extends IService<LehuoUserLevel> {

}
