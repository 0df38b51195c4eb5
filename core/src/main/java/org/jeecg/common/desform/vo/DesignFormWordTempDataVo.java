package org.jeecg.common.desform.vo;

import java.io.Serializable;

import lombok.Data;

/** A form's Word template as the API hands it on: which form, and the file's address. */
@Data
public class DesignFormWordTempDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String desformId;
    private String desformCode;
    private String templateUrl;
}
