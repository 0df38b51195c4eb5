/*
 * Starts an empty-pallet inbound task from its request and returns the WmsRes reply.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyPutTaskReq;

public interface IPdaEmptyPalletsStorageIn {

    WmsRes<?> emptyStorageIn(CreateEmptyPutTaskReq req);

}
