package org.jeecg.modules.eoa.filemanage.model;

import lombok.Data;

@Data
public class SysDepartTree {
}
