/*
 * Declares the MyBatis-Plus mapper for BusContractManagement rows plus extra per-project and
 * per-contract queries, each @Param name binding an argument to the placeholder the mapped SQL
 * uses. ProjectMxDetailServiceImpl reaches it as baseMapper and passes the same projectId to
 * several of these queries.
 */
package org.jeecg.modules.projectStatistics.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;

public interface ProjectMxDetailMapper extends BaseMapper<BusContractManagement> {

    List<BusContractManagement> queryHtByProjectId(@Param("projectId") String projectId);

    List<BusContractManagementDetail> queryDetail(@Param("contractManagementId") String contractManagementId);

    /**
     * Returns one amount as a string; the service parses it with Double.parseDouble unless strTrim
     * yields an empty string.
     */
    String queryYkFpByProjectId(@Param("projectId") String projectId);

    List<String> queryDkFpByProjectId(@Param("projectId") String projectId);

    String queryDkByProjectId(@Param("projectId") String projectId);

    List<String> queryDkwByProjectId(@Param("projectId") String projectId);

    List<BusContractFpPartybDetail> queryTitleNameByProjectId(@Param("projectId") String projectId);

    List<BusPaymentReceivingRecordDetail> queryDkTitleByProjectId(@Param("projectId") String projectId);
}
