package org.jeecg.modules.binyuanConfig.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;
import org.jeecg.modules.binyuanConfig.mapper.BinyuanConfigMapper;
import org.jeecg.modules.binyuanConfig.service.IBinyuanConfigService;
import org.springframework.stereotype.Service;

/**
 * @Description: 配置
 */
@Service
public class BinyuanConfigServiceImpl extends ServiceImpl<BinyuanConfigMapper, BinyuanConfig> implements IBinyuanConfigService {

}
