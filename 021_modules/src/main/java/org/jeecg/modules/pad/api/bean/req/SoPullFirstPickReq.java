package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

/**
 * 緊急搬出
 */
@Data
public class SoPullFirstPickReq {
    /**对象拣选id*/
    private List<Long> pickIdList;
    /**要求红灯的站台*/
    private String stationCode;
}
