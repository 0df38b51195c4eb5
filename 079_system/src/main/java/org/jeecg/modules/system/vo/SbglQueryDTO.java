package org.jeecg.modules.system.vo;

import lombok.Data;

/** The site whose equipment is listed, and the equipment category. */
@Data
public class SbglQueryDTO {
    private String departId;
    private String sblb;
}
