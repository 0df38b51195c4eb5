/*
 * Fetches leftover materials on the original pallet by its code, then submits a pallet transfer
 * described by a TransferReq.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.TransferReq;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;

public interface IPdaTransferPallets {

    WmsRes<SoListRestPick> getExcessMaterials(String origPalletCode);

    WmsRes<?> transferPallets(TransferReq transferReq);

}
