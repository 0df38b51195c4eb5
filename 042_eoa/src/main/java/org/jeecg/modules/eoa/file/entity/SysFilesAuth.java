package org.jeecg.modules.eoa.file.entity;

import lombok.Data;

@Data
public class SysFilesAuth {
}
