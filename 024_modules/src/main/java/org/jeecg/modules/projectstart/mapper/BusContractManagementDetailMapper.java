/*
 * Maps BusContractManagementDetail rows, which tie to two parents. A contract-management id is
 * used to list them, read grid data and delete them. A review-form party-B detail id is used to
 * update or delete the matching rows, or to look up a related contract id.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;

public interface BusContractManagementDetailMapper extends BaseMapper<BusContractManagementDetail> {

    void removeByPid(@Param("contractManagementId") String contractManagementId);

    List<BusContractManagementDetail> queryGridByProjectId(@Param("contractManagementId") String contractManagementId);

    /**
     * Takes the whole review-form detail, bound as c, so its SQL can read the key and other fields
     * from that object.
     */
    void updateByContractReviewFormPartybDetailId(@Param("c") BusContractReviewFormPartybDetail c);

    void deleteByContractReviewFormPartybDetailId(@Param("delId") String delId);

    String queryHtId(@Param("contractReviewFormPartybId") String contractReviewFormPartybId);

    void removeByPbId(@Param("id") String id);

    /**
     * Returns BusProductService rows, not detail rows, for the given contract-management id.
     */
    List<BusProductService> queryByProjectByHtId(@Param("contractManagementId") String contractManagementId);
}
