/*
 * Makes LehuoMatchStep records available through the CRUD methods inherited from MyBatis-Plus
 * ServiceImpl, registered as a Spring service with nothing added.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchStep;
import org.jeecg.modules.lehuo.mapper.LehuoMatchStepMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchStepService;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchStepServiceImpl extends ServiceImpl<LehuoMatchStepMapper, LehuoMatchStep> implements ILehuoMatchStepService {

}
