package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.htvideo.entity.HtCloudFlareRecord;

/**
 * @Description: 网编

 */
public interface HtCloudFlareRecordMapper extends BaseMapper<HtCloudFlareRecord> {

}
