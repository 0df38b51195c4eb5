package org.jeecg.modules.eoa.file.vo;

import lombok.Data;

@Data
public class SysFilesVo {
}
