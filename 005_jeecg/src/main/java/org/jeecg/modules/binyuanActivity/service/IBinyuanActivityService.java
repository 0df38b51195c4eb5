package org.jeecg.modules.binyuanActivity.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;

/**
 * @Description: 活动
 */
public interface IBinyuanActivityService extends IService<BinyuanActivity> {

}
