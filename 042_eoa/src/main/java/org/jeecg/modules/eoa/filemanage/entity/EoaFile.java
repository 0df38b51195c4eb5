package org.jeecg.modules.eoa.filemanage.entity;

import lombok.Data;

@Data
public class EoaFile {
}
