package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

@Data
public class ScanTray {
    private String batchNo;//批号
    private String box;//箱码
    private String goodsCode;//产品码
    private String goodsGroup;//组
    private String goodsName;//名称
    private String goodsType;//产品类别
    private String projectCategory;//项目类别
    private String projectName;//项目名称
    /**
     * Boxed Long, unlike QrcodeInfo, so a missing quantity stays null; check before unboxing.
     */
    private Long qty;//数量
    private String tray;//托盘
}
