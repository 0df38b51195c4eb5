/*
 * Contract behind the merge controller: fetch a pallet's leftover materials by code, then merge
 * pallets from a MergeReq.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.MergeReq;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;

public interface IPdaMergePallets {

    WmsRes<SoListRestPick> getExcessMaterials(String palletCode);

    WmsRes<?> mergePallets(MergeReq mergeReq);

}
