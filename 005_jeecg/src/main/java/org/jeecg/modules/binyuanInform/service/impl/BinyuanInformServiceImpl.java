package org.jeecg.modules.binyuanInform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.binyuanInform.entity.BinyuanInform;
import org.jeecg.modules.binyuanInform.mapper.BinyuanInformMapper;
import org.jeecg.modules.binyuanInform.service.IBinyuanInformService;
import org.springframework.stereotype.Service;

/**
 * @Description: 通知公告与政策法规
 */
@Service
public class BinyuanInformServiceImpl extends ServiceImpl<BinyuanInformMapper, BinyuanInform> implements IBinyuanInformService {

}
