/*
 * Declares the service for BusPaymentReceivingRecord. It adds a paged query, plus a save and an
 * update that both take a BusPaymentReceivingRecordMain object.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecord;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordMain;

/**
 * @Description: 收款记录
 */
public interface IBusPaymentReceivingRecordService extends IService<BusPaymentReceivingRecord> {
    /**
     * Takes only the Page and the filter entity; no whereSql string is passed, unlike the mapper.
     */
    Page<BusPaymentReceivingRecord> pageByParams(Page<BusPaymentReceivingRecord> page, BusPaymentReceivingRecord bc);

    /**
     * Takes the Main object rather than the BusPaymentReceivingRecord entity that IService's save
     * accepts.
     */
    void saveMain(BusPaymentReceivingRecordMain busPaymentReceivingRecordMain) ;

    void updateMain(BusPaymentReceivingRecordMain busPaymentReceivingRecordMain);

}
