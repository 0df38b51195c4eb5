/*
 * Lombok @Data holder pairing a box code with a second code, realBoxCode.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/**
 * hzPickByCode实体类
 */
@Data
public class SoBoxInfo  {
    private String boxCode;//箱号
    private String realBoxCode;

}
