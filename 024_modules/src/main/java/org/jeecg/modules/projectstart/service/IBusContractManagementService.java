package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusContractManagementMain;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybMain;

/**
 * @Description: 合同管理
 */
public interface IBusContractManagementService extends IService<BusContractManagement> {

    /**
     * 项目，查询最新合同
     * @param projectId
     * @return
     */
    String queryNewByProjectId(String projectId);

    /**
     * 新增批复及子表
     * @param busContractManagementMain
     */
    void saveMain(BusContractManagementMain busContractManagementMain);

    /**
     * 修改批复及子表
     * @param busContractManagementMain
     */
    void updateMain(BusContractManagementMain busContractManagementMain);

    /**
     * 判断合同编号是否重复
     * @param contractNo
     * @param id
     * @return
     */
    boolean queryContractNoCheck(String contractNo,String id);

    /**
     * 查询全部合同
     * @return
     */
    List<BusContractManagement> queryContractAll();

    /**
     * 分页查询
     * @param page
     * @param busContractManagement
     * @return
     */
    Page<BusContractManagement> pageByParams(Page<BusContractManagement> page, BusContractManagement busContractManagement);

    /**
     * 新增tb批复及子表
     * @param busContractManagementMain
     */
    void saveTbMain(BusContractManagementMain busContractManagementMain);

    /**
     * 修改tb批复及子表
     * @param partybMain
     * @param partybDetails
     */
    void updateTbMain(BusContractReviewFormPartybMain partybMain, List<BusContractReviewFormPartybDetail> partybDetails);

    /**
     * 彻底删除批复以及子表记录
     * @param pbId
     */
    void removeByPbId(String pbId);

    /**
     * 新批复新增合同用，查询比当前合同id小的合同
     * @return
     */
    List<BusContractManagement> queryContractNot();
}
