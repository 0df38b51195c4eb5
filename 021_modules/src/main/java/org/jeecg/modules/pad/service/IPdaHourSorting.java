/*
 * Declares second-pick sorting: list the second-pick data for a box, then execute a second pick,
 * each reply wrapped in WmsRes.
 */
package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.BoxInfoReq;
import org.jeecg.modules.pad.api.bean.req.SecondPickReq;
import org.jeecg.modules.pad.api.bean.res.SecondPickInfo;

public interface IPdaHourSorting {

    WmsRes<SecondPickInfo> listSecondPick(BoxInfoReq req);

    WmsRes<?> executeSecondPick(SecondPickReq req);

}
