package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchRound;

/**
 * @Description: 赛事轮次表
 *
 */
public interface ILehuoMatchRoundService extends IService<LehuoMatchRound> {

}
