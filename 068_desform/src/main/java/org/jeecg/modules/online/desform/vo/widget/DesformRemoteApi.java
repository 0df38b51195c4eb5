/*
 * Mutable Lombok-generated holder for a remote API URL and an executed flag that starts false.
 */
package org.jeecg.modules.online.desform.vo.widget;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DesformRemoteApi {
    private String url;
    private boolean executed = false;
}
