/*
 * Query layer for BusContractManagement that adds several methods to BaseMapper's CRUD. It has a
 * per-project lookup returning one record and a contract-number lookup that also takes an id. It
 * also offers list and paged queries that take a whereSql string built by the caller.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractManagement;

public interface BusContractManagementMapper extends BaseMapper<BusContractManagement> {

    public BusContractManagement queryNewByProjectId(@Param("projectId") String projectId);

    List<BusContractManagement> queryContractNoCheck(@Param("contractNo") String contractNo, @Param("id") String id);

    List<BusContractManagement> queryContractAll(@Param("whereSql") String whereSql) ;

    /**
     * 分页查询
     *
     * @param page
     * @param bc
     * @param whereSql
     * @return
     */
    Page<BusContractManagement> pageByParams(Page<BusContractManagement> page, @Param("bc") BusContractManagement bc, @Param("whereSql") String whereSql);


    void removeByPbId(@Param("id") String id);

    List<BusContractManagement> queryContractNot(@Param("whereSql") String getContractYear);
}
