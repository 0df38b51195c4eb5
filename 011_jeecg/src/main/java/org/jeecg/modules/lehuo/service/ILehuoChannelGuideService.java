package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoChannelGuide;

/**
 * @Description: 演示视频引导表
 *
 */
public interface ILehuoChannelGuideService extends IService<LehuoChannelGuide> {

}
