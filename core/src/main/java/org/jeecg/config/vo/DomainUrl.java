package org.jeecg.config.vo;

import lombok.Data;

/**
 * The addresses of the PC and the mobile front end.
 */
@Data
public class DomainUrl {

    private String pc;

    private String app;
}
