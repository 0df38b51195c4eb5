package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtJumpDomains;
import org.jeecg.modules.htvideo.mapper.HtJumpDomainsMapper;
import org.jeecg.modules.htvideo.service.IHtJumpDomainsService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_jump_domains
 */
@Service
public class HtJumpDomainsServiceImpl extends ServiceImpl<HtJumpDomainsMapper, HtJumpDomains> implements IHtJumpDomainsService {

}
