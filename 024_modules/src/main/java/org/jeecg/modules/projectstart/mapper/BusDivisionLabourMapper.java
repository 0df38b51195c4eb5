/*
 * Reads and deletes BusDivisionLabour rows keyed by project. Besides BaseMapper's CRUD it declares
 * three reads and one delete, and every added method takes a single projectId argument, including
 * queryUserByOrgCode.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;

public interface BusDivisionLabourMapper extends BaseMapper<BusDivisionLabour> {

    /**
     * @Description ：查询用户所在的组织机构为经理的orgCode
     */
    public List<BusDivisionLabour> queryUserByOrgCode(@Param("projectId") String projectId);

    /**
     * @Description ：查询项目ID左右劳务分工表单
     * @param projectId 项目ID
     * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusDivisionLabour>
     */
    public List<BusDivisionLabour> queryByProjectId(@Param("projectId") String projectId);

    /**
     * Bulk delete by project, with no row count returned.
     */
    public void deleteByProjectId(@Param("projectId") String projectId);

    /**
     * @Description ：根据projectId查询数据给列表显示
     *
     */
    List<BusDivisionLabour> queryGridByProjectId(@Param("projectId") String projectId);
}
