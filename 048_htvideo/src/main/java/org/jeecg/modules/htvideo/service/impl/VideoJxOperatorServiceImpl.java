package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.VideoJxOperator;
import org.jeecg.modules.htvideo.mapper.VideoJxOperatorMapper;
import org.jeecg.modules.htvideo.service.IVideoJxOperatorService;
import org.springframework.stereotype.Service;

/**
 * @Description: 运营
 */
@Service
public class VideoJxOperatorServiceImpl extends ServiceImpl<VideoJxOperatorMapper, VideoJxOperator> implements IVideoJxOperatorService {

}
