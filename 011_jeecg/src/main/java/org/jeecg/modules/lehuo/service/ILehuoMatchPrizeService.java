package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchPrize;

/**
 * @Description: 竞赛单项奖项表
 *
 */
public interface ILehuoMatchPrizeService extends IService<LehuoMatchPrize> {

}
