/*
 * Declares the service for BusContractReviewFormPartyb: a paged query, a save and an update driven
 * by a BusContractReviewFormPartybMain object, and an unpaged list. Save returns a String and
 * update returns detail rows, unlike the void save and update methods in the sibling services.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyb;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybMain;

/**
 * @Description: 乙方有效性
 */
public interface IBusContractReviewFormPartybService extends IService<BusContractReviewFormPartyb> {
    /**
     * Takes only the Page and the filter entity; the mapper's whereSql argument is absent.
     */
    Page<BusContractReviewFormPartyb> pageByParams(Page<BusContractReviewFormPartyb> page, BusContractReviewFormPartyb bc);

    /**
     * Returns a String, unlike the void saveMain methods of the other services here.
     */
    public String saveMain(BusContractReviewFormPartybMain busContractReviewFormPartybMain);

    /**
     * Returns a list of BusContractReviewFormPartybDetail rather than void.
     */
    public List<BusContractReviewFormPartybDetail> updateMain(BusContractReviewFormPartybMain busContractReviewFormPartybMain);

    /**
     * Takes no arguments, whereas the mapper's queryPartyb needs a whereSql string.
     */
    public List<BusContractReviewFormPartyb> queryPartyb();

}
