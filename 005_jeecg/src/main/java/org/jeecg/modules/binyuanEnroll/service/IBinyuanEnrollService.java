package org.jeecg.modules.binyuanEnroll.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.binyuanEnroll.entity.BinyuanEnroll;

/**
 * @Description: 报名
 */
public interface IBinyuanEnrollService extends IService<BinyuanEnroll> {

}
