/*
 * Starts an empty-pallet outbound task; the controller sets the request's user before calling it.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyOutTaskReq;

public interface IPdaEmptyPalletsStorageOut {

    WmsRes<?> emptyStorageOut(CreateEmptyOutTaskReq req);

}
