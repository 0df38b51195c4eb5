package org.jeecg.modules.system.controller;

import org.jeecg.modules.system.vo.TerminalLogReq;

/**
 * The log-in helpers the terminal binding calls.
 */
public class LoginController {

    /**
     * The credential that identifies a terminal log-in of the request's type: the face (1),
     * fingerprint (2) or IC card (3) feature id, the user name for account and password (0).
     */
    public static String getId(TerminalLogReq params) {
        String type = params.getLoginType() == null ? "" : params.getLoginType();
        switch (type) {
            case "1":
                return params.getFaceId();
            case "2":
                return params.getFingerprintId();
            case "3":
                return params.getIcCardId();
            default:
                return params.getUserName();
        }
    }
}
