/*
 * Parses a scanned QR code request into QrcodeInfo and binds a pallet from a PalletBindReq, both
 * replies wrapped in WmsRes.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.PalletBindReq;
import org.jeecg.modules.pad.api.bean.req.QrcodeReq;
import org.jeecg.modules.pad.api.bean.res.QrcodeInfo;

public interface IPdaMeshPallets {

    WmsRes<QrcodeInfo> parseQrCode(QrcodeReq qrcodeReq);

    WmsRes<?> bindPallet(PalletBindReq palletBindReq);
}
