package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class LehuoScenicForImportVo {
    private String tags;
}
