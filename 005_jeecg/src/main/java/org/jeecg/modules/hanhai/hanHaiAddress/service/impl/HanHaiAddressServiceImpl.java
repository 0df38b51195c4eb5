package org.jeecg.modules.hanhai.hanHaiAddress.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;
import org.jeecg.modules.hanhai.hanHaiAddress.mapper.HanHaiAddressMapper;
import org.jeecg.modules.hanhai.hanHaiAddress.service.IHanHaiAddressService;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员地址
 */
@Service
public class HanHaiAddressServiceImpl extends ServiceImpl<HanHaiAddressMapper, HanHaiAddress> implements IHanHaiAddressService {

}
