package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;
import org.jeecg.modules.htvideo.mapper.HostSslReplaceRecordMapper;
import org.jeecg.modules.htvideo.service.IHostSslReplaceRecordService;
import org.springframework.stereotype.Service;

/**
 * @Description: host_ssl_replace_record
 */
@Service
public class HostSslReplaceRecordServiceImpl extends ServiceImpl<HostSslReplaceRecordMapper, HostSslReplaceRecord> implements IHostSslReplaceRecordService {

}
