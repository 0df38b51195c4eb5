/*
 * Service contract for LehuoMatchUserQueue records; its one added method, addBatch, takes a whole
 * LehuoMatch and returns nothing to the caller.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchUserQueue;

/**
 * @Description: 比赛-用户开球队列
 */
public interface ILehuoMatchUserQueueService extends IService<LehuoMatchUserQueue> {
    void addBatch(LehuoMatch match);
}
