package org.jeecg.modules.system.vo;

import lombok.Data;

/** The query of the equipment list: a page, and the site, name, category and model it is narrowed to. */
@Data
public class SysZbglVO {
    private Integer pageNo = 1;
    private Integer pageSize = 10;
    private String departId;
    private String sbmc;
    private String sblb;
    private String sbxh;
}
