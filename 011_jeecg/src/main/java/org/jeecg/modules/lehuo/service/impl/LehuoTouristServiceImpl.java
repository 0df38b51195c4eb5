/*
 * Exposes the generic MyBatis-Plus CRUD operations for tourist records through the tourist service
 * interface, adding no methods of its own.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoTourist;
import org.jeecg.modules.lehuo.mapper.LehuoTouristMapper;
import org.jeecg.modules.lehuo.service.ILehuoTouristService;
import org.springframework.stereotype.Service;

@Service
public class LehuoTouristServiceImpl extends ServiceImpl<LehuoTouristMapper, LehuoTourist> implements ILehuoTouristService {

}
