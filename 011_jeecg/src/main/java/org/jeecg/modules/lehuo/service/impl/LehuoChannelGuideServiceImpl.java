/*
 * Exposes the generic MyBatis-Plus create, read, update and delete operations for channel guide
 * rows and adds no methods of its own.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoChannelGuide;
import org.jeecg.modules.lehuo.mapper.LehuoChannelGuideMapper;
import org.jeecg.modules.lehuo.service.ILehuoChannelGuideService;
import org.springframework.stereotype.Service;

@Service
public class LehuoChannelGuideServiceImpl extends ServiceImpl<LehuoChannelGuideMapper, LehuoChannelGuide> implements ILehuoChannelGuideService {

}
