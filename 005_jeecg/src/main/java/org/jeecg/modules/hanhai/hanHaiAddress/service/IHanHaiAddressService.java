package org.jeecg.modules.hanhai.hanHaiAddress.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;

/**
 * @Description: 会员地址
 */
public interface IHanHaiAddressService extends IService<HanHaiAddress> {

}
