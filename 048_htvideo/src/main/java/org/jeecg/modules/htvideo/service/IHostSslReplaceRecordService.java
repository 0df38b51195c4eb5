package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;

/**
 * @Description: host_ssl_replace_record
 */
public interface IHostSslReplaceRecordService extends IService<HostSslReplaceRecord> {

}
