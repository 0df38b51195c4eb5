/*
 * Declares the service contract for one project's detail views, extending IService over
 * BusContractManagement. Most methods build maps or name/value lists from a project id; one checks
 * edit rights by user id.
 */
package org.jeecg.modules.projectStatistics.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusContractManagement;

public interface ProjectMxDetailService  extends IService<BusContractManagement> {

    Map<String,Object> queryHtByProjectId(String projectId);

    List<Map<String,Object>>  queryFpProjectById(String id);

    List<Map<String,Object>> queryDkProjectById(String id);

    Map<String,Object> queryGtById(String id);

    boolean queryEditByUserId(String loginUserId);
}
