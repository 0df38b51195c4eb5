package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreatePutTaskReq;
import org.jeecg.modules.pad.api.bean.res.GoodsDetail;

/**
 * Manual put-away: look up goods by container barcode, then submit a put task built from
 * CreatePutTaskReq.
 */
public interface IPdaManualStorageIn {

    /**
     * 根据容器条码获取移入货物信息
     *
     * @param code 容器条码
     * @return {@code WmsRes}
     */
    WmsRes<GoodsDetail> getMaterialInfoByCode(String code);

    /**
     * 发起手动入库 put
     *
     * @param req 手动入库req
     * @return {@code WmsRes<?>}
     */
    WmsRes<?> manualStorageIn(CreatePutTaskReq req);



}
