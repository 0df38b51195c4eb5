package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoAd;
import org.jeecg.modules.lehuo.mapper.LehuoAdMapper;
import org.jeecg.modules.lehuo.service.ILehuoAdService;
import org.springframework.stereotype.Service;

/**
 * @Description: 广告管理
 */
@Service
public class LehuoAdServiceImpl extends ServiceImpl<LehuoAdMapper, LehuoAd> implements ILehuoAdService {

}
