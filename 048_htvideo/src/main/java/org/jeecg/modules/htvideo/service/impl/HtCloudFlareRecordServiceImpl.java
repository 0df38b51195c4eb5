package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtCloudFlareRecord;
import org.jeecg.modules.htvideo.mapper.HtCloudFlareRecordMapper;
import org.jeecg.modules.htvideo.service.IHtCloudFlareRecordService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_cloud_flare_record
 */
@Service
public class HtCloudFlareRecordServiceImpl extends ServiceImpl<HtCloudFlareRecordMapper, HtCloudFlareRecord> implements IHtCloudFlareRecordService {

}
