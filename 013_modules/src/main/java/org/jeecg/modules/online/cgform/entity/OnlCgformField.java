package org.jeecg.modules.online.cgform.entity;

import java.io.Serializable;

import lombok.Data;

/** A field of an online form: its column name and whether the form shows it (1) or not (0). */
@Data
public class OnlCgformField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dbFieldName;
    private Integer isShowForm;
}
