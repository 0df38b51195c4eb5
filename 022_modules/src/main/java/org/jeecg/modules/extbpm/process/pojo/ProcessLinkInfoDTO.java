/*
 * Serializable holder of three strings that link form data, a process instance and a relation
 * code.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class ProcessLinkInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String linkFormDataId;
    private String linkProcInstId;
    private String linkRelationCode;
}
