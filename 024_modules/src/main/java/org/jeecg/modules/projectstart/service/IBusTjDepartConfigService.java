/*
 * Extends the BusTjDepartConfig CRUD service with a paged query filtered by a sample entity and a
 * department list returned as Map rows.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusTjDepartConfig;

/**
 * @Description: 随处通--主动提交部门配置
 */
public interface IBusTjDepartConfigService extends IService<BusTjDepartConfig> {
    Page<BusTjDepartConfig> pageByParams(Page<BusTjDepartConfig> page, BusTjDepartConfig busTjDepartConfig);
    List<Map> queryDepart();
}
