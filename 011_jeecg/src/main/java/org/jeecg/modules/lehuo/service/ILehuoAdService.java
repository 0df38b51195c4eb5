package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoAd;

/**
 * @Description: 广告的场景配置信息，场景指的是一个广告位
 * 一个广告位可以有多个广告，比如 3 个团长，或者 3 张广告材料【广告内容可以是图片，视频，纯文本等】
 */
public interface ILehuoAdService extends IService<LehuoAd> {

}
