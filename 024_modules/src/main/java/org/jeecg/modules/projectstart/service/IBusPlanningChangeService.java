package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusPlanningChange;
import org.jeecg.modules.projectstart.entity.BusPlanningChangeList;

/**
 * @Description: 立项变更
 */
public interface IBusPlanningChangeService extends IService<BusPlanningChange> {

    //  分页查询立项变更
    BusPlanningChangeList getByPage(BusPlanningChange busPlanningChange, Integer pageNum, Integer pageSize);

    //    查询已办结项目计划，包括子项目展示
    List<Map> queryPlanningChangeAll(String orgCode);

    //    查询已办结项目计划
    List<Map> queryPlanningChange(String orgCode);

    //根据projectId查询立项id
    String queryPlanningChangeByProjectId(String projectId);

    //根据projectId查询单个数据
    BusPlanningChange getByProJectId(String id);

    //分页参数查询
    Page<BusPlanningChange> pageByParams(Page<BusPlanningChange> page, BusPlanningChange busPlanningChange);

}
