package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;

/**
 * @Description: SSL证书到期提醒
 */
public interface HostSslReplaceRecordMapper extends BaseMapper<HostSslReplaceRecord> {

}
