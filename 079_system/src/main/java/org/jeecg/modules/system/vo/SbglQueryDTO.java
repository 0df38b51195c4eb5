package org.jeecg.modules.system.vo;

import lombok.Data;

/** The site whose equipment is listed. */
@Data
public class SbglQueryDTO {
    private String departId;
}
