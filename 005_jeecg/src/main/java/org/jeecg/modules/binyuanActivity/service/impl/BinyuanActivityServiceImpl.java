package org.jeecg.modules.binyuanActivity.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;
import org.jeecg.modules.binyuanActivity.mapper.BinyuanActivityMapper;
import org.jeecg.modules.binyuanActivity.service.IBinyuanActivityService;
import org.springframework.stereotype.Service;

/**
 * @Description: 活动
 */
@Service
public class BinyuanActivityServiceImpl extends ServiceImpl<BinyuanActivityMapper, BinyuanActivity> implements IBinyuanActivityService {

}
