package org.jeecg.modules.lehuo.files.writer.vo;

import lombok.Data;

@Data
public class CreateFileRequestVO {
    private String directoryPath;

    private String fileName;

    private String fileType;
}
