package org.jeecg.modules.system.vo;

import lombok.Data;

/** The user a terminal log-in was bound to, and the stored face photo. */
@Data
public class TerminalLogVo {
    private String userName;
    private String faceImagePath;
}
