/*
 * Service for LehuoGameViewer rows on MyBatis-Plus IService: counts the viewers of a game, finds
 * one by game and user id, and adds a viewer.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoGameViewer;

/**
 * @Description: lehuo_game_viewer
 *
 */
public interface ILehuoGameViewerService extends IService<LehuoGameViewer> {

    Integer getViewerCount(String gameId);

    LehuoGameViewer getByGameIdAndUserId(String gameId, String userId);

    void addViewer(LehuoGameViewer gameViewer);
}
