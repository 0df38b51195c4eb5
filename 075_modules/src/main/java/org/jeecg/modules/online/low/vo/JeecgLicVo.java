/*
 * Lombok-generated data holder pairing a licence id with its licence key.
 */
package org.jeecg.modules.online.low.vo;

import lombok.Data;

@Data
public class JeecgLicVo {
    String licenceId;
    String licenceKey;
}
