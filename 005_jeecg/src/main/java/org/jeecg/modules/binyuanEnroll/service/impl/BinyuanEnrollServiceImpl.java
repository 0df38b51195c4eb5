package org.jeecg.modules.binyuanEnroll.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.binyuanEnroll.entity.BinyuanEnroll;
import org.jeecg.modules.binyuanEnroll.mapper.BinyuanEnrollMapper;
import org.jeecg.modules.binyuanEnroll.service.IBinyuanEnrollService;
import org.springframework.stereotype.Service;

/**
 * @Description: 报名
 */
@Service
public class BinyuanEnrollServiceImpl extends ServiceImpl<BinyuanEnrollMapper, BinyuanEnroll> implements IBinyuanEnrollService {

}
