package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchStep;

/**
 * @Description: lehuo_match_step
 */
public interface ILehuoMatchStepService extends IService<LehuoMatchStep> {

}
