package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.demo.erp.entity.Bbs;
import org.jeecg.modules.demo.erp.mapper.BbsMapper;
import org.jeecg.modules.demo.erp.service.IBbsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 论坛管理
 */
@Service
public class BbsServiceImpl extends ServiceImpl<BbsMapper, Bbs> implements IBbsService {

}
