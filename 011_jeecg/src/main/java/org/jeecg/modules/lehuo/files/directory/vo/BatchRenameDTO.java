package org.jeecg.modules.lehuo.files.directory.vo;

import lombok.Data;

@Data
public class BatchRenameDTO {

}
