package org.jeecg.modules.base.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.base.entity.Settings;

/**
 * The settings as a client reads them, with the address the client called from.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SettingsVo extends Settings {
    private String clientIp;
}
