/*
 * Holds a remote API URL and an executed flag, which starts false.
 */
package org.jeecg.modules.online.desform.vo.widget;

import lombok.Data;

/**
 * @Title: DesformRemoteApi
 * @Description: 远程API
 */
@Data
public class DesformRemoteApi {
    private String url;
    private boolean executed = false;
}
