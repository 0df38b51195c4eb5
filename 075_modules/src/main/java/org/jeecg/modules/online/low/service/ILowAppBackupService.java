package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.online.low.entity.LowAppBackup;

/**
 * @Description: 底表备份记录
 */
public interface ILowAppBackupService extends IService<LowAppBackup> {

}
