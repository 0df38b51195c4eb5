package org.jeecg.common.bpm.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * A rectification case submitted to its process (/sys/zgdb/proc/submit); asjbh, wtbh, zrdwbh and xflx are required.
 */
@Data
public class ZgdbProcVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String asjbh;
    private String asjlx;
    private String asjnr;
    private String dblx;
    private String wtbh;
    private String wtmc;
    private String wtms;
    private String wgyj;
    private String color;
    private String zrdwbh;
    private String xflx;
    /** the submitting user's name (else the logged-in user) */
    private String createUser;
}
