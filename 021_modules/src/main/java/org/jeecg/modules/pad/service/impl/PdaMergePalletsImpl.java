/*
 * Backs pallet merging with two independent remote calls. getExcessMaterials asks WmsSoApi what
 * remains on a pallet, and mergePallets binds a chosen box list to a pallet through WmsApi.
 * Nothing is stored between the two calls, so the caller decides their order.
 */
package org.jeecg.modules.pad.service.impl;

import javax.annotation.Resource;

import org.jeecg.modules.pad.api.WmsApi;
import org.jeecg.modules.pad.api.WmsSoApi;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.MergeReq;
import org.jeecg.modules.pad.api.bean.req.PalletBindReq;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;
import org.jeecg.modules.pad.service.IPdaMergePallets;
import org.springframework.stereotype.Service;

/**
 * 合托: lists the boxes left on a pallet, then binds the chosen boxes to the target pallet.
 */
@Service
public class PdaMergePalletsImpl implements IPdaMergePallets {

    @Resource
    private WmsSoApi wmsSoApi;

    @Resource
    private WmsApi wmsApi;

    @Override
    public WmsRes<SoListRestPick> getExcessMaterials(String palletCode) {
        return wmsSoApi.listRestPick(palletCode);
    }

    /**
     * Copies the pallet code and box list from MergeReq into a PalletBindReq, the request type
     * bindPallet accepts, and returns that call's reply as is.
     */
    @Override
    public WmsRes<?> mergePallets(MergeReq mergeReq) {
        PalletBindReq req = new PalletBindReq();
        req.setPalletCode(mergeReq.getPalletCode());
        req.setBoxCodeList(mergeReq.getBoxCodeList());
        return wmsApi.bindPallet(req);
    }
}
