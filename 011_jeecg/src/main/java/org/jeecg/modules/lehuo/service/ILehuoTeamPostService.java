package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoTeamPost;

/**
 * @Description: 球队贴子
 */
public interface ILehuoTeamPostService extends IService<LehuoTeamPost> {

}
