/*
 * Passes an empty-pallet out request straight to WmsApi and hands back its WmsRes unchanged,
 * adding no checks and keeping no local state.
 */
package org.jeecg.modules.pad.service.impl;

import javax.annotation.Resource;

import org.jeecg.modules.pad.api.WmsApi;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyOutTaskReq;
import org.jeecg.modules.pad.service.IPdaEmptyPalletsStorageOut;
import org.springframework.stereotype.Service;

/**
 * 空托出库: the warehouse control server creates the empty-pallet out task.
 */
@Service
public class PdaEmptyPalletsStorageOutImpl implements IPdaEmptyPalletsStorageOut {

    @Resource
    private WmsApi wmsApi;

    /**
     * Whatever createEmptyOutTask returns becomes this method's result, success or error alike,
     * and req is forwarded exactly as received.
     */
    @Override
    public WmsRes<?> emptyStorageOut(CreateEmptyOutTaskReq req) {
        return wmsApi.createEmptyOutTask(req);
    }
}
