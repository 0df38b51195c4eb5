/*
 * Service contract for LehuoMatchViewer records: beyond IService it declares an Integer viewer
 * count per match id, a lookup by match id and user id, and an add method.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchViewer;

/**
 * @Description: 比赛观察员
 */
public interface ILehuoMatchViewerService extends IService<LehuoMatchViewer> {
    Integer getViewerCount(String matchId);
    LehuoMatchViewer getByMatchIdAndUserId(String matchId, String userId);
    void addViewer(LehuoMatchViewer viewer);
}
