package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtPushServers;
import org.jeecg.modules.htvideo.mapper.HtPushServersMapper;
import org.jeecg.modules.htvideo.service.IHtPushServersService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_push_servers
 */
@Service
public class HtPushServersServiceImpl extends ServiceImpl<HtPushServersMapper, HtPushServers> implements IHtPushServersService {

}
