/*
 * Serves BusDivisionDuties rows in two ways. For paging, a BusDivisionDutiesList query object
 * drives findByPage for one page and findByPageTotal for the matching count. Project-scoped reads
 * and a delete are keyed by projectId.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionDutiesList;

public interface BusDivisionDutiesMapper extends BaseMapper<BusDivisionDuties> {



    /**
     *
     * @Description ：分页查询
     * @param queryList 查询条件
     * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusDivisionDuties>
     */
    public List<BusDivisionDuties> findByPage(BusDivisionDutiesList queryList) ;

    /**
     * 获取总数
     *
     * @param busDivisionDutiesList
     * @return
     */
    Integer findByPageTotal(BusDivisionDutiesList busDivisionDutiesList);

    /**
     * Plain per-project read; queryGridByProjectId is the variant meant for list display.
     */
    public List<BusDivisionDuties> queryByProjectId(@Param("projectId") String projectId);

    public void deleteByProjectId(@Param("projectId") String projectId);

    /**
     * @Description ：根据projectId查询数据给列表显示
     *
     */
    List<BusDivisionDuties> queryGridByProjectId(@Param("projectId") String projectId);
}
