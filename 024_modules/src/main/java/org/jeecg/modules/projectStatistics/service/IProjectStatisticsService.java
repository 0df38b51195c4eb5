/*
 * Declares the service contract for project statistics over ProjectMxStatics, extending
 * MyBatis-Plus IService so the generic CRUD calls come with it. Unlike the mapper, its paged
 * methods take only a Page and a filter entity, and queryZjl and queryZjlMonth take no whereSql.
 */
package org.jeecg.modules.projectStatistics.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectStatistics.entity.ProjectMxStatics;

public interface IProjectStatisticsService extends IService<ProjectMxStatics> {

    List<Map<String,Object>> queryDepartProject();

    List<Map<String, Object>> queryDepartProjectZz(String assemblyPlant,String belongDepartId);

    List<List<String>> queryPersonnelStatistics(String departId);

    Map queryZjl();

    Map queryZjlMonth(String monthVal);

    Page<ProjectMxStatics> pageByParams(Page<ProjectMxStatics> page, ProjectMxStatics projectMxStatics);

    List<String> queryHtTj();

    Page<ProjectMxStatics> pageByQyList(Page<ProjectMxStatics> page, ProjectMxStatics projectMxStatics);
}
