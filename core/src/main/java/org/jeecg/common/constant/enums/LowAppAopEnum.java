package org.jeecg.common.constant.enums;

/**
 * What a low-code application action did: added, deleted, or turned a sub-form into a work form.
 */
public enum LowAppAopEnum {
    ADD,
    DELETE,
    COPY,
    DESFORM_SUB2WORK
}
