/*
 * Declares the service for ProjectAccount data. It offers a TitleBean list query and a paged Map
 * query, plus three reads that mirror mapper statements: all projects, and the two per-project
 * detail lists.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.entity.ProjectAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;

/**
 * @Description: 项目台账
 */
public interface IProjectAccountService extends IService<ProjectAccount> {

    /**
     * Takes a Page but returns a List of TitleBean rather than a Page.
     */
    public List<TitleBean> pageByParams(Page<ProjectAccount> page, ProjectAccount projectAccount);

    /**
     * Returns Map rows; unlike the mapper method of the same name, it takes no whereSql string.
     */
    public Page<Map> pageByParamsPage(Page<Map> ipage, ProjectAccount bc);

    /**
     * Takes no arguments and returns BusProductService entities unpaged, as the mapper's statement
     * does.
     */
    List<BusProductService> queryAllProject();

    /**
     * Same signature shape as the mapper's queryDk, keyed on projectId.
     */
    List<BusPaymentReceivingRecordDetail> queryDk(String projectId);

    /**
     * Same signature shape as the mapper's queryFp, returning BusContractFpPartybDetail rows for
     * the projectId.
     */
    List<BusContractFpPartybDetail> queryFp(String projectId);
}
