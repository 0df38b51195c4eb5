package org.jeecg.modules.online.low.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.online.low.entity.LowAppBackup;
import org.jeecg.modules.online.low.mapper.LowAppBackupMapper;
import org.jeecg.modules.online.low.service.ILowAppBackupService;
import org.springframework.stereotype.Service;

/**
 * @Description: 底表备份记录
 */
@Service("lowAppBackupServiceImpl")
public class LowAppBackupServiceImpl extends ServiceImpl<LowAppBackupMapper, LowAppBackup> implements ILowAppBackupService {

	
}
