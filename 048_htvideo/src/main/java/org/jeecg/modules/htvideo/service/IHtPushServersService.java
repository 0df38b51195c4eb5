package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtPushServers;

/**
 * @Description: ht_push_servers
 */
public interface IHtPushServersService extends IService<HtPushServers> {

}
