package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/**残所返還*/
@Data
public class SoReturnRestPickReq {
    /**要求对象容器*/
    private String containerCode;
    /**备注*/
    private String remark;
    /**要求红灯的站台*/
    private String stationCode;
}
