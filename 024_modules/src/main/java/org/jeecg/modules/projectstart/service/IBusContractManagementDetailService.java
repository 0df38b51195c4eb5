package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusProductService;

/**
 * @Description: 合同管理表外购件子项
 */
public interface IBusContractManagementDetailService extends IService<BusContractManagementDetail> {

    /**
     * 根据projectId查询
     * @param projectId
     * @return
     */
    List<BusContractManagementDetail> queryGridByProjectId(String projectId);

    /**
     * 根据父id删除
     * @param pid
     */
    void removeByPid(String pid);

    /**
     * tb根据父id删除
     * @param pbId
     */
    void removeByPbId(String pbId);

    /**
     * 根据合同id查询子外购件
     * @param htId
     * @return
     */
    List<BusProductService> queryByProjectByHtId(String htId);
}
