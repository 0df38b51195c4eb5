/*
 * Looks up receipt records by a code and type and returns JSON; both methods may throw checked
 * exceptions.
 */
package org.jeecg.modules.openApi.service;

import com.alibaba.fastjson.JSONObject;

public interface IRdrecord11Service {
    /**
     * 根据WMS提供的入库单流水号，返回采购订单信息
     * @param code
     * @return
     */
    JSONObject getRdrecord(String code, String type) throws Exception;

    JSONObject getRdrecordToPrint(String code, String type) throws Exception;
}
