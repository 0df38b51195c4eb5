/*
 * Extends the BusStartOrderFile CRUD service with a delete keyed by a parent id and a list lookup
 * keyed by project id.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusStartOrderFile;

/**
 * @Description: 随处取-开工令附件
 */
public interface IBusStartOrderFileService extends IService<BusStartOrderFile> {
    void removeByPid(String pid);
    List<BusStartOrderFile> queryByProjectId(String projectId);
}
