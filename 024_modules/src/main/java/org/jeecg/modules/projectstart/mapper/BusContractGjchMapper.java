/*
 * Gives BusContractGjch the inherited BaseMapper CRUD plus two project-scoped statements, a list
 * read and a bulk delete, both bound to the parameter name projectId.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractGjch;

public interface BusContractGjchMapper extends BaseMapper<BusContractGjch> {


    /**
    * @Description ：根据项目id查询国际惯例合同列表
    * @param projectId 项目id
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusContractGjch>
    */
    public List<BusContractGjch> getByProjectId(@Param("projectId") String projectId);

    /**
     * Returns nothing, so callers learn no count of removed rows.
     */
    void deleteByProjectId(@Param("projectId") String projectId);
}
