/*
 * Extends the BusStartOrderFunds CRUD service with a project-id list lookup and a delete of rows
 * under a parent id.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusStartOrderFunds;

/**
 * @Description: 随处取-开工令资金分配计划
 */
public interface IBusStartOrderFundsService extends IService<BusStartOrderFunds> {
   List<BusStartOrderFunds> getByProjectId(String projectId);

    void removeByPid(String pid);
}
