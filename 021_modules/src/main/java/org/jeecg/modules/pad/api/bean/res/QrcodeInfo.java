package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

@Data
public class QrcodeInfo {
    private String batchNo;//批号
    private String goodsCode;//产品码
    private String goodsGroup;//组
    private String goodsName;//名称
    private String goodsType;//产品类别
    private String projectCategory;//项目类别
    private String projectName;//项目名称
    private String qrCode;//码
    /**
     * Primitive long, so an unset quantity reads as 0, never null.
     */
    private long qty;//数量


}
