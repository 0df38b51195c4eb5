package org.jeecg.modules.lehuo.files.version.vo;

import lombok.Data;

@Data
public class VersionConfirmRequestVO {
    private String directoryPath;

    private String groups;
}
