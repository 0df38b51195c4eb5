package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoTeamFans;

/**
 * @Description: 球队粉丝
 */
public interface ILehuoTeamFansService extends IService<LehuoTeamFans> {

}
