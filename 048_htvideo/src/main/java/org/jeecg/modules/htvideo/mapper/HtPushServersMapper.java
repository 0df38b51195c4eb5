package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtPushServers;

/**
 * @Description: 推送服务器

 */
public interface HtPushServersMapper extends BaseMapper<HtPushServers> {

}
