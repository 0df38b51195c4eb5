package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.VideoJxOperator;

/**
 * @Description: 运营
 */
public interface IVideoJxOperatorService extends IService<VideoJxOperator> {

}
