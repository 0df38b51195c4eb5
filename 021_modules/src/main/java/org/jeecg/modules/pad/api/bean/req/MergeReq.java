/*
 * Groups several box codes under one pallet code in a single request.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

@Data
public class MergeReq {
    /**托盘码*/
    private String palletCode;

    /**箱码*/
    private List<String> boxCodeList;

}
