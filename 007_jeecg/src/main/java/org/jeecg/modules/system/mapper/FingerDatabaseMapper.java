package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.system.entity.FingerDatabase;

public interface FingerDatabaseMapper extends BaseMapper<FingerDatabase> {

    /** The highest version of the fingerprint library, null when it is empty. */
    Long getVersionLong();
}
