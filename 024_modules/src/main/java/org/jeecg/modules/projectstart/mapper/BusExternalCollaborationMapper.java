/*
 * Extends BaseMapper's BusExternalCollaboration CRUD with project-scoped statements: two list
 * reads, one general and one for grid display, and a bulk delete.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusExternalCollaboration;

public interface BusExternalCollaborationMapper extends BaseMapper<BusExternalCollaboration> {


    /**
     * All three added methods bind their argument as projectId.
     */
    public List<BusExternalCollaboration> queryByProjectId(@Param("projectId") String projectId);

    public void deleteByProjectId(@Param("projectId") String projectId);

    /**
     * @Description ：根据projectId查询数据给列表显示
     *
     */
    List<BusExternalCollaboration> queryGridByProjectId(@Param("projectId") String projectId);
}
