/*
 * Request bean with order, container and station codes; Lombok generates the accessors.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 盘点容器呼出/回库 */
@Data
public class CheckCallReq {
    private String orderNo;
    private String containerCode;
    private String stationCode;
}
