/*
 * Service contract for LehuoTeamUserRequest records, adding one void processRequest that takes a
 * whole request entity.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoTeamUserRequest;

/**
 * @Description: 球队用户请求
 */
public interface ILehuoTeamUserRequestService extends IService<LehuoTeamUserRequest> {
    void processRequest(LehuoTeamUserRequest userRequest);
}
