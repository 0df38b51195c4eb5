package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.VideoJxOperator;

/**
 * @Description: 解析接口运营商

 */
public interface VideoJxOperatorMapper extends BaseMapper<VideoJxOperator> {

}
