package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusCompletionConfirmation;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmationList;

/**
 * @Description: 结题确认
 */
public interface IBusCompletionConfirmationService extends IService<BusCompletionConfirmation> {
    /**
     * 根据条件查询结题确认数据
     * @param busCompletionConfirmation
     * @param pageNum
     * @param pageSize
     * @return
     */
    BusCompletionConfirmationList getByPage(BusCompletionConfirmation busCompletionConfirmation, Integer pageNum, Integer pageSize);

    //根据projectId查询单个数据
    BusCompletionConfirmation getByProjectId(String projectId);

    //根据projectId查询结题信息id
    String queryIdByprojectId(String projectId);

    //根据projectId查询结题信息的来源
    String querySourceByProjectId(String projectId);

    //根据参数进行查询分页数据
    Page<BusCompletionConfirmation> pageByParams(Page<BusCompletionConfirmation> page, BusCompletionConfirmation busCompletionConfirmation);
}
