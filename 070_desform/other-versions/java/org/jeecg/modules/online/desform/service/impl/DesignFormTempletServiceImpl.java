package org.jeecg.modules.online.desform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.online.desform.entity.DesignFormTemplet;
import org.jeecg.modules.online.desform.mapper.DesignFormTempletMapper;
import org.jeecg.modules.online.desform.service.IDesignFormTempletService;
import org.springframework.stereotype.Service;

/**
 * @Description: 在线表单模板
 */
@Service("designFormTempletServiceImpl")
public class DesignFormTempletServiceImpl extends ServiceImpl<DesignFormTempletMapper, DesignFormTemplet> implements IDesignFormTempletService {
}
