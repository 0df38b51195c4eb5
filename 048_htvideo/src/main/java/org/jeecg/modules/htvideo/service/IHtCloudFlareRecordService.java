package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtCloudFlareRecord;

/**
 * @Description: ht_cloud_flare_record
 */
public interface IHtCloudFlareRecordService extends IService<HtCloudFlareRecord> {

}
