package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoPlayer;

/**
 * @Description: 运动员
 */
public interface ILehuoPlayerService extends IService<LehuoPlayer> {

}
